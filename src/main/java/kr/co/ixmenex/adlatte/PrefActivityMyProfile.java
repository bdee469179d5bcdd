/*
 * Shows the signed-in user's name, email, phone and self-introduction from UserProfile, and loads
 * their picture in the background. Tapping the introduction opens an editor dialog. Its save
 * button comes back to the same onClick, which copies the text into introduction and starts
 * uploadIntroduction. Only when the server answers "SUCCESS\n" does mUploadSuccess write the text
 * to UserProfile, update the label and close the editor; otherwise the editor stays open.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

/**
 * The user's own profile from UserProfile; the self-introduction is edited in a dialog (layout
 * pref_profile_detail) and saved to the backend.
 */
public class PrefActivityMyProfile extends Activity implements View.OnClickListener {
	/**
	 * Shown as the denominator of the editor's character counter, e.g. "12/40".
	 */
	static final int MAX_INTRODUCTION_LENGTH = 40;

	SharedPreferences prefUserProfile;
	TextView tvIntroduction;
	ImageView iv;
	Dialog editor;
	EditText etIntroduction;
	ProgressDialog mDialog = null;
	/**
	 * Carries the text from the save click to the upload thread and then to mUploadSuccess, which
	 * stores that same string.
	 */
	String introduction;
	final Handler handler = new Handler();

	final Runnable mUploadSuccess = new Runnable() {
		public void run() {
			mDialog.dismiss();
			SharedPreferences.Editor edit = prefUserProfile.edit();
			edit.putString("user_introduction", introduction);
			// commit writes synchronously, so the stored text is in place before the toast
			// appears.
			edit.commit();
			tvIntroduction.setText(introduction);
			editor.dismiss();
			Toast.makeText(PrefActivityMyProfile.this, R.string.profile_modify_completed, Toast.LENGTH_SHORT).show();
		}
	};

	final Runnable mUploadFail = new Runnable() {
		public void run() {
			mDialog.dismiss();
			Toast.makeText(PrefActivityMyProfile.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pref_profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.left_text)).setText(R.string.myprofile);

		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		((TextView) findViewById(R.id.pref_profile_tv_name)).setText(prefUserProfile.getString("user_nickname", ""));
		((TextView) findViewById(R.id.pref_profile_tv_email)).setText(prefUserProfile.getString("user_email", ""));
		((TextView) findViewById(R.id.pref_profile_tv_phone)).setText(prefUserProfile.getString("user_phone_num", ""));
		tvIntroduction = (TextView) findViewById(R.id.pref_profile_tv_introduction);
		// With no stored introduction, the label shows the no_written_profile text.
		tvIntroduction.setText(prefUserProfile.getString("user_introduction", getString(R.string.no_written_profile)));
		tvIntroduction.setOnClickListener(this);

		iv = (ImageView) findViewById(R.id.pref_profile_img);
		// The placeholder stays if the picture can't be downloaded or decoded, because the failure
		// is swallowed and a null bitmap is never posted.
		iv.setImageResource(R.drawable.nobody);
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL("http://service.example/ad_mobile/img_user_profile/"
							+ prefUserProfile.getString("img_path", "")).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
					in.close();
					if (bitmap != null) handler.post(new Runnable() {
						public void run() {
							iv.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public void onClick(View v) {
		// This listener serves both the label and the dialog's save button; any view other than
		// the label is treated as save.
		if (v == tvIntroduction) {
			editor = new Dialog(this);
			editor.requestWindowFeature(Window.FEATURE_NO_TITLE);
			editor.setContentView(R.layout.pref_profile_detail);
			((TextView) editor.findViewById(R.id.pref_profile_detail_tv_title)).setText(R.string.self_introduction);
			final TextView tvCount = (TextView) editor.findViewById(R.id.pref_profile_detail_tv_text_count);
			// Kept on the activity because the save branch reads this field after the dialog has
			// been built.
			etIntroduction = (EditText) editor.findViewById(R.id.pref_profile_detail_et);
			etIntroduction.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					tvCount.setText(s.length() + "/" + MAX_INTRODUCTION_LENGTH);
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			// Set after the watcher is added, so the counter starts with the stored text's length.
			etIntroduction.setText(prefUserProfile.getString("user_introduction", ""));
			editor.findViewById(R.id.pref_profile_detail_bt_save).setOnClickListener(this);
			editor.show();
		} else {
			introduction = etIntroduction.getText().toString();
			uploadIntroduction();
		}
	}

	private void uploadIntroduction() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		new Thread(new Runnable() {
			public void run() {
				String userId = prefUserProfile.getString("user_id", "0");
				// Both values are URL-encoded, so spaces or & in the introduction cannot break the
				// query.
				final String uploadUrl = "http://service.example/ad_mobile/ad_introduction_update.php?user_id=" + Uri.encode(userId) + "&introduction=" + Uri.encode(introduction);
				final String xmlString = AdUtils.DownloadHtml(uploadUrl);

				// Any answer other than the exact body "SUCCESS\n" counts as failure and leaves
				// the saved profile unchanged.
				if (xmlString.equals("SUCCESS\n")) handler.post(mUploadSuccess);
				else handler.post(mUploadFail);
			}
		}).start();
	}
}
