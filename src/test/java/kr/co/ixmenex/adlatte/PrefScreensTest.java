/*
 * Starts settings and event screens directly from intents and checks their titles, their WebView
 * targets, the version display, profile editing and Facebook linking. title() reads the left_text
 * header these screens share. page() downloads the WebView's last loaded URL through
 * AdUtils.DownloadHtml, so the page content can be checked against what the backend serves.
 * Preferences in GeneralInfo and UserProfile are seeded before a start, because the screens read
 * them when created.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings and event screens that PrefActivity, AdActivity, StoreActivityDetail and MyPageActivity start. */
@RunWith(RobolectricTestRunner.class)
public class PrefScreensTest extends WithBackend {
	SharedPreferences prefGeneral, prefUserProfile;

	@Before
	public void setUp() throws Exception {
		prefGeneral = RuntimeEnvironment.getApplication().getSharedPreferences("GeneralInfo", 0);
		prefUserProfile = RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0);
	}

	static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.left_text)).getText().toString();
	}

	/** The page a WebView was sent to, fetched from the backend as the WebView would. */
	static String page(WebView webView) {
		// Only the URL is known from the WebView, so the page is fetched again here.
		return AdUtils.DownloadHtml(shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void noticeShowsThePageOfItsType() throws Exception {
		Intent intent = intent(PrefActivityNotice.class);
		// The "type" extra picks both the title and the page; donation1 loads donation1.html.
		intent.putExtra("type", "donation1");

		Activity screen = App.start(intent);

		assertEquals(screen.getString(R.string.fruit_of_love_donation), title(screen));
		WebView webView = (WebView) screen.findViewById(R.id.pref_notice_webview);
		assertEquals("http://service.example/ad_mobile/donation1.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(page(webView).contains("사랑의 열매"));
	}

	@Test
	public void versionShowsBothVersionsAndOpensTheStoreWhenNewer() throws Exception {
		// A stored newVersion of 102 is shown as 1.0.2, next to the installed 1.0.0.
		prefGeneral.edit().putInt("newVersion", 102).putBoolean("newVersion_check", true).commit();

		Activity screen = App.start(intent(PrefActivityVersion.class));

		assertEquals("현재 버전 : 1.0.0", ((TextView) screen.findViewById(R.id.pref_version_now)).getText().toString());
		assertEquals("최신 버전 : 1.0.2", ((TextView) screen.findViewById(R.id.pref_version_new)).getText().toString());
		// With newVersion_check true, the new-version row opens the store at the app's market URI.
		screen.findViewById(R.id.pref_new_version_activity).performClick();
		assertEquals("market://details?id=kr.co.ixmenex.adlatte", shadowOf(screen).getNextStartedActivity().getDataString());

		// With the flag false, a freshly started screen hides that row.
		prefGeneral.edit().putBoolean("newVersion_check", false).commit();
		assertFalse(App.start(intent(PrefActivityVersion.class)).findViewById(R.id.pref_new_version_activity).isShown());
	}

	@Test
	public void myProfileSavesTheIntroduction() throws Exception {
		// No introduction is stored, so the screen shows the no_written_profile placeholder after
		// name, email and phone.
		prefUserProfile.edit().putString("user_id", "1").putString("user_nickname", "라떼")
				.putString("user_email", "latte@mail.example").putString("user_phone_num", "01012345678").commit();

		Activity screen = App.start(intent(PrefActivityMyProfile.class));
		assertEquals("라떼\nlatte@mail.example\n01012345678\n" + screen.getString(R.string.no_written_profile) + "\n",
				App.texts(screen.findViewById(android.R.id.content)));

		screen.findViewById(R.id.pref_profile_tv_introduction).performClick();
		Dialog editor = App.dialog();
		((EditText) editor.findViewById(R.id.pref_profile_detail_et)).setText("커피를 좋아해요");
		// The counter shows typed characters against a cap of 40; the introduction has 8
		// characters, counting its space.
		assertEquals("8/40", ((TextView) editor.findViewById(R.id.pref_profile_detail_tv_text_count)).getText().toString());
		// Saving writes SELF_INTRODUCTION on the backend, stores user_introduction, shows
		// profile_modify_completed and closes the editor. The wait on isShowing covers the
		// asynchronous save.
		editor.findViewById(R.id.pref_profile_detail_bt_save).performClick();
		App.until(() -> !editor.isShowing());

		assertEquals("커피를 좋아해요", backend.users.get("1").get("SELF_INTRODUCTION"));
		assertEquals("커피를 좋아해요", prefUserProfile.getString("user_introduction", ""));
		assertEquals(screen.getString(R.string.profile_modify_completed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void snsLinksAndUnlinksFacebook() throws Exception {
		Activity screen = App.start(intent(PrefActivitySNS.class));
		TextView state = (TextView) screen.findViewById(R.id.pref_sns_facebook_id);
		assertEquals(screen.getString(R.string.logouted), state.getText().toString());

		// The first click links at once, turns the state to logined and stores an access_token in
		// SNS_ACCESS that starts with the configured app id and a bar.
		screen.findViewById(R.id.pref_sns_tv_facebook).performClick();
		assertEquals(screen.getString(R.string.logined), state.getText().toString());
		SharedPreferences sns = screen.getSharedPreferences("SNS_ACCESS", 0);
		assertTrue(sns.getString("access_token", "").startsWith("YOUR_FACEBOOK_APP_ID|"));

		// The second click asks to confirm logout. Confirming removes the token key, turns the
		// state back to logouted and shows facebook_logout.
		screen.findViewById(R.id.pref_sns_tv_facebook).performClick();
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(() -> state.getText().toString().equals(screen.getString(R.string.logouted)));
		assertFalse(sns.contains("access_token"));
		assertEquals(screen.getString(R.string.facebook_logout), ShadowToast.getTextOfLatestToast());
	}
}
