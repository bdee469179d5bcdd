/*
 * Drives the sign-up screens through the UI against the backend that WithBackend provides, then
 * checks what the backend stored and that its login accepts the new account. Each step helper
 * builds on the one before it: launch to the login screen, then email, nickname, phone and finally
 * the survey, so every test starts from a freshly filled form. After a click, the helpers let
 * App.until run the app until a toast, a dialog or a finishing screen shows that the click was
 * handled. The toast is reset before each click so that an older toast can't end the wait early.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends WithBackend {

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Clicks a view, then runs the app until it shows a toast, a dialog or another screen. */
	static Activity click(Activity screen, int id) throws Exception {
		ShadowToast.reset();
		screen.findViewById(id).performClick();
		App.until(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null || App.dialog() != null);
		// When the screen finishes, App.next gives the screen started from it. Otherwise the same
		// screen comes back, so the caller can read its toast or dialog.
		return screen.isFinishing() ? App.next(screen) : screen;
	}

	static String dialogTitle(Activity screen) {
		AlertDialog dialog = (AlertDialog) App.dialog();
		// The title view belongs to the platform's alert layout, so its id is looked up by name in
		// the android package instead of through R. The dialog is dismissed before returning, so
		// the next step starts without it on screen.
		String title = ((TextView) dialog.findViewById(screen.getResources().getIdentifier("alertTitle", "id", "android"))).getText().toString();
		dialog.dismiss();
		return title;
	}

	Activity emailStep() throws Exception {
		// Starts from the login screen that Start.run settles on; its create button leads to the
		// email form.
		Activity login = Start.run(backend);
		return click(login, R.id.login_bt_create);
	}

	Activity nicknameStep() throws Exception {
		Activity email = emailStep();
		type(email, R.id.create_email_et_email1, "new");
		type(email, R.id.create_email_et_email2, "mail.example");
		type(email, R.id.create_email_et_password, "secret1");
		type(email, R.id.create_email_et_password_repeat, "secret1");
		return click(email, R.id.create_email_bt_next);
	}

	Activity phoneStep() throws Exception {
		Activity nickname = nicknameStep();
		type(nickname, R.id.create_nickname_et_nickname, "카푸치노");
		// The recommender has to be an existing nickname; the nickname test shows the dialog that
		// an unknown one draws.
		type(nickname, R.id.create_nickname_et_recommend, "라떼");
		return click(nickname, R.id.create_nickname_bt_next);
	}

	/** Asks for a code for the number; returns the code the backend sent. */
	String askCode(Activity phone, String number) throws Exception {
		type(phone, R.id.create_phone_et_phonenumber, number);
		ShadowToast.reset();
		phone.findViewById(R.id.create_phone_bt_send).performClick();
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends on an error dialog, a toast, or the send button taking the confirm text
		// once a code has gone out.
		App.until(() -> App.dialog() != null || ShadowToast.getLatestToast() != null
				|| ((Button) phone.findViewById(R.id.create_phone_bt_send)).getText().toString().equals(phone.getString(R.string.confirm)));
		// The code is read from what the backend recorded for this number, not from the phone.
		return backend.authCodes.get(number);
	}

	Activity surveyStep() throws Exception {
		Activity phone = phoneStep();
		String code = askCode(phone, "01055556666");
		// Once a code has been sent, the same field takes the code, and the send button, which now
		// reads confirm, checks it.
		type(phone, R.id.create_phone_et_phonenumber, code);
		return click(phone, R.id.create_phone_bt_send);
	}

	static AlertDialog shown() {
		return (AlertDialog) App.dialog();
	}

	/**
	 * Runs the whole path in order. The survey's button reads create_account only after every
	 * answer is in.
	 */
	@Test
	public void signUpInTheCodesOrderCreatesTheAccountThatLoginFinds() throws Exception {
		Activity survey = surveyStep();
		assertTrue(survey instanceof CreateAccountActivitySurvey);
		answerAll(survey);
		Button create = (Button) survey.findViewById(R.id.create_survey_bt_survey);
		assertEquals(survey.getString(R.string.create_account), create.getText().toString());

		create.performClick();
		App.until(survey::isFinishing);

		// Finishing the survey starts two screens. App.next returns the guide, and the tabs appear
		// as the survey's next started activity.
		Activity guide = App.next(survey); // on top of the tabs
		assertTrue(guide instanceof CreateAccountActivityServiceGuide);
		assertEquals(TabBarActivity.class.getName(), shadowOf(survey).getNextStartedActivity().getComponent().getClassName());
		assertEquals("http://service.example/ad_mobile/help.html",
				shadowOf((android.webkit.WebView) guide.findViewById(R.id.create_notice_webview)).getLastLoadedUrl());

		// Answers are stored by item index. Job item 1 is stored as 2, region item 7 as 8,
		// district item 2 as 3, and interest items 0 to 4 as 1,2,3,4,5. Sex item 1 is stored as F,
		// and the first married item and second car item are both stored as NO.
		Map<String, String> user = backend.find("EMAIL_ADDRESS", "new@mail.example");
		assertEquals(user.get("USER_ID"), survey.getSharedPreferences("UserProfile", 0).getString("user_id", ""));
		assertEquals("카푸치노|01055556666|F|NO|NO|1985|2|1,2,3,4,5|8|3|라떼", String.join("|", user.get("NICKNAME"),
				user.get("PHONE"), user.get("SEX"), user.get("MARRIED"), user.get("CAR"), user.get("YEARS"), user.get("JOB"),
				user.get("INTEREST"), user.get("LOCATION1"), user.get("LOCATION2"), user.get("RECOMMENDER")));
		// Logging in with the new address, its @ percent-encoded as %40, and the password shows
		// that the account works, not just that a row exists.
		assertTrue(AdUtils.DownloadHtml("http://adserver.example/ad_mobile/ad_login.php?email_address=new%40mail.example&password=secret1")
				.contains("STATUS=\"SUCCESS\""));
	}

	@Test
	public void theCreateStepTellsWhenTheEmailWasTakenMeanwhile() throws Exception {
		Activity survey = surveyStep();
		answerAll(survey);
		// User 2 takes the new address only after the email step has passed, so only the final
		// create call can meet the clash.
		backend.users.get("2").put("EMAIL_ADDRESS", "new@mail.example");
		survey.findViewById(R.id.create_survey_bt_survey).performClick();
		App.until(() -> App.dialog() != null);
		assertEquals(survey.getString(R.string.already_join_email), dialogTitle(survey));
		assertFalse(survey.isFinishing());
	}

	/** Answers the survey's dialogs in order: sex, married, car, birth year, job, interests, region, district. */
	static void answerAll(Activity survey) throws Exception {
		// The first click opens the sex dialog. After the last answer the same button becomes the
		// create button, which this helper leaves unpressed.
		survey.findViewById(R.id.create_survey_bt_survey).performClick();
		answerSteps(survey);
	}

	/** The survey's steps from its first dialog on; the settings' re-survey asks the same. */
	static void answerSteps(Activity survey) throws Exception {
		// Each shown() is the dialog that the previous answer opened, so these clicks must follow
		// the survey's order.
		shadowOf(shown()).clickOnItem(1); // F
		shadowOf(shown()).clickOnItem(0); // single
		shadowOf(shown()).clickOnItem(1); // no car
		birthYear(survey, "1985");
		shadowOf(shown()).clickOnItem(1); // job 2
		AlertDialog interests = shown();
		for (int i = 0; i < 5; i++) shadowOf(interests).clickOnItem(i);
		// The negative button closes the interests dialog once five items are checked; with fewer
		// it stays open.
		interests.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(shown()).clickOnItem(7); // 경기
		shadowOf(shown()).clickOnItem(2); // its third district
	}

	static void birthYear(Activity survey, String year) {
		AlertDialog dialog = shown();
		((EditText) ((android.widget.FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(year);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void emailStepRefusesBadEntries() throws Exception {
		Activity email = emailStep();
		// Each case gives the first part of the email, the domain, the password, its repeat, and
		// the name of the string that the toast must show. The name is resolved to an id at run
		// time and also serves as the assertion message, so a failure names its case. "short" has
		// five characters.
		String[][] cases = { { "", "mail.example", "secret1", "secret1", "enter_all_the_items" },
				{ "new", "mail.example", "secret1", "secret2", "password_is_wrong" },
				{ "new", "mail.example", "short", "short", "over_6_password" },
				{ "new", "mail", "secret1", "secret1", "enter_valid_email" } };
		for (String[] c : cases) {
			type(email, R.id.create_email_et_email1, c[0]);
			type(email, R.id.create_email_et_email2, c[1]);
			type(email, R.id.create_email_et_password, c[2]);
			type(email, R.id.create_email_et_password_repeat, c[3]);
			click(email, R.id.create_email_bt_next);
			assertEquals(c[4], email.getString(email.getResources().getIdentifier(c[4], "string", email.getPackageName())),
					ShadowToast.getTextOfLatestToast());
		}
		// A well-formed entry whose address the backend already holds is refused with a dialog
		// rather than a toast.
		type(email, R.id.create_email_et_email1, "latte");
		type(email, R.id.create_email_et_email2, "mail.example");
		type(email, R.id.create_email_et_password, "secret1");
		type(email, R.id.create_email_et_password_repeat, "secret1");
		click(email, R.id.create_email_bt_next);
		assertEquals(email.getString(R.string.already_join_email), dialogTitle(email));
		assertFalse(email.isFinishing());
	}

	@Test
	public void nicknameStepRefusesLongTakenAndUnknownRecommender() throws Exception {
		Activity nickname = nicknameStep();
		// Eight characters draws the length toast, while the taken nickname and the unknown
		// recommender are reported in dialogs.
		type(nickname, R.id.create_nickname_et_nickname, "카푸치노카푸치노");
		click(nickname, R.id.create_nickname_bt_next);
		assertEquals(nickname.getString(R.string.nickname_length), ShadowToast.getTextOfLatestToast());
		type(nickname, R.id.create_nickname_et_nickname, "모카");
		click(nickname, R.id.create_nickname_bt_next);
		assertEquals(nickname.getString(R.string.already_nickname), dialogTitle(nickname));
		type(nickname, R.id.create_nickname_et_nickname, "카푸치노");
		type(nickname, R.id.create_nickname_et_recommend, "아무도");
		click(nickname, R.id.create_nickname_bt_next);
		assertEquals(nickname.getString(R.string.friend_nickname_does_not_exist), dialogTitle(nickname));
		assertFalse(nickname.isFinishing());
	}

	@Test
	public void phoneStepRefusesAWrongCodeATakenAndAnInvalidNumber() throws Exception {
		Activity phone = phoneStep();
		String code = askCode(phone, "01055556666");
		assertEquals(String.format(phone.getString(R.string.enter_the_authentication_code), "010-5555-6666"),
				((TextView) phone.findViewById(R.id.create_phone_tv1)).getText().toString());
		// Picks a six-digit code that surely differs from the one sent.
		type(phone, R.id.create_phone_et_phonenumber, code.equals("000000") ? "111111" : "000000");
		click(phone, R.id.create_phone_bt_send);
		assertEquals(phone.getString(R.string.confirm_authentication), ShadowToast.getTextOfLatestToast());

		// Send again returns the step to number entry, so another number can be asked for.
		phone.findViewById(R.id.create_phone_tv_send_again).performClick();
		askCode(phone, "01012345678");
		// For this number the backend refuses to send a code, and a dialog says so.
		assertEquals(phone.getString(R.string.already_subscribed), LoadingActivityTest.message(shown()));
		shown().dismiss();
		askCode(phone, "12345");
		assertEquals(phone.getString(R.string.sms_sending_is_not_a_valid_phone_number), LoadingActivityTest.message(shown()));
		assertFalse(phone.isFinishing());
	}

	@Test
	public void surveyRefusesABadBirthYearAndFewerThanFiveInterests() throws Exception {
		Activity survey = surveyStep();
		survey.findViewById(R.id.create_survey_bt_survey).performClick();
		shadowOf(shown()).clickOnItem(0);
		shadowOf(shown()).clickOnItem(1);
		shadowOf(shown()).clickOnItem(0);
		// 1940 draws the toast; 2010 is then accepted and leads on to the job dialog.
		birthYear(survey, "1940");
		assertEquals(survey.getString(R.string.enter_a_valid_year), ShadowToast.getTextOfLatestToast());
		birthYear(survey, "2010");
		shadowOf(shown()).clickOnItem(0);
		AlertDialog interests = shown();
		// Only four interests are checked, one short of the five required.
		for (int i = 0; i < 4; i++) shadowOf(interests).clickOnItem(i);
		interests.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(survey.getString(R.string.choose_five), ShadowToast.getTextOfLatestToast());
		assertTrue(interests.isShowing());
	}
}
