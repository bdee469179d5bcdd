/*
 * Shows the logged-in user's advertisement history as a list built entirely in code. onCreate puts
 * up a progress dialog that cannot be cancelled and starts a worker thread. The worker checks
 * connectivity, fetches an XML listing for the stored user id, and parses each AD element into
 * myAdListBuffer along with a cached or freshly downloaded thumbnail. It then posts a Runnable
 * through handler, so the buffer is moved into the adapter on the UI thread; with no network it
 * posts a toast instead. An empty result opens dialog 0, which closes the screen.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

public class MyPageActivityMyAd extends Activity {
	MyAdListAdapter myAdListAdapter;

	// 광고 데이터 들어갈 ArrayList
	ArrayList<AdClass> myAdList = new ArrayList<AdClass>();
	/**
	 * Filled only by the worker thread; mMakeAdListComplete copies it into the adapter and empties
	 * it on the UI thread, so the adapter is never touched from the worker.
	 */
	ArrayList<AdClass> myAdListBuffer = new ArrayList<AdClass>();

	SharedPreferences prefGeneral, prefUserProfile;

	// 로그인 한 사용자 ID
	String loginUserId;

	ProgressDialog mDialog = null;
	// 서버로부터 받아 온 광고의 개수
	int adCount = 0;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from the
	 * worker run on the UI thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 프로그레스 다이어로그 초기화
		mDialog = new ProgressDialog(MyPageActivityMyAd.this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.setCancelable(false);
		mDialog.show();

		// 단말기 내부의 SharedPreferences 사용할 수 있도록 선언하는 부분
		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);

		// Falls back to "0" when no id has been stored, and that value is still sent to the
		// server.
		loginUserId = prefUserProfile.getString("user_id", "0");

		ListView list = new ListView(this);

		// Adapter 정의
		myAdListAdapter = new MyAdListAdapter(this, R.layout.mypage_myad_list_content,	myAdList);
		list.setAdapter(myAdListAdapter);
		
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});

		// 광고 리스트 생성
		makeAdList();

		// Must precede setContentView, because Android rejects window features requested after
		// content is set; the custom title is installed afterwards and its left_text filled.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// The worker has already started, but its posted Runnables run only after onCreate
		// returns, so the list and adapter are in place before they are refilled.
		setContentView(list);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		((TextView) findViewById(R.id.left_text)).setText(R.string.have_seen_advertisements);

	}
    
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Used when the server listed no ads or parsing failed before the count was set;
		// confirming or cancelling finishes the activity.
		case 0:
			Builder bNoAd = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alarm)
					.setMessage(R.string.is_not_history_of_advertising)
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
			dialog = bNoAd.create();
			break;
		}
		return dialog;
	}

	// 서버로 부터 받아와야 할 광고의 정보를 ArrayList에 넣는 함수
	private void makeAdList() {

		Thread getAdList = new Thread(new Runnable() {
			@Override
			public void run() {
				// 네트워크 연결 On/Off 확인
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when no network is active, so both checks are
				// needed before isConnected is relied on.
				if (mgr.getActiveNetworkInfo() == null
						|| mgr.getActiveNetworkInfo().isConnected() == false) {
					handler.post(mNoNetwork);
				} else {
					String addr = "http://adserver.example/ad_mobile/ad_myad.php?user_id=" + loginUserId;
					String xmlString = AdUtils.DownloadHtml(addr);
					// Runs on the worker thread together with every thumbnail download in
					// checkImageExists, so the progress dialog stays up until all images are
					// handled.
					DomParser(xmlString);
					handler.post(mMakeAdListComplete);
				}
			}
		});

		getAdList.start();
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

			
			NodeList nodes = element.getElementsByTagName("AD");
			int len = nodes.getLength();
			// Set before the loop, so a later exception still leaves the count at the number of AD
			// elements even though fewer entries were buffered.
			adCount = len;
			for (j = 0; j < len; j++) {
				NamedNodeMap Attr = nodes.item(j).getAttributes();
				// Access the different attributes by their index.
				Node attrTITLE = Attr.item(1);
				Node attrEXPLAIN = Attr.item(2);
				Node attrMONEY_1 = Attr.item(3);
				Node attrMONEY_2 = Attr.item(4);
				Node attrIMGURL = Attr.item(7);
				Node attrGIFT = Attr.item(9);
				

				// AdClass.java 참고
				AdClass adClass = new AdClass();
				adClass.title = attrTITLE.getNodeValue();
				adClass.explain = attrEXPLAIN.getNodeValue();
				adClass.money1 = attrMONEY_1.getNodeValue();
				adClass.money2 = attrMONEY_2.getNodeValue();
				adClass.imgNameThumbnail = attrIMGURL.getNodeValue();
				adClass.gift = attrGIFT.getNodeValue();

				// Null when the name is null, when it resolves outside ad_thumbnail, or when the
				// download fails; any of these gives the bundled default bitmap.
				String pathName = checkImageExists(adClass.imgNameThumbnail);

				if (pathName != null) {
					// ad_thumbnail 디렉토리에 이미지 파일이 있다면 그 파일을 읽는다.
					adClass.bitmap = BitmapFactory.decodeFile(pathName);
				} else {
					// 이미지 파일을 구하지 못하면, ad_default (default image)를 대신
					// 넣는다.
					adClass.bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ad_default);
				}

				myAdListBuffer.add(adClass);
			}
		} catch (ParserConfigurationException e) {

		} catch (UnsupportedEncodingException e) {

		} catch (SAXException e) {

		} catch (Exception e) {

		}
	}

	// 서버로 부터 받은 광고 정보를 Adapter에 반영하는 Runnable
	final Runnable mMakeAdListComplete = new Runnable() {
		@Override
		public void run() {
			// For example, a reply with no AD elements leaves adCount 0, so dialog 0 opens while
			// the empty buffer is still copied and the progress dialog dismissed.
			if (adCount == 0) {
				showDialog(0);
			}
			myAdListAdapter.arSrc.clear();
			myAdListAdapter.arSrc.addAll(myAdListBuffer);
			myAdListBuffer.clear();
			myAdListAdapter.notifyDataSetChanged();
			mDialog.dismiss();
		}
	};

	// 서버 접속이 이루어지지 않을 경우, 네트워크 연결을 확인해 달라는 메시지 출력
	final Runnable mNoNetwork = new Runnable() {
		@Override
		public void run() {
			// Only reports the problem; the list stays empty and the activity remains open.
			Toast.makeText(MyPageActivityMyAd.this, R.string.network_error_msg,
					Toast.LENGTH_SHORT).show();
			mDialog.dismiss();
		}
	};

	// 로컬에 썸네일이 없으면 내려받고, 파일 경로를 돌려준다. 실패 시 null
	private String checkImageExists(String imgName) {

		// getDir creates the private directory when needed, so the thumbnail cache persists
		// between visits and a file already present is never downloaded again.
		File myDir = this.getDir("ad_thumbnail",
				Context.MODE_PRIVATE);

		String path = myDir.getAbsolutePath() + "/";
		path = path + imgName;

		// For example, a name of "../x.png" resolves to the parent of ad_thumbnail, fails
		// isInsideDir and returns null without touching the network.
		if (imgName == null || !isInsideDir(myDir, new File(path))) {
			return null;
		}

		if (new File(path).exists() == false) {
			// 로컬에 이미지 파일이 없다면..

			String imageurl = "http://adserver.example/ad_mobile/img_ad_thumbnail/";
			String thisImageUrl = imageurl + imgName;
			boolean isImageDownload = AdUtils.DownloadImage(thisImageUrl,
					path);

			if (isImageDownload == false) {
				path = null;
			}
		}
		return path;
	}

	// 파일이 주어진 디렉토리 안에 있는지 확인한다.
	private static boolean isInsideDir(File dir, File file) {
		try {
			// Appending the separator makes a sibling such as ad_thumbnail2 fail the prefix test;
			// canonical paths resolve ".." and links first, and an IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
