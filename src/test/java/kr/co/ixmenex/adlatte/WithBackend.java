package kr.co.ixmenex.adlatte;

import kr.co.ixmenex.adlatte.backend.Backend;

import org.junit.After;
import org.junit.Before;

/** Each test runs against a fresh stand-in backend; the screens it opened are ended after it. */
public abstract class WithBackend {
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend().start();
	}

	@After
	public void endApp() {
		App.end();
		backend.stop();
	}
}
