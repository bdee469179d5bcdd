/*
 * Checks My page for user 1, signed in before each test. It covers the profile fields shown and
 * stored, their masking, the rows that open other screens, sharing through KakaoTalk, offline
 * behaviour, the full-size picture and the friend list. myPage() starts MyPageActivity directly
 * and waits until the name has text, the sign that ad_user.php has answered. Other test classes
 * reuse it. Backend user records are changed between reloads to see the screen react.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPageActivityTest extends WithBackend {
	SharedPreferences prefUserProfile;

	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
		prefUserProfile = RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0);
	}

	/** My page as the second tab shows it, once ad_user.php has answered. */
	static Activity myPage() throws Exception {
		Activity screen = App.start(new Intent(RuntimeEnvironment.getApplication(), MyPageActivity.class));
		TextView name = (TextView) screen.findViewById(R.id.mypage_tv_name);
		// The name stays empty until the user answer arrives, so non-empty text marks the loaded
		// page.
		App.until(() -> name.getText().length() > 0);
		return screen;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void myPageShowsTheProfileStoresItAndHidesWhatIsPrivate() throws Exception {
		Activity screen = myPage();
		// Eight fields are joined with "|" so one assertion shows all of them; money ends in 원 and
		// ranking in 위.
		assertEquals("라떼|안녕하세요|여성/27세|회사원|서울|25000원|12000원|1위", String.join("|", text(screen, R.id.mypage_tv_name),
				text(screen, R.id.mypage_tv_introduction), text(screen, R.id.mypage_tv_sex_years), text(screen, R.id.mypage_tv_job),
				text(screen, R.id.mypage_tv_location), text(screen, R.id.mypage_tv_my_money_accumulated),
				text(screen, R.id.mypage_tv_my_money_remain), text(screen, R.id.mypage_tv_my_ranking)));
		// Ranking and phone number are stored in UserProfile too.
		assertEquals("1", prefUserProfile.getString("user_ranking", ""));
		assertEquals("01012345678", prefUserProfile.getString("user_phone_num", ""));

		// With PRIVATE set to 15, sex and age, job and location show the masked label.
		backend.users.get("1").put("PRIVATE", "15");
		backend.users.get("1").put("MONEY_REMAIN", "7000");
		// Menu item 1 reloads the page. The wait on a remaining money of 7000원 proves the reload
		// has arrived before the masked fields are read.
		App.menu(screen, 1);
		App.until(() -> text(screen, R.id.mypage_tv_my_money_remain).equals("7000원"));
		assertEquals("비공개/비공개|비공개|비공개|2위", String.join("|", text(screen, R.id.mypage_tv_sex_years),
				text(screen, R.id.mypage_tv_job), text(screen, R.id.mypage_tv_location), text(screen, R.id.mypage_tv_my_ranking)));
	}

	@Test
	public void itsRowsOpenTheirScreens() throws Exception {
		Activity screen = myPage();
		// rows and screens are parallel arrays: each click must start the class at the same index.
		// Reading the intent removes it, so every click is checked on its own.
		int[] rows = { R.id.mypage_ll_my_ranking, R.id.mypage_layout_message, R.id.mypage_layout_purchase,
				R.id.mypage_layout_coupon, R.id.mypage_layout_my_ad, R.id.mypage_layout_my_reply, R.id.mypage_bt_refund,
				R.id.mypage_iv_edit, R.id.mypage_img };
		Class<?>[] screens = { MyPageActivityRanking.class, MyPageActivityMessage.class, MyPageActivityMyGiftishow.class,
				MyPageActivityMyCoupon.class, MyPageActivityMyAd.class, MyPageActivityMyReply.class, StoreActivityRefund.class,
				PrefActivityMyProfile.class, MyPageActivityFullPicture.class };
		for (int i = 0; i < rows.length; i++) {
			screen.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void theInviteRowSharesThroughKakaoTalkWhenItIsThere() throws Exception {
		Activity screen = myPage();
		screen.findViewById(R.id.mypage_layout_intro).performClick();
		// With nothing to take the share intent, a toast says KakaoTalk is missing and no activity
		// starts.
		assertEquals("카카오톡이 설치되어있지 않습니다.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		android.content.ComponentName kakao = new android.content.ComponentName("com.kakao.talk", "com.kakao.talk.Share");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataScheme("kakaolink");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering an activity with an ACTION_SEND filter for the kakaolink scheme and the
		// default category lets the package manager resolve the share, so the second click starts
		// it.
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(kakao);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(kakao, filter);

		screen.findViewById(R.id.mypage_layout_intro).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertTrue(share.getDataString().startsWith("kakaolink://sendurl?msg="));
		// The share data is URL-encoded; decoded, it names the user's nickname as the referrer.
		assertTrue(java.net.URLDecoder.decode(share.getDataString(), "UTF-8").contains("추천인 : 라떼"));
	}

	@Test
	public void withoutANetworkThePageSaysSoAndStopsWaiting() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity screen = App.start(new Intent(RuntimeEnvironment.getApplication(), MyPageActivity.class));
		App.until(() -> ShadowToast.getLatestToast() != null);

		assertEquals(screen.getString(R.string.network_error_msg), ShadowToast.getTextOfLatestToast());
		// Without a network the page shows the network toast and dismisses its progress dialog
		// instead of waiting on.
		assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
	}

	@Test
	public void theFullPictureAndTheFriendList() throws Exception {
		Intent full = new Intent(RuntimeEnvironment.getApplication(), MyPageActivityFullPicture.class);
		full.putExtra("user_id", "1");
		full.putExtra("user_name", "라떼");
		Activity picture = App.start(full);
		// The full picture fetches user 1's large image, then the ImageView receives a drawable.
		App.until(() -> backend.requests.contains("img_user_profile_big/1.jpg"));
		App.until(() -> ((ImageView) picture.findViewById(R.id.imageView1)).getDrawable() != null);

		Activity friends = App.start(new Intent(RuntimeEnvironment.getApplication(), MyPageActivityFriend.class));
		android.widget.ListView list = (android.widget.ListView) friends.findViewById(R.id.ranking_list_list);
		App.until(() -> list.getAdapter().getCount() > 1);
		assertEquals(friends.getString(R.string.frinedlist), PrefScreensTest.title(friends));
		// The friend list's first row includes user 1's own nickname.
		assertTrue(App.texts(list.getAdapter().getView(0, null, list)).contains("라떼"));
	}
}
