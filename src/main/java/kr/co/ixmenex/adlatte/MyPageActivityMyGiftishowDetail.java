/*
 * Shows one purchased gift coupon from intent extras: product name, formatted price, send date,
 * product image and a Code128 barcode, with buttons to check status, resend, or save the coupon as
 * an image. The check and resend actions first store a progress dialog in mDialog on the UI
 * thread. A worker thread then makes an HTTP request and parses the XML reply in
 * DomParserKTGiftiShow, and posts exactly one of the Runnable fields through the shared handler.
 * That runnable dismisses mDialog and opens a managed dialog. couponStatus is written on the
 * worker before the success runnable is posted, and onPrepareDialog reads it when the status
 * dialog is shown.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.tools.UnitConv;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MyPageActivityMyGiftishowDetail extends Activity implements View.OnClickListener {	
	
	private Bundle extras;
	ImageView iv;
	Bitmap bitmap = null;
	
	TextView tvGoodsName, tvTotalPrice, tvDate;
	ImageView mypage_giftishow_barcode;
	TextView mypage_giftishow_barcode_text;
	LinearLayout mypage_giftishow;
	Button btCheck, btResend;
	
	/**
	 * Managed dialog ids for showDialog; onCreateDialog builds each id once, and onPrepareDialog
	 * refreshes the status text every time it is shown.
	 */
	final int STATUS_CONFIRM_MSG = 0;
	final int RESEND_CONFIRM_MSG = 1;
	final int RESEND_SUCCESS_MSG = 2;
	Button button_imageSave;
	ProgressDialog mDialog = null;	// 기프티콘 dom parsing시 연결중 dialog
	String couponStatus = "";	// 기프티콘 상태 저장변수 (상태 확인 dialog용)
	/**
	 * This value is drawn as the barcode, shown as text beneath it, and used as the file name of
	 * the saved JPEG.
	 */
	String barcodeNumber = "900676587326";
	/**
	 * Created when the activity is constructed on the main thread, so the runnables that workers
	 * post here run where views and dialogs may be touched.
	 */
	final Handler handler = new Handler();
	/**
	 * Each runnable expects mDialog to have been set by checkGiftiShow or resendGiftiShow before
	 * the worker posted it, and clears it once dismissed.
	 */
	final Runnable mNoNetwork = new Runnable() {	// 네트워크 연결되지 않음
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			Toast.makeText(MyPageActivityMyGiftishowDetail.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};		
	final Runnable mCheckFail = new Runnable() {	// 기프티콘 체크 실패
		public void run() {			
			mDialog.dismiss();
			mDialog = null;
			Toast.makeText(MyPageActivityMyGiftishowDetail.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};		
	final Runnable mGiftiShowCheckSuccess = new Runnable() {	// 기프티콘 체크 성공
		public void run() {			
			mDialog.dismiss();
			mDialog = null;
			showDialog(STATUS_CONFIRM_MSG);
		}
	};	
	final Runnable mGiftiShowResendSuccess = new Runnable() {	// 기프티콘 재전송 성공
		public void run() {							
			mDialog.dismiss();
			mDialog = null;
			showDialog(RESEND_SUCCESS_MSG);
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// requestWindowFeature must precede setContentView, while setFeatureInt must follow it to
		// apply the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// The code reads the string extras totalPrice, sendDate, goodsName, image_path, goodsImg
		// and trId.
		extras = getIntent().getExtras();	
		
		setContentView(R.layout.mypage_giftishow_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView title = (TextView)findViewById(R.id.left_text);
		title.setText(R.string.buybox_detail);
		
		iv = (ImageView) findViewById(R.id.mypage_giftishow_detail_iv);
		mypage_giftishow_barcode = (ImageView) findViewById(R.id.mypage_giftishow_barcode);
		mypage_giftishow_barcode_text = (TextView) findViewById(R.id.mypage_giftishow_barcode_text);
		tvGoodsName = (TextView) findViewById(R.id.mypage_giftishow_detail_tv_goodsname);
		tvTotalPrice = (TextView) findViewById(R.id.mypage_giftishow_detail_tv_totalprice);
		tvDate = (TextView) findViewById(R.id.mypage_giftishow_detail_tv_date);
		btCheck = (Button) findViewById(R.id.mypage_giftishow_detail_bt_check);
		btResend = (Button) findViewById(R.id.mypage_giftishow_detail_bt_resend);		
		button_imageSave = (Button) findViewById(R.id.mypage_giftishow_detail_gt_imageSave);
		mypage_giftishow = (LinearLayout) findViewById(R.id.mypage_giftishow);
		
		btCheck.setOnClickListener(this);
		btResend.setOnClickListener(this);
		button_imageSave.setOnClickListener(this);
		
		DecimalFormat df = new DecimalFormat("#,###");
		// totalPrice must be an integer string; for example "15000" becomes "15,000" and is
		// inserted into the R.string.won format, while non-numeric text throws
		// NumberFormatException.
		String totalPrice	= String.format(getString(R.string.won), df.format(Integer.valueOf(extras.getString("totalPrice"))));
		String sendDate	= extras.getString("sendDate");
		// A non-empty sendDate must start with eight digits in yyyyMMdd order, which are
		// reformatted as yyyy-MM-dd; an empty value is shown as is, and a shorter value throws.
		if (!sendDate.equals(""))
			sendDate = sendDate.substring(0, 4) + "-" + sendDate.substring(4, 6) + "-" + sendDate.substring(6, 8);				
		
		tvGoodsName.setText(extras.getString("goodsName"));
		mypage_giftishow_barcode.setImageBitmap(createBarcodeWithBarcode4j(barcodeNumber));		
		mypage_giftishow_barcode_text.setText(barcodeNumber);
		tvTotalPrice.setText(totalPrice);
		tvDate.setText(sendDate);
		
		
		// A cached local file is used first; decodeFile returns null when the path is missing or
		// not decodable, and then the image is downloaded from goodsImg.
		if ((bitmap = BitmapFactory.decodeFile(extras.getString("image_path"))) != null)
			iv.setImageBitmap(bitmap);
		else
			setImage();
	}

	// Code128 바코드 비트맵 생성 (임시 파일은 생성 후 삭제)
	protected Bitmap createBarcodeWithBarcode4j(String barcodeNumber) {				
		// Stays null if any step throws, because every exception is caught and only printed.
		Bitmap barcode = null;
		try {
			Code128Bean bean = new Code128Bean();
			
			final double moduleWidth = 0.013698630034923553;
			
			// The module width is given in inches and converted with UnitConv, since the bean
			// takes millimetres.
			bean.setModuleWidth(UnitConv.in2mm(moduleWidth));
			bean.setBarHeight(10);
			bean.doQuietZone(false);
						
			double fontSize = 0;
					
			bean.setFontSize(fontSize);
			
			// mkdir creates only the last directory level under the external storage root.
			String path = Environment.getExternalStorageDirectory().getPath() + "/adlatte_barcode/";
			
			if (!new File(path).exists()) {
				new File(path).mkdir();
			}
			
			File mFile = new File(path + "barcode.png");
			OutputStream out = new FileOutputStream(mFile);
			try {
				BarcodeCanvasProvider canvas = new BarcodeCanvasProvider(out, 0);
				
				bean.generateBarcode(canvas, barcodeNumber);
				
				// finish is called on the canvas before its bitmap is read.
				canvas.finish();
				barcode = canvas.getBarcodeBitmap();
				
				
			} finally {				
				// Runs even when generation fails, so the stream is closed and the temporary PNG
				// is deleted; only the in-memory Bitmap survives.
				out.close();
				mFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return barcode;
	}

	@Override
	public void onClick(View v) {
		// Compares by identity against the three buttons registered in onCreate.
		if (v == btCheck) {
			checkGiftiShow();
			
		} else if (v == btResend) {
			// Resend asks for confirmation first; the dialog's positive button calls
			// resendGiftiShow.
			showDialog(RESEND_CONFIRM_MSG);
			
		} else if (v == button_imageSave) {
			try {
				String path = Environment.getExternalStorageDirectory().getPath() + "/adlatte_barcode/";
				
				if (!new File(path).exists()) {
					new File(path).mkdir();
				}
				
				// Named after barcodeNumber, so each save overwrites the same file.
				File mFile = new File(path + barcodeNumber + ".jpg");
				OutputStream mFileOutputStream = new FileOutputStream(mFile);
				
				// With the drawing cache enabled, getDrawingCache returns the whole coupon layout
				// as rendered, which is written as a quality-100 JPEG.
				mypage_giftishow.setDrawingCacheEnabled(true);
				Bitmap mBitmap = mypage_giftishow.getDrawingCache();
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutputStream);
				
				// The media scanner broadcast makes the new file visible to gallery apps.
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(mFile)));
				
				mFileOutputStream.flush();
				mFileOutputStream.close();
				
				Toast.makeText(this, R.string.barcode_save_completed, Toast.LENGTH_SHORT).show();
				
				
			} catch (Exception e) {
				// Any failure, such as unavailable storage or a null cache bitmap, ends here with
				// the failure toast.
				Toast.makeText(this, R.string.barcode_save_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Downloads goodsImg on a new thread and stores the result in the shared bitmap field. It
	 * applies the bitmap on the UI thread, and any error leaves the image view unchanged.
	 */
	private void setImage() {
		new Thread(new Runnable() {
			public void run() {
				String imageUrl = extras.getString("goodsImg");
				try{
					InputStream in = new URL(imageUrl).openStream();
					bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
					// 뷰 갱신은 UI 스레드에서
					runOnUiThread(new Runnable() {
						public void run() {
							iv.setImageBitmap(bitmap);
						}
					});
					in.close();					
				} catch(MalformedURLException e){
					
				} catch(IOException e) {
					
				} catch (Exception e) {
					
				}
			}
		}).start();			
	}
	
	/**
	 * The progress dialog is created and shown here on the UI thread before the worker starts,
	 * because every outcome runnable dismisses mDialog.
	 */
	private void checkGiftiShow() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
				
		new Thread(new Runnable() {
			public void run() {
				String addr;
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
				// Connectivity is checked on the worker; without an active connected network,
				// mNoNetwork is posted and no request is made.
				if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
					addr = "http://api.example/ad_mobile/giftishow/_GetCouponStatus_.php";
					addr += "?trid=" + extras.getString("trId");
					
					String xmlString = AdUtils.DownloadHtml(addr);
					// DOM 파싱 모드(check)
					DomParserKTGiftiShow(xmlString, true);					
				} else {					
					handler.post(mNoNetwork);
				}
			}
		}).start();
	}
	
	private void resendGiftiShow() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage("잠시만 기다려주세요.");
		mDialog.show();
				
		new Thread(new Runnable() {
			public void run() {
				String addr;
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
				if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
					addr = "http://api.example/ad_mobile/giftishow/_ResendCoupon_.php";
					addr += "?trid=" + extras.getString("trId");

					String xmlString = AdUtils.DownloadHtml(addr);
					// DOM 파싱 모드(resend)
					DomParserKTGiftiShow(xmlString, false);
				} else {					
					handler.post(mNoNetwork);
				}
			}
		}).start();
	}

	/**
	 * Every path posts exactly one runnable. A missing code or status element causes a
	 * NullPointerException, and a null xmlString fails in getBytes; both reach the final catch and
	 * post mCheckFail, so the progress dialog is always dismissed.
	 */
	private void DomParserKTGiftiShow(String xmlString, boolean checkMode) {
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 외부 엔티티(DTD) 처리 차단, 지원하지 않는 파서에서는 무시
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();									
			InputStream istream = new ByteArrayInputStream(xmlString.getBytes("utf-8"));
			Document doc = builder.parse(istream);	    			
			Element root = doc.getDocumentElement();			
			
		   // The text of the first code element must be "0000" for the reply to count as success.
		   if (root.getElementsByTagName("code").item(0).getFirstChild().getNodeValue().equals("0000")) {
			   if (checkMode) {			   
				   // couponStatus is written before the post, so the success runnable and
				   // onPrepareDialog see the new value.
				   couponStatus	= root.getElementsByTagName("status").item(0).getFirstChild().getNodeValue();				
				   handler.post(mGiftiShowCheckSuccess);
			   } else {
				   // In resend mode, no element beyond code is read.
				   handler.post(mGiftiShowResendSuccess);
			   }
			   
		   } else {   			
			   handler.post(mCheckFail);
		   }
		   
		} catch(DOMException e){
			handler.post(mCheckFail);
		} catch(ParserConfigurationException e){
			handler.post(mCheckFail);
		} catch(UnsupportedEncodingException e){
			handler.post(mCheckFail);
		} catch(SAXException e) {
			handler.post(mCheckFail);
		} catch(IOException e) {
			handler.post(mCheckFail);
		} catch (Exception e) {
			handler.post(mCheckFail);
		}
	}
	
	/**
	 * onCreateDialog runs only the first time an id is shown, while this runs on every showDialog,
	 * which keeps a reused status dialog current.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == STATUS_CONFIRM_MSG) // the status may have changed since the dialog was built
			((AlertDialog) dialog).setMessage(String.format(getString(R.string.state), couponStatus));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id leaves dialog null, which Activity treats as no dialog.
		Dialog dialog = null;
		switch(id) {
		case STATUS_CONFIRM_MSG: 
			dialog = new AlertDialog.Builder(MyPageActivityMyGiftishowDetail.this).setTitle(R.string.state_confirm)
					.setMessage(String.format(getString(R.string.state), couponStatus))
					.setPositiveButton(R.string.confirm, null)
					.create();
			break;
		case RESEND_CONFIRM_MSG: 
			dialog = new AlertDialog.Builder(MyPageActivityMyGiftishowDetail.this).setTitle("상품권 재전송")
					.setMessage("해당 상품권을 재전송 하시겠습니까??")
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Starts the resend request, with its own progress dialog and worker
							// thread.
							resendGiftiShow();
						}
					})
					.setNegativeButton("취소", null)
					.create();
			break;
		case RESEND_SUCCESS_MSG: 
			dialog = new AlertDialog.Builder(MyPageActivityMyGiftishowDetail.this).setTitle(R.string.successful_resend)
					.setMessage(R.string.resend_request_gift_certificate)
					.setPositiveButton(R.string.confirm, null)
					.create();
			break;			
		}
		return dialog;
	}
}
