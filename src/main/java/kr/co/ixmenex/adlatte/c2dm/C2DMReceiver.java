/*
 * Turns incoming C2DM push messages into status-bar notifications. The base receiver calls
 * onMessage with each push Intent, and its extras select an ad notification, a chat notification,
 * or both. Registration, unregistration and errors are only logged. Both branches first require
 * the "user_c2dm_want_push" value in "UserProfile" to be "1". The chat branch also reads and
 * writes the shared "GeneralInfo" preferences to learn whether a room with the sender is already
 * open.
 */
package kr.co.ixmenex.adlatte.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.c2dm.C2DMBaseReceiver;

import kr.co.ixmenex.adlatte.AdUtils;
import kr.co.ixmenex.adlatte.LoadingActivity;
import kr.co.ixmenex.adlatte.R;

public class C2DMReceiver extends C2DMBaseReceiver {

	/**
	 * The two IDs put the ad and chat notifications in separate slots. A later notify with the
	 * same ID replaces the earlier one, so only the newest of each kind stays visible.
	 */
	private int NOTIFICATION_ID_AD = 1;
	private int NOTIFICATION_ID_MESSAGE = 2;
	
	SharedPreferences prefUserProfile;
     
    public C2DMReceiver() {
        super("push-sender@mail.example");
    }
     
    @Override
    public void onRegistered(Context context, String registrationId) {

        // The registration ID is only written to the log; nothing here stores it or sends it on.
        AdUtils.setLog("C2DMReceiver", "C2DM", "Receiver-onRegistered " + registrationId);
    }
 
    @Override
    public void onUnregistered(Context context) {

        AdUtils.setLog("C2DMReceiver", "C2DM", "C2DMReceiver-onUnregistered");
    }
 
    @Override
    public void onError(Context context, String errorId) {

        AdUtils.setLog("C2DMReceiver", "C2DM", "C2DMReceiver-onError : " + errorId);
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {

		String msgText = intent.getStringExtra("message");
		String phone2msg = intent.getStringExtra("phone2msg");
		String phone2msg_who = intent.getStringExtra("phone2msg_who");
		String phone2msg_who_id = intent.getStringExtra("phone2msg_who_id");

		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		
		// A missing preference reads as "1", so pushes are shown until some other code stores a
		// different value.
		String c2dm_want_push = prefUserProfile.getString("user_c2dm_want_push", "1");

		// The two checks are independent, so a push carrying both "message" and "phone2msg" posts
		// both notifications.
		if (msgText != null && !"".equals(msgText) && "1".equals(c2dm_want_push)) {

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			int icon = R.drawable.icon_noti;
			String tickerText = getString(R.string.adlatte_alarm);
			long when = System.currentTimeMillis();
			Notification noti = new Notification(icon, tickerText, when);

			String expandedTitle = getString(R.string.adlatte_alarm);
			String expandedText = msgText;

			Intent notificationIntent = new Intent(this, LoadingActivity.class);
			notificationIntent.putExtra("isFromNewMessageNoti", false);
			// Its own request code, so the chat branch's "isFromNewMessageNoti" value does not
			// replace this one's.
			PendingIntent pd = PendingIntent.getActivity(context, NOTIFICATION_ID_AD,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			noti.setLatestEventInfo(context, expandedTitle, expandedText, pd);
			noti.when = System.currentTimeMillis();
			// Waits 100 ms, vibrates 250 ms, pauses 100 ms, then vibrates 500 ms.
			noti.vibrate = new long[] { 100, 250, 100, 500 };
			noti.defaults = Notification.DEFAULT_SOUND;

			notificationManager.notify(NOTIFICATION_ID_AD, noti);

			AdUtils.setLog("C2DMReceiver", "C2DM", "Receiver msgText : " + msgText);
		}

		if (phone2msg != null && !"".equals(phone2msg) && "1".equals(c2dm_want_push)) {

			SharedPreferences prefGeneral = context.getSharedPreferences("GeneralInfo", Context.MODE_PRIVATE);

			// If the user already has this sender's chat room open, only the isNewMessage flag is
			// raised and no notification is posted. A null sender id never equals the stored room
			// id, so such a push always takes the notification path.
			if(prefGeneral.getBoolean("isInChattingRoom", false) && prefGeneral.getString("inChattingRoomWith", "0").equals(phone2msg_who_id)) {
				
				SharedPreferences.Editor editor = prefGeneral.edit();
				editor.putBoolean("isNewMessage", true);
				editor.commit();
				
			}else {

				SharedPreferences.Editor editor = prefGeneral.edit();
				// The sender is stored before notifying, so anything reading these keys after the
				// tap sees the latest sender.
				editor.putString("messageFromWhoID", phone2msg_who_id);
				editor.putString("messageFromWho", phone2msg_who);
				editor.commit();
				

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				
				int icon = R.drawable.icon_noti;
				String tickerText = getString(R.string.dlatte__new_message);
				long when = System.currentTimeMillis();
				Notification noti = new Notification(icon, tickerText, when);

				String expandedTitle = getString(R.string.dlatte__new_message);
				// The s_message format string receives two arguments: the sender name first, then
				// the message text.
				String expandedText = String.format(getString(R.string.s_message), phone2msg_who, phone2msg);

				Intent notificationIntent = new Intent(this, LoadingActivity.class);
				notificationIntent.putExtra("isFromNewMessageNoti", true);
				PendingIntent pd = PendingIntent.getActivity(context, NOTIFICATION_ID_MESSAGE,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				noti.setLatestEventInfo(context, expandedTitle, expandedText, pd);
				noti.when = System.currentTimeMillis();
				noti.vibrate = new long[] { 100, 250, 100, 500 };
				noti.defaults = Notification.DEFAULT_SOUND;

				notificationManager.notify(NOTIFICATION_ID_MESSAGE, noti);
				
			}

			AdUtils.setLog("C2DMReceiver", "C2DM", "Receiver phone2msg : " + phone2msg);
		}
    }
}
