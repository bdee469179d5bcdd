/*
 * Exercises the store tab against the backend: its own items and each provider's goods paged by
 * more, the detail screen for each kind of item, and buying with points. Every test logs user 1 in
 * with 12,000 points and a phone number in the UserProfile preferences, then opens the store
 * directly instead of through the tabs. A purchase goes from detail to payment screen, to a
 * confirm dialog, to the backend, to a result dialog. The payment's result is then handed back to
 * the detail through returnResult.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
		// The payment screen reads points and phone from these preferences, not from the backend,
		// so the tests can make the two disagree.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit()
				.putString("user_money_remain", "12000").putString("user_phone_num", "01012345678").commit();
	}

	/**
	 * The store's own three rows, listed ahead of any provider's goods.
	 */
	static final List<String> OWN_ITEMS = List.of("AdLatte 적립금 환급 30,000원 이상", "사회복지 공동모금회 사랑의 열매 기부 1,000원 이상",
			"unicef 유니세프 기부 1,000원 이상");

	/** The store as the third tab shows it, once its lists have come. */
	static Activity store() throws Exception {
		Activity screen = App.start(new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class));
		App.until(() -> ((StoreActivity) screen).ktPageCount > 1); // the provider's first page is in
		return screen;
	}

	static List<String> rows(Activity screen) {
		ListView list = MessagesTest.list(screen);
		List<String> rows = new java.util.ArrayList<String>();
		// Adapter positions 0 and count-1 are left out, so row i-1 is position i. Line breaks
		// become spaces so that each row compares as one line.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			rows.add(App.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
		return rows;
	}

	/** The detail of the store row that shows this title. */
	static Activity detail(Activity store, String title) throws Exception {
		ListView list = MessagesTest.list(store);
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			if (rows(store).get(i - 1).contains(title)) {
				list.performItemClick(null, i, i);
				return App.next(store);
			}
		throw new AssertionError(title);
	}

	void moreGoods(int count) {
		for (int i = 0; i < count; i++) {
			// Copies the provider's second good into a new map so the original entry stays
			// unchanged, then gives each copy its own id and name.
			Map<String, String> g = new LinkedHashMap<String, String>(backend.goods.get("giftishow").get(1));
			g.put("goodsId", "X" + i);
			g.put("goodsName", "쿠키" + i);
			backend.goods.get("giftishow").add(g);
		}
	}

	@Test
	public void theStoreListsItsItemsAndEachProvidersGoodsPagedByMore() throws Exception {
		// Ten copies give the provider twelve goods. The first page shows 3 own rows and 10 goods,
		// 13 in all; more adds the remaining 2 for 15, with the tenth copy last.
		moreGoods(10);
		Activity store = store();
		List<String> rows = rows(store);
		assertEquals(OWN_ITEMS, rows.subList(0, 3));
		assertEquals(List.of("스타벅스 아메리카노 4,100원", "배스킨라빈스 아이스크림 2,800원"), rows.subList(3, 5));
		assertEquals(13, rows.size());

		store.findViewById(R.id.store_bt_more).performClick();
		App.until(() -> rows(store).size() == 15);
		assertEquals("배스킨라빈스 쿠키9 2,800원", rows(store).get(14));

		// The other provider has one good, so 3 own rows plus 1 makes 4.
		store.findViewById(R.id.store_bt_m12).performClick();
		App.until(() -> rows(store).size() == 4);
		assertEquals("CGV 영화 관람권 9,000원", rows(store).get(3));

		App.menu(store, android.view.Menu.FIRST);
		App.until(() -> rows(store).size() == 4);
		// Back on the store asks for confirmation before leaving.
		store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(store.getString(R.string.alert_exit), SignUpTest.dialogTitle(store));
	}

	@Test
	public void theDetailShowsTheItemAndItsButtonByCategory() throws Exception {
		Activity store = store();
		Activity coffee = detail(store, "아메리카노");
		assertEquals("스타벅스\n아메리카노\n4,100원\n카페 아메리카노 Tall\n매장에서 교환\n교환처 : 스타벅스\n유효기간 : 2012년 12월 31일까지\n"
				+ coffee.getString(R.string.store_no_refund) + "\n구매하기\n", App.texts(coffee.findViewById(android.R.id.content)));
		assertEquals("유효기간 : 30일", MyPageActivityTest.text(detail(store, "아이스크림"), R.id.store_detail_tv_end_date));
		// The refund item's button reads differently from a purchase.
		assertEquals("환급", MyPageActivityTest.text(detail(store, "적립금 환급"), R.id.store_detail_bt_buy));

		Activity donation = detail(store, "유니세프");
		assertEquals("기부하기", MyPageActivityTest.text(donation, R.id.store_detail_bt_buy));
		// Donation items open no payment screen. They start the notice screen, with a type extra
		// that tells the two charities apart.
		donation.findViewById(R.id.store_detail_bt_buy).performClick();
		Intent page = shadowOf(donation).getNextStartedActivity();
		assertEquals(PrefActivityNotice.class.getName(), page.getComponent().getClassName());
		assertEquals("donation2", page.getStringExtra("type"));
		Activity chest = detail(store, "사랑의 열매");
		chest.findViewById(R.id.store_detail_bt_buy).performClick();
		assertEquals("donation1", shadowOf(chest).getNextStartedActivity().getStringExtra("type"));
	}

	/** The payment screen that the detail's button opens, with the detail that waits for its result. */
	static Activity[] payment(Activity store, String title) throws Exception {
		Activity detail = detail(store, title);
		detail.findViewById(R.id.store_detail_bt_buy).performClick();
		// The payment screen is the one that the detail started for a result.
		return new Activity[] { detail, App.next(detail) };
	}

	static void pay(Activity payment) throws Exception {
		ShadowToast.reset();
		payment.findViewById(R.id.store_detail_kt_giftishow_bt_buy).performClick();
		if (App.dialog() == null) return; // refused at once
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The backend's answer arrives as the next dialog.
		App.until(() -> App.dialog() != null);
	}

	/** Hands the finished screen's result back to the one that started it, as the host does. */
	static void returnResult(Activity from, Activity to) {
		// receiveResult needs the intent that the detail started for a result, paired with the
		// code and intent that the payment finished with.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
	}

	@Test
	public void buyingWithPointsLowersThemAndClosesTheDetail() throws Exception {
		Activity store = store();
		Activity[] screens = payment(store, "아메리카노");
		Activity payment = screens[1];
		// 12,000 points less the 4,100 price leaves 7,900.
		assertEquals("아메리카노|4,100원|12,000원|7,900원", String.join("|",
				MyPageActivityTest.text(payment, R.id.store_detail_kt_giftishow_table_1_tv_goodsname),
				MyPageActivityTest.text(payment, R.id.store_detail_kt_giftishow_table_1_tv_total_price),
				MyPageActivityTest.text(payment, R.id.store_detail_kt_giftishow_table_1_tv_my_point_before),
				MyPageActivityTest.text(payment, R.id.store_detail_kt_giftishow_table_1_tv_my_point_after)));

		payment.findViewById(R.id.store_detail_kt_giftishow_bt_buy).performClick();
		synchronized (backend) { // the purchase is under way until the backend answers
			((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			Dialog wait = ShadowDialog.getLatestDialog();
			wait.onBackPressed(); // not walked away from, to be bought twice
			// The wait dialog ignores back, so the purchase can't be left and started again.
			assertTrue(wait.isShowing());
		}
		App.until(() -> App.dialog() != null);
		assertEquals(payment.getString(R.string.completed_purchase), SignUpTest.dialogTitle(payment) );
		// The backend took the same 4,100 off its own count of 12,000.
		assertEquals("7900", backend.users.get("1").get("MONEY_REMAIN"));
		assertEquals("G001", backend.purchases.get(0).get("goodsId"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(payment::isFinishing);
		returnResult(payment, screens[0]);
		assertTrue(screens[0].isFinishing());
	}

	@Test
	public void shortPointsAndEachProvidersErrorsAreShown() throws Exception {
		Activity store = store();
		// 3,000 is below the 4,100 price, so the table marks the purchase as impossible and pay
		// returns after the toast, with no dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit().putString("user_money_remain", "3000").commit();
		Activity poor = payment(store, "아메리카노")[1];
		assertTrue(MyPageActivityTest.text(poor, R.id.store_detail_kt_giftishow_table_1_tv_my_point_after).endsWith("(구매 불가)"));
		pay(poor);
		assertEquals(poor.getString(R.string.not_enough_points), ShadowToast.getTextOfLatestToast());

		// The ice cream at 2,800 passes the local check with 3,000 but fails against the backend's
		// 2,000, so the refusal comes from the server as a dialog.
		backend.users.get("1").put("MONEY_REMAIN", "2000"); // the server's own count is lower still
		Activity refused = payment(store, "아이스크림")[1];
		pay(refused);
		assertEquals("오류(0002)가 났습니다. 다시 시도해 주세요.", LoadingActivityTest.message((AlertDialog) App.dialog()));
		((AlertDialog) App.dialog()).dismiss();

		store.findViewById(R.id.store_bt_m12).performClick();
		App.until(() -> rows(store).size() == 4);
		backend.users.get("1").put("MONEY_REMAIN", "20000");
		// An empty number and a landline each draw their own error. Points are 20,000 on both
		// sides, so only the phone number decides.
		String[][] cases = { { "", "error_code_receive_phonenumber_gaps" }, { "0212345678", "error_code_phonenumber_can_not_receive_certification" } };
		for (String[] c : cases) {
			RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit()
					.putString("user_money_remain", "20000").putString("user_phone_num", c[0]).commit();
			Activity m12 = payment(store, "영화 관람권")[1];
			pay(m12);
			assertEquals(m12.getString(m12.getResources().getIdentifier(c[1], "string", m12.getPackageName())),
					LoadingActivityTest.message((AlertDialog) App.dialog()));
			((AlertDialog) App.dialog()).dismiss();
		}
		// The store still lists the item, loaded before this clear, but the backend no longer has
		// it.
		backend.goods.get("m12").clear();
		RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit().putString("user_phone_num", "01012345678").commit();
		Activity gone = payment(store, "영화 관람권")[1];
		pay(gone);
		assertEquals(gone.getString(R.string.error_code_no_item), LoadingActivityTest.message((AlertDialog) App.dialog()));
	}
}
