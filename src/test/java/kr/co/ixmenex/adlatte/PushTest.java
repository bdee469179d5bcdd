/*
 * Drives the app's push handling under Robolectric against the backend from WithBackend: direct
 * push broadcasts, the registration id uploaded at login, and the boot-armed alarms whose
 * receivers start lookup services. The helpers build on each other. alarm finds a scheduled
 * PendingIntent by its action. broadcast runs an event and waits until one more service of a given
 * type has stopped itself. boot and pollPush wrap broadcast for the boot broadcast and the push
 * alarm. Assertions read notifications by id, plus the GeneralInfo and UserProfile preference
 * files, which the tests also edit to steer the receivers.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.c2dm.C2DMessaging;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.ixmenex.adlatte.receiver.MessagePushReceiver;
import kr.co.ixmenex.adlatte.service.MessagePushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithBackend {
	Application app;
	NotificationManager notifications;
	SharedPreferences prefGeneral, prefUserProfile;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Mode 0 is MODE_PRIVATE. Edits made through these handles change what the app reads,
		// which is how the tests switch push off or mark a chat room as open.
		prefGeneral = app.getSharedPreferences("GeneralInfo", 0);
		prefUserProfile = app.getSharedPreferences("UserProfile", 0);
	}

	/** A push as Google's service delivers it: a RECEIVE broadcast to the app's package. */
	void push(String... extras) throws Exception {
		// Extras must come as key/value pairs; an odd count throws on the missing value.
		// setPackage limits delivery to this app's receivers.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		App.until(() -> true);
	}

	static String text(Notification n) {
		// Joins title and body as "title / text". A missing extra is concatenated as the string
		// null.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void theLaunchRegistersAndTheLoginUploadsTheId() throws Exception {
		// Launching alone must already have stored a registration id, before any login happens.
		Activity form = Start.run(backend);
		String registrationId = C2DMessaging.getRegistrationId(app);
		assertTrue(registrationId.startsWith("sender@push.example:"));

		LoginActivityTest.login(form, "mocha@mail.example", "mocha123");
		// User "2" is this login's backend record; its DEVICE_TOKEN must equal the id read before
		// logging in.
		assertEquals(registrationId, backend.users.get("2").get("DEVICE_TOKEN"));
	}

	@Test
	public void aMessagePushShowsTheAdNotificationAndAChatPushTheChatOne() throws Exception {
		// Ad pushes use notification id 1 and chat pushes id 2, so both can be shown at once. The
		// chat push also records the sender's id in GeneralInfo.
		push("message", "새 광고가 도착했습니다");
		assertEquals("애드라떼 알림 / 새 광고가 도착했습니다", text(shadowOf(notifications).getNotification(1)));

		push("phone2msg", "안녕", "phone2msg_who", "모카", "phone2msg_who_id", "2");
		assertEquals("애드라떼 새 메시지 / 모카 : 안녕", text(shadowOf(notifications).getNotification(2)));
		assertEquals("2", prefGeneral.getString("messageFromWhoID", ""));
	}

	@Test
	public void anOpenChatOnlyFlagsTheMessageAndPushOffShowsNothing() throws Exception {
		// With the chat room open with sender 2, the chat push raises no notification and only
		// sets isNewMessage.
		prefGeneral.edit().putBoolean("isInChattingRoom", true).putString("inChattingRoomWith", "2").commit();
		push("phone2msg", "안녕", "phone2msg_who", "모카", "phone2msg_who_id", "2");
		assertNull(shadowOf(notifications).getNotification(2));
		assertTrue(prefGeneral.getBoolean("isNewMessage", false));

		// user_c2dm_want_push "0" turns push off. A single broadcast carrying both an ad payload
		// and a chat payload must then leave no notifications at all.
		prefUserProfile.edit().putString("user_c2dm_want_push", "0").commit();
		push("message", "새 광고", "phone2msg", "안녕", "phone2msg_who", "라떼", "phone2msg_who_id", "1");
		assertEquals(0, shadowOf(notifications).size());
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm the app has set to broadcast that action, or null. */
	ScheduledAlarm alarm(String action) {
		// Compares against the action of the intent saved in each alarm's PendingIntent, and
		// returns the first match found.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		return null;
	}

	/** How many services of that type have ended their lookup and stopped themselves. */
	static long done(Class<?> type) {
		// Counts instances that have stopped themselves, not running ones, so a service still
		// mid-lookup does not count yet.
		return App.services.stream().filter(s -> type.isInstance(s) && shadowOf(s).isStoppedBySelf()).count();
	}

	/** The host broadcasts an event and runs what it starts until a service of that type has done its lookup. */
	void broadcast(Runnable event, Class<?> type) throws Exception {
		// Taking the count first means a service that stopped in an earlier step cannot end this
		// wait; exactly one more stop is needed. Example: after boot() one NotiService has
		// stopped, so the next wait needs a count of two.
		long before = done(type);
		event.run();
		App.until(() -> done(type) > before);
	}

	/** The phone restarts: the boot broadcast reaches the app's receivers, which arm both polls. */
	void boot() throws Exception {
		// Waits on NotiService because its new-ad lookup finishes after any push lookup the boot
		// also starts.
		broadcast(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)), NotiService.class);
	}

	/** The push poll's alarm comes due. */
	void pollPush() throws Exception {
		// alarm returns null when the push alarm is not set, so boot() must have armed it first.
		broadcast(() -> alarms().fireAlarm(alarm(MessagePushReceiver.ACTION_PUSH_ALARM)), MessagePushService.class);
	}

	/** A new push from the backend: the last one with some fields changed. */
	void addPush(String... fields) {
		// Copies the newest push so earlier entries stay unchanged. Needs at least one push
		// already, otherwise the index is -1.
		Map<String, String> push = new LinkedHashMap<String, String>(backend.pushes.get(backend.pushes.size() - 1));
		for (int i = 0; i < fields.length; i += 2) push.put(fields[i], fields[i + 1]);
		backend.pushes.add(push);
	}

	@Test
	public void bootArmsThePushPollThatShowsANewerPushForTheUserOnce() throws Exception {
		LoginActivityTest.login(Start.run(backend), "latte@mail.example", "latte123");
		boot();
		// Clearing leaves only what the push poll posts.
		notifications.cancelAll(); // the new-ad poll's
		pollPush();
		// The first poll shows backend push 0 as notification 1, titled AdLatte.
		assertEquals("AdLatte / " + backend.pushes.get(0).get("CONT"), text(shadowOf(notifications).getNotification(1)));

		notifications.cancelAll();
		// No new notification may appear here. Versions 2 (SEX M) and 3 (ages 30 to 39) are
		// expected to miss the logged-in user, so the count stays 0.
		pollPush(); // the same version
		addPush("PUSHVERSION", "2", "SEX", "M");
		pollPush();
		addPush("PUSHVERSION", "3", "SEX", "", "SYEARS", "30", "EYEARS", "39");
		pollPush();
		assertEquals(0, shadowOf(notifications).size());
		// Version 3 already blanked SEX and the copy keeps it. Clearing the age bounds too makes
		// version 4 reach everyone, so it is shown.
		addPush("PUSHVERSION", "4", "SYEARS", "", "EYEARS", "", "CONT", "모두에게");
		pollPush();
		assertEquals("AdLatte / 모두에게", text(shadowOf(notifications).getNotification(1)));
	}

	@Test
	public void withPushOffTheDuePollFetchesNothingAndABootDisarmsIt() throws Exception {
		LoginActivityTest.login(Start.run(backend), "latte@mail.example", "latte123");
		boot();
		prefUserProfile.edit().putString("user_c2dm_want_push", "0").commit();
		// The alarm still fires after push is off. The checks that follow require that no c2dm/
		// request reached the backend and that the second boot left no push alarm.
		alarms().fireAlarm(alarm(MessagePushReceiver.ACTION_PUSH_ALARM));
		boot(); // its new-ad lookup runs after any push lookup
		assertFalse(backend.requests.toString().contains("c2dm/"));
		assertNull(alarm(MessagePushReceiver.ACTION_PUSH_ALARM));
	}

	@Test
	@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.NoSandbox.class })
	public void bootArmsTheNewAdPollWhoseNotificationOpensTheAdTab() throws Exception {
		LoginActivityTest.login(Start.run(backend), "latte@mail.example", "latte123");
		// Storing the backend's current ad count makes the boot-time new-ad lookup find nothing
		// new, so notification 1 stays empty.
		prefGeneral.edit().putInt("ad_count", backend.ads.size()).commit();
		boot();
		assertNull(shadowOf(notifications).getNotification(1));

		// A copy of ad 7 under id 99 raises the backend's count one above ad_count, which the next
		// poll reports as a new ad.
		Map<String, String> ad = new LinkedHashMap<String, String>(backend.ads.get("7"));
		ad.put("AD_ID", "99");
		backend.ads.put("99", ad);
		broadcast(() -> alarms().fireAlarm(alarm(NotiAlarmReceiver.ACTION_NOTI_ALARM)), NotiService.class);
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("AdLatte / " + app.getString(R.string.got_a_new_advertisement), text(n));

		// Starts the notification's saved content intent. The RealTabs shadows in @Config let the
		// tabs host real child activities, so tab 0 must hold AdActivity.
		TabActivity tabs = (TabActivity) App.start(shadowOf(n.contentIntent).getSavedIntent());
		App.until(() -> true);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof AdActivity);
	}
}
