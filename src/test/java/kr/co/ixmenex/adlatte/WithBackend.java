/*
 * Gives each test a newly started Backend and replaces the JVM's default ProxySelector with one
 * that records the path of every URL chosen on the main looper's thread, unless a test class made
 * the call. onMainThread is static, so startBackend clears it before each test. endApp waits for
 * the request count to settle, ends the App and stops the server. Only after that does it assert
 * the list is empty, so a failed assertion still leaves the server stopped.
 */
package kr.co.ixmenex.adlatte;

import kr.co.ixmenex.adlatte.backend.Backend;

import android.os.Looper;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;

/**
 * Each test runs against a fresh stand-in backend; after it, the app's calls are let finish and the
 * screens it opened are ended.
 */
public abstract class WithBackend {
	protected Backend backend;

	/** Requests the app made from its main thread: a phone refuses them (NetworkOnMainThreadException). */
	protected static final List<String> onMainThread = new ArrayList<String>();
	/**
	 * Read once at class load, so each test's selector delegates to it and never to an earlier
	 * test's wrapper.
	 */
	static final ProxySelector hosts = ProxySelector.getDefault();

	@Before
	public void startBackend() throws Exception {
		backend = new Backend().start();
		onMainThread.clear();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread() && !byTest()) onMainThread.add(uri.getPath());
				return hosts.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				hosts.connectFailed(uri, address, e);
			}
		});
	}

	/** Whether a test's own line asked for it (the first caller past java.net and AdUtils is a test). */
	static boolean byTest() {
		for (StackTraceElement frame : new Throwable().getStackTrace()) {
			String name = frame.getClassName();
			if (name.startsWith("kr.") && !name.startsWith(WithBackend.class.getName()) && !name.endsWith(".AdUtils"))
				return name.endsWith("Test");
		}
		return false;
	}

	@After
	public void endApp() throws Exception {
		// let the app's worker threads finish their calls first, so none reaches into the next test
		settle();
		App.end();
		backend.stop();
		assertEquals("requests from the main thread", "[]", onMainThread.toString());
	}

	/** Waits until the app has made no new request for a while, running its main-thread posts meanwhile. */
	protected void settle() throws Exception {
		int seen = -1;
		for (int i = 0; i < 20; i++) {
			int count;
			synchronized (backend) {
				count = backend.requests.size();
			}
			// Stops when two counts taken 250 ms apart match, or after 20 rounds, about 5 seconds.
			if (count == seen) break;
			seen = count;
			App.until(() -> true);
			Thread.sleep(250);
		}
		App.until(() -> true);
	}
}
