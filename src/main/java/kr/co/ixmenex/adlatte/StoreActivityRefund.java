/*
 * Collects a refund request (name, bank, account, amount) and sends it to a server, keeping the
 * displayed totals current while the screen is visible. Between onResume and onPause a background
 * RenewMoneyThread posts mRenewMoney to the main-thread handler every 100 ms, so the requested and
 * remaining figures follow whatever is typed into et4. The send button validates the form, then
 * refundUpload runs the network call on its own thread and reports back by posting one of three
 * runnables. On success the stored balance in the UserProfile preferences is lowered and a
 * completion dialog closes the activity with RESULT_OK.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class StoreActivityRefund extends Activity implements OnClickListener, OnFocusChangeListener {
	ProgressDialog mDialog = null;
	/**
	 * volatile because the main thread writes it and RenewMoneyThread reads it as its loop
	 * condition; clearing it ends the refresh loop.
	 */
	volatile boolean isThreadOn;
	SharedPreferences prefUserProfile;
	String loginUserId;
	DecimalFormat df;
	RenewMoneyThread renewMoneyThread;
//	고객명, 은행 이름, 계좌번호, 금액
	EditText et1, et2, et3, et4;
	TextView tv1, tv2, tv3;
	
	Button btSend;
	
	/**
	 * Created on the main thread, so runnables posted from worker threads run where views may be
	 * touched.
	 */
	final Handler handler = new Handler();
	
	/**
	 * The amount field is in units of 10000: typing 5 with a stored balance of 80000 shows 50,000
	 * requested and 30,000 remaining. An empty field counts as 0 so parsing does not fail while
	 * the user clears it.
	 */
	final Runnable mRenewMoney = new Runnable() {
		public void run() {
			String strRequest = et4.getText().toString();
			
			if (strRequest.equals("")) {
				strRequest = "0";
			}
			
			tv2.setText(String.format(getString(R.string.won, df.format(Long.parseLong(strRequest) * 10000))));
			tv3.setText(String.format(getString(R.string.won, df.format(Long.parseLong(prefUserProfile.getString("user_money_remain", "0")) - Long.parseLong(strRequest) * 10000))));
		}
	};
	
	final Runnable mNoNetwork = new Runnable() {
		public void run() {
			mDialog.dismiss();
			Toast.makeText(StoreActivityRefund.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Runs only after the server accepted the request; the lowered balance is committed before
	 * dialog 1 reads it for its message.
	 */
	final Runnable mRefundUploadComplete = new Runnable() {
		public void run() {
			isThreadOn = false;
			
			String strRequest = et4.getText().toString();
			
			String remainMoney = String.valueOf(Long.parseLong(prefUserProfile.getString("user_money_remain", "0")) - Long.parseLong(strRequest) * 10000);

			SharedPreferences.Editor editor = prefUserProfile.edit();
			editor.putString("user_money_remain", remainMoney);
			editor.commit();
			
			mDialog.dismiss();
			showDialog(1);
		}
	};
	
	final Runnable mRefundUploadError = new Runnable() {
		public void run() {
			mDialog.dismiss();
			Toast.makeText(StoreActivityRefund.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.store_refund);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		TextView tvTitle = (TextView)findViewById(R.id.left_text);
		tvTitle.setText(R.string.rebate);

		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		loginUserId = prefUserProfile.getString("user_id", "0");

		et1 = (EditText)findViewById(R.id.store_refund_et_name);
		et2 = (EditText)findViewById(R.id.store_refund_et_bank);
		et3 = (EditText)findViewById(R.id.store_refund_et_account);
		et4 = (EditText)findViewById(R.id.store_refund_et_amount);
		
		tv1 = (TextView)findViewById(R.id.store_refund_tv_money_now);
		tv2 = (TextView)findViewById(R.id.store_refund_tv_money_request);
		tv3 = (TextView)findViewById(R.id.store_refund_tv_money_remain);
		
		btSend = (Button)findViewById(R.id.store_refund_bt_send);

		// The bank is chosen from a list, not typed: a click opens the bank dialog and gaining
		// focus hides the keyboard.
		et2.setOnClickListener(this);
		et2.setOnFocusChangeListener(this);
		btSend.setOnClickListener(this);

		df = new DecimalFormat("#,###");
		tv1.setText(String.format(getString(R.string.won), df.format(Integer.parseInt(prefUserProfile.getString("user_money_remain", "0")))));
	}

	public void onResume() {
		super.onResume();
		// Must be set before the thread starts, or its loop exits at once.
		isThreadOn = true;
		renewMoney();
	}

	public void onPause() {
		super.onPause();
		// Clearing the flag and joining waits for the refresh thread to leave its loop, so no new
		// mRenewMoney posts are queued after the pause.
		isThreadOn = false;

		try {
			renewMoneyThread.join();			
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

	/**
	 * Id 0 is the bank picker, id 1 the completion notice; showDialog calls this only the first
	 * time each id is shown.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder dlg;
		
		switch (id) {
			case 0:
				final String[] items = getResources().getStringArray(R.array.banks);
				
				dlg = new AlertDialog.Builder(StoreActivityRefund.this);
				dlg.setTitle(R.string.select_bank);
				dlg.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						et2.setText(items[which]);
					}
				});
	
				dialog = dlg.create();
				break;

			case 1:
				// By now mRenewMoney's sibling mRefundUploadComplete has already lowered the
				// stored balance, so the message shows the amount and the new remainder.
				final String strRequest = et4.getText().toString();
				
				dialog = new AlertDialog.Builder(StoreActivityRefund.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(false)
					.setTitle(R.string.rebate_completed)
					.setMessage(String.format(getString(R.string.rebate_values), df.format(Long.parseLong(strRequest) * 10000), df.format(Long.parseLong(prefUserProfile.getString("user_money_remain", "0")))))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							finish();
						}
					})
					.create();
				break;
		}
		
		return dialog;
	}
	
	public void onClick(View v) {
		if (v == et2) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et2.getWindowToken(), 0);

			showDialog(0);
		} else if (v == btSend) {
			if (et1.getText().toString().equals("") || et2.getText().toString().equals("") || et3.getText().toString().equals("") || et4.getText().toString().equals("")) {
				Toast.makeText(this, R.string.fill_all_items, Toast.LENGTH_SHORT).show();
			} else {
				String strRequest = et4.getText().toString();
				
				if (strRequest.equals("")) {
					strRequest = "0";
				}
				
				// With the 10000 unit the minimum of 3 means 30000; entering 4 with a balance of
				// 35000 gives 35000 - 40000 < 0 and is refused as excess.
				if (Integer.parseInt(strRequest) < 3) {
					Toast.makeText(this, R.string.refunds_available_3man, Toast.LENGTH_SHORT).show();
				} else if (Long.parseLong(prefUserProfile.getString("user_money_remain", "0")) - Long.parseLong(strRequest) * 10000 < 0) {
					Toast.makeText(this, R.string.excess_amount, Toast.LENGTH_SHORT).show();
				} else {
					refundUpload();
				}
			}
		}
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == et2 && hasFocus) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et2.getWindowToken(), 0);
		}
	}

	private void refundUpload() {
		// Not cancelable, so further input is blocked until one of the result runnables dismisses
		// it.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.setCancelable(false);
		mDialog.show();

		Thread uploadRefund = new Thread() {
			public void run() {
				ConnectivityManager cMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

				// Without an active connection no request is made and mNoNetwork is posted
				// instead.
				if (cMan.getActiveNetworkInfo() != null && cMan.getActiveNetworkInfo().isConnected()) {
					String strName = et1.getText().toString();
					String strBank = et2.getText().toString();
					String strAccount = et3.getText().toString();
					String strAmount = et4.getText().toString();

					// Each value is encoded with Uri.encode so spaces and non-ASCII text survive
					// in the query string; the amount is sent as typed, not multiplied by 10000.
					String addr = "http://refund-api.example/ad_mobile/ad_refund_upload.php?user_id=" + loginUserId + "&name=" + Uri.encode(strName) + "&bank=" + Uri.encode(strBank) + "&account=" + Uri.encode(strAccount) + "&amount=" + Uri.encode(strAmount);

					String response = AdUtils.DownloadHtml(addr);

					// Only the exact body OK followed by a newline counts as success; anything
					// else takes the error path.
					if (response.equals("OK\n")) {
						handler.post(mRefundUploadComplete);
					} else {
						handler.post(mRefundUploadError);
					}
				} else {
					handler.post(mNoNetwork);
				}
			}
		};

		uploadRefund.start();
	}
	
	private void renewMoney() {
		renewMoneyThread = new RenewMoneyThread();
		renewMoneyThread.start();
	}
	
	/**
	 * Polls instead of listening for text changes: each pass queues one refresh on the main
	 * thread, then sleeps 100 ms, until isThreadOn is cleared.
	 */
	class RenewMoneyThread extends Thread {
		public void run() {
			while (isThreadOn) {
				handler.post(mRenewMoney);
				
				try {
					Thread.sleep(100);			
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
