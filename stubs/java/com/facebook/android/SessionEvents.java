/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android): tells the registered listeners
 * that a logout begins and has finished.
 */
package com.facebook.android;

import java.util.ArrayList;

public class SessionEvents {
	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	static final ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public static synchronized void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static synchronized void removeLogoutListener(LogoutListener listener) {
		logoutListeners.remove(listener);
	}

	public static synchronized void onLogoutBegin() {
		for (LogoutListener l : new ArrayList<LogoutListener>(logoutListeners))
			l.onLogoutBegin();
	}

	public static synchronized void onLogoutFinish() {
		for (LogoutListener l : new ArrayList<LogoutListener>(logoutListeners))
			l.onLogoutFinish();
	}
}
