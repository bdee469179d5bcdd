/*
 * Opens the tab host with user 1 logged in and checks the four visible tabs: the screen each
 * holds, each icon's resource name, which title is white, and the title bar text. The
 * isFromNewMessageNoti extra picks the starting tab. The GeneralInfo preference isNoticeSet_e
 * switches the settings icon to its variants ending in _n.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.NoSandbox.class })
public class TabBarActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
	}

	static TabActivity tabs(boolean fromChat) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class);
		intent.putExtra("isFromNewMessageNoti", fromChat);
		TabActivity tabs = (TabActivity) App.start(intent);
		// The always-true condition awaits nothing beyond what App.until does before its first
		// check.
		App.until(() -> true);
		return tabs;
	}

	/** Each visible tab's icon resource and title colour, as "icon/colour" with 1 for white. */
	static String look(TabActivity tabs) {
		TabWidget widget = tabs.getTabHost().getTabWidget();
		StringBuilder look = new StringBuilder();
		// Only the first four children are read; the fifth tab is hidden, as the first test
		// asserts.
		for (int i = 0; i < 4; i++) {
			int icon = shadowOf(((ImageView) widget.getChildAt(i).findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId();
			int colour = ((TextView) widget.getChildAt(i).findViewById(android.R.id.title)).getCurrentTextColor();
			// For example, "ic_2_off/0" means the tab's off icon with a title that isn't white.
			look.append(tabs.getResources().getResourceEntryName(icon)).append(colour == Color.WHITE ? "/1 " : "/0 ");
		}
		return look.toString().trim();
	}

	@Test
	public void theTabsSwitchScreensAndRestyleIconsTitlesAndTheTitleBar() throws Exception {
		TabActivity tabs = tabs(false);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof AdActivity);
		assertEquals(View.GONE, tabs.getTabHost().getTabWidget().getChildAt(4).getVisibility());
		assertEquals("ic_1_on/1 ic_2_off/0 ic_3_off/0 ic_4_off/0", look(tabs));

		String[] titles = { "광고 목록", "마이페이지", "라떼 스토어", "설정" };
		Class<?>[] screens = { AdActivity.class, MyPageActivity.class, StoreActivity.class, PrefActivity.class };
		String[] looks = { "ic_1_on/1 ic_2_off/0 ic_3_off/0 ic_4_off/0", "ic_1_off/0 ic_2_on/1 ic_3_off/0 ic_4_off/0",
				"ic_1_off/0 ic_2_off/0 ic_3_on/1 ic_4_off/0", "ic_1_off/0 ic_2_off/0 ic_3_off/0 ic_4_on/1" };
		// Visits tabs 1, 2 and 3, then goes back to 0, so every step changes the tab, including
		// the return to the first.
		for (int i : new int[] { 1, 2, 3, 0 }) {
			tabs.getTabHost().setCurrentTab(i);
			App.until(() -> true);
			assertEquals(titles[i], PrefScreensTest.title(tabs));
			assertEquals(looks[i], look(tabs));
			assertTrue(screens[i].isInstance(tabs.getLocalActivityManager().getCurrentActivity()));
		}
	}

	@Test
	public void newNoticesOrAVersionGiveTheSettingsIconItsNewLook() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("GeneralInfo", 0).edit().putBoolean("isNoticeSet_e", true).commit();
		TabActivity tabs = tabs(false);
		assertEquals("ic_1_on/1 ic_2_off/0 ic_3_off/0 ic_4_off_n/0", look(tabs));
		tabs.getTabHost().setCurrentTab(3);
		// The _n variant stays when the settings tab is selected; only off turns to on.
		assertEquals("ic_1_off/0 ic_2_off/0 ic_3_off/0 ic_4_on_n/1", look(tabs));
	}

	@Test
	public void fromAChatNotificationTheMyPageTabAndTheMessagesOpen() throws Exception {
		TabActivity tabs = tabs(true);
		assertEquals("ic_1_off/0 ic_2_on/1 ic_3_off/0 ic_4_off/0", look(tabs));
		assertEquals("마이페이지", PrefScreensTest.title(tabs));
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof MyPageActivity);
		// The tabs start the messages screen themselves and pass the extra on to it.
		Intent messages = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(MyPageActivityMessage.class.getName(), messages.getComponent().getClassName());
		assertTrue(messages.getBooleanExtra("isFromNewMessageNoti", false));
	}
}
