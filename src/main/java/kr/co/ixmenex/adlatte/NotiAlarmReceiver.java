/*
 * Starts NotiService every time this receiver gets a broadcast, which is how NotiService's
 * repeating alarm, fired with ACTION_NOTI_ALARM, triggers each new check.
 */
package kr.co.ixmenex.adlatte;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotiAlarmReceiver extends BroadcastReceiver {

	public static final String ACTION_NOTI_ALARM = "kr.co.ixmenex.adlatte.ACTION_NOTI_ALARM";
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startIntent = new Intent(context, NotiService.class);
		context.startService(startIntent);
	}
}
