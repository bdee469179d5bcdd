/*
 * Robolectric tests of the ad card screen that a row of the ad list opens. Each test logs in,
 * opens a card through the list, and seeds the fake backend's watched, ads, installs and members
 * maps. It then clicks a card button and reads the answer as a status line, a dialog, a toast or a
 * started screen. click, message and joinId are shared helpers and depend on each other. message
 * dismisses the dialog it reads so that the next click's wait does not end at once on a stale
 * dialog.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowToast;

/**
 * The RealDialogs shadow is installed for every test here, so dialogs that the card shows again
 * get their text refreshed before they appear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdActivityChoiceTest.RealDialogs.class)
public class AdActivityChoiceTest extends WithBackend {
	/**
	 * Robolectric's Activity shows a managed dialog again without onPrepareDialog; a phone calls it
	 * each time (the card sets each result's text there).
	 */
	@Implements(Activity.class)
	public static class RealDialogs extends ShadowActivity {
		@RealObject Activity real;

		/**
		 * On the first show getDialogById is null, and super creates and shows the dialog as
		 * usual. On each later show the card's onPrepareDialog runs first, so the reused dialog
		 * shows the current result rather than the text from its first showing.
		 */
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = getDialogById(id);
			if (dialog == null) return super.showDialog(id, args);
			// The reflector reaches the activity's protected onPrepareDialog, so the card's own
			// override runs on the real object.
			reflector(DialogPreparer.class, real).onPrepareDialog(id, dialog, args);
			dialog.show();
			return true;
		}

		@ForType(Activity.class)
		interface DialogPreparer {
			void onPrepareDialog(int id, Dialog dialog, Bundle args);
		}
	}

	@Before
	public void setUp() throws Exception {
		// User 1 with nickname 라떼 is the viewer in every test. The watched keys below use the form
		// "user:ad", for example "1:7".
		AdActivityTest.login("1", "라떼");
	}

	/**
	 * Reads the card's status line, which holds one of the watched, eligible, not-saved or limit
	 * strings asserted below.
	 */
	static String status(Activity card) {
		return ((TextView) card.findViewById(R.id.ad_choice_tv_is_money)).getText().toString();
	}

	/** Clicks a button of the card and runs the app until it answers. */
	static void click(Activity card, int id) throws Exception {
		// Clearing toasts first means the wait below ends only on a toast raised by this click,
		// not one from an earlier step.
		ShadowToast.reset();
		card.findViewById(id).performClick();
		// The wait ends on whichever answer the card gives: it closes, it shows a waiting dialog,
		// or it toasts. App.until fails after 10 seconds if none of them comes.
		App.until(() -> card.isFinishing() || App.dialog() != null || ShadowToast.getLatestToast() != null);
	}

	static String message(Activity card) {
		// The cast assumes an AlertDialog is on top. Without the dismiss, the next click's
		// App.dialog() != null check would pass at once and read this old dialog again.
		AlertDialog dialog = (AlertDialog) App.dialog();
		String message = LoadingActivityTest.message(dialog);
		dialog.dismiss();
		return message;
	}

	static String started(Activity card) {
		Intent next = shadowOf(card).getNextStartedActivity();
		// Returns null when the card started nothing, so callers can assert on a class name or on
		// null.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void theStatusLineTellsWatchedEligibleNotSavedAndFull() throws Exception {
		// Ad 7 is marked as watched by user 1. Ads 8, 11 and 13 rely on the backend's own data for
		// the eligible, not-saved and full states.
		backend.watched.put("1:7", System.currentTimeMillis());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.already_watched_advertise), status(AdActivityTest.card(7)));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.advertise_is_eligible), status(AdActivityTest.card(8)));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dont_save), status(AdActivityTest.card(11)));
		Activity full = AdActivityTest.card(13);
		assertEquals(full.getString(R.string.watch_quantity_limitations), status(full));
		// Ad 13 is full: the view count line reads 100 of 100, which matches the limit status
		// above.
		assertEquals("시청 100 / 100명", ((TextView) full.findViewById(R.id.ad_choice_tv3)).getText().toString());
	}

	@Test
	public void watchingChecksTheLimitTheQuestionAndTheDailyCount() throws Exception {
		// A full ad still plays: the limit dialog only warns, and its positive button goes on to
		// the video screen.
		Activity full = AdActivityTest.card(13);
		click(full, R.id.ad_goto_video_button);
		assertEquals(full.getString(R.string.alert_watch_quantity_limitations), LoadingActivityTest.message((AlertDialog) App.dialog()));
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(full::isFinishing);
		assertEquals(AdActivityVideo.class.getName(), started(full));

		// With an empty QUESTION the card cannot ask its question, so watching ends in the network
		// error toast and no dialog shows.
		backend.ads.get("8").put("QUESTION", ""); // a reply without the question
		Activity noQuestion = AdActivityTest.card(8);
		settle();
		click(noQuestion, R.id.ad_goto_video_button);
		assertEquals(noQuestion.getString(R.string.network_error_msg), ShadowToast.getTextOfLatestToast());
		assertNull(App.dialog());

		// With a question set, watching first asks it in a dialog whose positive button reads 네,
		// and answering goes on to the video.
		backend.ads.get("8").put("QUESTION", "라떼를 좋아하세요?");
		Activity info = AdActivityTest.card(8);
		settle(); // the question is in
		click(info, R.id.ad_goto_video_button);
		AlertDialog question = (AlertDialog) App.dialog();
		assertEquals("라떼를 좋아하세요?", LoadingActivityTest.message(question));
		assertEquals("네", question.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(info::isFinishing);
		assertEquals(AdActivityVideo.class.getName(), started(info));

		long now = System.currentTimeMillis();
		// Five ads watched by user 1 at the same moment reach the per-person count behind
		// alert_one_person_5_times. The card then refuses with a dialog and stays open.
		for (String ad : new String[] { "1:9", "1:10", "1:11", "1:12", "1:13" }) backend.watched.put(ad, now);
		Activity plain = AdActivityTest.card(7);
		click(plain, R.id.ad_goto_video_button);
		assertEquals(plain.getString(R.string.alert_one_person_5_times), message(plain));
		assertTrue(!plain.isFinishing());
	}

	@Test
	public void replyOpensTheBoardWithTheAd() throws Exception {
		// The reply button starts the board at once, so no wait is needed before reading the
		// started intent.
		Activity card = AdActivityTest.card(7);
		card.findViewById(R.id.ad_goto_reply_button).performClick();
		Intent board = shadowOf(card).getNextStartedActivity();
		assertEquals(AdActivityReply.class.getName(), board.getComponent().getClassName());
		assertEquals(7, board.getIntExtra("ad_id", 0));
		assertEquals("라떼 광고", board.getStringExtra("title"));
		// The default here is true, so the assert proves the card sends isFromQuiz explicitly as
		// false.
		assertTrue(!board.getBooleanExtra("isFromQuiz", true));
	}

	@Test
	public void theAppInstallCheckFollowsWatchingAndTheInstalledPackage() throws Exception {
		// Ad 9's app check runs through four answers in order: not yet watched, watched but not
		// installed, installed and credited (balance 12700), and already credited.
		Activity card = AdActivityTest.card(9);
		click(card, R.id.ad_goto_appdown_button);
		assertEquals(card.getString(R.string.after_watching_the_advertisement_can_check_the_installation), message(card));

		backend.watched.put("1:9", System.currentTimeMillis());
		click(card, R.id.ad_goto_appdown_button);
		assertEquals(card.getString(R.string.not_installed), message(card));

		// Installing com.example.game in the shadow package manager is what turns the
		// not-installed answer into a credit.
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		shadowOf(card.getPackageManager()).installPackage(game);
		click(card, R.id.ad_goto_appdown_button);
		assertEquals(card.getString(R.string.bean_saved), message(card));
		assertEquals("12700", backend.users.get("1").get("MONEY_REMAIN"));
		click(card, R.id.ad_goto_appdown_button);
		assertEquals(card.getString(R.string.already_been_saved), message(card));

		// User 2 already has an app9 install record and has watched ad 9. The card then answers
		// that the app was installed before the ad was watched and will not be saved.
		backend.installs.put("2:app9", "1");
		backend.watched.put("2:9", System.currentTimeMillis());
		AdActivityTest.login("2", "모카");
		Activity before = AdActivityTest.card(9);
		click(before, R.id.ad_goto_appdown_button);
		assertEquals(before.getString(R.string.yet_watch_the_advertisement_and_Installed_before_viewing_your_advertisement_will_not_be_save),
				message(before));
	}

	/**
	 * Presses the sign-up check, types the id into the EditText inside the dialog's custom frame
	 * and confirms. It leaves the answer, a dialog or a toast, for message or ShadowToast to read.
	 */
	static void joinId(Activity card, String id) throws Exception {
		card.findViewById(R.id.ad_goto_appdown_button).performClick();
		AlertDialog dialog = (AlertDialog) App.dialog();
		((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(id);
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(() -> App.dialog() != null || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void theSignUpCheckTakesAnIdAndTellsEachAnswer() throws Exception {
		Activity card = AdActivityTest.card(10);
		joinId(card, "");
		assertEquals(card.getString(R.string.alert_enter_your_username), ShadowToast.getTextOfLatestToast());
		joinId(card, "latte_new");
		assertEquals(card.getString(R.string.yet_watch_the_advertisement), message(card));

		backend.watched.put("1:10", System.currentTimeMillis());
		joinId(card, "latte_new");
		assertEquals(card.getString(R.string.registered_yet), message(card));
		joinId(card, "latte_old");
		assertEquals(card.getString(R.string.was_watching_advertise_in_the_Register_are_not_save), message(card));
		backend.members.put("app10:latte_new", System.currentTimeMillis());
		joinId(card, "latte_new");
		assertEquals(card.getString(R.string.bean_saved), message(card));
		assertEquals("13000", backend.users.get("1").get("MONEY_REMAIN"));
		joinId(card, "latte_new");
		assertEquals(card.getString(R.string.already_been_saved), message(card));
	}
}
