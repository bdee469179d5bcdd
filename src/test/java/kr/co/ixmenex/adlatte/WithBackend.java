package kr.co.ixmenex.adlatte;

import kr.co.ixmenex.adlatte.backend.Backend;

import org.junit.After;
import org.junit.Before;

/**
 * Each test runs against a fresh stand-in backend; after it, the app's calls are let finish and the
 * screens it opened are ended.
 */
public abstract class WithBackend {
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend().start();
	}

	@After
	public void endApp() throws Exception {
		// let the app's worker threads finish their calls first, so none reaches into the next test
		int seen = -1;
		for (int i = 0; i < 20; i++) {
			int count;
			synchronized (backend) {
				count = backend.requests.size();
			}
			if (count == seen) break;
			seen = count;
			App.until(() -> true);
			Thread.sleep(250);
		}
		App.end();
		backend.stop();
	}
}
