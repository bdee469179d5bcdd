package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import kr.co.ixmenex.adlatte.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
	Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = new Backend().start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void launchWithCurrentVersionReachesTheLoginForm() throws Exception {
		Activity screen = Start.run(backend);

		assertTrue(screen instanceof LoginActivity);
		assertNotNull(screen.findViewById(R.id.login_ed_email));
		assertTrue(backend.requests.contains("ad_version.php"));
	}

	@Test
	public void constructionShowsTheMaintenanceDialogThatEndsTheApp() throws Exception {
		backend.version.put("CONSTRUCTION", "TRUE");

		Activity screen = Start.run(backend);

		assertTrue(screen instanceof LoadingActivity);
		AlertDialog dialog = (AlertDialog) App.dialog();
		assertEquals(screen.getString(R.string.server_is_working),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(screen::isFinishing);
	}
}
