/*
 * Robolectric tests of the reply board for ad 7. The board is started directly with the extras
 * that the card or the quiz detail would send. The tests post through the edit box, check the
 * refusals and the credit header, and open a poster's profile from a list row.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdActivityReplyTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Only user_id is stored here. The posted row's 라떼 nickname and the profile extras
		// therefore come from the screen's own data, not from this preference.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit().putString("user_id", "1").commit();
	}

	/** The extras AdActivityChoice's reply button sends (or AdActivityDetail's, with isFromQuiz). */
	static Intent intent(boolean seen, boolean fromQuiz) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivityReply.class);
		intent.putExtra("ad_id", 7);
		intent.putExtra("ad_type", "0");
		intent.putExtra("seen_or_not", seen);
		intent.putExtra("website_type", "0");
		intent.putExtra("title", "라떼 광고");
		intent.putExtra("explain", "향긋한 라떼");
		intent.putExtra("gift", "-");
		intent.putExtra("money1", "0");
		intent.putExtra("money1Deadline", "");
		intent.putExtra("money2", "1500");
		intent.putExtra("isFromQuiz", fromQuiz);
		intent.putExtra("app_id", "");
		intent.putExtra("is_target", true);
		return intent;
	}

	static Activity open(Intent intent) throws Exception {
		final Activity screen = App.start(intent);
		// The wait ends once the adapter has more than one row, so rows beyond the first have
		// arrived from the backend.
		App.until(() -> ((ListView) screen.findViewById(R.id.reply_list)).getAdapter().getCount() > 1);
		return screen;
	}

	static void send(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.reply_edit)).setText(text);
		screen.findViewById(R.id.reply_send).performClick();
	}

	@Test
	public void showsTheAdsRepliesAndPostsANewOne() throws Exception {
		final Activity screen = open(intent(true, false));
		final ListView list = (ListView) screen.findViewById(R.id.reply_list);
		// A reply row reads nickname, date, Up count and text, each on its own line.
		assertTrue(App.texts(list).contains("모카\n  2012-03-01 10:00:00\nUp : 1\n커피 한 잔 하고 싶네요"));

		send(screen, "라떼 최고");
		// The posted reply is in once the adapter reaches 3 rows.
		App.until(() -> list.getAdapter().getCount() == 3);

		assertEquals(screen.getString(R.string.upload_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(App.texts(list).contains("라떼\n"));
		assertTrue(App.texts(list).contains("라떼 최고"));
		// Row 1 is the new reply by user 1, so the profile opens with user_id "1" and the name 라떼.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("1", profile.getStringExtra("user_id"));
		assertEquals("라떼", profile.getStringExtra("user_name"));
	}

	@Test
	public void refusesEmptyTooLongAndUnwatched() throws Exception {
		Activity screen = open(intent(true, false));
		send(screen, "   ");
		assertEquals(screen.getString(R.string.error_empty_content), ShadowToast.getTextOfLatestToast());
		send(screen, "가".repeat(145));
		assertEquals(screen.getString(R.string.slogan_144_char), ShadowToast.getTextOfLatestToast());

		screen = open(intent(false, false));
		send(screen, "먼저 쓸래요");
		assertEquals(screen.getString(R.string.after_watching_advertisment_can_reply), ShadowToast.getTextOfLatestToast());
		assertEquals(2, backend.replies.size());
	}

	@Test
	public void afterTheQuizTheHeaderTellsTheCredit() throws Exception {
		Intent credited = intent(false, true);
		credited.putExtra("isSuccess", true);
		credited.putExtra("isFail", false);
		TextView credit = (TextView) open(credited).findViewById(R.id.reply_tv_5);
		assertEquals("적립이 완료되었습니다.\n1,500원이 적립되었습니다.", credit.getText().toString());

		Intent failed = intent(false, true);
		failed.putExtra("isFail", true);
		credit = (TextView) open(failed).findViewById(R.id.reply_tv_5);
		assertEquals(credit.getContext().getString(R.string.network_error_msg), credit.getText().toString());

		credit = (TextView) open(intent(true, false)).findViewById(R.id.reply_tv_5);
		assertFalse(credit.isShown());
	}
}
