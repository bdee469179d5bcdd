/*
 * Exercises the login form, reached the same way the app reaches it at start. Tests fill the email
 * and password fields, click login, then check toasts, the next started activity and the
 * "UserProfile" and "GeneralInfo" preferences. login() clears the toast log before each click,
 * then waits until the form finishes or a toast appears, so one helper serves both success and
 * failure. A stored auto-login skips the form and opens the tabs at once.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends WithBackend {
	SharedPreferences prefGeneral, prefUserProfile;

	@Before
	public void setUp() throws Exception {
		prefGeneral = RuntimeEnvironment.getApplication().getSharedPreferences("GeneralInfo", 0);
		prefUserProfile = RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0);
	}

	/** The login form as the app reaches it from its start. */
	Activity form() throws Exception {
		Activity screen = Start.run(backend);
		// Fails early if the launch path ends anywhere other than the login form.
		assertTrue(screen instanceof LoginActivity);
		return screen;
	}

	static void login(Activity form, String email, String password) throws Exception {
		((EditText) form.findViewById(R.id.login_ed_email)).setText(email);
		((EditText) form.findViewById(R.id.login_ed_password)).setText(password);
		// Without this reset, a toast from an earlier attempt would end the wait at once and the
		// next assertion would read stale text.
		ShadowToast.reset();
		form.findViewById(R.id.login_bt_login).performClick();
		// Success finishes the form, and every failure case here leaves a toast, so the wait ends
		// either way.
		App.until(() -> form.isFinishing() || ShadowToast.getLatestToast() != null);
	}

	static String startedScreen(Activity from) {
		// Robolectric removes each recorded intent as it is read, so a second call returns the
		// next one, or null if nothing else started.
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void loginStoresTheProfileAndOpensTheTabs() throws Exception {
		Activity form = form();
		// Good credentials store the profile fields the backend served for user 1 and turn on
		// isAutoLoginChecked.
		login(form, "latte@mail.example", "latte123");

		assertTrue(form.isFinishing());
		assertEquals(TabBarActivity.class.getName(), startedScreen(form));
		assertEquals("1", prefUserProfile.getString("user_id", ""));
		assertEquals("라떼", prefUserProfile.getString("user_nickname", ""));
		assertEquals("latte@mail.example", prefUserProfile.getString("user_email", ""));
		assertEquals("12000", prefUserProfile.getString("user_money_remain", ""));
		assertEquals("1.jpg", prefUserProfile.getString("img_path", ""));
		assertEquals("1", prefUserProfile.getString("user_c2dm_want_push", ""));
		assertTrue(prefGeneral.getBoolean("isAutoLoginChecked", false));
		// The requests list keeps call order, so its last entry shows that device token matching
		// is the final call of a successful login.
		assertTrue(backend.requests.get(backend.requests.size() - 1).startsWith("ad_devicetoken_matching.php"));
	}

	@Test
	public void loginErrorsEachGiveTheirToast() throws Exception {
		Activity form = form();
		// The same form is reused for every failure, since none of them finishes it. The cases are
		// an empty email, an unknown email, a wrong password and then no network.
		login(form, "", "latte123");
		assertEquals(form.getString(R.string.enter_email_and_password), ShadowToast.getTextOfLatestToast());
		login(form, "nobody@mail.example", "latte123");
		assertEquals(form.getString(R.string.id_does_not_exist), ShadowToast.getTextOfLatestToast());
		login(form, "latte@mail.example", "wrong!!");
		assertEquals(form.getString(R.string.password_is_wrong), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		login(form, "latte@mail.example", "latte123");
		assertEquals(form.getString(R.string.network_error_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// user_id is still absent, proving that none of the failed attempts stored a profile.
		assertNull(prefUserProfile.getString("user_id", null));
	}

	@Test
	public void forgotPasswordAndCreateAccount() throws Exception {
		Activity form = form();
		// The forgot-password link opens a dialog with the login_forgot_pw_content text; the
		// create button then starts the email step of account creation.
		form.findViewById(R.id.login_tv_forgot_pw).performClick();
		AlertDialog dialog = (AlertDialog) App.dialog();
		assertNotNull(dialog);
		assertEquals(form.getString(R.string.login_forgot_pw_content), LoadingActivityTest.message(dialog));

		form.findViewById(R.id.login_bt_create).performClick();
		assertEquals(CreateAccountActivityEmail.class.getName(), startedScreen(form));
	}

	@Test
	public void aStoredLoginSendsTheRegistrationIdAndOpensTheTabs() throws Exception {
		// An auto-login flag plus a stored user_id make the launch pass through LoginActivity
		// straight to the tabs.
		prefGeneral.edit().putBoolean("isAutoLoginChecked", true).commit();
		prefUserProfile.edit().putString("user_id", "2").commit();

		Activity screen = Start.run(backend);

		assertTrue(screen instanceof LoginActivity);
		assertTrue(screen.isFinishing());
		assertEquals(TabBarActivity.class.getName(), startedScreen(screen));
		// The C2DM registration id saved on the device must carry the sender prefix and match the
		// DEVICE_TOKEN the backend stored for user 2.
		String registrationId = com.google.android.c2dm.C2DMessaging.getRegistrationId(screen);
		assertTrue(registrationId.startsWith("sender@push.example:"));
		assertEquals(registrationId, backend.users.get("2").get("DEVICE_TOKEN"));
	}
}
