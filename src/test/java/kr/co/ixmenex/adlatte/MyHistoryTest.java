/*
 * Opens the My page rows for watched ads, coupons and replies, signed in as user 1, after seeding
 * the matching backend lists. fromMyPage clicks a row, takes the screen it starts and waits, as
 * MessagesTest.box does, for rows or a dialog. The replies test then follows a reply to its
 * recommender list, pages it through the footer and opens a profile.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My ads, my coupons and my replies, each reached from its My page row. */
@RunWith(RobolectricTestRunner.class)
public class MyHistoryTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
	}

	/**
	 * The row id decides which screen opens, so all three tests share this helper.
	 */
	static Activity fromMyPage(int row) throws Exception {
		Activity myPage = MyPageActivityTest.myPage();
		myPage.findViewById(row).performClick();
		Activity screen = App.next(myPage);
		App.until(() -> MessagesTest.list(screen).getAdapter().getCount() > 0 || App.dialog() != null);
		return screen;
	}

	@Test
	public void myAdsListsTheWatchedAdsOrSaysThereAreNone() throws Exception {
		// The first visit has no watched ads, so it shows a dialog; OK dismisses it before the
		// second visit.
		Activity none = fromMyPage(R.id.mypage_layout_my_ad);
		assertEquals(none.getString(R.string.is_not_history_of_advertising), LoadingActivityTest.message((AlertDialog) App.dialog()));
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The key joins user 1 and ad 8, with the current time as the value, so the second visit
		// lists ad 8.
		backend.watched.put("1:8", System.currentTimeMillis());
		Activity ads = fromMyPage(R.id.mypage_layout_my_ad);
		assertEquals(List.of("설문 광고 적립금 1,000원 이벤트 상금 3,000원 이벤트 경품 텀블러"),
				RankingAndProfileTest.rows(MessagesTest.list(ads)));
	}

	@Test
	public void aCouponOpensItsDetailWhereUsingItRemovesIt() throws Exception {
		// A coupon for user 1 on ad 7; the detail screen shows its auth number.
		Map<String, String> coupon = new LinkedHashMap<String, String>();
		coupon.put("USER_ID", "1");
		coupon.put("AD_ID", "7");
		coupon.put("AUTH_NUMBER", "12345678");
		backend.coupons.add(coupon);

		Activity coupons = fromMyPage(R.id.mypage_layout_coupon);
		ListView list = MessagesTest.list(coupons);
		assertEquals(List.of("라떼 광고"), RankingAndProfileTest.rows(list));
		list.performItemClick(null, 0, 0);
		Activity detail = App.next(coupons);
		assertEquals("쿠폰번호 : 12345678",
				((TextView) detail.findViewById(R.id.mypage_coupon_detail_tv_auth_number)).getText().toString());

		// Using the coupon asks for confirmation. Confirming finishes the detail, removes the
		// coupon from the backend and sends the user, ad and auth number.
		detail.findViewById(R.id.mypage_coupon_detail_bt_use).performClick();
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(detail::isFinishing);
		assertTrue(backend.coupons.isEmpty());
		assertTrue(backend.requests.contains("ad_using_coupon.php?{user_id=1, ad_id=7, auth_num=12345678}"));
	}

	@Test
	public void myRepliesOpenTheirRecommendersPagedByMore() throws Exception {
		// Users 3 to 14 are copies of user 2, and each gives an up to user 1's reply on ad 8. With
		// user 2, that makes 13 recommenders.
		for (int i = 3; i <= 14; i++) {
			Map<String, String> user = new LinkedHashMap<String, String>(backend.users.get("2"));
			user.put("USER_ID", String.valueOf(i));
			user.put("NICKNAME", "회원" + i);
			backend.users.put(String.valueOf(i), user);
			Map<String, String> up = new LinkedHashMap<String, String>();
			up.put("AD_ID", "8");
			up.put("GIVER", String.valueOf(i));
			up.put("RECEIVER", "1");
			backend.ups.add(up);
		}

		Activity replies = fromMyPage(R.id.mypage_layout_my_reply);
		ListView list = MessagesTest.list(replies);
		assertEquals(List.of("설문 광고   2012-03-02 09:30:00 Up : 1 텀블러 갖고 싶어요"), RankingAndProfileTest.rows(list));
		list.performItemClick(null, 0, 0);
		Activity recommenders = App.next(replies);
		ListView people = MessagesTest.list(recommenders);
		App.until(() -> people.getAdapter().getCount() > 1);
		// One adapter entry is the footer, so 11 entries mean 10 people on the first page.
		assertEquals(10, people.getAdapter().getCount() - 1);
		assertEquals("모카", RankingAndProfileTest.rows(people).get(0));

		((android.view.View) recommenders.findViewById(R.id.ranking_listview_footerview_tv).getParent()).performClick();
		App.until(() -> people.getAdapter().getCount() - 1 == 13);
		assertEquals("회원14", RankingAndProfileTest.rows(people).get(12));
		people.performItemClick(null, 0, 0);
		// Tapping the first person starts ProfileActivity with "2" in the "user_id" extra.
		Intent profile = shadowOf(recommenders).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("user_id"));
	}
}
