/*
 * Launches the app and follows it screen by screen, printing each one, until it reaches the login
 * screen or a screen from which nothing further starts. The sign-up tests reuse run so they begin
 * at that point.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;

import kr.co.ixmenex.adlatte.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the stand-in backend on a free port, then LoadingActivity launched
 * through the manifest's MAIN/LAUNCHER intent, printing each screen it reaches until the login
 * form or a dialog that waits for the user. Run with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Launches the app against the given backend and returns the screen it settles on. */
	public static Activity run(Backend backend) throws Exception {
		Activity screen = App.launch();
		System.out.println(App.screen(screen));
		while (true) {
			// A final copy is needed because the lambda can't capture screen, which the loop
			// reassigns.
			final Activity from = screen;
			App.until(() -> from.isFinishing() || App.dialog() != null);
			Activity next = App.next(from);
			if (next == null) return from;
			screen = next;
			System.out.println(App.screen(screen));
			if (screen instanceof LoginActivity) return screen;
		}
	}

	@Test
	public void start() throws Exception {
		Backend backend = new Backend().start();
		try {
			Activity last = run(backend);
			if (App.dialog() != null) System.out.println(App.screen(last));
		} finally {
			// Stopping in finally frees the backend's port even when the run throws.
			backend.stop();
		}
	}
}
