/*
 * Covers the message box and the conversation screen for user 1, signed in through
 * AdActivityTest.login before each test. message() adds backend messages, and box() opens the box
 * from My page and waits for rows or a dialog. list() finds a screen's list as the first child of
 * its content view. Rows are compared as joined texts through RankingAndProfileTest.rows.
 * Deletions and sends are checked in the adapter counts and in backend.messages.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
	}

	void message(String id, String from, String to, String date, String text) {
		// LinkedHashMap keeps the columns in insertion order. The date is given as "yyyy-MM-dd
		// HH:mm:ss" and rows show it as month.day and time, e.g. 2012-03-04 08:00:00 becomes 03.04
		// 08:00.
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ID", id);
		m.put("SENDER_ID", from);
		m.put("RECEIVER_ID", to);
		m.put("DATE", date);
		m.put("MESSAGE", text);
		backend.messages.add(m);
	}

	/** The message box from My page's message row, once its list has come. */
	static Activity box() throws Exception {
		Activity myPage = MyPageActivityTest.myPage();
		myPage.findViewById(R.id.mypage_layout_message).performClick();
		Activity box = App.next(myPage);
		// The wait also ends on a dialog, because an empty box shows one instead of rows.
		App.until(() -> list(box).getAdapter().getCount() > 0 || App.dialog() != null);
		return box;
	}

	static ListView list(Activity screen) {
		// The list is found by position, not by id, so a layout that wraps it in another view
		// would break this lookup.
		return (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void theBoxShowsOneRowPerUserNewestFirstAndDeletes() throws Exception {
		// User 3 is a copy of user 2's record with only the id and nickname changed.
		Map<String, String> third = new LinkedHashMap<String, String>(backend.users.get("2"));
		third.put("USER_ID", "3");
		third.put("NICKNAME", "카푸치노");
		backend.users.put("3", third);
		message("3", "3", "1", "2012-03-04 08:00:00", "좋은 아침");

		Activity box = box();
		ListView list = list(box);
		// One row per partner, newest first: user 3's 03.04 message sorts above user 2's latest
		// 03.03 message.
		assertEquals(List.of("카푸치노 좋은 아침 03.04 08:00", "모카 모카님 반가워요 03.03 20:05"),
				RankingAndProfileTest.rows(list));

		AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
		// Long-pressing position 1 opens an options dialog; item 1 deletes, after a confirmation.
		assertTrue(longPress.onItemLongClick(list, null, 1, 1)); // consumed: no conversation opens under it
		shadowOf((AlertDialog) App.dialog()).clickOnItem(1); // delete
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(() -> list.getAdapter().getCount() == 1);
		// Deleting that row removes every message to or from user 2 on the backend, not only the
		// message shown.
		assertTrue(backend.messages.stream().noneMatch(m -> m.get("SENDER_ID").equals("2") || m.get("RECEIVER_ID").equals("2")));

		// Menu item 1 turns on edit mode, where a row's edit icon asks to delete that whole
		// conversation.
		App.menu(box, 1); // edit mode
		list.getAdapter().getView(0, null, list).findViewById(R.id.message_list_iv_edit).performClick();
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(() -> list.getAdapter().getCount() == 0);
		assertTrue(backend.messages.isEmpty());
	}

	@Test
	public void aRowOpensTheConversationWhereBothSidesShowAndSendingAddsOne() throws Exception {
		Activity box = box();
		list(box).performItemClick(null, 0, 0);
		Activity chat = App.next(box);
		ListView list = (ListView) chat.findViewById(R.id.message_detail_list);
		App.until(() -> list.getAdapter().getCount() == 2);
		assertEquals("모카님과의 대화", PrefScreensTest.title(chat));
		assertEquals(List.of("모카 라떼님 안녕하세요 03.03 20:00", "모카님 반가워요 03.03 20:05"), RankingAndProfileTest.rows(list));

		((EditText) chat.findViewById(R.id.message_detail_edit)).setText("   ");
		chat.findViewById(R.id.message_detail_send).performClick();
		((EditText) chat.findViewById(R.id.message_detail_edit)).setText("커피 마셔요");
		chat.findViewById(R.id.message_detail_send).performClick();
		App.until(() -> list.getAdapter().getCount() == 3);
		assertEquals(3, backend.messages.size());
		assertTrue(RankingAndProfileTest.rows(list).get(2).startsWith("커피 마셔요"));

		message("4", "2", "1", "2012-03-05 09:00:00", "좋아요"); // 모카 answers; the push only flags it
		// The new message is fetched only after isNewMessage is set in GeneralInfo, as a push
		// would set it.
		chat.getSharedPreferences("GeneralInfo", 0).edit().putBoolean("isNewMessage", true).commit();
		App.until(() -> list.getAdapter().getCount() == 4);
		assertEquals("모카 좋아요 03.05 09:00", RankingAndProfileTest.rows(list).get(3));
		// The refresh request carries msg_cutline 3, the number of rows the conversation held
		// before it.
		assertTrue(backend.requests.contains("ad_inbox_msg.php?{user_id=1, other_id=2, msg_cutline=3}"));
	}

	@Test
	public void theNewMessageNotificationOpensTheSendersConversation() throws Exception {
		SharedPreferences general = RuntimeEnvironment.getApplication().getSharedPreferences("GeneralInfo", 0);
		// A notification opens the conversation with its partner taken from messageFromWhoID and
		// messageFromWho in GeneralInfo; the isFromNewMessageNoti extra selects that path.
		general.edit().putString("messageFromWhoID", "2").putString("messageFromWho", "모카").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPageActivityMessageDetail.class);
		intent.putExtra("isFromNewMessageNoti", true);
		Activity chat = App.start(intent);
		ListView list = (ListView) chat.findViewById(R.id.message_detail_list);
		App.until(() -> list.getAdapter().getCount() == 2);
		assertEquals("모카님과의 대화", PrefScreensTest.title(chat));
		// The partner's profile image is requested as well.
		assertTrue(backend.requests.contains("img_user_profile/2.jpg"));
	}

	@Test
	public void anEmptyBoxSaysSo() throws Exception {
		// With no messages at all, the box shows the no_chats dialog, and OK closes the box.
		backend.messages.clear();
		Activity box = box();
		assertEquals(box.getString(R.string.no_chats), LoadingActivityTest.message((AlertDialog) App.dialog()));
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(box::isFinishing);
	}
}
