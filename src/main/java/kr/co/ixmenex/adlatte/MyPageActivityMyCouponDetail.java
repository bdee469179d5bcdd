/*
 * Shows one coupon's auth number and full image and lets the user redeem it. onCreate reads the
 * extras passed from the coupon list, fills in the number and starts a worker thread that
 * downloads the image and posts it to the ImageView. Pressing the use button opens a confirmation
 * dialog. Confirming sends the redemption request on another worker, and the reply decides through
 * handler whether the activity closes or a network error dialog appears.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class MyPageActivityMyCouponDetail extends Activity implements OnClickListener {

	/**
	 * Read in onCreate and kept so both worker threads can build their request URLs from it later.
	 */
	private Bundle extras;

	TextView tvAuthNumber;
	ImageView ivCoupon;
	Button btUse;
	
	Bitmap bitmap = null;

	ProgressDialog mDialog = null;
	Handler handler = new Handler();
	// 로그인 한 사용자 ID
	String loginUserId;

	SharedPreferences prefUserProfile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mypage_coupon_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		// 타이틀 바 왼쪽 텍스트를 set해주는 과정
		((TextView) findViewById(R.id.left_text)).setText(R.string.couponbox);

		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);

		loginUserId = prefUserProfile.getString("user_id", "0");

		extras = getIntent().getExtras();

		tvAuthNumber = (TextView) findViewById(R.id.mypage_coupon_detail_tv_auth_number);
		ivCoupon  = (ImageView) findViewById(R.id.mypage_coupon_detail_iv);
		btUse = (Button) findViewById(R.id.mypage_coupon_detail_bt_use);

		// 인증번호를 형식 문자열에 넣어 표시
		tvAuthNumber.setText(String.format(getString(R.string.coupon_number), extras.getString("authNumber")));
		btUse.setOnClickListener(this);
		setImage();
	}
	
	private void setImage() {
		Thread getImageList = new Thread(new Runnable() {
			@Override
			public void run() {
				String imageUrl = "http://adserver.example/ad_mobile/img_ad_coupon/" 
						+ extras.getString("imgName");
				try {
					InputStream in = new URL(imageUrl).openStream();
					// bitmap is assigned on the worker and read in the posted Runnable on the UI
					// thread; if the URL or download fails, the catches leave the ImageView
					// unchanged.
					bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
					// View는 UI 스레드에서만 변경한다.
					handler.post(new Runnable() {
						@Override
						public void run() {
							ivCoupon.setImageBitmap(bitmap);
						}
					});
					in.close();
				} catch (MalformedURLException e) {
					
				} catch (IOException e) {
					
				} catch (Exception e) {
					
				}
			}
		});
		getImageList.start();
	}

	@Override
	public void onClick(View v) {
		// Only the use button is wired to this listener; showDialog creates dialog 0 once through
		// onCreateDialog and reuses it afterwards.
		if (v == btUse) {
			showDialog(0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		String title, content;

		if (id == 0) {
			title = getString(R.string.check_coupons);
			content = getString(R.string.approved_the_use_of_coupons);

			Builder b = new AlertDialog.Builder(this).setTitle(title)
					.setMessage(content)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									deleteCoupon();
								}
							})
					.setNegativeButton(R.string.cancel, null);
			dialog = b.create();
		} else if (id == 1) {
			title = getString(R.string.alarm);
			content = getString(R.string.network_error_msg);

			Builder b1 = new AlertDialog.Builder(this).setTitle(title).setMessage(content)
					.setPositiveButton(R.string.confirm, null);
			dialog = b1.create();
		}

		return dialog;
	}

	public void deleteCoupon() {
		// Shown before the worker starts, so mDialog exists when either result Runnable dismisses
		// it.
		mDialog = new ProgressDialog(MyPageActivityMyCouponDetail.this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		Thread workingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String address = "http://adserver.example/ad_mobile/ad_using_coupon.php?user_id=" 
										  + loginUserId
										  + "&ad_id=" + extras.getString("adId")
										  + "&auth_num="+ extras.getString("authNumber");
				String result = AdUtils.DownloadHtml(address);
				// Both the "OK" and "FAIL" replies, each with a trailing newline, count as a
				// finished request and close the screen; any other reply shows dialog 1 and keeps
				// the screen open.
				if(result.equals("OK\n") || result.equals("FAIL\n")) {
					handler.post(mDeleteCouponComplete);
				} else {
					handler.post(mDeleteCouponFail);					
				}
			}
		});
		workingThread.start();
	}

	// 쿠폰 사용 처리 후 Activity 종료
	final Runnable mDeleteCouponComplete = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
			// Finishing returns to the coupon list that started this screen, and its onStart
			// fetches the list again.
			finish();
		}
	};

	// 서버 응답이 올바르지 않은 경우 네트워크 오류 다이어로그 출력
	final Runnable mDeleteCouponFail = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
			// Dialog 1 offers only a confirm button, so the screen stays open and the user can
			// press the use button again.
			showDialog(1);
		}
	};
}
