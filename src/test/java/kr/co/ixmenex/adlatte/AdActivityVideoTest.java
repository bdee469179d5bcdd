/*
 * Robolectric tests of the video screen. Each reaches it by tapping watch on a card, answering an
 * info ad's question if one shows. It waits for the movie to download into the adlatte folder on
 * external storage and for the player overlay to hide. The tests check the play and pause toggle,
 * the completion path to the detail screen, the cache limit, and the dialogs for missing storage
 * and a failed download.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdActivityVideoTest extends WithBackend {
	/**
	 * The app's movie folder, adlatte, on the shadow external storage. Downloads are saved there
	 * as "<ad id>.mp4".
	 */
	File cache;

	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cache = new File(Environment.getExternalStorageDirectory(), "adlatte");
	}

	/** The video screen of an ad, reached by "watch" on its card. */
	static Activity video(int adId) throws Exception {
		Activity card = AdActivityTest.card(adId);
		card.findViewById(R.id.ad_goto_video_button).performClick();
		// Either the card closes and the video starts, or a question dialog comes first. Its
		// positive answer goes on to the video.
		App.until(() -> card.isFinishing() || App.dialog() != null);
		if (App.dialog() != null) // an info-type ad's question: its answer goes on
			((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(card::isFinishing);
		return App.next(card);
	}

	/** Whether the player has been set up over the downloaded movie (it hides the overlay). */
	static boolean playing(Activity video) {
		return video.findViewById(R.id.videoview_rl_back).getVisibility() == android.view.View.GONE;
	}

	@Test
	public void theMovieIsDownloadedPlayedAndItsEndOpensTheDetail() throws Exception {
		Activity video = video(7);
		App.until(() -> playing(video));
		// The downloaded ad 7 movie is 64 KiB on disk.
		assertEquals(64 * 1024, new File(cache, "7.mp4").length());

		ImageView play = (ImageView) video.findViewById(R.id.videoview_iv_play);
		// The first tap pauses and shows the play icon, and the second resumes and shows the pause
		// icon.
		play.performClick();
		assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		VideoView view = (VideoView) video.findViewById(R.id.videoview_surface_view);
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		// Completion reports the view to ad_view_ad.php, so ad 7's VIEWS becomes "1", and then
		// starts the detail as not yet seen with ansCorrect "1".
		App.until(() -> backend.requests.contains("ad_view_ad.php?{ad_id=7}"));
		Intent detail = shadowOf(video).getNextStartedActivity();
		assertEquals(AdActivityDetail.class.getName(), detail.getComponent().getClassName());
		assertFalse(detail.getBooleanExtra("seen_or_not", true));
		assertEquals("1", detail.getStringExtra("ansCorrect"));
		assertEquals("1", backend.ads.get("7").get("VIEWS"));
	}

	@Test
	public void theCacheDropsItsOldestMovie() throws Exception {
		cache.mkdirs();
		// Six older movies, 101 to 106, get increasing modification times, 1000000 ms times their
		// number. Once 7.mp4 is saved, the oldest, 101, is deleted and the next, 102, is kept.
		for (int i = 1; i <= 6; i++) {
			File old = new File(cache, (100 + i) + ".mp4");
			old.createNewFile();
			old.setLastModified(1000000L * i);
		}

		Activity video = video(7);
		App.until(() -> playing(video));

		assertFalse(new File(cache, "101.mp4").exists());
		assertTrue(new File(cache, "102.mp4").exists());
	}

	@Test
	public void missingStorageAndAFailedDownloadEachSaySo() throws Exception {
		// With storage removed, the screen shows the sdcard_state_confirm dialog and does not
		// download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity video = video(7);
		App.until(() -> App.dialog() != null);
		assertEquals(video.getString(R.string.sdcard_state_confirm), SignUpTest.dialogTitle(video));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity card = AdActivityTest.card(9);
		// The URL is changed after the card has loaded, so the card asks for the old movie name
		// and the download fails.
		backend.ads.get("9").put("MOVIEURL", "gone.mp4"); // the card still names movie9.mp4
		card.findViewById(R.id.ad_goto_video_button).performClick();
		App.until(card::isFinishing);
		Activity failed = App.next(card);
		App.until(() -> App.dialog() != null);
		AlertDialog dialog = (AlertDialog) App.dialog();
		assertEquals(failed.getString(R.string.video_down_fail), SignUpTest.dialogTitle(failed));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(failed::isFinishing);
		// After the failure and its dialog, no 9.mp4 is left in the cache.
		assertFalse(new File(cache, "9.mp4").exists());
	}
}
