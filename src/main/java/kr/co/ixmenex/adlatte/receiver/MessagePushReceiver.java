/*
 * Starts MessagePushService on every broadcast it receives and ignores the intent's contents.
 * ACTION_PUSH_ALARM is the action of the repeating broadcast that MessageService's alarm sends.
 */
package kr.co.ixmenex.adlatte.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.ixmenex.adlatte.AdUtils;
import kr.co.ixmenex.adlatte.service.MessagePushService;

public class MessagePushReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_ALARM = "kr.co.ixmenex.adlatte.receiver.ACTION_PUSH_ALARM";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AdUtils.setLog("MessagePushReceiver", "adlatte", "Receiver ~~ ");

		Intent serviceIntent = new Intent(context, MessagePushService.class);
		context.startService(serviceIntent);
		
	}
	
}
