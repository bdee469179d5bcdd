/*
 * Covers the store's point refund form and the purchase box against the backend, with user 1
 * logged in. request fills in and submits the refund form, and purchase appends a backend purchase
 * record. box opens the purchase list and waits for rows or for the dialog an empty box shows.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RefundAndPurchasesTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		AdActivityTest.login("1", "라떼");
		// The backend and UserProfile get the same 52,000, so the form's figures and the server's
		// check start from one balance.
		backend.users.get("1").put("MONEY_REMAIN", "52000");
		RuntimeEnvironment.getApplication().getSharedPreferences("UserProfile", 0).edit()
				.putString("user_money_remain", "52000").putString("user_phone_num", "01012345678").commit();
		// Mounted external storage lets the barcode image be saved in the giftishow test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void request(Activity refund, String name, int bank, String account, String amount) {
		((EditText) refund.findViewById(R.id.store_refund_et_name)).setText(name);
		// A negative bank skips the picker, which leaves the bank field as it was.
		if (bank >= 0) {
			refund.findViewById(R.id.store_refund_et_bank).performClick();
			shadowOf((AlertDialog) App.dialog()).clickOnItem(bank);
		}
		((EditText) refund.findViewById(R.id.store_refund_et_account)).setText(account);
		((EditText) refund.findViewById(R.id.store_refund_et_amount)).setText(amount);
		// Resetting lets the caller's toast check see only what this submit raises.
		ShadowToast.reset();
		refund.findViewById(R.id.store_refund_bt_send).performClick();
	}

	@Test
	public void aRefundFromTheAdLatteItemChecksTheAmountAndLowersThePoints() throws Exception {
		Activity[] screens = StoreTest.payment(StoreTest.store(), "적립금 환급");
		Activity refund = screens[1];
		assertEquals("52,000원", MyPageActivityTest.text(refund, R.id.store_refund_tv_money_now));

		// Amounts are typed in units of 10,000 won. An empty name is refused first. 2 is refused
		// as below the 30,000 minimum, and 6 (60,000) as more than the 52,000 held.
		request(refund, "", -1, "123", "3");
		assertEquals(refund.getString(R.string.fill_all_items), ShadowToast.getTextOfLatestToast());
		request(refund, "김라떼", 1, "110123456789", "2");
		assertEquals("신한은행", MyPageActivityTest.text(refund, R.id.store_refund_et_bank));
		assertEquals(refund.getString(R.string.refunds_available_3man), ShadowToast.getTextOfLatestToast());
		request(refund, "김라떼", -1, "110123456789", "6");
		assertEquals(refund.getString(R.string.excess_amount), ShadowToast.getTextOfLatestToast());
		request(refund, "김라떼", -1, "110123456789", "300000"); // three billion won: past an int
		assertEquals(refund.getString(R.string.excess_amount), ShadowToast.getTextOfLatestToast());
		((EditText) refund.findViewById(R.id.store_refund_et_amount)).setText("12345678901"); // the field takes nine digits
		// Eleven digits are typed and nine kept: 123456789 × 10,000 gives the 1,234,567,890,000
		// shown.
		App.until(() -> MyPageActivityTest.text(refund, R.id.store_refund_tv_money_request).equals("1,234,567,890,000원"));

		((EditText) refund.findViewById(R.id.store_refund_et_amount)).setText("3"); // the labels follow as it is typed
		App.until(() -> MyPageActivityTest.text(refund, R.id.store_refund_tv_money_remain).equals("22,000원"));
		assertEquals("30,000원", MyPageActivityTest.text(refund, R.id.store_refund_tv_money_request));
		request(refund, "김라떼", -1, "110123456789", "3");
		App.until(() -> App.dialog() != null);
		assertEquals("30,000원을 신청했습니다. 남은 적립금은 22,000원입니다.", LoadingActivityTest.message((AlertDialog) App.dialog()));
		assertEquals("22000", backend.users.get("1").get("MONEY_REMAIN"));
		assertEquals("22000", refund.getSharedPreferences("UserProfile", 0).getString("user_money_remain", ""));
		assertEquals("신한은행", backend.refunds.get(0).get("bank"));
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(refund::isFinishing);
		// Handing the refund's result back to the store screen must finish that screen too.
		StoreTest.returnResult(refund, screens[0]);
		assertTrue(screens[0].isFinishing());
	}

	void purchase(String provider, String goodsId, String date) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		Map<String, String> item = backend.goodsItem(provider, goodsId);
		p.putAll(item);
		p.put("provider", provider);
		p.put("USER_ID", "1");
		// The id is the provider plus the new list size, so each purchase in a run gets a distinct
		// id, such as giftishow1 and giftishow2.
		p.put("trId", provider + (backend.purchases.size() + 1));
		p.put("sendDate", date);
		p.put("senderCtn", "01012345678");
		p.put("receiverCtn", "01012345678");
		p.put("status", "사용 가능");
		backend.purchases.add(p);
	}

	static Activity box() throws Exception {
		Activity box = MyHistoryTest.fromMyPage(R.id.mypage_layout_purchase);
		// The wait ends on either condition, because an empty box shows a dialog instead of rows.
		App.until(() -> MessagesTest.list(box).getAdapter().getCount() > 2 || App.dialog() != null);
		return box;
	}

	@Test
	public void thePurchaseBoxListsBothProvidersPagedOrSaysItIsEmpty() throws Exception {
		Activity empty = box();
		assertEquals(empty.getString(R.string.no_lattes_store_purchases), LoadingActivityTest.message((AlertDialog) App.dialog()));
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Eleven giftishow purchases overflow the first page of 10, and "more" adds the eleventh.
		// The single m12 purchase appears only after switching to that provider.
		for (int i = 0; i < 11; i++) purchase("giftishow", "G001", "20120310123000");
		purchase("m12", "M001", "20120311090000");
		Activity box = box();
		List<String> rows = StoreTest.rows(box);
		assertEquals(10, rows.size());
		assertEquals("2012-03-10 아메리카노 4,100원", rows.get(0));
		box.findViewById(R.id.store_bt_more).performClick();
		App.until(() -> StoreTest.rows(box).size() == 11);

		box.findViewById(R.id.store_bt_m12).performClick();
		App.until(() -> StoreTest.rows(box).size() == 1);
		assertEquals("영화 관람권 9,000원", StoreTest.rows(box).get(0));
	}

	@Test
	public void aGiftishowPurchaseShowsItsBarcodeChecksResendsAndSaves() throws Exception {
		purchase("giftishow", "G001", "20120310123000");
		Activity box = box();
		ListView list = MessagesTest.list(box);
		list.performItemClick(null, 1, 1);
		Activity detail = App.next(box);
		assertEquals("아메리카노|4,100원|2012-03-10|900676587326", String.join("|",
				MyPageActivityTest.text(detail, R.id.mypage_giftishow_detail_tv_goodsname),
				MyPageActivityTest.text(detail, R.id.mypage_giftishow_detail_tv_totalprice),
				MyPageActivityTest.text(detail, R.id.mypage_giftishow_detail_tv_date),
				MyPageActivityTest.text(detail, R.id.mypage_giftishow_barcode_text)));
		assertNotNull(((BitmapDrawable) ((ImageView) detail.findViewById(R.id.mypage_giftishow_barcode)).getDrawable()).getBitmap());

		// Changing the backend status before the check proves the button asks the server, not the
		// value loaded with the list.
		backend.purchases.get(0).put("status", "사용 완료");
		detail.findViewById(R.id.mypage_giftishow_detail_bt_check).performClick();
		App.until(() -> App.dialog() != null);
		assertEquals("상품권 상태 : 사용 완료", LoadingActivityTest.message((AlertDialog) App.dialog()));
		((AlertDialog) App.dialog()).dismiss();

		detail.findViewById(R.id.mypage_giftishow_detail_bt_resend).performClick();
		((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for both the backend's resent flag and the result dialog.
		App.until(() -> "1".equals(backend.purchases.get(0).get("resent")) && App.dialog() != null);
		assertEquals(detail.getString(R.string.successful_resend), SignUpTest.dialogTitle(detail));

		detail.findViewById(R.id.mypage_giftishow_detail_gt_imageSave).performClick();
		assertEquals(detail.getString(R.string.barcode_save_completed), ShadowToast.getTextOfLatestToast());
		// The file is named after the barcode number, inside adlatte_barcode on external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "adlatte_barcode/900676587326.jpg").length() > 0);
	}
}
