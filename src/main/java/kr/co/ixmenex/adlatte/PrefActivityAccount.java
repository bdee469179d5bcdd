/*
 * Account settings screen: five rows either open another screen or open a confirmation dialog to
 * log out or to delete the account. Logout and account deletion each show the progress dialog
 * mDialog, fetch a server URL through AdUtils.DownloadHtml on a worker thread, and compare the
 * reply text exactly with strings such as "SUCCESS\n". The worker posts one result Runnable
 * through the shared handler, and that Runnable dismisses and clears mDialog on the UI thread. On
 * success it turns auto-login off, sets the push preference to "0", returns RESULT_OK to the
 * caller and finishes.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;

public class PrefActivityAccount extends Activity implements View.OnClickListener{
	TextView tv1;
	TextView tv2;
	TextView tv3;
	TextView tv4;
	TextView tv5;
	SharedPreferences prefUserProfile;
	SharedPreferences prefGeneral;
	/**
	 * Read once in onCreate and sent as the user_id query parameter; "0" when no id is stored.
	 */
	String loginUserId;
	/**
	 * Created by logout or signOut before the worker starts, and cleared by whichever result
	 * Runnable handles that request.
	 */
	ProgressDialog mDialog = null;
	/**
	 * Created with the activity, so Runnables posted from worker threads run on the UI thread,
	 * where the dialog and toasts may be touched.
	 */
	final Handler handler = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.pref_account);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		((TextView)findViewById(R.id.left_text)).setText(R.string.id_info);
		
		// UserProfile holds the user id and the push flag; GeneralInfo holds the auto-login flag
		// that the success handlers reset.
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		loginUserId = prefUserProfile.getString("user_id", "0");
        
        tv1 = (TextView) findViewById(R.id.pref_account_private);
        tv2 = (TextView) findViewById(R.id.pref_account_quest);
        tv3 = (TextView) findViewById(R.id.pref_account_password);
        tv4 = (TextView) findViewById(R.id.pref_account_logout);
        tv5 = (TextView) findViewById(R.id.pref_account_signout);

        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);
        tv5.setOnClickListener(this);
	}

	/**
	 * Views are compared by identity with the five rows stored in onCreate, so a click from any
	 * other view matches no branch and does nothing.
	 */
	public void onClick(View v) {
		if (v == tv1) {
			Intent i = new Intent(this, PrefActivityAccountPrivate.class);
			startActivity(i);
		}
		else if (v == tv2) {
			Intent i = new Intent(this, PrefActivityAccountSurvey.class);
			startActivity(i);
		}
		else if (v == tv3) {
			Intent i = new Intent(this, PrefActivityAccountPassword.class);
			startActivity(i);
		}
		else if (v == tv4) {
			// Ids 1 and 2 must match the branches in onCreateDialog. With managed dialogs the
			// activity builds each id once and shows the same dialog again later.
			showDialog(1);
		}
		else if (v == tv5) {
			showDialog(2);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 1 or 2 leaves this null.
		Dialog dialog = null;
		if (id == 1) {
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.alert_logout)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	logout();
			    }
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
				}
			})
			.create();
		} else if (id == 2) {
			// The button listener keeps this inflated view, so it reads the password from the
			// field the dialog actually shows.
			final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
            dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.id_delete)
                .setMessage(R.string.id_delete_detail)
                .setView(textEntryView)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked OK so do some stuff */
                		EditText et = (EditText) textEntryView.findViewById(R.id.pref_signout_et_password);
                		String pw = et.getText().toString();
                        signOut(pw);
                        // Clearing the field after sending matters because the managed dialog is
                        // reused, so the next deletion attempt starts empty.
                        et.setText(null);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked cancel so do some stuff */
                    }
                })
                .create();    			
		}
		return dialog;
	}
	
	/**
	 * The server reply decides only which Runnable is posted. SNS_ACCESS is cleared and the
	 * Facebook logout is started whatever the reply is, so a failed server logout still ends the
	 * local SNS session.
	 */
	private void logout() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
		
		new Thread(new Runnable() {
			public void run() {
				// Uri.encode keeps characters such as & or spaces in the id from splitting the
				// query string.
				final String uploadUrl = "http://service.example/ad_mobile/ad_logout.php?user_id=" + Uri.encode(loginUserId);
				final String xmlString = AdUtils.DownloadHtml(uploadUrl);	
				
				// 페이스북 로그아웃을 위한 부분
				SharedPreferences prefs = getSharedPreferences("SNS_ACCESS", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// commit writes the cleared file synchronously on this worker thread, before the
				// result is posted.
				editor.clear();
				editor.commit();
				Facebook mFb = new Facebook("YOUR_FACEBOOK_APP_ID");
				SessionEvents.onLogoutBegin();
				AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
				// The Facebook logout reports back to LogoutRequestListener; nothing waits for it
				// before the server result is posted below.
				asyncRunner.logout(PrefActivityAccount.this, new LogoutRequestListener());
				// 여기까지 페이스북 연결 해제 루틴
				
				if(xmlString.equals("SUCCESS\n")) handler.post(mLogoutSuccess);
				else handler.post(mUploadFail);
			}
		}).start();	
	}
	
	/**
	 * Unlike logout, this clears the SNS and Facebook session only after a "SUCCESS\n" reply.
	 * There are three outcomes: success, "WRONG PASSWORD\n" (the dialog can be reopened to retry),
	 * or anything else, which is treated as a network failure.
	 */
	private void signOut(String pw) {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
		
		// Copied into a final local so the anonymous Runnable can capture it.
		final String password = pw;
		new Thread(new Runnable() {
			public void run() {
				final String uploadUrl = "http://service.example/ad_mobile/ad_sign_out.php?user_id=" + Uri.encode(loginUserId) + "&password=" + Uri.encode(password);
				final String xmlString = AdUtils.DownloadHtml(uploadUrl);

				// 페이스북 로그아웃을 위한 부분 (탈퇴가 된 경우만)
				if(xmlString.equals("SUCCESS\n")) {
					SharedPreferences prefs = getSharedPreferences("SNS_ACCESS", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.clear();
					editor.commit();
					Facebook mFb = new Facebook("YOUR_FACEBOOK_APP_ID");
					SessionEvents.onLogoutBegin();
					AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
					asyncRunner.logout(PrefActivityAccount.this, new LogoutRequestListener());
				}
				// 여기까지 페이스북 연결 해제 루틴
				
				if(xmlString.equals("SUCCESS\n")) handler.post(mSignOutSuccess);
				else if(xmlString.equals("WRONG PASSWORD\n")) handler.post(mUploadWrongPassword);
				else handler.post(mUploadFail);
			}
		}).start();	
	}
	
	/**
	 * Runs on the UI thread after a confirmed deletion: closes the progress dialog, shows the
	 * deletion toast, resets the preferences and returns RESULT_OK.
	 */
	final Runnable mSignOutSuccess = new Runnable() {
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			Toast.makeText(PrefActivityAccount.this, R.string.id_delete_completed, Toast.LENGTH_SHORT).show();
			
			// The default of true means a missing key counts as enabled, so the reset also runs
			// when the flag was never stored.
			if (prefGeneral.getBoolean("isAutoLoginChecked", true)) {
				// General
				SharedPreferences.Editor edit = prefGeneral.edit();
				edit.putBoolean("isAutoLoginChecked", false);
				edit.commit();
				
				// User profile
				SharedPreferences.Editor e = prefUserProfile.edit();
				e.putString("user_c2dm_want_push", "0");
				e.commit();
			}

			// The result Intent carries no extras; the caller only learns RESULT_OK.
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
		}
	};
	
	/**
	 * Applies the same preference reset as account deletion but shows no toast, and dismisses the
	 * progress dialog only after the preferences are written.
	 */
	final Runnable mLogoutSuccess = new Runnable() {
		public void run() {
			if (prefGeneral.getBoolean("isAutoLoginChecked", true)) {
				// General
				SharedPreferences.Editor edit = prefGeneral.edit();
				edit.putBoolean("isAutoLoginChecked", false);
				edit.commit();
				
				// User profile
				SharedPreferences.Editor e = prefUserProfile.edit();
				e.putString("user_c2dm_want_push", "0");
				e.commit();
			}

			mDialog.dismiss();
			mDialog = null;
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
		}
	};
	
	/**
	 * Leaves the activity open so the delete dialog can be used again.
	 */
	final Runnable mUploadWrongPassword = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			Toast.makeText(PrefActivityAccount.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Handles every reply that matches none of the expected strings; the activity stays open.
	 */
	final Runnable mUploadFail = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			Toast.makeText(PrefActivityAccount.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};
	
	// 페이스북 로그아웃을 위한 부분
	private class LogoutRequestListener extends BaseRequestListener {
		/**
		 * Only reports the end of the Facebook logout to SessionEvents; the response and state are
		 * ignored.
		 */
		public void onComplete(String response, final Object state) {
			SessionEvents.onLogoutFinish();
	    }
	}
}
