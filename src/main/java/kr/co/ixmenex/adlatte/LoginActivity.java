/*
 * Signs a user in against a remote login endpoint and, once the server accepts the user, uploads
 * the device's C2DM registration id before opening TabBarActivity. onCreate skips the form when an
 * id is already stored and auto-login is on. Otherwise a button click calls login(), which
 * downloads and parses XML on a worker thread. DomParser fills loginResult and the UserProfile
 * preferences, then a Handler message brings control back to the UI thread. loginResult is shared
 * between the two threads and is reset to FAIL after every handled message.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginActivity extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields bound in onCreate; creating an account
		// finishes this activity, so back does not return here.
		if (v == btCreate) {
			Intent intent = new Intent(LoginActivity.this,
					CreateAccountActivityEmail.class);
			startActivity(intent);
			finish();
		
		
		} else if (v == btLogin) {
			// Neither field is trimmed, so a single space counts as input and goes to the server.
			if (etEmail.getText().toString().length() == 0
					|| etPassword.getText().toString().length() == 0) {
				Toast.makeText(this, R.string.enter_email_and_password,
						Toast.LENGTH_SHORT).show();
			} else {
				login();
			}
		} else if (v == tvForgotPw) {
			// Id 0 is the only id onCreateDialog builds; any other id would yield null.
			showDialog(0);
		}
	}

	/**
	 * Written by DomParser on the worker thread and read by the handler on the UI thread; starting
	 * at FAIL means a parse that never assigns it reports a network error.
	 */
	int loginResult = 3; // 0:success, 1:wrongpw, 2:noid, 3:fail
	final int SUCCESS = 0;
	final int WRONGPASSWORD = 1;
	final int NOID = 2;
	final int FAIL = 3;

	public void login() {

		// Kept in mDialog so the handler can dismiss it; the handler also sets it back to null.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) LoginActivity.this
						.getSystemService(Activity.CONNECTIVITY_SERVICE);
				// With no connection the message carries what=WRONGPASSWORD, and the handler
				// treats any what other than SUCCESS as a network error, so the user sees the
				// network toast, not the wrong-password one.
				if (mgr.getActiveNetworkInfo() != null
						&& mgr.getActiveNetworkInfo().isConnected()) {
					
					String email = etEmail.getText().toString();
					String password = etPassword.getText().toString();
					String uploadUrl = "http://adserver.example/ad_mobile/ad_login.php?email_address="
							+ Uri.encode(email) + "&password="
							+ Uri.encode(password);
					
					// DownloadHtml blocks this worker thread; DomParser sets loginResult before
					// the message is sent, so what=SUCCESS only means a request was made and the
					// real outcome is read from loginResult.
					String xmlString = AdUtils.DownloadHtml(uploadUrl);
					DomParser(xmlString); // parsing
					android.os.Message message = handler.obtainMessage();
					message.what = SUCCESS;
					handler.sendMessage(message);

				} else {
					android.os.Message message = handler.obtainMessage();
					message.what = WRONGPASSWORD;
					handler.sendMessage(message);
				}
			}
		});
		workThread.start();
	}

	/**
	 * GeneralInfo holds the auto-login flag; UserProfile holds the profile fields that DomParser
	 * writes after a successful login.
	 */
	SharedPreferences prefGenaral;
	SharedPreferences prefUserProfile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//check autoLogin
		prefGenaral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		// The flag defaults to true when missing, so auto-login depends only on whether a user_id
		// other than the "default_user" fallback has been stored.
		if(prefGenaral.getBoolean("isAutoLoginChecked", true) && 
				!prefUserProfile.getString("user_id", "default_user").equals("default_user")){
		
			// The "" fallback is not reached here, because the check above already needs a stored
			// user_id.
			final String userId = prefUserProfile.getString("user_id", "");


			//c2dm
			String deviceToken = C2DMessaging.getRegistrationId(getApplicationContext());
			AdUtils.setLog("LoginActivity", "C2DM", "c2dm : autologin " + deviceToken);
			
			// Upload regId to server
			String os = "android";
			final String uploadUrl = "http://adserver.example/ad_mobile/ad_devicetoken_matching.php?user_id=" + Uri.encode(userId)
					+ "&deviceToken=" + Uri.encode(deviceToken) + "&os=" + Uri.encode(os);
			// the upload runs on a worker thread; its answer is handled on the UI thread
			new Thread() { public void run() {
			final String xmlString = AdUtils.DownloadHtml(uploadUrl);			
			AdUtils.setLog("LoginActivity", "adlatte", "ad_devicetoken_matching.php : " + xmlString);
			
			runOnUiThread(new Runnable() { public void run() {
			// Either "YES\n" or "NO\n" counts as a server answer and leads to TabBarActivity; any
			// other reply shows a network toast and leaves the login form on screen.
			if (xmlString.equals("YES\n") || xmlString.equals("NO\n")) {
				ConnectivityManager mgr = (ConnectivityManager) LoginActivity.this
						.getSystemService(Activity.CONNECTIVITY_SERVICE);
				// This only warns on a mobile connection; the flow continues either way.
				if(mgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE){
					Toast.makeText(LoginActivity.this, R.string.connecting_to_3g_mode, Toast.LENGTH_LONG).show();
				}
				
				//goto TabBarActivity
				
				Intent intent = new Intent(LoginActivity.this, TabBarActivity.class);
				
				//c2dm
				if (getIntent().hasExtra("isFromNewMessageNoti")){
			        // Passes on whether a new-message notification launched this activity,
			        // defaulting to false, so TabBarActivity always gets the extra.
			        intent.putExtra("isFromNewMessageNoti", getIntent().getExtras().getBoolean("isFromNewMessageNoti", false));
			    }else{
			    	intent.putExtra("isFromNewMessageNoti", false);
			    }
				
				// CLEAR_TOP together with finish() keeps this activity off the back stack once the
				// user is in.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}else{
				Toast.makeText(LoginActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			}
			} });
			} }.start();

		}
		
		// layout
		setContentView(R.layout.login);

		// The form is inflated even on the auto-login path, so it stays visible until the upload
		// answer arrives.
		etEmail = (EditText) findViewById(R.id.login_ed_email);
		etPassword = (EditText) findViewById(R.id.login_ed_password);
		btCreate = (Button) findViewById(R.id.login_bt_create);
		btLogin = (Button) findViewById(R.id.login_bt_login);
		tvForgotPw = (TextView) findViewById(R.id.login_tv_forgot_pw);

		btCreate.setOnClickListener(this);
		btLogin.setOnClickListener(this);
		tvForgotPw.setOnClickListener(this);
	}

	Button btCreate, btLogin;
	EditText etEmail, etPassword;
	TextView tvForgotPw;
	ProgressDialog mDialog = null;

	/**
	 * Created as a field initializer while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			if (msg.what != SUCCESS) {
				Toast.makeText(LoginActivity.this, R.string.network_error_msg,
						Toast.LENGTH_SHORT).show();
			} else {
				if (loginResult == SUCCESS) {
					// The keyboard is hidden before the follow-up upload, because the activity may
					// stay on screen until the server answers.
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
					
					//upload c2dm
					final String userId = prefUserProfile.getString("user_id", "");
					String deviceToken = C2DMessaging.getRegistrationId(LoginActivity.this.getApplicationContext());
					
					// Upload regId to server
					String os = "android";
					final String uploadUrl2 = "http://adserver.example/ad_mobile/ad_devicetoken_matching.php?user_id=" + Uri.encode(userId)
							+ "&deviceToken=" + Uri.encode(deviceToken) + "&os=" + Uri.encode(os);
					AdUtils.setLog("LoginActivity", "adlatte", "uploadUrl : " + uploadUrl2);
					// the upload runs on a worker thread; its answer is handled on the UI thread
					new Thread() { public void run() {
					final String xmlString = AdUtils.DownloadHtml(uploadUrl2);			
					AdUtils.setLog("LoginActivity", "adlatte", "ad_devicetoken_matching.php result : " + xmlString);
					
					runOnUiThread(new Runnable() { public void run() {
					if (xmlString.equals("YES\n") || xmlString.equals("NO\n")) {
						
						ConnectivityManager mgr = (ConnectivityManager) LoginActivity.this
								.getSystemService(Activity.CONNECTIVITY_SERVICE);
						if(mgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE){
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.network_3g_warning), Toast.LENGTH_LONG).show();
						}
						
						// Turning the flag on here makes the next onCreate take the auto-login
						// path.
						SharedPreferences.Editor edit = prefGenaral.edit();
						edit.putBoolean("isAutoLoginChecked", true);
						edit.commit();
						
						Intent intent = new Intent(LoginActivity.this, TabBarActivity.class);
						
						//c2dm
						if (getIntent().hasExtra("isFromNewMessageNoti")){
					        intent.putExtra("isFromNewMessageNoti", getIntent().getExtras().getBoolean("isFromNewMessageNoti", false));
					    }else{
					    	intent.putExtra("isFromNewMessageNoti", false);
					    }
						
						
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
						finish();
					}else{
						Toast.makeText(LoginActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
					}
					} });
					} }.start();
				} else if (loginResult == WRONGPASSWORD) { //wrongpw
					Toast.makeText(LoginActivity.this,
							R.string.password_is_wrong, Toast.LENGTH_SHORT)
							.show();
				} else if (loginResult == NOID) { //noid
					Toast
							.makeText(LoginActivity.this,
									R.string.id_does_not_exist,
									Toast.LENGTH_SHORT).show();
				} else if (loginResult == FAIL) { //fail
					Toast.makeText(LoginActivity.this,
							R.string.network_error_msg, Toast.LENGTH_SHORT)
							.show();
				}
			}
			
			
			// Runs for every outcome; on success the dialog is dismissed before the token upload
			// finishes.
			loginResult = FAIL;
			mDialog.dismiss();
			mDialog = null;
		}
	};

	/**
	 * Expects a root element holding at least one USER element with a STATUS attribute; only the
	 * first USER is read.
	 */
	private void DomParser(String xml) {

		try {
			// 1. prepare factory
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				// A parser that does not know this feature throws ParserConfigurationException; it
				// is ignored and parsing goes on with the default settings.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			// 2. prepare builder
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 3. Convert String into InputStream
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			// 4. Prase xml and documentElement has a root element
			Element root = builder.parse(istream).getDocumentElement();

			// parsing
			NodeList nodes = root.getElementsByTagName("USER");
			// With no USER element, item(0) returns null, the next call throws, and the catch
			// below sets FAIL.
			NamedNodeMap Attr = nodes.item(0).getAttributes();
			String result = Attr.getNamedItem("STATUS").getNodeValue();

			
			if (result.equals("SUCCESS")) {
				loginResult = SUCCESS;

				// A missing attribute gives null here and throws on getNodeValue below; because
				// commit comes last, none of the profile is saved in that case.
				Node attrUSER_ID = Attr.getNamedItem("USER_ID");
				Node attrEMAIL = Attr.getNamedItem("EMAIL");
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
				Node attrPRIVATE = Attr.getNamedItem("MONEY_PRIVATE");
				Node attrMARRIED = Attr.getNamedItem("MARRIED");
				Node attrCAR = Attr.getNamedItem("CAR");
				Node attrINTEREST = Attr.getNamedItem("INTEREST");
				Node attrC2DM_WANT_PUSH = Attr.getNamedItem("C2DM_WANT_PUSH");

				// Server attributes map to preference keys; for example IMGURL is stored as
				// img_path and MONEY_PRIVATE as user_private.
				SharedPreferences.Editor edit = prefUserProfile.edit();
				edit.putString("user_id", attrUSER_ID.getNodeValue());
				edit.putString("user_email", attrEMAIL.getNodeValue());
				edit.putString("user_nickname", attrNICKNAME.getNodeValue());
				edit.putString("user_private", attrPRIVATE.getNodeValue());
				edit.putString("user_phone_num", attrPHONE.getNodeValue());
				edit.putString("user_sex", attrSEX.getNodeValue());
				edit.putString("user_years", attrYEARS.getNodeValue());
				edit.putString("user_job", attrJOB.getNodeValue());
				edit.putString("user_location1", attrLOCATION1.getNodeValue());
				edit.putString("user_location2", attrLOCATION2.getNodeValue());
				edit.putString("user_introduction", attrINTORDUCTION.getNodeValue());
				edit.putString("user_money_remain", attrMONEY_REMAIN.getNodeValue());
				edit.putString("user_money_accumulated", attrMONEY_ACCUMULATED.getNodeValue());
				edit.putString("img_path", attrIMAGE.getNodeValue());
				edit.putString("user_car", attrCAR.getNodeValue());
				edit.putString("user_interest", attrINTEREST.getNodeValue());
				edit.putString("user_married", attrMARRIED.getNodeValue());
				edit.putString("user_c2dm_want_push", attrC2DM_WANT_PUSH.getNodeValue());
				edit.commit();
			} else if(result.equals("NO ID")){ //noid
				loginResult = NOID;
			} else if(result.equals("WRONG PASSWORD")) { //wrongpw
				loginResult = WRONGPASSWORD;
			} else { //fail
				loginResult = FAIL;
			}
		} catch (Exception e) { //fail
			// Any failure in parsing or attribute access, including a null download result, ends
			// as FAIL.
			loginResult = FAIL;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The confirm listener is empty; the dialog only shows the forgot-password text and closes
		// when tapped.
		if (id == 0) {
			return new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.search_password)
					.setMessage(
							getResources().getString(
									R.string.login_forgot_pw_content))
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}
		return null;
	}
}
