/*
 * Lists the coupons issued to the logged-in user and opens a detail screen for the one tapped.
 * onStart shows a progress dialog and starts a worker thread that checks connectivity and fetches
 * an XML listing for the stored user id. The worker parses each COUPON element into
 * myCouponListBuffer and downloads its thumbnail straight from the server. It then posts a
 * Runnable through handler so the buffer is moved into the adapter on the UI thread, or posts a
 * toast when there is no network. Because loading sits in onStart, the list is fetched again each
 * time the screen becomes visible, such as after returning from the detail screen.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyPageActivityMyCoupon extends Activity {
	MyCouponListAdapter myCouponListAdapter;

	// 쿠폰 데이터 들어갈 ArrayList
	ArrayList<CouponUnit> myCouponList = new ArrayList<CouponUnit>();
	/**
	 * Written only by the worker; mMakeCouponListComplete copies it into the adapter and clears it
	 * on the UI thread so the next reload starts empty.
	 */
	ArrayList<CouponUnit> myCouponListBuffer = new ArrayList<CouponUnit>();

	SharedPreferences prefGeneral, prefUserProfile;

	// 로그인 한 사용자 ID
	String loginUserId;

	ProgressDialog mDialog = null;
	// 서버로부터 받아 온 쿠폰의 개수
	int couponCount = 0;

	/**
	 * Bound to the main thread's looper because the activity is constructed there, which keeps
	 * every posted update on the UI thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 단말기 내부의 SharedPreferences 사용할 수 있도록 선언하는 부분
		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);

		loginUserId = prefUserProfile.getString("user_id", "0");

		ListView list = new ListView(this);

		// Adapter 정의
		myCouponListAdapter = new MyCouponListAdapter(this, R.layout.mypage_coupon_list_content,	myCouponList);
		list.setAdapter(myCouponListAdapter);
		
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, 
					long id) {
				// Passes the row's ad id, auth number and image name, plus a path from
				// AdUtils.saveTempBitmapFile for the row's bitmap rather than the bitmap itself.
				Intent couponDetailIntent = new Intent(MyPageActivityMyCoupon.this, 
						MyPageActivityMyCouponDetail.class);
				couponDetailIntent.putExtra("adId", myCouponListAdapter.getItem(position).adId);
				couponDetailIntent.putExtra("authNumber", myCouponListAdapter.getItem(position).authNumber);	
				couponDetailIntent.putExtra("imgName", myCouponListAdapter.getItem(position).imgName);
				couponDetailIntent.putExtra("image_path", AdUtils.saveTempBitmapFile(
						getApplicationContext(), myCouponListAdapter.getItem(position).bitmap));
				startActivity(couponDetailIntent);
			}
		});

		// Must come before setContentView; the custom title layout supplies left_text.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.left_text)).setText(R.string.couponbox);
	}
    
	public void onStart() {
		super.onStart();
		
		// 프로그레스 다이어로그 초기화
		mDialog = new ProgressDialog(MyPageActivityMyCoupon.this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
				
		// 쿠폰 리스트 생성
		makeCouponList();
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// 발급된 쿠폰이 없을 경우 발생하는 다이어로그
		// 현재 Activity를 종료한다.
		case 0:
			// Shown when the reply had no COUPON elements or could not be parsed before the count
			// was set; confirming or cancelling finishes the activity.
			Builder bNoCoupon = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alarm)
					.setMessage(R.string.no_coupons_have_been_issued)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			dialog = bNoCoupon.create();
			break;
		}
		return dialog;
	}

	// 서버로 부터 받아와야 할 쿠폰의 정보를 ArrayList에 넣는 함수
	private void makeCouponList() {
		Thread getCouponList = new Thread(new Runnable() {
			@Override
			public void run() {
				// 네트워크 연결 On/Off 확인
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// Null network info means no active network, so it is checked before isConnected
				// is relied on.
				if (mgr.getActiveNetworkInfo() == null
						|| mgr.getActiveNetworkInfo().isConnected() == false) {
					handler.post(mNoNetwork);
				} else {
					String addr = "http://adserver.example/ad_mobile/ad_my_coupon.php?user_id=" + loginUserId;
					String xmlString = AdUtils.DownloadHtml(addr);
					DomParser(xmlString);
					handler.post(mMakeCouponListComplete);
				}
			}
		});

		getCouponList.start();
	}

	// 서버로 부터 가져온 XML 정보 중 필요한 노드를 찾아내서 ArrayList에 넣는 함수
	private void DomParser(String xml) {
		int j;

		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = db.parse(is);

			Element element = doc.getDocumentElement();

			NodeList nodes = element.getElementsByTagName("COUPON");
			int len = nodes.getLength();
			// Set before the loop, so an exception partway through leaves the count at the element
			// total while fewer coupons are buffered.
			couponCount = len;

			for (j = 0; j < len; j++) {
				NamedNodeMap Attr = nodes.item(j).getAttributes();
				// Access the different attributes by their index.

				Node attrIMG_NAME = Attr.item(3);
				Node attrAUTH_NUM = Attr.item(2);
				Node attrTITLE = Attr.item(1);
				Node attrAD_ID = Attr.item(0);

				CouponUnit coupon = new CouponUnit();
				coupon.imgName = attrIMG_NAME.getNodeValue();
				coupon.authNumber = attrAUTH_NUM.getNodeValue();
				coupon.title = attrTITLE.getNodeValue();
				coupon.adId = attrAD_ID.getNodeValue();
				
				// Each thumbnail is fetched without caching, one after another on the worker; a
				// failure is swallowed here so the coupon is still listed with whatever bitmap it
				// already had.
				try {
					String imageUrl = "http://adserver.example/ad_mobile/img_coupon_thumbnail/"
										 + attrIMG_NAME.getNodeValue();
					InputStream in = new URL(imageUrl).openStream();					
					coupon.bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
					in.close();
				} catch (Exception e) {}
				myCouponListBuffer.add(coupon);
			}
		} catch (ParserConfigurationException e) {

		} catch (UnsupportedEncodingException e) {

		} catch (SAXException e) {

		} catch (Exception e) {

		}
	}

	// 서버로 부터 받은 쿠폰 정보를 Adapter에 반영하는 Runnable
	final Runnable mMakeCouponListComplete = new Runnable() {
		@Override
		public void run() {
			// For example, an empty reply gives couponCount 0, so dialog 0 opens while the empty
			// list update and progress dismissal still follow.
			if (couponCount == 0) {
				showDialog(0);
			}
			myCouponListAdapter.arSrc.clear();
			myCouponListAdapter.arSrc.addAll(myCouponListBuffer);
			myCouponListBuffer.clear();
			myCouponListAdapter.notifyDataSetChanged();
			mDialog.dismiss();
		}
	};

	// 서버 접속이 이루어지지 않을 경우, 네트워크 연결을 확인해 달라는 메시지 출력
	final Runnable mNoNetwork = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(MyPageActivityMyCoupon.this, R.string.network_error_msg,
					Toast.LENGTH_SHORT).show();
			// The adapter is not cleared here, so on a reload after returning from the detail
			// screen the list still shows the coupons from the last successful fetch.
			mDialog.dismiss();
		}
	};
}
