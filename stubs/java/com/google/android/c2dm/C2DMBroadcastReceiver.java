/*
 * Stand-in for Google's C2DM push client (com.google.android.c2dm): the manifest's receiver for the
 * RECEIVE and REGISTRATION intents, passing each on to the app's C2DMReceiver service.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".c2dm.C2DMReceiver");
		// Starts the service without the wake lock that Google's receiver takes first.
		context.startService(service);
	}
}
