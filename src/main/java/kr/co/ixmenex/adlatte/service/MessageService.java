/*
 * Schedules or cancels the repeating alarm that drives push lookups, based on the
 * "user_c2dm_want_push" preference read at each start. The alarm broadcasts
 * MessagePushReceiver.ACTION_PUSH_ALARM, and that receiver starts MessagePushService.
 */
package kr.co.ixmenex.adlatte.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import kr.co.ixmenex.adlatte.AdUtils;
import kr.co.ixmenex.adlatte.receiver.MessagePushReceiver;

public class MessageService extends Service {

	PendingIntent alarmIntent;
	AlarmManager alarms;

	boolean isAlramOn = false;

	SharedPreferences prefUserProfile;
	
	@Override
	public void onCreate() {
		
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		
		alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intentToFire = new Intent(MessagePushReceiver.ACTION_PUSH_ALARM);
        // The same action, request code and flags give an equal PendingIntent each time, so
        // setRepeating replaces the earlier alarm instead of adding another, and cancel finds it.
        alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The first alarm fires 3,000 ms from now on the elapsed-realtime clock, then every
        // 1000*60*60*5 = 18,000,000 ms (5 hours). The WAKEUP type fires even while the device
        // sleeps.
        long timeToRefresh = SystemClock.elapsedRealtime() + (1000*3);
        
    	// c2dm check
        String c2dm_want_push = prefUserProfile.getString("user_c2dm_want_push", "1");
        
        if("1".equals(c2dm_want_push)) {
        	
        	alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh, 1000*60*60*5, alarmIntent);
			AdUtils.setLog("MessageService", "adlatte", "alarms  1");
        	
        }else {
        	
			alarms.cancel(alarmIntent);
			AdUtils.setLog("MessageService", "adlatte", "alarms  0");
			
        }

    	return START_NOT_STICKY;
    }
}
