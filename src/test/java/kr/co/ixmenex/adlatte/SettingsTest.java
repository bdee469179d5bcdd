/*
 * Tests the settings list and the account screens reached from it: the push toggle, logout,
 * account deletion, password change, privacy flags and the survey, all against the backend with
 * user 1 logged in. setUp fixes push on, privacy 0 and auto-login on, so each test starts from
 * known preferences. settings opens the list, and row and click reach rows by adapter position.
 * account returns both the list and the account screen it started, so a test can hand a result
 * back.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import kr.co.ixmenex.adlatte.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithBackend {
	SharedPreferences prefGeneral, prefUserProfile;

	@Before
	public void setUp() throws Exception {
		prefGeneral = RuntimeEnvironment.getApplication().getSharedPreferences("GeneralInfo", 0);
		prefUserProfile = RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0);
		AdActivityTest.login("1", "라떼");
		prefUserProfile.edit().putString("user_c2dm_want_push", "1").putString("user_private", "0").commit();
		prefGeneral.edit().putBoolean("isAutoLoginChecked", true).commit();
	}

	static Activity settings() throws Exception {
		return App.start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class));
	}

	/**
	 * Builds a fresh row view from the adapter, so the row reflects current preference values
	 * rather than whatever view is on screen.
	 */
	static View row(Activity settings, int position) {
		ListView list = MessagesTest.list(settings);
		return list.getAdapter().getView(position, null, list);
	}

	static void click(Activity settings, int position) {
		MessagesTest.list(settings).performItemClick(null, position, position);
	}

	@Test
	public void theListHasThreeSectionsWithNewMarksAndRowsOpeningTheirScreens() throws Exception {
		// isNoticeSet with noticeSetNumber 4 marks notice row 1 as new. Opening notices then
		// copies 4 into myNoticeSetNumber, as checked below.
		prefGeneral.edit().putBoolean("isNoticeSet", true).putInt("noticeSetNumber", 4).putBoolean("newVersion_check", true).commit();
		Activity settings = settings();
		List<String> rows = RankingAndProfileTest.rows(MessagesTest.list(settings));
		// Section headers sit at positions 0, 6 and 10 among the rows, so click positions count
		// them.
		assertEquals(List.of("기본 정보", "공지사항  애드라떼 소식", "이벤트 공지  진행 중인 이벤트", "자주하는 질문  궁금한 점",
				"서비스 가이드  애드라떼 사용법", "버전정보  현재 버전 1.0.0", "개인 정보", "내 프로필  사진과 자기소개",
				"아이디 정보  공개 설정, 설문, 비밀번호, 로그아웃", "연동설정  페이스북 연결", "알림 설정", "푸시 알림  새 광고와 메시지 알림 받기"), rows);
		assertTrue(row(settings, 1).findViewById(R.id.pref_new).getVisibility() == View.VISIBLE);
		assertFalse(row(settings, 2).findViewById(R.id.pref_new).getVisibility() == View.VISIBLE);
		assertTrue(row(settings, 5).findViewById(R.id.pref_new_version).getVisibility() == View.VISIBLE);
		assertTrue(((CheckBox) row(settings, 11).findViewById(R.id.pref_checkbox)).isChecked());

		// Index 0 is unused so that types[i] lines up with list position i for rows 1 to 4.
		String[] types = { null, "notice", "event", "faq", "help" };
		for (int i = 1; i <= 4; i++) {
			click(settings, i);
			assertEquals(types[i], shadowOf(settings).getNextStartedActivity().getStringExtra("type"));
		}
		assertEquals(4, prefGeneral.getInt("myNoticeSetNumber", 0));
		// Positions 5 and 7 to 9, skipping the header at 6.
		int[] positions = { 5, 7, 8, 9 };
		Class<?>[] screens = { PrefActivityVersion.class, PrefActivityMyProfile.class, PrefActivityAccount.class, PrefActivitySNS.class };
		for (int i = 0; i < positions.length; i++) {
			click(settings, positions[i]);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}

		// Back on the list asks before exiting instead of closing at once.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(settings.getString(R.string.alert_exit), SignUpTest.dialogTitle(settings));
	}

	@Test
	public void thePushRowTurnsPushOffAndOnAndItsBoxFollows() throws Exception {
		Activity settings = settings();
		click(settings, 11);
		// One tap on row 11 must turn both the backend's C2DM_WANT_PUSH and the checkbox off; the
		// second tap turns them back on.
		App.until(() -> "0".equals(backend.users.get("1").get("C2DM_WANT_PUSH")) && !((CheckBox) row(settings, 11).findViewById(R.id.pref_checkbox)).isChecked());
		assertEquals("0", prefUserProfile.getString("user_c2dm_want_push", ""));
		click(settings, 11);
		App.until(() -> "1".equals(prefUserProfile.getString("user_c2dm_want_push", "")));
		assertEquals("1", backend.users.get("1").get("C2DM_WANT_PUSH"));
	}

	/** The account screen from the settings list, with the list that waits for its result. */
	static Activity[] account() throws Exception {
		Activity settings = settings();
		click(settings, 8);
		// settings started the account screen, so App.next returns that screen.
		return new Activity[] { settings, App.next(settings) };
	}

	@Test
	public void logoutReturnsToTheLoginScreenWithAutoLoginOff() throws Exception {
		Activity[] screens = account();
		screens[1].findViewById(R.id.pref_account_logout).performClick();
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logout clears auto-login and sends ad_logout.php for user 1.
		App.until(screens[1]::isFinishing);
		assertFalse(prefGeneral.getBoolean("isAutoLoginChecked", true));
		assertTrue(backend.requests.contains("ad_logout.php?{user_id=1}"));

		// The list finishes once the account screen's result reaches it, then starts the login
		// form, which stays open because auto-login is off.
		StoreTest.returnResult(screens[1], screens[0]);
		assertTrue(screens[0].isFinishing());
		Activity login = App.next(screens[0]);
		assertTrue(login instanceof LoginActivity);
		assertFalse(login.isFinishing()); // the form, not an automatic login
	}

	static void deleteWith(Activity account, String password) throws Exception {
		account.findViewById(R.id.pref_account_signout).performClick();
		AlertDialog dialog = (AlertDialog) App.dialog();
		((EditText) dialog.findViewById(R.id.pref_signout_et_password)).setText(password);
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void deletingTheAccountAsksThePasswordAndThenLoginFails() throws Exception {
		Activity account = account()[1];
		// A stored SNS access token must survive a wrong password and be removed once the account
		// is deleted.
		account.getSharedPreferences("SNS_ACCESS", 0).edit().putString("access_token", "fb").commit();
		deleteWith(account, "wrong11");
		assertEquals(account.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		assertEquals("fb", account.getSharedPreferences("SNS_ACCESS", 0).getString("access_token", null)); // still linked
		deleteWith(account, "latte123");
		assertEquals(account.getString(R.string.id_delete_completed), ShadowToast.getTextOfLatestToast());
		App.until(account::isFinishing);
		assertNull(backend.users.get("1"));
		assertNull(account.getSharedPreferences("SNS_ACCESS", 0).getString("access_token", null));
		// Asks the backend's login page directly; the deleted account must now get NO ID.
		assertTrue(AdUtils.DownloadHtml("http://adserver.example/ad_mobile/ad_login.php?email_address=latte%40mail.example&password=latte123")
				.contains("NO ID"));
	}

	static void change(Activity screen, String now, String new1, String new2) throws Exception {
		((EditText) screen.findViewById(R.id.pref_account_password_pw_now)).setText(now);
		((EditText) screen.findViewById(R.id.pref_account_password_pw_new1)).setText(new1);
		((EditText) screen.findViewById(R.id.pref_account_password_pw_new2)).setText(new2);
	}

	@Test
	public void thePasswordScreenMatchesLiveAndChangesThePasswordLoginChecks() throws Exception {
		Activity account = account()[1];
		account.findViewById(R.id.pref_account_password).performClick();
		Activity screen = App.next(account);

		change(screen, "latte123", "coffee1", "coffee2");
		// The confirm label updates as the fields change: "mismatch" while the two new passwords
		// differ, "OK" once they agree.
		App.until(() -> MyPageActivityTest.text(screen, R.id.pref_account_password_tv_confirm).equals("mismatch"));
		screen.findViewById(R.id.pref_account_password_bt_save).performClick();
		assertEquals(screen.getString(R.string.new_password_confirm), ShadowToast.getTextOfLatestToast());
		// The two entries match but are only three characters long, so saving is refused as under
		// six.
		change(screen, "latte123", "cof", "cof");
		App.until(() -> MyPageActivityTest.text(screen, R.id.pref_account_password_tv_confirm).equals("OK"));
		screen.findViewById(R.id.pref_account_password_bt_save).performClick();
		assertEquals(screen.getString(R.string.over_6_password), ShadowToast.getTextOfLatestToast());

		// The current password is checked by the server, so the wrong-password toast has to be
		// awaited.
		change(screen, "wrong11", "coffee1", "coffee1");
		ShadowToast.reset();
		screen.findViewById(R.id.pref_account_password_bt_save).performClick();
		App.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		change(screen, "latte123", "coffee1", "coffee1");
		screen.findViewById(R.id.pref_account_password_bt_save).performClick();
		App.until(screen::isFinishing);
		assertEquals(screen.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());

		// A fresh launch with auto-login off shows the form. Logging in with the new password must
		// finish it.
		Activity form = Start.run(backend);
		prefGeneral.edit().putBoolean("isAutoLoginChecked", false).commit();
		LoginActivityTest.login(form, "latte@mail.example", "coffee1");
		assertTrue(form.isFinishing());
	}

	@Test
	public void privacyBoxesFollowTheBitsAndAreSaved() throws Exception {
		// user_private is a bit set over the boxes in order: sex 1, years 2, job 4, location 8,
		// ranking 16. A checked box means the field is shown. Here 18 = 2 + 16 hides years and
		// ranking. Tapping sex hides it (+1) and tapping ranking shows it (−16), so 18 + 1 − 16 =
		// 3 is saved.
		prefUserProfile.edit().putString("user_private", "18").commit(); // years and ranking hidden
		Activity account = account()[1];
		account.findViewById(R.id.pref_account_private).performClick();
		Activity screen = App.next(account);
		int[] boxes = { R.id.pref_account_private_sex_cb, R.id.pref_account_private_years_cb, R.id.pref_account_private_job_cb,
				R.id.pref_account_private_location_cb, R.id.pref_account_private_ranking_cb };
		StringBuilder ticks = new StringBuilder();
		for (int box : boxes) ticks.append(((CheckBox) screen.findViewById(box)).isChecked() ? 'v' : '-');
		assertEquals("v-vv-", ticks.toString());

		screen.findViewById(R.id.pref_account_private_sex).performClick();
		screen.findViewById(R.id.pref_account_private_ranking).performClick();
		screen.findViewById(R.id.pref_account_private_bt_save).performClick();
		App.until(screen::isFinishing);
		assertEquals("3", backend.users.get("1").get("PRIVATE"));
		assertEquals("3", prefUserProfile.getString("user_private", ""));
	}

	static Activity survey() throws Exception {
		Activity account = account()[1];
		account.findViewById(R.id.pref_account_quest).performClick();
		Activity screen = App.next(account);
		ShadowToast.reset();
		screen.findViewById(R.id.pref_survey_bt_survey).performClick();
		// The wait ends on either a dialog or a toast, because the button answers with one or the
		// other.
		App.until(() -> App.dialog() != null || ShadowToast.getLatestToast() != null);
		return screen;
	}

	@Test
	public void theSurveyCanBeRedoneOnceIn30Days() throws Exception {
		Activity screen = survey();
		SignUpTest.answerSteps(screen);
		assertEquals(screen.getString(R.string.to_save), MyPageActivityTest.text(screen, R.id.pref_survey_bt_survey));
		// Map.put returns the old value, which is kept for restoring later. Setting LAST_SURVEY to
		// now makes the next save refused as within 30 days.
		String earlier = backend.users.get("1").put("LAST_SURVEY", Backend.now()); // answered elsewhere meanwhile
		ShadowToast.reset();
		screen.findViewById(R.id.pref_survey_bt_survey).performClick();
		App.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.last_survey_in_30), ShadowToast.getTextOfLatestToast());
		backend.users.get("1").put("LAST_SURVEY", earlier);
		screen.findViewById(R.id.pref_survey_bt_survey).performClick();
		App.until(screen::isFinishing);
		// The expected YEARS is this year minus 1985, so the assertion holds in whatever year it
		// runs.
		int age = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1985;
		assertEquals(age + "|8|3|2|F|NO|NO|1,2,3,4,5", String.join("|", backend.users.get("1").get("YEARS"),
				backend.users.get("1").get("LOCATION1"), backend.users.get("1").get("LOCATION2"), backend.users.get("1").get("JOB"),
				backend.users.get("1").get("SEX"), backend.users.get("1").get("MARRIED"), backend.users.get("1").get("CAR"),
				backend.users.get("1").get("INTEREST")));

		Activity again = survey();
		String last = backend.users.get("1").get("LAST_SURVEY");
		// Opening the survey right after saving shows the backend's new LAST_SURVEY in a dialog,
		// and confirming it closes the screen.
		assertEquals("마지막 설문 : " + last, LoadingActivityTest.message((AlertDialog) App.dialog()));
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(again::isFinishing);
	}
}
