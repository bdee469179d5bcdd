/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not
 * rebuilt here: no network. authorize() answers at once with a session of its own making.
 */
package com.facebook.android;

import android.os.Bundle;

import java.util.UUID;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	final String appId;
	String accessToken = null;

	public Facebook(String appId) {
		// A null appId is kept here, while the SDK's constructor throws IllegalArgumentException.
		this.appId = appId;
	}

	public void authorize(DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	void setAccessToken(String token) {
		accessToken = token;
	}
}
