/*
 * Shows the user's purchase list one page at a time, fetched as XML from one of two server
 * endpoints chosen by isGiftishowMode. The header buttons switch mode and restart at page 1, and
 * the footer button loads the next page. Each load runs on a new worker thread that downloads and
 * parses into myGiftiShowListBuffer, then posts one of three Runnables to the main-thread handler.
 * On success that Runnable moves the buffer into the adapter and advances ktPageCount. The buffer,
 * ktPageCount, isGiftishowMode and mDialog are shared between the worker threads and the UI
 * thread.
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
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyPageActivityMyGiftishow extends Activity {
	Button btMoreList, btGiftiShow, btM12;
	ProgressBar footerPB;

	MyGiftiShowListAdapter myGiftiShowAdapter;
	ArrayList<MyGiftiShowUnit> myGiftiShowList = new ArrayList<MyGiftiShowUnit>();
	/**
	 * Staging list that the worker thread fills. It is drained on the UI thread by
	 * mGiftiShowDownloadSuccess and discarded by mDownloadFail, so the adapter's list is only
	 * changed on the UI thread.
	 */
	ArrayList<MyGiftiShowUnit> myGiftiShowListBuffer = new ArrayList<MyGiftiShowUnit>();
	SharedPreferences prefUserProfile;
	ProgressDialog mDialog = null;

	/**
	 * Next page number to request. It starts at 1, is reset to 1 on a mode switch, and only grows
	 * after a successful download.
	 */
	int ktPageCount = 1;
	int progress = 1;

	/**
	 * Read by the worker thread to pick the endpoint and the isGiftiShow flag stamped on every
	 * parsed unit.
	 */
	boolean isGiftishowMode = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Supplies user_phone_num or user_id for the query string; each falls back to "0" when
		// absent.
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);

		// This first dialog is dismissed by whichever result Runnable the initial load posts.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.setCancelable(true);
		mDialog.show();

		ListView list = new ListView(this);

		// Footer
		View footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.store_listview_footer, null, false);
		btMoreList = (Button) footerView.findViewById(R.id.store_bt_more);
		btMoreList.setText(R.string.add_view);
		footerPB = (ProgressBar) footerView.findViewById(R.id.progress_small);
		footerPB.setVisibility(View.GONE);
		// The footer is added with no data and as not selectable, so only its button reacts to
		// taps.
		list.addFooterView(footerView, null, false);

		btMoreList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				makeMoreList();
			}
		});

		// Header
		View headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.store_listview_header, null, false);
		btGiftiShow = (Button) headerView.findViewById(R.id.store_bt_giftishow);
		// Gift mode is the starting mode, so its button is drawn pressed and disabled.
		btGiftiShow.setBackgroundResource(R.drawable.custom_button_yellow_stroke_clicked);
		btGiftiShow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog = new ProgressDialog(MyPageActivityMyGiftishow.this);
				mDialog.setIndeterminate(false);
				mDialog.setMessage(getString(R.string.please_wait));
				mDialog.show();

				progress = 1;

				// Clearing the buffer and the adapter's list and resetting the page count keeps
				// pages from the two endpoints from mixing.
				myGiftiShowListBuffer.clear();
				myGiftiShowAdapter.arSrc.clear();
				myGiftiShowAdapter.notifyDataSetChanged();
				ktPageCount = 1;
				isGiftishowMode = true;
				makeMyGiftiShowList();

				btM12.setBackgroundResource(R.drawable.custom_button_yellow_stroke);
				btGiftiShow.setBackgroundResource(R.drawable.custom_button_yellow_stroke_clicked);

				// The two header buttons act as a toggle: the button of the active mode is
				// disabled so it cannot restart the same list.
				btM12.setClickable(true);
				btGiftiShow.setClickable(false);
			}
		});
		btGiftiShow.setClickable(false);
		btM12 = (Button) headerView.findViewById(R.id.store_bt_m12);
		btM12.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDialog = new ProgressDialog(MyPageActivityMyGiftishow.this);
				mDialog.setIndeterminate(false);
				mDialog.setMessage(getString(R.string.please_wait));
				mDialog.show();

				progress = 1;

				myGiftiShowListBuffer.clear();
				myGiftiShowAdapter.arSrc.clear();
				myGiftiShowAdapter.notifyDataSetChanged();
				ktPageCount = 1;
				isGiftishowMode = false;
				makeMyGiftiShowList();

				btM12.setBackgroundResource(R.drawable.custom_button_yellow_stroke_clicked);
				btGiftiShow.setBackgroundResource(R.drawable.custom_button_yellow_stroke);

				btM12.setClickable(false);
				btGiftiShow.setClickable(true);
			}
		});
		list.addHeaderView(headerView, null, false);

		// The adapter wraps myGiftiShowList, and appends go through its arSrc list.
		myGiftiShowAdapter = new MyGiftiShowListAdapter(this, R.layout.store_content, myGiftiShowList);

		// The load is started before setAdapter, but its result is posted to the main thread and
		// so is handled only after onCreate returns.
		makeMyGiftiShowList();

		list.setAdapter(myGiftiShowAdapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header occupies list position 0, so position - 1 is the adapter index;
				// tapping the first item (position 1) reads item 0.
				if (myGiftiShowAdapter.getItem(position - 1).isGiftiShow) {
					Intent intent = new Intent(MyPageActivityMyGiftishow.this, MyPageActivityMyGiftishowDetail.class);
					intent.putExtra("trId", myGiftiShowAdapter.getItem(position - 1).trId);
					intent.putExtra("goodsId", myGiftiShowAdapter.getItem(position - 1).goodsId);
					intent.putExtra("goodsName", myGiftiShowAdapter.getItem(position - 1).goodsName);
					intent.putExtra("goodsImg", myGiftiShowAdapter.getItem(position - 1).goodsImg);
					intent.putExtra("totalPrice", myGiftiShowAdapter.getItem(position - 1).totalPrice);
					intent.putExtra("sendDate", myGiftiShowAdapter.getItem(position - 1).sendDate);
					intent.putExtra("senderCtn", myGiftiShowAdapter.getItem(position - 1).senderCtn);
					intent.putExtra("receiverCtn", myGiftiShowAdapter.getItem(position - 1).receiverCtn);
					// The bitmap is passed as a temporary file path rather than as a Bitmap extra.
					intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(),
							myGiftiShowAdapter.getItem(position - 1).bitmap));
					MyPageActivityMyGiftishow.this.startActivity(intent);
				} else {
					// Items from the other endpoint have isGiftiShow false and open no detail
					// screen.
					Toast.makeText(MyPageActivityMyGiftishow.this, R.string.gift_certificate_do_not_provide_detailed_screen,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// A window feature must be requested before setContentView, and setFeatureInt can only
		// apply the custom title after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // titlebar 지정
		setContentView(list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title); // title
		// 활용

		((TextView) findViewById(R.id.left_text)).setText(R.string.couponbox);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Shown when the first page comes back empty. Confirming or cancelling both finish the
		// activity, because there is nothing to list.
		case 0:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alarm)
					.setMessage(R.string.no_lattes_store_purchases)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Starts the first-page load for the current mode. If there is no connected network, it posts
	 * mNoNetwork instead of downloading. The URL reads ktPageCount when the thread runs, not when
	 * the method is called.
	 */
	public void makeMyGiftiShowList() {
		new Thread(new Runnable() {
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {

					if (isGiftishowMode) {
						String addr = "http://api.example/ad_mobile/giftishow/_GetBuyGoodsList_.php?senderCtn="
								+ prefUserProfile.getString("user_phone_num", "0") + "&page=" + ktPageCount;
						String xmlString = AdUtils.DownloadHtml(addr);

						DomParserKTGiftiShow(xmlString, true);
					} else {
						String addr = "http://api.example/ad_mobile/m12/getBuyList.php?userid="
								+ prefUserProfile.getString("user_id", "0") + "&page=" + ktPageCount;
						String xmlString = AdUtils.DownloadHtml(addr);

						DomParserKTGiftiShow(xmlString, false);
					}
				} else {
					handler.post(mNoNetwork);
				}
			}
		}).start();
	}

	/**
	 * Loads the next page through the same endpoints and page counter. The footer spinner replaces
	 * the button text until mGiftiShowDownloadSuccess restores them.
	 */
	private void makeMoreList() {
		footerPB.setVisibility(View.VISIBLE);
		btMoreList.setText("");
		new Thread(new Runnable() {
			public void run() {

				if (isGiftishowMode) {
					String addr = "http://api.example/ad_mobile/giftishow/_GetBuyGoodsList_.php?senderCtn="
							+ prefUserProfile.getString("user_phone_num", "0") + "&page=" + ktPageCount;
					String xmlString = AdUtils.DownloadHtml(addr);

					DomParserKTGiftiShow(xmlString, true);
				} else {
					String addr = "http://api.example/ad_mobile/m12/getBuyList.php?userid="
							+ prefUserProfile.getString("user_id", "0") + "&page=" + ktPageCount;
					String xmlString = AdUtils.DownloadHtml(addr);

					DomParserKTGiftiShow(xmlString, false);
				}
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. Each buyInfo element becomes one MyGiftiShowUnit whose fields are
	 * filled by child tag name. Gift units also get their image fetched here, one at a time,
	 * before the page is reported. Any exception posts mDownloadFail, which drops the whole page,
	 * including units already buffered. Example: a buyInfo holding a trId element with text A and
	 * an empty goodsName element yields trId "A" and leaves goodsName unset.
	 */
	private void DomParserKTGiftiShow(String xml, boolean isGiftiShowFlag) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(istream);
			Element response = doc.getDocumentElement();

			// buyInfo element를 가져온다.
			NodeList nodeListBuyList = response.getElementsByTagName("buyInfo");

			int len1 = nodeListBuyList.getLength();
			for (int i = 0; i < len1; i++) {
				Node nodeBuyInfo = nodeListBuyList.item(i);
				NodeList nodeListBuyInfo = nodeBuyInfo.getChildNodes();

				MyGiftiShowUnit myGiftiShowUnit = new MyGiftiShowUnit();
				myGiftiShowUnit.isGiftiShow = isGiftiShowFlag;

				// 각각의 buyInfo 구현
				// 검색 시작
				int len2 = nodeListBuyInfo.getLength();
				for (int j = 0; j < len2; j++) {
					Node thisNode = nodeListBuyInfo.item(j);
					Node temp = thisNode.getFirstChild();
					// Empty elements and whitespace text nodes have no first child, so they are
					// skipped and the matching field keeps its default.
					if (temp != null) {
						String nodeName = thisNode.getNodeName();
						String nodeValue = temp.getNodeValue();

						if (nodeName.equals("trId")) {
							myGiftiShowUnit.trId = nodeValue;
						}
						if (nodeName.equals("goodsId")) {
							myGiftiShowUnit.goodsId = nodeValue;
						}
						if (nodeName.equals("goodsName")) {
							myGiftiShowUnit.goodsName = nodeValue;
						}
						if (nodeName.equals("goodsImg")) {
							myGiftiShowUnit.goodsImg = nodeValue;
						}
						if (nodeName.equals("totalPrice")) {
							myGiftiShowUnit.totalPrice = nodeValue;
						}
						if (nodeName.equals("sendDate")) {
							myGiftiShowUnit.sendDate = nodeValue;
						}
						if (nodeName.equals("senderCtn")) {
							myGiftiShowUnit.senderCtn = nodeValue;
						}
						if (nodeName.equals("receiverCtn")) {
							myGiftiShowUnit.receiverCtn = nodeValue;
						}
					}
				}

				// Only gift-mode units get an image; units in the other mode keep bitmap unset.
				if (isGiftiShowFlag) {
					// image get
					String imageUrl = myGiftiShowUnit.goodsImg;
					InputStream in;
					try {
						in = new URL(imageUrl).openStream();
						myGiftiShowUnit.bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
						in.close();
					} catch (MalformedURLException e) {
						// An image that cannot be loaded falls back to the placeholder and does
						// not fail the page.
						myGiftiShowUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_loading);
					} catch (IOException e) {
						myGiftiShowUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_loading);
					} catch (Exception e) {
						myGiftiShowUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_loading);
					}

				}

				// 완성
				myGiftiShowListBuffer.add(myGiftiShowUnit);
			}

			// 다운로드 실행 후 할 작업을 명시
			handler.post(mGiftiShowDownloadSuccess);

		} catch (DOMException e) {
			handler.post(mDownloadFail);
		} catch (ParserConfigurationException e) {
			handler.post(mDownloadFail);
		} catch (UnsupportedEncodingException e) {
			handler.post(mDownloadFail);
		} catch (SAXException e) {
			handler.post(mDownloadFail);
		} catch (IOException e) {
			handler.post(mDownloadFail);
		} catch (Exception e) {
			handler.post(mDownloadFail);
		}
	}

	/**
	 * Created with no Looper argument during construction on the main thread, so every Runnable
	 * posted to it runs on the UI thread.
	 */
	final Handler handler = new Handler();
	final Runnable mNoNetwork = new Runnable() {
		public void run() {
			// 다이얼로그 해제
			mDialog.dismiss();
			mDialog = null;
			Toast.makeText(MyPageActivityMyGiftishow.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	final Runnable mGiftiShowDownloadSuccess = new Runnable() {
		public void run() {
			if (mDialog != null) {
				// 다이얼로그 해제
				mDialog.dismiss();
				mDialog = null;
			}
			// An empty first page ends the screen through dialog 0. An empty later page still
			// advances the counter: if page 2 returns nothing, ktPageCount becomes 3 and nothing
			// is appended.
			if (ktPageCount == 1 && myGiftiShowListBuffer.isEmpty()) {
				showDialog(0);
			} else {
				// The counter advances only here, so after a failure the next request asks for the
				// same page again.
				ktPageCount++;
				footerPB.setVisibility(View.GONE);
				btMoreList.setText(R.string.add_view);
				myGiftiShowAdapter.arSrc.addAll(myGiftiShowListBuffer);
				myGiftiShowListBuffer.clear();
				myGiftiShowAdapter.notifyDataSetChanged();
			}
		}
	};

	final Runnable mDownloadFail = new Runnable() {
		public void run() {
			// Discards any units parsed before the failure so they never reach the adapter.
			myGiftiShowListBuffer.clear();
			myGiftiShowAdapter.notifyDataSetChanged();
			// 다이얼로그 해제 (더보기 요청 중에는 다이얼로그가 없다)
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			Toast.makeText(MyPageActivityMyGiftishow.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};
}
