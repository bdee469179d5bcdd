package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.c2dm.C2DMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithBackend {
	Application app;
	NotificationManager notifications;
	SharedPreferences prefGeneral, prefUserProfile;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		prefGeneral = app.getSharedPreferences("GeneralInfo", 0);
		prefUserProfile = app.getSharedPreferences("UserProfile", 0);
	}

	/** A push as Google's service delivers it: a RECEIVE broadcast to the app's package. */
	void push(String... extras) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		App.until(() -> true);
	}

	static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void theLaunchRegistersAndTheLoginUploadsTheId() throws Exception {
		Activity form = Start.run(backend);
		String registrationId = C2DMessaging.getRegistrationId(app);
		assertTrue(registrationId.startsWith("sender@push.example:"));

		LoginActivityTest.login(form, "mocha@mail.example", "mocha123");
		assertEquals(registrationId, backend.users.get("2").get("DEVICE_TOKEN"));
	}

	@Test
	public void aMessagePushShowsTheAdNotificationAndAChatPushTheChatOne() throws Exception {
		push("message", "새 광고가 도착했습니다");
		assertEquals("애드라떼 알림 / 새 광고가 도착했습니다", text(shadowOf(notifications).getNotification(1)));

		push("phone2msg", "안녕", "phone2msg_who", "모카", "phone2msg_who_id", "2");
		assertEquals("애드라떼 새 메시지 / 모카 : 안녕", text(shadowOf(notifications).getNotification(2)));
		assertEquals("2", prefGeneral.getString("messageFromWhoID", ""));
	}

	@Test
	public void anOpenChatOnlyFlagsTheMessageAndPushOffShowsNothing() throws Exception {
		prefGeneral.edit().putBoolean("isInChattingRoom", true).putString("inChattingRoomWith", "2").commit();
		push("phone2msg", "안녕", "phone2msg_who", "모카", "phone2msg_who_id", "2");
		assertNull(shadowOf(notifications).getNotification(2));
		assertTrue(prefGeneral.getBoolean("isNewMessage", false));

		prefUserProfile.edit().putString("user_c2dm_want_push", "0").commit();
		push("message", "새 광고", "phone2msg", "안녕", "phone2msg_who", "라떼", "phone2msg_who_id", "1");
		assertEquals(0, shadowOf(notifications).size());
	}
}
