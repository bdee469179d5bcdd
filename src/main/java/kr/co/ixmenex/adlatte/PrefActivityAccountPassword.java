/*
 * Password-change screen. While the screen is resumed, CheckNewPasswordThread checks the two
 * new-password fields every 100 ms and posts mSame, mNotSame or mNoContent through handler1 to
 * update tv. Save requires the two new entries to match and be at least 6 characters long. A
 * worker thread then sends the user id, current password and new password, and posts one of three
 * outcome Runnables through handler2. onResume starts the checker and onPause stops it by clearing
 * isThreadOn and joining it.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PrefActivityAccountPassword extends Activity implements View.OnClickListener{
	Button bt;
	TextView tv;
	EditText et1;
	EditText et2;
	EditText et3;
	SharedPreferences prefUserProfile;
	String loginUserId;
	/**
	 * Volatile so the checker thread sees the false written by onPause without extra locking.
	 */
	volatile boolean isThreadOn;
	CheckNewPasswordThread checkNewPasswordThread;
	ProgressDialog mDialog = null;
	final Handler handler1 = new Handler();
	final Handler handler2 = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_account_password);
		
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		loginUserId = prefUserProfile.getString("user_id", "0");
        
		et1 = (EditText) findViewById(R.id.pref_account_password_pw_now);
		et2 = (EditText) findViewById(R.id.pref_account_password_pw_new1);
		et3 = (EditText) findViewById(R.id.pref_account_password_pw_new2);
		tv = (TextView) findViewById(R.id.pref_account_password_tv_confirm);
		bt = (Button) findViewById(R.id.pref_account_password_bt_save);
		
		bt.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == bt) {
			// The match check runs first, so "abc" against "abcd" shows the confirm message rather
			// than the length message.
			if(!et2.getText().toString().equals(et3.getText().toString())) {
				Toast.makeText(this, R.string.new_password_confirm, Toast.LENGTH_SHORT).show();
			}
			else if (et2.getText().toString().length() < 6) {
				Toast.makeText(this, R.string.over_6_password, Toast.LENGTH_SHORT).show();
			}
			else {
				changePassword();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Must be set before the thread starts, or the loop would exit on its first test.
		isThreadOn = true;
		checkNewPassword();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		isThreadOn = false;
		try {
			// Blocks the UI thread until the loop sees false, which can take up to one 100 ms
			// sleep.
			checkNewPasswordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkNewPassword() {
		// A new thread is made on each resume because a finished Thread cannot be started again.
		checkNewPasswordThread = new CheckNewPasswordThread();
		checkNewPasswordThread.start();
	}
	
	class CheckNewPasswordThread extends Thread {
		public void run() {
			while(isThreadOn) {
				// The non-short-circuit | gives the same result as ||, so the status is blank only
				// when both fields are empty.
				if(et2.getText().toString().length() != 0 | et3.getText().toString().length() != 0) {
					if(!et2.getText().toString().equals(et3.getText().toString())) {
						handler1.post(mNotSame);
					}
					else {
						handler1.post(mSame);
					}
				}
				else handler1.post(mNoContent);

				try {
					// Sets the polling rate; the status text can trail typing by up to about 100
					// ms.
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private void changePassword() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
		
		new Thread(new Runnable() {
			public void run() {
				// Field contents are read again at send time, after onClick has already checked
				// them.
				String currentPassword = et1.getText().toString();
				String newPassword = et2.getText().toString();
				final String uploadUrl = "http://service.example/ad_mobile/ad_change_password.php?user_id=" + Uri.encode(loginUserId) + "&password=" + Uri.encode(currentPassword) + "&new_pw=" + Uri.encode(newPassword);
				final String xmlString = AdUtils.DownloadHtml(uploadUrl);

				if(xmlString.equals("SUCCESS\n")) handler2.post(mUploadSuccess);
				else if(xmlString.equals("WRONG PASSWORD\n")) handler2.post(mUploadWrongPassword);
				else handler2.post(mUploadFail);
			}
		}).start();	
	}

	final Runnable mNotSame = new Runnable() {
		public void run() {
			tv.setTextColor(Color.RED);
			tv.setText("mismatch");
		}
	};
	
	final Runnable mSame = new Runnable() {
		public void run() {
			tv.setTextColor(Color.BLUE);
			tv.setText("OK");
		}
	};
	
	final Runnable mNoContent = new Runnable() {
		public void run() {
			tv.setText("");
		}
	};
	
	/**
	 * Only success closes the screen; the other outcomes keep it open so the user can retry.
	 */
	final Runnable mUploadSuccess = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			
			Toast.makeText(PrefActivityAccountPassword.this, R.string.password_changed, Toast.LENGTH_SHORT).show();
			
			finish();
		}
	};
	
	final Runnable mUploadWrongPassword = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
	
			Toast.makeText(PrefActivityAccountPassword.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
		}
	};
	
	final Runnable mUploadFail = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			
			Toast.makeText(PrefActivityAccountPassword.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};
}
