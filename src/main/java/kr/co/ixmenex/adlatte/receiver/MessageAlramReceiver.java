/*
 * Starts MessageService on every broadcast it receives and ignores the intent's action and extras.
 * ACTION_MESSAGE_ALARM only names an action string for such a broadcast.
 */
package kr.co.ixmenex.adlatte.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.ixmenex.adlatte.AdUtils;
import kr.co.ixmenex.adlatte.service.MessageService;

public class MessageAlramReceiver extends BroadcastReceiver {

	public static final String ACTION_MESSAGE_ALARM = "kr.co.ixmenex.adlatte.receiver.ACTION_MESSAGE_ALARM";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AdUtils.setLog("MessageAlramReceiver", "adlatte", "Receiver : ");

		Intent serviceIntent = new Intent(context, MessageService.class);
		context.startService(serviceIntent);
		
	}

}
