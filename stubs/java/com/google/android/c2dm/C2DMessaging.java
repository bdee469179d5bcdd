/*
 * Stand-in for Google's C2DM push client (com.google.android.c2dm). Google's push service is not
 * rebuilt: register() makes a registration id on the device and delivers it as the service's
 * REGISTRATION intent would.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {
	public static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	static final String PREFERENCE = "com.google.android.c2dm";

	/** The id this device registered with, or "" before registration. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString("dm_registration", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("dm_registration", registrationId);
		editor.commit();
	}

	public static void register(Context context, String senderId) {
		Intent registration = new Intent(REGISTRATION_INTENT);
		registration.setPackage(context.getPackageName());
		// Registration always succeeds here: no error extra is ever sent, so register never leads
		// to onError, as Google's service can.
		registration.putExtra("registration_id", senderId + ":" + UUID.randomUUID());
		context.sendBroadcast(registration);
	}
}
