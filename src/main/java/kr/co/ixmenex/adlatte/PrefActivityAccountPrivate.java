/*
 * Chooses which profile items other users can see. The stored user_private string is a bitmask in
 * which a set bit hides an item: 1 sex, 2 age, 4 job, 8 location, 16 ranking, following the flag
 * comments. onCreate decodes it into five flags (true means public and checked), and each row tap
 * flips one flag and refreshes the checkboxes. Save re-encodes the flags, sends the value on a
 * worker thread, and stores it locally only after a "SUCCESS\n" reply.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PrefActivityAccountPrivate extends Activity implements View.OnClickListener{
	RelativeLayout layout1;
	RelativeLayout layout2;
	RelativeLayout layout3;
	RelativeLayout layout4;
	RelativeLayout layout5;
	CheckBox cb1;
	CheckBox cb2;
	CheckBox cb3;
	CheckBox cb4;
	CheckBox cb5;
	Button bt;

	SharedPreferences prefUserProfile;
	/**
	 * setFlags consumes this value by subtraction, so after onCreate it no longer holds the stored
	 * mask.
	 */
	int privateSetting;
	/**
	 * Kept in a field so mUploadSuccess stores exactly the number that was sent.
	 */
	int privateSettingForUpload;
	String loginUserId;
	
	/**
	 * All flags start true, and setFlags only ever clears them.
	 */
	boolean flag1 = true;	//sex
	boolean flag2 = true;	//age
	boolean flag3 = true;	//job
	boolean flag4 = true;	//location
	boolean flag5 = true;	//ranking
	
	ProgressDialog mDialog = null;
	final Handler handler = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.pref_account_private);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		((TextView)findViewById(R.id.left_text)).setText(R.string.personalinfo_publicsetting);

		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		loginUserId = prefUserProfile.getString("user_id", "0");
		// Integer.parseInt throws NumberFormatException if the stored string is not a plain
		// integer.
		privateSetting = Integer.parseInt(prefUserProfile.getString("user_private", "0"));
		
		layout1 = (RelativeLayout) findViewById(R.id.pref_account_private_sex);
		layout2 = (RelativeLayout) findViewById(R.id.pref_account_private_years);
		layout3 = (RelativeLayout) findViewById(R.id.pref_account_private_job);
		layout4 = (RelativeLayout) findViewById(R.id.pref_account_private_location);
		layout5 = (RelativeLayout) findViewById(R.id.pref_account_private_ranking);
		cb1 = (CheckBox) findViewById(R.id.pref_account_private_sex_cb);
		cb2 = (CheckBox) findViewById(R.id.pref_account_private_years_cb);
		cb3 = (CheckBox) findViewById(R.id.pref_account_private_job_cb);
		cb4 = (CheckBox) findViewById(R.id.pref_account_private_location_cb);
		cb5 = (CheckBox) findViewById(R.id.pref_account_private_ranking_cb);
		bt = (Button) findViewById(R.id.pref_account_private_bt_save);
		
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		layout4.setOnClickListener(this);
		layout5.setOnClickListener(this);
		bt.setOnClickListener(this);

		setFlags();
		setCheckBox();
	}

	/**
	 * Every click, including Save, ends with setCheckBox. Flag changes exist only in memory until
	 * an upload succeeds.
	 */
	public void onClick(View v) {
		if (v == layout1) {
			flag1 = flag1 ? false : true;
		}
		else if (v == layout2) {
			flag2 = flag2 ? false : true;
		}
		else if (v == layout3) {
			flag3 = flag3 ? false : true;
		}
		else if (v == layout4) {
			flag4 = flag4 ? false : true;
		}
		else if (v == layout5) {
			flag5 = flag5 ? false : true;
		}
		else if (v == bt) {
			uploadPrivate();
		}
		
		setCheckBox();
	}
	
	/**
	 * Bits are tested from high to low by subtraction. For example, 21: more than 15 clears flag5
	 * and leaves 5; more than 3 clears flag3 and leaves 1; more than 0 clears flag1 and leaves 0.
	 * This hides sex, job and ranking.
	 */
	private void setFlags() {
		if(privateSetting > 15) {
			flag5 = false;
			privateSetting -= 16;
		}
		if(privateSetting > 7) {
			flag4 = false;
			privateSetting -= 8;
		}
		if(privateSetting > 3) {
			flag3 = false;
			privateSetting -= 4;
		}
		if(privateSetting > 1) {
			flag2 = false;
			privateSetting -= 2;
		}
		if(privateSetting > 0) {
			flag1 = false;
			privateSetting -= 1;
		}
	}
	
	private void setCheckBox() {
		cb1.setChecked(flag1);
		cb2.setChecked(flag2);
		cb3.setChecked(flag3);
		cb4.setChecked(flag4);
		cb5.setChecked(flag5);
	}
	
	private void uploadPrivate() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
		
		privateSettingForUpload = 0;
		// This reverses setFlags: if flag1 and flag3 are false, the result is 1 + 4 = 5.
		privateSettingForUpload = !flag1 ? ++privateSettingForUpload : privateSettingForUpload;
		privateSettingForUpload = !flag2 ? privateSettingForUpload + 2 : privateSettingForUpload;
		privateSettingForUpload = !flag3 ? privateSettingForUpload + 4 : privateSettingForUpload;
		privateSettingForUpload = !flag4 ? privateSettingForUpload + 8 : privateSettingForUpload;
		privateSettingForUpload = !flag5 ? privateSettingForUpload + 16 : privateSettingForUpload;
		
		final String pvt = String.valueOf(privateSettingForUpload);
		
		new Thread(new Runnable() {
			public void run() {
				// The mask is sent as its decimal string in the private parameter.
				final String uploadUrl = "http://service.example/ad_mobile/ad_private_update.php?user_id=" + Uri.encode(loginUserId) + "&private=" + Uri.encode(pvt + "");
				final String xmlString = AdUtils.DownloadHtml(uploadUrl);

				if(xmlString.equals("SUCCESS\n")) handler.post(mUploadSuccess);
				else handler.post(mUploadFail);
			}
		}).start();
	}

	/**
	 * Writes the new mask to UserProfile and closes the screen without setting a result code.
	 */
	final Runnable mUploadSuccess = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			
			// 새로 변경한 값을 쉐어드 프리퍼런스에 저장
			SharedPreferences.Editor editor = prefUserProfile.edit();
			editor.putString("user_private", String.valueOf(privateSettingForUpload));
			editor.commit();
			
			finish();
		}
	};
	
	/**
	 * On failure the screen stays open with the edited flags intact, so Save can be pressed again.
	 */
	final Runnable mUploadFail = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			
			Toast.makeText(PrefActivityAccountPrivate.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};
}
