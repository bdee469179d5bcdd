/*
 * Shows the settings screen as one ListView. Three sections of PrefUnit rows are built from the
 * "GeneralInfo" and "UserProfile" preferences and joined by SeparatedListAdapter. Clicks are
 * dispatched by absolute list position, so row order in makePrefLists and section order in
 * onCreate must stay in step with the switch. The push toggle is uploaded on a worker thread, and
 * its outcome comes back to the UI thread through handler-posted runnables that close the progress
 * dialog. The back key asks for confirmation before finishing.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import kr.co.ixmenex.adlatte.pref.PrefInfos;

public class PrefActivity extends Activity {
	SeparatedListAdapter unionAdapter;
	PrefListAdapter generalInfoAdapter;
	PrefListAdapter personalInfoAdapter;
	PrefListAdapter alarmAdapter;
	/**
	 * Filled once by makePrefLists; the adapters wrap these lists, so running makePrefLists again
	 * would append duplicate rows.
	 */
	ArrayList<PrefUnit> generalInfoList = new ArrayList<PrefUnit>();
	ArrayList<PrefUnit> personalInfoList = new ArrayList<PrefUnit>();
	ArrayList<PrefUnit> alarmList = new ArrayList<PrefUnit>();

	/**
	 * Shown by uploadWantPush and dismissed by whichever of the three runnables the worker thread
	 * posts.
	 */
	ProgressDialog mDialog = null;

	SharedPreferences prefGeneral;
	SharedPreferences prefUserProfile;

	/**
	 * Read fresh from GeneralInfo at click time and copied to the matching "my…" key before the
	 * notice list opens.
	 */
	int noticeSetNumber;
	int noticeSetNumber_e;

	int myNoticeSetNumber;
	int myNoticeSetNumber_e;

	AdClass new_notice_check = new AdClass();

	boolean notice_check = false;
	boolean notice_check_e = false;
	boolean newVersion_check = false;

	
	/**
	 * Returns the versionName from the package manifest, or null if the package lookup throws
	 * NameNotFoundException.
	 */
	public String getVersionName(Context context){  
	       String versionName = null;  
	       try {  
	              PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
	              versionName = pi.versionName;  
	       } catch (PackageManager.NameNotFoundException e) {  
	       }
	       return versionName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		unionAdapter = new SeparatedListAdapter(this);

		// Fills the lists before the adapters are built around them.
		makePrefLists();

		generalInfoAdapter = new PrefListAdapter(this, R.layout.pref_content, generalInfoList);
		personalInfoAdapter = new PrefListAdapter(this, R.layout.pref_content, personalInfoList);
		alarmAdapter = new PrefListAdapter(this, R.layout.pref_content, alarmList);

		// The order of these sections fixes the positions used in the click switch: rows land at
		// 1–5, 7–9 and 11, and the switch does nothing for 0, 6 and 10.
		unionAdapter.addSection(getString(R.string.default_info), generalInfoAdapter);
		unionAdapter.addSection(getString(R.string.personal_info), personalInfoAdapter);
		unionAdapter.addSection(getString(R.string.alram_setting), alarmAdapter);

		ListView list = new ListView(this);

		list.setAdapter(unionAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// An editor is created on every click, but only the notice and event cases write
				// through it.
				SharedPreferences.Editor editor = prefGeneral.edit();

				switch (position) {
				case 1: // 공지사항
					Intent intent = new Intent(PrefActivity.this, PrefActivityNotice.class);
					intent.putExtra("type", "notice");

					noticeSetNumber = prefGeneral.getInt("noticeSetNumber", 0);
					// commit writes synchronously, so the stored number is updated before the
					// notice screen starts.
					editor.putInt("myNoticeSetNumber", noticeSetNumber);
					editor.commit();

					startActivity(intent);
					break;
				case 2: // 이벤트 공지
					intent = new Intent(PrefActivity.this, PrefActivityNotice.class);
					intent.putExtra("type", "event");

					noticeSetNumber_e = prefGeneral.getInt("noticeSetNumber_e", 0);
					editor.putInt("myNoticeSetNumber_e", noticeSetNumber_e);
					editor.commit();

					startActivity(intent);
					break;
				case 3: // 자주하는 질문
					intent = new Intent(PrefActivity.this, PrefActivityNotice.class);
					intent.putExtra("type", "faq");
					startActivity(intent);
					break;
				case 4: // 서비스 가이드
					intent = new Intent(PrefActivity.this, PrefActivityNotice.class);
					intent.putExtra("type", "help");
					startActivity(intent);
					break;
				case 5: // 버전정보
					intent = new Intent(PrefActivity.this, PrefActivityVersion.class);
					startActivity(intent);
					break;
				
				case 7: // 내 프로필
					intent = new Intent(PrefActivity.this, PrefActivityMyProfile.class);
					startActivity(intent);
					break;
				case 8: // 아이디정보
					intent = new Intent(PrefActivity.this, PrefActivityAccount.class);
					// Request code 0 is what onActivityResult checks to detect a logout.
					startActivityForResult(intent, 0);
					break;
				case 9: // 연동설정
					intent = new Intent(PrefActivity.this, PrefActivitySNS.class);
					startActivity(intent);
					break;
				case 11: // 푸쉬알람 설정
					uploadWantPush();
					break;
				}
			}
		});
		list.setBackgroundResource(R.drawable.background_tile);

		setContentView(list);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0: // 아이디 정보에서 로그아웃 한 경우,
			// Any result other than RESULT_OK leaves this screen open.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a progress dialog and then, on a new thread, checks connectivity and sends the toggled
	 * push setting. It posts mUploadSuccess, mUploadFail or mNoNetwork to the main-thread handler,
	 * and each of those closes the dialog.
	 */
	private void uploadWantPush() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when no network is active; that case goes to
				// mNoNetwork.
				if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
					// Falls back to "0" when no user id is stored.
					String user_id = prefUserProfile.getString("user_id", "0");

					String c2dm_want_push;
					// Sends the opposite of the current state: a checked row sends "0" and an
					// unchecked one sends "1". The row itself changes only after the server
					// confirms.
					if (((PrefUnit) unionAdapter.getItem(11)).isChecked) c2dm_want_push = "0";
					else c2dm_want_push = "1";

					// 유니코드로 리퀘스트 전송
					String addr = "http://service-host.example/ad_mobile/ad_android_c2dm_want_push.php?user_id="
							+ Uri.encode(user_id) + "&c2dm_want_push=" + Uri.encode(c2dm_want_push);

					String result = AdUtils.DownloadHtml(addr);

					// Only this exact text with its trailing newline counts as success; any other
					// response, even one with extra whitespace, is treated as a failure.
					if (result.equals("SUCCESS\n")) {
						handler.post(mUploadSuccess);
					} else {
						handler.post(mUploadFail);
					}
				} else {
					handler.post(mNoNetwork);
				}
			}
		}).start();
	}

	private void kakaoTalkLink() {
		String message = getString(R.string.friend_nickname, prefUserProfile.getString("user_nickname", ""));
		String referenceURLString = "http://bit.ly/jpoFMH";
		if (PrefInfos.isTstore) referenceURLString = "http://link-host.example/link_t/";

		String appPackageId = "kr.co.ixmenex.adlatte";
		String appVersion = "1.0";
		KakaoLink kakaoLink = null;

		try {
			kakaoLink = new KakaoLink(this, referenceURLString, appPackageId, appVersion, message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (kakaoLink.isAvailable()) {
			startActivity(kakaoLink.getIntent());
		} else {
			Toast.makeText(this, R.string.not_install_kakaotalk, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted by the
	 * worker thread run where the dialog and the adapter can be touched.
	 */
	final Handler handler = new Handler();
	final Runnable mUploadSuccess = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
			SharedPreferences.Editor edit = prefUserProfile.edit();
			// Stores the same inverted value that was uploaded, then flips the row. Example:
			// checked → "0" is saved → isChecked becomes false → the list redraws.
			if (((PrefUnit) unionAdapter.getItem(11)).isChecked) edit.putString("user_c2dm_want_push", "0");
			else edit.putString("user_c2dm_want_push", "1");
			edit.commit();
			
			((PrefUnit) unionAdapter.getItem(11)).isChecked = !((PrefUnit) unionAdapter.getItem(11)).isChecked;
			unionAdapter.notifyDataSetChanged();
		}
	};
	final Runnable mUploadFail = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
			Toast.makeText(PrefActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Uses the same message as an upload failure; only the cause differs.
	 */
	final Runnable mNoNetwork = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
			Toast.makeText(PrefActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	private void makePrefLists() {
		notice_check = prefGeneral.getBoolean("isNoticeSet", false);
		notice_check_e = prefGeneral.getBoolean("isNoticeSet_e", false);
		newVersion_check = prefGeneral.getBoolean("newVersion_check", false);

		PrefUnit prefNotice = new PrefUnit(getString(R.string.notice), notice_check, getString(R.string.notice_detail));
		PrefUnit prefEventNotice = new PrefUnit(getString(R.string.event_notice), notice_check_e,
				getString(R.string.event_notice_detail));
		PrefUnit prefFaq = new PrefUnit(getString(R.string.faq), getString(R.string.faq_detail));
		PrefUnit prefServiceGuide = new PrefUnit(getString(R.string.service_guide), getString(R.string.service_guide_detail));
		// The version row also carries the newVersion_check flag and the installed version name,
		// which may be null.
		PrefUnit prefVersionInfo = new PrefUnit(getString(R.string.version_info), newVersion_check, getString(R.string.version_info_detail), getVersionName(this));
		
		PrefUnit prefMyProfile = new PrefUnit(getString(R.string.myprofile), getString(R.string.myprofile_detail));
		PrefUnit prefIdInfo = new PrefUnit(getString(R.string.id_info), getString(R.string.id_info_detail));
		PrefUnit prefSnsConnect = new PrefUnit(getString(R.string.sns_connect), getString(R.string.sns_connect_detail));

		// Checked when the stored value is "1"; the default "1" means a user with no stored value
		// starts with push enabled.
		PrefUnit prefPushAlarm = new PrefUnit(getString(R.string.puchalram_setting),
				getString(R.string.puchalram_setting_detail), "1".equals(prefUserProfile.getString("user_c2dm_want_push", "1")));

		generalInfoList.add(prefNotice);
		generalInfoList.add(prefEventNotice);
		generalInfoList.add(prefFaq);
		generalInfoList.add(prefServiceGuide);
		generalInfoList.add(prefVersionInfo);

		personalInfoList.add(prefMyProfile);
		personalInfoList.add(prefIdInfo);
		personalInfoList.add(prefSnsConnect);

		alarmList.add(prefPushAlarm);
	}

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final private int ALERT_EXIT = 1073741823;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case ALERT_EXIT:
			dialog =
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.alert_exit)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				// Doing nothing here just lets the dialog close and keeps the activity open.
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isProcessed = false;

		// Back never finishes directly: it always opens the confirmation dialog and returns true,
		// so the default back handling is skipped.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showDialog(ALERT_EXIT);
			isProcessed = true;
			break;
		default:
			isProcessed = super.onKeyDown(keyCode, event);
			break;
		}

		return isProcessed;
	}


}
