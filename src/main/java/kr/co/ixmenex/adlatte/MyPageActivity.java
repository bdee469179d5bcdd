/*
 * Shows the signed-in user's profile page. On every start, and again from a refresh menu item, a
 * background thread fetches the user's XML record, fills the text and picture views, and stores
 * every attribute in the "UserProfile" preferences. The user id comes from those preferences in
 * onCreate, and the nickname parsed from the reply is later used by the picture click and the
 * share message. Work off the main thread reaches views only through handler, and mDialog is
 * shared between the code that shows it and the runnables that dismiss it.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.ixmenex.adlatte.pref.PrefInfos;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyPageActivity extends Activity implements View.OnClickListener {
	LinearLayout ll;
	ProfileImageView iv;
	/**
	 * From the lookups in onCreate, tv1 to tv8 hold, in order, name, introduction, sex/years, job,
	 * location, accumulated money, remaining money and ranking.
	 */
	TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8;
	ImageView ivEdit;
	FrameLayout fr1, fr2, fr3, fr4, fr5, fr6, fr7;
	Button bt;
	String st1, st2, st3, st4, st5;
	/**
	 * Set by onStart and the refresh item, and cleared to null by whichever posted runnable
	 * dismisses it, so the null check there stops a second dismiss.
	 */
	ProgressDialog mDialog = null;
	/**
	 * Created while the activity is built on the main thread, so runnables posted from the
	 * download thread run where views may be touched.
	 */
	Handler handler = new Handler();
	/**
	 * Written on the download thread and read in the posted runnable; it holds either the
	 * downloaded picture or the bundled default.
	 */
	Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypage);

		prefUserProfile = getSharedPreferences("UserProfile",
				MODE_PRIVATE);
		// Falls back to "0" when no id is stored, and that value is still sent in the request.
		loginUserId = prefUserProfile.getString("user_id", "0");

		iv = (ProfileImageView) findViewById(R.id.mypage_img);
		tv1 = (TextView) findViewById(R.id.mypage_tv_name);
		tv2 = (TextView) findViewById(R.id.mypage_tv_introduction);
		tv3 = (TextView) findViewById(R.id.mypage_tv_sex_years);
		tv4 = (TextView) findViewById(R.id.mypage_tv_job);
		tv5 = (TextView) findViewById(R.id.mypage_tv_location);
		tv6 = (TextView) findViewById(R.id.mypage_tv_my_money_accumulated);
		tv7 = (TextView) findViewById(R.id.mypage_tv_my_money_remain);
		tv8 = (TextView) findViewById(R.id.mypage_tv_my_ranking);
		ivEdit = (ImageView) findViewById(R.id.mypage_iv_edit);

		ll = (LinearLayout) findViewById(R.id.mypage_ll_my_ranking);
		fr1 = (FrameLayout) findViewById(R.id.mypage_layout_message);
		fr2 = (FrameLayout) findViewById(R.id.mypage_layout_purchase);
		fr3 = (FrameLayout) findViewById(R.id.mypage_layout_coupon);
		fr4 = (FrameLayout) findViewById(R.id.mypage_layout_my_ad);
		fr5 = (FrameLayout) findViewById(R.id.mypage_layout_my_reply);
		fr7 = (FrameLayout) findViewById(R.id.mypage_layout_intro);

		bt = (Button) findViewById(R.id.mypage_bt_refund);

		fr1.setOnClickListener(this);
		fr2.setOnClickListener(this);
		fr3.setOnClickListener(this);
		fr4.setOnClickListener(this);
		fr5.setOnClickListener(this);
		fr7.setOnClickListener(this);

		ll.setOnClickListener(this);
		bt.setOnClickListener(this);
		ivEdit.setOnClickListener(this);
		iv.setOnClickListener(this);
	}

	/**
	 * Runs each time the screen becomes visible, so coming back from the edit screen or any sub
	 * page reloads the profile; each call replaces the dialog reference.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.setCancelable(true);
		mDialog.show();
		downloadMyProfile();
	}

	/**
	 * Matches the clicked view by identity against the fields wired in onCreate; any other view
	 * does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == ll) {
			Intent intent = new Intent(this, MyPageActivityRanking.class);
			startActivity(intent);
		} else if (v == fr1) {
			Intent intent = new Intent(this, MyPageActivityMessage.class);
			intent.putExtra("isFromNewMessageNoti", false);
			startActivity(intent);
		} else if (v == fr2) {
			Intent intent = new Intent(this, MyPageActivityMyGiftishow.class);
			startActivity(intent);
		} else if (v == fr3) {
			Intent intent = new Intent(this, MyPageActivityMyCoupon.class);
			startActivity(intent);
		} else if (v == fr4) {
			Intent intent = new Intent(this, MyPageActivityMyAd.class);
			startActivity(intent);
		} else if (v == fr5) {
			Intent intent = new Intent(this, MyPageActivityMyReply.class);
			startActivity(intent);
		} else if (v == fr7) {
			kakaoTalkLink();
		} else if (v == bt) {
			Intent intent = new Intent(this, StoreActivityRefund.class);
			startActivity(intent);
		} else if (v == ivEdit) {
			Intent intent = new Intent(this, PrefActivityMyProfile.class);
			startActivity(intent);
		} else if (v == iv) {
			Intent intent = new Intent(this, MyPageActivityFullPicture.class);
			// loginUserName is set only once DomParser has read a reply, so before the first reply
			// this extra is null.
			intent.putExtra("user_id", loginUserId);
			intent.putExtra("user_name", loginUserName);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// itemCallback runs first; the superclass sees only items it did not claim.
		return itemCallback(item) || super.onOptionsItemSelected(item);
	}

	private boolean itemCallback(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Menu.FIRST is the id of the only item added in onCreateOptionsMenu; it repeats what
		// onStart does.
		case Menu.FIRST:
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait));
			mDialog.show();
			downloadMyProfile();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Returns at once; the network check, download and parse run on a new thread, and only dialog
	 * dismissal and toasts are posted back through handler.
	 */
	public void downloadMyProfile() {
		new Thread(new Runnable() {
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active network, or one not connected, no request is made; the dialog
				// just closes with an error toast.
				if (mgr.getActiveNetworkInfo() == null
						|| !mgr.getActiveNetworkInfo().isConnected()) {
					handler.post(new Runnable() {
						public void run() {
							if (mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}
							Toast.makeText(MyPageActivity.this,
									R.string.network_error_msg,
									Toast.LENGTH_SHORT).show();
						}

					});
				} else {
					String addr = "http://service.example/ad_mobile/ad_user.php?user_id="
							+ loginUserId;

					String xmlString = AdUtils.DownloadHtml(addr);
					// Parsing, the picture download and the preference writes all happen here on
					// the worker thread before the dismissal is posted.
					DomParser(xmlString);

					// When DomParser posted a view update, it was queued first on the same
					// handler, so the views are filled before the dialog closes.
					handler.post(new Runnable() {
						public void run() {
							if (mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}
						}
					});

				}
			}
		}).start();
	}

	String loginUserId;
	String loginUserName;

	SharedPreferences prefUserProfile;

	/**
	 * Reads the first USER element of the reply, turns its attributes into display text, posts
	 * that text to the views and stores the raw values in the preferences. Any exception, such as
	 * a missing attribute or a non-numeric code, ends the method, and every step after the failing
	 * one is skipped.
	 */
	private void DomParser(String xml) {
		Element root;
		NodeList nodes;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			DocumentBuilder b = f.newDocumentBuilder();

			InputStream istream = new ByteArrayInputStream(
					xml.getBytes("utf-8"));
			root = b.parse(istream).getDocumentElement();
			nodes = root.getElementsByTagName("USER");

			// Only the first USER element is read; any others are ignored.
			Node node = nodes.item(0);
			NamedNodeMap Attr = node.getAttributes();

			Attr.getNamedItem("USER_ID");
			Node attrEMAIL = Attr.getNamedItem("EMAIL_ADDRESS");
			Node attrNICKNAME = Attr.getNamedItem("NICKNAME");
			Node attrPHONE = Attr.getNamedItem("PHONE");
			Node attrIMAGE = Attr.getNamedItem("IMGURL");
			Node attrSEX = Attr.getNamedItem("SEX");
			Node attrYEARS = Attr.getNamedItem("YEARS");
			Node attrJOB = Attr.getNamedItem("JOB");
			Node attrLOCATION1 = Attr.getNamedItem("LOCATION1");
			Node attrLOCATION2 = Attr.getNamedItem("LOCATION2");
			Node attrINTORDUCTION = Attr.getNamedItem("SELF_INTRODUCTION");
			Node attrMONEY_REMAIN = Attr.getNamedItem("MONEY_REMAIN");
			Node attrMONEY_ACCUMULATED = Attr.getNamedItem("MONEY_ACCUMULATED");
			Node attrPRIVATE = Attr.getNamedItem("PRIVATE");
			Node attrRANKING = Attr.getNamedItem("RANKING");
			Node attrCAR = Attr.getNamedItem("CAR");
			Node attrINTEREST = Attr.getNamedItem("INTEREST");
			Node attrMARRIED = Attr.getNamedItem("MARRIED");
			Node attrC2DM_WANT_PUSH = Attr.getNamedItem("C2DM_WANT_PUSH");

			// 1. location setting
			String arrayLocation[] = getResources().getStringArray(
					R.array.location_korea);

			// Location and job codes pick entries from string arrays with a one-based index, and 0
			// is moved up to 1, so codes 0 and 1 both give the first entry; for example LOCATION1
			// "3" gives arrayLocation[2].
			int indexLocation = Integer.valueOf(attrLOCATION1.getNodeValue());
			if (indexLocation == 0)
				indexLocation++;

			int indexLocation2 = Integer.valueOf(attrLOCATION2.getNodeValue());
			if (indexLocation2 == 0)
				indexLocation2++;

			// 2. jobs setting
			String arrayJob[] = getResources().getStringArray(R.array.jobs);

			int indexJob = Integer.valueOf(attrJOB.getNodeValue());
			if (indexJob == 0)
				indexJob++;

			// 3. TextView setting
			final String nickname = attrNICKNAME.getNodeValue();
			final String introduction = attrINTORDUCTION.getNodeValue();
			final String moneyAccumulated = attrMONEY_ACCUMULATED.getNodeValue();
			final String moneyRemain = attrMONEY_REMAIN.getNodeValue();

			// Kept in a field so the picture click can pass it to the full picture screen.
			loginUserName = nickname;

			// The IMGURL value is a path appended to the fixed profile picture directory; the
			// stream is opened and decoded right here on the worker thread.
			String imgPath = attrIMAGE.getNodeValue();
			String imageUrl = "http://service.example/ad_mobile/img_user_profile/" + imgPath;
			try {
				InputStream in = new URL(imageUrl).openStream();
				bitmap = BitmapFactory
						.decodeStream(new PatchInputStream(in));
				in.close();
			} catch (Exception e) { // fall back to the default picture
				bitmap = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.nobody);
			}

			String location = arrayLocation[indexLocation - 1];

			String sex;
			// Only an exact "M" gives the male label; any other value, empty included, shows
			// female.
			if (attrSEX.getNodeValue().equals("M"))
				sex = getString(R.string.male);
			else
				sex = getString(R.string.female);

			String years = String.format(getString(R.string.years),
					attrYEARS.getNodeValue());

			String job = arrayJob[indexJob - 1];

			String ranking = String.format(getString(R.string.ranking),
					attrRANKING.getNodeValue());

			// privacy flags: 8 hides location, 4 job, 2 years, 1 sex
			int pms = Integer.parseInt(attrPRIVATE.getNodeValue());

			// Worked example: PRIVATE "13" is not over 15; it is over 7, so location is hidden and
			// 5 is left; 5 is over 3, so job is hidden and 1 is left; 1 is not over 1, so years
			// stay; 1 is over 0, so sex is hidden. A value of 16 or more first loses 16, so "21"
			// hides the same as "5".
			if (pms > 15)
				pms -= 16;
			if (pms > 7) {
				location = getString(R.string.private_);
				pms -= 8;
			}
			if (pms > 3) {
				job = getString(R.string.private_);
				pms -= 4;
			}
			if (pms > 1) {
				years = getString(R.string.private_);
				pms -= 2;
			}
			if (pms > 0) {
				sex = getString(R.string.private_);
				pms -= 1;
			}

			// Copied into final locals because the anonymous Runnable below can only capture final
			// variables.
			final String finalRanking = ranking;
			final String finalLocation = location;
			final String finalSex = sex;
			final String finalYears = years;
			final String finalJob = job;

			// Views are touched only inside this posted runnable, since DomParser runs on the
			// download thread.
			handler.post(new Runnable() {
				public void run() {
					tv1.setText(nickname);
					tv2.setText(introduction);
					tv3.setText(finalSex + "/" + finalYears);
					tv4.setText(finalJob);
					tv5.setText(finalLocation);
					tv6.setText(String.format(getString(R.string.won),
							moneyAccumulated));
					tv7.setText(String.format(getString(R.string.won),
							moneyRemain));
					tv8.setText(finalRanking);
					iv.setImageBitmap(bitmap);
				}
			});

			// Each attribute is stored as the raw string from the reply, not the formatted or
			// masked text; kakaoTalkLink later reads user_nickname from here.
			SharedPreferences.Editor edit = prefUserProfile.edit();
			edit.putString("user_email", attrEMAIL.getNodeValue());
			edit.putString("user_private", attrPRIVATE.getNodeValue());
			edit.putString("user_nickname", attrNICKNAME.getNodeValue());
			edit.putString("user_phone_num", attrPHONE.getNodeValue());
			edit.putString("user_sex", attrSEX.getNodeValue());
			edit.putString("user_years", attrYEARS.getNodeValue());
			edit.putString("user_job", attrJOB.getNodeValue());
			edit.putString("user_location1", attrLOCATION1.getNodeValue());
			edit.putString("user_location2", attrLOCATION2.getNodeValue());
			edit.putString("user_introduction",
					attrINTORDUCTION.getNodeValue());
			edit.putString("user_money_remain",
					attrMONEY_REMAIN.getNodeValue());
			edit.putString("user_money_accumulated",
					attrMONEY_ACCUMULATED.getNodeValue());
			edit.putString("user_ranking", attrRANKING.getNodeValue());
			edit.putString("user_car", attrCAR.getNodeValue());
			edit.putString("user_interest", attrINTEREST.getNodeValue());
			edit.putString("user_married", attrMARRIED.getNodeValue());
			edit.putString("user_c2dm_want_push",
					attrC2DM_WANT_PUSH.getNodeValue());
			// commit writes to storage before returning; this still runs on the worker thread.
			edit.commit();

		} catch (ParserConfigurationException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (SAXException e) {
		} catch (Exception e) {
		}
	} // end DomParser

	/**
	 * Builds a share message naming the user by the stored nickname, picks the reference address
	 * by store flag, and starts the intent from KakaoLink when it reports itself available,
	 * otherwise shows a short toast.
	 */
	private void kakaoTalkLink() {
		String message = "광고보면 커피도 영화도 공짜! 애드라떼를 사용해보세요(커피)\n\n추천인 : "
				+ prefUserProfile.getString("user_nickname", "") + "\n";
		String referenceURLString = "http://bit.ly/jpoFMH";
		// PrefInfos.isTstore switches the message to a different reference address.
		if (PrefInfos.isTstore) {
			referenceURLString = "http://promo.example/link_t/";
		}
		String appPackageId = "kr.co.ixmenex.adlatte";
		String appVersion = "1.0";

		KakaoLink kakaoLink = null;
		try {
			kakaoLink = new KakaoLink(this, referenceURLString, appPackageId,
					appVersion, message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (kakaoLink.isAvailable()) {
			this.startActivity(kakaoLink.getIntent());
		} else {
			Toast.makeText(this, "카카오톡이 설치되어있지 않습니다.", Toast.LENGTH_SHORT)
					.show();
		}
	} // end kakaoTalkLink

	/**
	 * Id passed to showDialog; onCreateDialog builds the matching dialog the first time, and the
	 * activity reuses it on later calls.
	 */
	private static final int ALERT_EXIT = 0x3FFFFFFF;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Confirm finishes the activity; the cancel listener is empty, so the dialog just closes.
		case ALERT_EXIT:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alert_exit)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back never leaves directly; it opens the exit confirmation and reports the key as
		// handled, while other keys keep their default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(ALERT_EXIT);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
