/*
 * Stand-in for Google's C2DM push client (com.google.android.c2dm): the service that hands the
 * REGISTRATION intents to onRegistered/onError/onUnregistered and the RECEIVE intents to onMessage.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {
	public C2DMBaseReceiver(String senderId) {
		super(senderId); // the worker thread's name
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (C2DMessaging.REGISTRATION_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// Errors only reach onError here; Google's receiver also clears the stored id and, for
			// SERVICE_NOT_AVAILABLE, schedules a retry with backoff.
			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				C2DMessaging.setRegistrationId(context, "");
				onUnregistered(context);
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(context, registrationId);
				try {
					onRegistered(context, registrationId);
				} catch (IOException e) {
					onError(context, e.getMessage());
				}
			}
		} else if (C2DMessaging.RECEIVE_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
