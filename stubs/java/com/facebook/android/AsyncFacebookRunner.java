/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android): logout ends the session held by
 * the Facebook object, with no network, and calls the listener back.
 */
package com.facebook.android;

import android.content.Context;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);
	}

	final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * Calls the listener back at once on the caller's thread, where the SDK's runner logs out on a
	 * new thread.
	 */
	public void logout(Context context, RequestListener listener) {
		fb.setAccessToken(null);
		listener.onComplete("true", null);
	}
}
