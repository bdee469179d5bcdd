/*
 * Robolectric tests of the ad list screen and the shared helpers that the other screen tests reach
 * it through. login writes the UserProfile preferences the app reads. adList waits for the loaded
 * list, card opens one ad's card as a row tap would, and rows flattens each row into one text
 * line. The tests cover ordering and the new mark, the rotating banner, the T store filter, row
 * taps, refresh, the back-key exit and the event page opened at launch.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		login("1", "라떼");
	}

	/**
	 * commit rather than apply, so the values are written before the next screen starts and reads
	 * them.
	 */
	static void login(String id, String nickname) {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit()
				.putString("user_id", id).putString("user_nickname", nickname).commit();
	}

	/** The ad list as the first tab shows it, once its lists have come. */
	static Activity adList() throws Exception {
		Activity screen = App.start(new Intent(RuntimeEnvironment.getApplication(), AdActivity.class));
		ListView list = (ListView) screen.findViewById(R.id.lv_ad_main);
		// Row 0 is always the banner, so a count above 1 means ads have arrived.
		App.until(() -> list.getAdapter().getCount() > 1);
		return screen;
	}

	/** The ad card of one ad, opened from the list as a user opens it. */
	static Activity card(int adId) throws Exception {
		Activity list = adList();
		ListView view = (ListView) list.findViewById(R.id.lv_ad_main);
		// Starts at 1 to skip the banner. Only AdClass items with a matching id count, so section
		// headers are passed over.
		for (int i = 1; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			if (item instanceof AdClass && ((AdClass) item).id == adId) {
				// A null view is enough here, because the screen reads the tapped ad from the
				// adapter item.
				view.performItemClick(null, i, i);
				return App.next(list);
			}
		}
		throw new AssertionError("no ad " + adId);
	}

	/** Each row of the list as one line of its texts; the banner header first. */
	static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.lv_ad_main);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			View mark = row.findViewById(R.id.ad_ic_new);
			// A visible ad_ic_new mark adds "* ", and the row's texts are joined by '|', for
			// example "* 설문 광고|적립금 1,000원".
			rows.add((mark != null && mark.getVisibility() == View.VISIBLE ? "* " : "") + App.texts(row).trim().replace('\n', '|'));
		}
		return rows;
	}

	@Test
	public void theListShowsBothSectionsUnwatchedFirstWithRotatingBanners() throws Exception {
		backend.watched.put("1:7", System.currentTimeMillis());
		Activity screen;
		synchronized (backend) { // the backend answers only after the banner's first turn has found none
			screen = App.start(new Intent(RuntimeEnvironment.getApplication(), AdActivity.class));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		ListView list = (ListView) screen.findViewById(R.id.lv_ad_main);
		App.until(() -> list.getAdapter().getCount() > 1);

		// Ad 7 was watched, so 라떼 광고 loses its mark and stands after the unwatched ads in its
		// section.
		assertEquals(List.of("나를 위한 광고", "* 쇼핑몰 가입 광고|적립금 500원",
				"* 설문 광고|적립금 1,000원|이벤트 상금 3,000원|이벤트 경품 텀블러", "* 게임 설치 광고|적립금 500원",
				"마감된 광고|적립금 200원", "라떼 광고|적립금 1,500원", "라떼님께 적립되지 않는 광고",
				"* 남성 화장품 광고|적립금 800원"), rows(screen));

		TextSwitcher banner = (TextSwitcher) ((ListView) screen.findViewById(R.id.lv_ad_main)).getChildAt(0);
		// (Robolectric's view animator writes each new text into the second child)
		assertEquals("애드라떼에 오신 것을 환영합니다", ((TextView) banner.getChildAt(0)).getText() + "" + ((TextView) banner.getChildAt(1)).getText());
		// Advancing the main looper 13 seconds lets the banner turn to its next text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		assertEquals("광고 보고 퀴즈 풀고 적립하세요", ((TextView) banner.getChildAt(0)).getText() + "" + ((TextView) banner.getChildAt(1)).getText());
	}

	@Test
	public void tStoreAdsShowOnlyWhereTheTStoreIsInstalled() throws Exception {
		PackageInfo tstore = new PackageInfo();
		tstore.packageName = "com.skt.skaf.A000Z00040";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tstore);

		assertTrue(rows(adList()).contains("* 티스토어 광고|적립금 300원"));
	}

	@Test
	public void aRowOpensTheAdCardAndTheBannerDoesNothing() throws Exception {
		Activity screen = adList();
		ListView list = (ListView) screen.findViewById(R.id.lv_ad_main);

		// Tapping the banner at position 0 starts nothing.
		list.performItemClick(list.getChildAt(0), 0, 0); // the banner
		assertNull(shadowOf(screen).getNextStartedActivity());

		list.performItemClick(null, 3, 3); // 라떼 광고
		Intent card = shadowOf(screen).getNextStartedActivity();
		assertEquals(AdActivityChoice.class.getName(), card.getComponent().getClassName());
		assertEquals(7, card.getIntExtra("ad_id", 0));
		assertEquals("0", card.getStringExtra("ad_type"));
		assertTrue(card.getBooleanExtra("is_target", false));
		assertFalse(card.getBooleanExtra("seen_or_not", true));
		assertEquals("movie7.mp4", card.getStringExtra("movie_url"));
	}

	@Test
	public void refreshReloadsAndBackAsksToExit() throws Exception {
		Activity screen = adList();
		backend.watched.put("1:8", System.currentTimeMillis());

		App.menu(screen, android.view.Menu.FIRST);
		App.until(() -> rows(screen).contains("설문 광고|적립금 1,000원|이벤트 상금 3,000원|이벤트 경품 텀블러"));

		// The back key opens the exit confirmation instead of closing the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) App.dialog();
		assertEquals(screen.getString(R.string.alert_exit), SignUpTest.dialogTitle(screen));
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aNewEventFromTheLaunchOpensTheTimeAttackPage() throws Exception {
		Start.run(backend); // stores the version reply's EVENT
		// The event page is the screen the list starts once it has loaded.
		Activity event = App.next(adList());

		assertTrue(event instanceof AdActivityTimeAttack);
		assertEquals("타임어택 이벤트", PrefScreensTest.title(event));
		assertTrue(PrefScreensTest.page((android.webkit.WebView) event.findViewById(R.id.webView)).contains("<h1>타임어택 이벤트</h1>"));
	}
}
