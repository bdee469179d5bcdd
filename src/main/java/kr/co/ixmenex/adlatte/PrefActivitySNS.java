/*
 * Shows and toggles the Facebook link state, which is simply whether SNS_ACCESS holds an
 * access_token. Linking stores the token returned by the authorize dialog. Unlinking, after the
 * confirmation dialog, clears SNS_ACCESS at once, then signals SessionEvents and logs out
 * asynchronously. The activity is itself a logout listener, so onLogoutFinish refreshes the label.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;

/**
 * Link settings: whether a Facebook account is linked (SNS_ACCESS prefs, which PrefActivityAccount
 * clears on logout). Tapping links it, or asks and unlinks it.
 */
public class PrefActivitySNS extends Activity implements View.OnClickListener, SessionEvents.LogoutListener {
	/**
	 * Id passed to showDialog; onCreateDialog builds only this one dialog.
	 */
	static final int ALERT_FACEBOOK_LOGOUT = 0;

	SharedPreferences prefSns;
	TextView tvFacebookId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pref_sns);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.left_text)).setText(R.string.sns_connect);

		prefSns = getSharedPreferences("SNS_ACCESS", MODE_PRIVATE);
		tvFacebookId = (TextView) findViewById(R.id.pref_sns_facebook_id);
		findViewById(R.id.pref_sns_tv_facebook).setOnClickListener(this);
		// Registered here and removed in onDestroy, so a closed screen is no longer told about
		// logouts.
		SessionEvents.addLogoutListener(this);
		showState();
	}

	@Override
	protected void onDestroy() {
		SessionEvents.removeLogoutListener(this);
		super.onDestroy();
	}

	boolean isLinked() {
		return prefSns.getString("access_token", null) != null;
	}

	void showState() {
		tvFacebookId.setText(isLinked() ? R.string.logined : R.string.logouted);
	}

	public void onClick(View v) {
		if (isLinked()) {
			showDialog(ALERT_FACEBOOK_LOGOUT);
		} else {
			// Cancelling the authorize dialog changes nothing, and the state stays unlinked.
			new Facebook("YOUR_FACEBOOK_APP_ID").authorize(new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = prefSns.edit();
					editor.putString("access_token", values.getString("access_token"));
					editor.commit();
					showState();
					Toast.makeText(PrefActivitySNS.this, R.string.login_complete, Toast.LENGTH_SHORT).show();
				}

				public void onCancel() {
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built once by the Activity's managed-dialog mechanism and reused by later showDialog
		// calls.
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.want_to_log_out_of_facebook_account)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Facebook mFb = new Facebook("YOUR_FACEBOOK_APP_ID");
						SharedPreferences.Editor editor = prefSns.edit();
						// Every SNS_ACCESS entry is cleared before the remote logout, so isLinked
						// is false even if that call never completes.
						editor.clear();
						editor.commit();
						SessionEvents.onLogoutBegin();
						new AsyncFacebookRunner(mFb).logout(PrefActivitySNS.this, new BaseRequestListener() {
							public void onComplete(String response, Object state) {
								SessionEvents.onLogoutFinish();
							}
						});
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	public void onLogoutBegin() {
	}

	public void onLogoutFinish() {
		// The logout callback can arrive off the UI thread, so the label update and the toast are
		// posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				showState();
				Toast.makeText(PrefActivitySNS.this, R.string.facebook_logout, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
