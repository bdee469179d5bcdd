/*
 * Exercises the ranking list, friend search and profile screens against the backend, after setUp
 * logs in as user 1 (라떼). moreUsers clones user 2 into extra users so ranks can be predicted. rows
 * reads each row's visible text and skips footers. ranking, profile and recommend open a screen or
 * act on one, then wait for its data before the caller asserts.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RankingAndProfileTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
	}

	/** Users 3.. with the given money, as sign-ups would have made them. */
	void moreUsers(int... money) {
		// Ids start at 3 because users 1 and 2 exist. Each copy keeps user 2's other fields, so
		// only id, nickname, image and money differ. Example: moreUsers(500) adds user 3, nickname
		// 회원3, with 500 money.
		for (int i = 0; i < money.length; i++) {
			Map<String, String> user = new LinkedHashMap<String, String>(backend.users.get("2"));
			String id = String.valueOf(i + 3);
			user.put("USER_ID", id);
			user.put("NICKNAME", "회원" + id);
			user.put("IMGURL", id + ".jpg");
			user.put("MONEY_REMAIN", String.valueOf(money[i]));
			backend.users.put(id, user);
		}
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Footers follow the data rows in the adapter, so subtracting their count leaves only data
		// rows. Newlines are folded into spaces to give one line per row.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(App.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
		return rows;
	}

	/** The ranking screen from My page's ranking row, once its first page has come. */
	static Activity ranking() throws Exception {
		Activity myPage = MyPageActivityTest.myPage();
		myPage.findViewById(R.id.mypage_ll_my_ranking).performClick();
		Activity screen = App.next(myPage);
		ListView list = (ListView) screen.findViewById(R.id.ranking_list_list);
		App.until(() -> list.getAdapter().getCount() > 1);
		return screen;
	}

	@Test
	public void theRankingPagesByMoneyAndTintsTheUsersOwnRow() throws Exception {
		// Ten extra users plus 라떼 (12,000) and 모카 (8,000) make 12 ranked users. The first page
		// shows 10, so the footer must load the last two, ending with 300 for user 12.
		moreUsers(30000, 20000, 1000, 900, 800, 700, 600, 500, 400, 300);
		Activity screen = ranking();
		ListView list = (ListView) screen.findViewById(R.id.ranking_list_list);

		List<String> rows = rows(list);
		assertEquals(10, rows.size());
		assertEquals(List.of("1위 회원3 30,000원", "2위 회원4 20,000원", "3위 라떼 12,000원"), rows.subList(0, 3));
		View own = list.getAdapter().getView(2, null, list);
		// Only the logged-in user's row, rank 3 here, carries this tint.
		assertEquals(0xffe8e8ff, ((ColorDrawable) own.getBackground()).getColor());

		screen.findViewById(R.id.ranking_listview_footerview_tv).performClick(); // "more": through its footer
		((View) screen.findViewById(R.id.ranking_listview_footerview_tv).getParent()).performClick();
		App.until(() -> rows(list).size() == 12);
		assertEquals("12위 회원12 300원", rows(list).get(11));

		// Position 1 is the second row, 회원4, so the profile intent carries user_id 4.
		list.performItemClick(null, 1, 1);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("4", profile.getStringExtra("user_id"));
		screen.findViewById(R.id.ranking_list_tv_search).performClick();
		assertEquals(SearchFriendActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myRankingNumbersRowsFromTheUsersRankAndUpsCountReplies() throws Exception {
		moreUsers(30000, 20000, 15000, 14000, 13000, 100);
		Activity screen = ranking(); // My page stored rank 6 for 라떼
		ListView list = (ListView) screen.findViewById(R.id.ranking_list_list);

		// Menu item 1 switches to my ranking. Its rows are numbered from 3위 rather than 1위,
		// running through the last user at 8위.
		App.menu(screen, 1);
		App.until(() -> !rows(list).isEmpty() && rows(list).get(0).contains("회원5"));
		assertEquals(screen.getString(R.string.user_ranking_my), PrefScreensTest.title(screen));
		assertEquals(List.of("3위 회원5 15,000원", "4위 회원6 14,000원", "5위 회원7 13,000원", "6위 라떼 12,000원",
				"7위 모카 8,000원", "8위 회원8 100원"), rows(list));

		App.menu(screen, 3); // by ups: 라떼 and 모카 have one each
		App.until(() -> rows(list).size() > 0 && rows(list).get(0).equals("1위 라떼 1번"));
		assertEquals("2위 모카 1번", rows(list).get(1));
	}

	@Test
	public void friendSearchFindsByNicknameAndOpensTheProfile() throws Exception {
		Activity search = App.start(new Intent(RuntimeEnvironment.getApplication(), SearchFriendActivity.class));
		((EditText) search.findViewById(R.id.search_friend_edit)).setText("모");
		// Searching "모" must match only 모카 among the backend's users.
		search.findViewById(R.id.search_friend_bt_search).performClick();
		ListView list = (ListView) search.findViewById(R.id.search_friend_list);
		App.until(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("모카"), rows(list));

		View spinner = search.findViewById(R.id.progress_small);
		// A second tap while the first search is still running must not double the results. After
		// the spinner hides and settle() runs, the list still has one row.
		search.findViewById(R.id.search_friend_bt_search).performClick();
		search.findViewById(R.id.search_friend_bt_search).performClick(); // tapped again while it runs
		App.until(() -> spinner.getVisibility() == View.GONE);
		settle();
		assertEquals(List.of("모카"), rows(list));

		list.performItemClick(null, 0, 0);
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals("2", profile.getStringExtra("user_id"));
		assertEquals("모카", profile.getStringExtra("user_name"));
	}

	static Activity profile(String userId, String name) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putExtra("user_id", userId);
		intent.putExtra("user_name", name);
		// image_path is passed as an explicit null extra rather than left out.
		intent.putExtra("image_path", (String) null);
		Activity screen = App.start(intent);
		ListView list = (ListView) screen.findViewById(R.id.profile_list);
		// Waits past the user's header row until at least one reply row is present.
		App.until(() -> list.getAdapter().getCount() > 1);
		return screen;
	}

	static void recommend(Activity profile, int row) throws Exception {
		ListView list = (ListView) profile.findViewById(R.id.profile_list);
		list.performItemClick(null, row, row);
		// Resetting first means the wait below ends only on the toast this recommendation raises.
		ShadowToast.reset();
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void aProfileShowsTheUserAndTheirRepliesWhichCanBeRecommendedOnce() throws Exception {
		// SCORE 0 and no recorded ups let the first recommendation succeed and move SCORE from 0
		// to 1. A second recommendation on the same reply must be refused.
		backend.replies.get(0).put("SCORE", "0");
		backend.ups.clear();
		Activity screen = profile("2", "모카");
		ListView list = (ListView) screen.findViewById(R.id.profile_list);
		// Row 0 is the user card, one line per field, with the rank beside the money.
		assertEquals("모카\n반가워요\n남성 / 22세\n학생\n부산\n8000원 (2위)\n", App.texts(list.getAdapter().getView(0, null, list)));
		assertEquals("라떼 광고   2012-03-01 10:00:00 Up : 0 커피 한 잔 하고 싶네요", rows(list).get(1));

		recommend(screen, 1);
		assertEquals(screen.getString(R.string.recommendations_completed), ShadowToast.getTextOfLatestToast());
		assertEquals("1", backend.replies.get(0).get("SCORE"));
		recommend(screen, 1);
		assertEquals(screen.getString(R.string.already_been_recommended), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.profile_iv_chat).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyPageActivityMessageDetail.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("otheruser_id"));
	}
}
