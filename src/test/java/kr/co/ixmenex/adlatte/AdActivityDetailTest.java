/*
 * Robolectric tests of the detail screen that opens when an ad's video ends: an image gallery
 * followed by a coupon page and a quiz page. Helpers reach the screen through the real path of
 * list, card, video and completion, then act on gallery pages counted from the end. They check the
 * fake backend's requests, balances, coupons and watched records. Answers to the quiz credit
 * through an endpoint chosen by ad type and targeting, then open the reply board or finish the
 * screen.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdActivityDetailTest extends WithBackend {

	/**
	 * External storage is mounted because the video screen downloads the movie there before
	 * playing, and afterVideo waits for that playback.
	 */
	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The detail screen that the end of a video opens. */
	static Activity afterVideo(Activity video) throws Exception {
		App.until(() -> AdActivityVideoTest.playing(video));
		shadowOf((VideoView) video.findViewById(R.id.videoview_surface_view)).getOnCompletionListener().onCompletion(null);
		Activity detail = App.next(video);
		Gallery gallery = (Gallery) detail.findViewById(R.id.ad_detail_gallery);
		App.until(() -> gallery.getAdapter() != null);
		return detail;
	}

	static Activity detail(int adId) throws Exception {
		return afterVideo(AdActivityVideoTest.video(adId));
	}

	/** One page of the gallery as the user reaches it; its buttons answer through the screen. */
	static View page(Activity detail, int fromEnd) {
		Gallery gallery = (Gallery) detail.findViewById(R.id.ad_detail_gallery);
		int position = gallery.getAdapter().getCount() - fromEnd;
		// The gallery is moved to the page first, so the screen's selected page matches the view
		// that is clicked.
		gallery.setSelection(position);
		return gallery.getAdapter().getView(position, null, gallery);
	}

	/**
	 * A right answer finishes the detail and a wrong one toasts. The wait covers both, and
	 * resetting the toast keeps an old one from ending it early.
	 */
	static void answer(Activity detail, int id) throws Exception {
		ShadowToast.reset();
		page(detail, 1).findViewById(id).performClick();
		App.until(() -> detail.isFinishing() || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void theDetailShowsItsImagesTheCouponPageAndTheQuiz() throws Exception {
		Activity detail = detail(7);
		Gallery gallery = (Gallery) detail.findViewById(R.id.ad_detail_gallery);
		assertEquals(4, gallery.getAdapter().getCount()); // two images, the coupon, the quiz
		assertEquals(4, ((LinearLayout) detail.findViewById(R.id.ad_detail_dotPanel)).getChildCount());
		assertEquals("Q. 라떼의 주재료는?\n1. 우유\n2. 물\n3. 주스\n4. 탄산수\n5. 차\n" + detail.getString(R.string.video_replay) + "\n",
				App.texts(page(detail, 1)));

		// The coupon is pressed twice and the completion title shows both times, yet the backend
		// keeps a single coupon for ad 7.
		for (int i = 0; i < 2; i++) {
			page(detail, 2).findViewById(R.id.ad_coupon_bt).performClick();
			App.until(() -> App.dialog() != null);
			assertEquals(detail.getString(R.string.alert_add_coupon_complete), SignUpTest.dialogTitle(detail));
		}
		assertEquals(1, backend.coupons.size());
		assertEquals("7", backend.coupons.get(0).get("AD_ID"));
	}

	@Test
	public void aCouponOrATapBesideTheAnswersIsNoAnswer() throws Exception {
		// Ad 11 gets a coupon image but has no quiz. Pressing the coupon must not close the screen
		// or record the ad as watched.
		backend.ads.get("11").put("IMGNAME_COUPON", "c11.png"); // a coupon on an ad without a quiz
		Activity noQuiz = detail(11);
		page(noQuiz, 2).findViewById(R.id.ad_coupon_bt).performClick();
		App.until(() -> App.dialog() != null);
		assertEquals(noQuiz.getString(R.string.alert_add_coupon_complete), SignUpTest.dialogTitle(noQuiz));
		assertFalse(noQuiz.isFinishing());
		assertFalse(backend.watched.containsKey("1:11"));

		Activity quiz = detail(7);
		// On a quiz ad, a tap on the quiz page outside the answers and a coupon press must send no
		// ad_answer.php request.
		page(quiz, 1).findViewById(R.id.ad_quiz_view).performClick();
		page(quiz, 2).findViewById(R.id.ad_coupon_bt).performClick();
		App.until(() -> App.dialog() != null);
		settle();
		assertTrue(backend.requests.stream().noneMatch(r -> r.startsWith("ad_answer.php")));
		assertFalse(quiz.isFinishing());
	}

	@Test
	public void aRightAnswerCreditsTheAdAndOpensTheReplyBoard() throws Exception {
		Activity detail = detail(7);
		answer(detail, R.id.quiz_ans_1);

		// Requests are recorded as "endpoint?{params}". For a targeted video ad like 7, the credit
		// goes to ad_ad_user_matching.php.
		assertTrue(backend.requests.contains("ad_ad_user_matching.php?{ad_id=7, user_id=1}"));
		// A right answer on ad 7 raises the balance to 13500. The reply board then shows the 1,500
		// credit, and the list row keeps the 1,500 amount.
		assertEquals("13500", backend.users.get("1").get("MONEY_REMAIN"));
		Activity board = App.next(detail);
		assertTrue(board instanceof AdActivityReply);
		assertEquals("적립이 완료되었습니다.\n1,500원이 적립되었습니다.",
				((TextView) board.findViewById(R.id.reply_tv_5)).getText().toString());
		assertTrue(AdActivityTest.rows(AdActivityTest.adList()).contains("라떼 광고|적립금 1,500원"));
	}

	@Test
	public void aWrongAnswerGetsOneMoreChance() throws Exception {
		Activity detail = detail(7);
		answer(detail, R.id.quiz_ans_2);
		assertEquals(detail.getString(R.string.is_wrong_n1_times_chance), ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		answer(detail, R.id.quiz_ans_3);
		assertEquals(detail.getString(R.string.chance_to_miss_please_rechallenge), ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
		assertEquals("12000", backend.users.get("1").get("MONEY_REMAIN"));
	}

	@Test
	public void theCreditEndpointFollowsTypeAndTarget() throws Exception {
		answer(detail(8), R.id.quiz_ans_1);
		assertTrue(backend.requests.contains("ex_service/infotype_save.php?{ad_id=8, user_id=1}"));

		Activity install = detail(9);
		answer(install, R.id.quiz_ans_1);
		assertEquals("0", backend.installs.get("1:app9"));
		assertEquals("1", shadowOf(install).getNextStartedActivity().getStringExtra("ad_install"));

		answer(detail(10), R.id.quiz_ans_1);
		assertTrue(backend.requests.contains("ex_service/userjoin_init.php?{user_id=1, app_id=app10, os=android}"));

		Activity noQuiz = detail(11); // not for this user, and no quiz: a tap on the page credits it
		ShadowToast.reset();
		page(noQuiz, 1).findViewById(R.id.ad_quiz_view).performClick();
		App.until(noQuiz::isFinishing);
		assertTrue(backend.requests.contains("ad_ad_user_matching_for_nontarget.php?{ad_id=11, user_id=1}"));
		assertTrue(backend.watched.containsKey("1:11"));
		assertEquals("14000", backend.users.get("1").get("MONEY_REMAIN")); // 1,000, 500 and 500 for 8, 9 and 10; none for 11
	}

	@Test
	public void watchAgainReplaysAndTheQuizStillCredits() throws Exception {
		Activity detail = detail(7);
		page(detail, 1).findViewById(R.id.watch_again).performClick();
		Intent replay = shadowOf(detail).peekNextStartedActivity();
		assertTrue(replay.getBooleanExtra("is_target", false));
		assertFalse(replay.getBooleanExtra("seen_or_not", true));

		Activity again = afterVideo(App.next(detail));
		answer(again, R.id.quiz_ans_1);
		assertEquals("13500", backend.users.get("1").get("MONEY_REMAIN"));
	}
}
