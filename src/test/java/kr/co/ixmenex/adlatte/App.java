/*
 * Test harness that drives the app's screens and services under Robolectric. start and next build
 * activities from intents and record their controllers in started, which end later tears down.
 * until is the common wait: it alternates main-looper time, queued services and a real sleep, so
 * background threads and posted work both move forward. dialog, texts and screen read what is on
 * screen, skipping progress dialogs and hidden views.
 */
package kr.co.ixmenex.adlatte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as the Android host would: screens started from intents, their worker threads
 * waited for and their main-thread posts run.
 */
public class App {
	/** Starts the activity the launcher's MAIN/LAUNCHER intent names. */
	public static Activity launch() throws Exception {
		// The launcher intent comes from the package manager, so it names whichever activity the
		// manifest marks as the entry point.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("kr.co.ixmenex.adlatte");
		return start(intent);
	}

	/**
	 * Static and shared by every test in the JVM, so end must run between tests to destroy the
	 * screens of the last one.
	 */
	static final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the activity through create, start and resume and makes it visible, as
		// opening a screen would.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Pauses and destroys every screen started, as leaving the app does (ends their polling threads). */
	public static void end() {
		// Each controller is taken to destroyed. A screen that has already finished throws, and
		// that exception is ignored so the others still end.
		for (ActivityController<? extends Activity> controller : started) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException alreadyEnded) {
			}
		}
		started.clear();
		services.clear();
	}

	/** The screen that `from` started last, started in turn, or null. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Returns null when nothing was started, or when the intent names no component, so an
		// implicit intent is never built.
		return intent == null || intent.getComponent() == null ? null : start(intent);
	}

	/** Runs main-thread work, the given delays included, and the services started meanwhile, until the condition holds (10 s at most). */
	public static void until(BooleanSupplier condition) throws Exception {
		// The limit is wall-clock time, because worker threads run in real time while the looper's
		// clock is advanced by hand.
		long end = System.currentTimeMillis() + 10000;
		do {
			// the looper's clock keeps pace with the worker threads, as a phone's does
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Services started by the posts just run are handled in the same round, before the
			// condition is checked.
			runServices();
			// The condition is checked only after one round of work, so even a condition already
			// true costs a 10 ms step.
			if (condition.getAsBoolean()) return;
			// The real sleep gives worker threads time to post their results before the next
			// looper step.
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		// The condition was still false after 10 seconds of rounds.
		throw new AssertionError("timed out");
	}

	/** The services started, other than intent services, in order. */
	public static final List<Service> services = new ArrayList<Service>();

	/** Runs the services started so far, as the host would: an intent service (C2DMReceiver) handles its intent, another is created and started. */
	public static void runServices() throws Exception {
		Intent intent;
		// Drains the shadow application's queue of started services, including any a running
		// service starts in turn.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(service))
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			else
				services.add(Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, services.size() + 1).get());
		}
	}

	/** Opens the options menu and selects one of its items, as a user does. */
	public static void menu(Activity screen, int itemId) {
		// A fresh RoboMenu is filled by the screen's onCreateOptionsMenu, so the item id must be
		// one the screen adds.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(itemId));
	}

	/** The dialog on top that waits for the user (not a progress dialog), if one shows. */
	public static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans from the most recent dialog down. Hidden dialogs and ProgressDialogs are passed
		// over, so a loading spinner does not count as an answer.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog)) return shown.get(i);
		return null;
	}

	/** Every text shown in a view tree, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	static void collect(View view, StringBuilder out) {
		// A view that is INVISIBLE or GONE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts are left out, so blank TextViews add no empty lines.
			if (text.length() > 0) out.append(text).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** A screen as a person sees it: its name, its texts and those of a dialog over it. */
	public static String screen(Activity activity) {
		// The screen's class name comes first, then its texts, and after a "[dialog]" line the
		// texts of any waiting dialog.
		String shown = activity.getClass().getSimpleName() + "\n" + texts(activity.getWindow().getDecorView());
		Dialog d = dialog();
		return d == null ? shown : shown + "[dialog]\n" + texts(d.getWindow().getDecorView());
	}
}
