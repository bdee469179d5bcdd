/*
 * Drives the app's launch screen under Robolectric against the backend held by WithBackend,
 * checking where each startup answer leads. Each test first edits backend.version, the stored
 * preferences or the device's network, then calls Start.run and inspects the activity it returns.
 * It also checks the dialog App.dialog hands back, any toast, and what the launch committed to the
 * "GeneralInfo" preferences. Dialogs are answered by clicking their buttons, and App.until waits
 * for the launch screen to finish before the next screen is looked at.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest extends WithBackend {
	/**
	 * The "GeneralInfo" store where the launch records version, notice and event state; setUp
	 * fetches it in private mode (0) before each test.
	 */
	SharedPreferences prefGeneral;

	@Before
	public void setUp() throws Exception {
		prefGeneral = RuntimeEnvironment.getApplication().getSharedPreferences("GeneralInfo", 0);
	}

	/**
	 * Static so that LoginActivityTest and MessagesTest can read dialog messages the same way.
	 */
	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString(); // the text setMessage gave it, also when shown again
	}

	@Test
	public void launchWithCurrentVersionReachesTheLoginFormAndStoresTheCounts() throws Exception {
		// With the backend's default version answers, no dialog stops the launch, so it reaches
		// the login form. The served counts are stored, for example newVersion 100 and event_id 1.
		Activity screen = Start.run(backend);

		assertTrue(screen instanceof LoginActivity);
		assertNotNull(screen.findViewById(R.id.login_ed_email));
		assertTrue(prefGeneral.getBoolean("isNoticeSet", false));
		assertEquals(1, prefGeneral.getInt("noticeSetNumber_e", 0));
		assertEquals(100, prefGeneral.getInt("newVersion", 0));
		assertTrue(prefGeneral.getBoolean("event_isStart", false));
		assertEquals(1, prefGeneral.getInt("event_id", 0));
		assertEquals("타임어택 이벤트", prefGeneral.getString("event_name", ""));

		// Once myNoticeSetNumber equals the served noticeSetNumber_e (both 1 here), the next
		// launch leaves isNoticeSet and event_isStart false.
		prefGeneral.edit().putInt("myNoticeSetNumber", 1).commit();
		Start.run(backend);
		assertTrue(!prefGeneral.getBoolean("isNoticeSet", true) && !prefGeneral.getBoolean("event_isStart", true));
	}

	@Test
	public void constructionShowsTheMaintenanceDialogThatEndsTheApp() throws Exception {
		// CONSTRUCTION "TRUE" keeps the app on LoadingActivity with the server_is_working message;
		// pressing OK must make the screen finish.
		backend.version.put("CONSTRUCTION", "TRUE");

		Activity screen = Start.run(backend);

		assertTrue(screen instanceof LoadingActivity);
		AlertDialog dialog = (AlertDialog) App.dialog();
		assertEquals(screen.getString(R.string.server_is_working), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(screen::isFinishing);
	}

	@Test
	public void aFatalUpdateOffersOnlyTheStore() throws Exception {
		// A higher market version with FATAL_MARKET "TRUE" gives a dialog whose negative button is
		// hidden, so updating is the only way on.
		backend.version.put("APPVERSION_MARKET", "11");
		backend.version.put("APPVERSION_MARKET_VER", "1.0.1");
		backend.version.put("FATAL_MARKET", "TRUE");

		Activity screen = Start.run(backend);

		AlertDialog dialog = (AlertDialog) App.dialog();
		assertEquals(screen.getString(R.string.new_version_to_update), message(dialog));
		assertTrue(!dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		assertTrue(prefGeneral.getBoolean("newVersion_check", false));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(screen::isFinishing);
		// The positive button starts a store intent whose data is the app's own market details
		// URI.
		assertEquals("market://details?id=kr.co.ixmenex.adlatte", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void aNewerVersionThatIsNotFatalCanBeSkipped() throws Exception {
		// Without FATAL_MARKET the same update dialog keeps its negative button, and skipping lets
		// the launch go on to LoginActivity.
		backend.version.put("APPVERSION_MARKET_VER", "1.1.0");

		Activity screen = Start.run(backend);

		AlertDialog dialog = (AlertDialog) App.dialog();
		assertEquals(screen.getString(R.string.new_version_to_update), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.until(screen::isFinishing);
		assertTrue(App.next(screen) instanceof LoginActivity);
	}

	@Test
	public void aNewNoticeIsShownUntilItsBoxIsTicked() throws Exception {
		// The notice number 3 and HTML content come from the backend; the dialog shows the content
		// with its tags removed.
		backend.version.put("NOTICE", "TRUE");
		backend.version.put("NOTICE_NUMBER", "3");
		backend.version.put("CONTENT", "<b>새 공지</b>");
		prefGeneral.edit().putBoolean("isAutoLoginChecked", true).commit();

		Activity screen = Start.run(backend);

		AlertDialog dialog = (AlertDialog) App.dialog();
		assertEquals("새 공지", message(dialog));
		((CheckBox) dialog.findViewById(R.id.loading_alert_dialog_checkbox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(screen::isFinishing);
		assertEquals(3, prefGeneral.getInt("noticeNumber", 0));
		assertTrue(App.next(screen) instanceof LoginActivity);

		assertTrue(Start.run(backend) instanceof LoginActivity); // no dialog the second time
	}

	@Test
	public void withoutANetworkTheAppSaysSoAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Start.run returns a screen that is already finishing, has
		// started nothing and has shown the network_error_msg toast.
		shadowOf(cm).setActiveNetworkInfo(null);

		Activity screen = Start.run(backend);

		assertTrue(screen.isFinishing());
		assertNull(App.next(screen));
		assertEquals(screen.getString(R.string.network_error_msg), ShadowToast.getTextOfLatestToast());
	}
}
