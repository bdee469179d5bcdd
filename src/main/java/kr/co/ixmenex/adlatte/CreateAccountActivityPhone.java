/*
 * Drives the phone-verification step of sign-up: the user types a phone number, confirms it in a
 * dialog, and a background thread asks the server to send a code and parses the XML reply. The
 * parser stores the returned code and posts one of four Runnables to the UI handler, which close
 * the progress dialog and then switch this same screen into code-entry mode or report an error.
 * The button label decides the mode: the "next" text means number entry, and any other text means
 * code entry. In code entry, a matching code forwards the earlier sign-up extras plus the phone
 * number to the survey screen.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateAccountActivityPhone extends Activity implements View.OnClickListener{

	/**
	 * Holds the code returned by the server; it is written on the worker thread and compared on
	 * the UI thread, and keeps its initial value until a SUCCESS reply arrives.
	 */
	String tokenString = "nothing";

	EditText et;
	TextView tv1, tv2, tv3;
	Button btNext, btLogin;
	String phoneNumber;

	ProgressDialog mDialog = null;

	/**
	 * Created on the UI thread, so Runnables posted from the download thread run on the main
	 * looper, where views may be changed.
	 */
	final Handler handler = new Handler();

	final Runnable mSendSuccess = new Runnable() {
		public void run() {
			// Every result Runnable assumes sendPhoneNumber has already created mDialog; the field
			// is nulled once the dialog is dismissed.
			mDialog.dismiss();
			mDialog = null;

			DecimalFormatSymbols phoneNumberSymbols = new DecimalFormatSymbols();
			phoneNumberSymbols.setGroupingSeparator('-');
			// Groups digits in fours with '-' as the separator, e.g. typed 01012345678 parses to
			// 1012345678, formats as 10-1234-5678, and becomes 010-1234-5678 with the prefix; one
			// leading zero is added back because the long parse drops it.
			DecimalFormat phoneNumberFormat = new DecimalFormat("#,####", phoneNumberSymbols);
			String phone;
			try {
				phone = "0" + phoneNumberFormat.format(Long.valueOf(phoneNumber));
			}
			catch (NumberFormatException e) {
				// Non-numeric or too-long input cannot be parsed, so the raw text is shown
				// instead.
				phone = phoneNumber;
			}

			et.setHint(R.string.authentication_code);
			tv1.setText(String.format(getString(R.string.enter_the_authentication_code), phone));
			tv2.setText(R.string.check_your_spam_settings);
			tv3.setVisibility(View.VISIBLE);
			btNext.setText(getString(R.string.confirm));
			// The field is cleared for the code, and the button text now differs from "next", so
			// the next click takes the confirm branch.
			et.setText(null);
		}
	};

	final Runnable mSendExist = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			showDialog(1);
		}
	};

	final Runnable mSendNo = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			showDialog(2);
		}
	};

	final Runnable mSendFail = new Runnable() {
		public void run() {
			mDialog.dismiss();
			mDialog = null;
			Toast.makeText(CreateAccountActivityPhone.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_phone);

		et = (EditText)findViewById(R.id.create_phone_et_phonenumber);
		tv1 = (TextView)findViewById(R.id.create_phone_tv1);
		tv2 = (TextView)findViewById(R.id.create_phone_tv2);
		tv3 = (TextView)findViewById(R.id.create_phone_tv_send_again);
		btNext = (Button)findViewById(R.id.create_phone_bt_send);
		btLogin = (Button)findViewById(R.id.create_phone_bt_login);

		btNext.setOnClickListener(this);
		btLogin.setOnClickListener(this);
		tv3.setOnClickListener(this);

		tv3.setVisibility(View.GONE);
		tv1.setText(R.string.enter_phone_number_and_sent_to_the_authorized_number);
		tv2.setText(R.string.shut_down_other_applications_and_try_again_please);
		btNext.setText(R.string.next);

	}

	public void onClick(View v) {
		if (v == btNext) {
			// The mode is read from the button's label, so these strings must stay in step with
			// the labels set elsewhere in this class.
			if (btNext.getText().toString().equals(getString(R.string.next))) {
				if (et.getText().toString().length() == 0)
					Toast.makeText(this, R.string.enter_phone_number, Toast.LENGTH_SHORT).show();
				else
					showDialog(0);
			}
			else {
				if (tokenString.equals(et.getText().toString())) {
					Intent intent = new Intent(this, CreateAccountActivitySurvey.class);

					// getExtras() must not be null here, so the screen that opens this one has to
					// supply these extras.
					intent.putExtra("email_address", getIntent().getExtras().getString("email_address"));
					intent.putExtra("password", getIntent().getExtras().getString("password"));
					intent.putExtra("nickname", getIntent().getExtras().getString("nickname"));
					intent.putExtra("recommend", getIntent().getExtras().getString("recommend"));
					intent.putExtra("phone_number", phoneNumber);

					startActivity(intent);
					finish();
				} else {
					Toast.makeText(this, R.string.confirm_authentication, Toast.LENGTH_SHORT).show();
					
				}
			}
		}
		else if (v == tv3) {
			// Returns to number entry; tokenString keeps the last code received.
			tv1.setText(R.string.enter_celPhone_number);
			tv2.setText(R.string.sent_to_the_authorized_number);
			tv3.setVisibility(View.GONE);
			btNext.setText(R.string.next);
			et.setHint("phone number");
			et.setText(null);
		}
		else if (v == btLogin) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private boolean sendPhoneNumber() {
		phoneNumber = et.getText().toString();

		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		new Thread(new Runnable() {
			public void run() {
				// The number is URL-encoded so any characters typed into the field cannot break
				// the query string.
				final String encodedUrl = "http://service.example/ad_mobile/ad_auth_android.php?phone_number=" + Uri.encode(phoneNumber);

				String xmlData = AdUtils.DownloadHtml(encodedUrl);
				// Parsing stays on the worker thread; only the Runnables it posts touch the UI.
				DomParser(xmlData);
			}
		}).start();

		return true;
	}

	// Reads the RESULT elements of the server reply and posts the matching UI update
	private void DomParser(String xmlData) {
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Refuse DOCTYPE declarations so no external entities are resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// When the parser rejects the feature, entity expansion is turned off instead.
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xmlData.getBytes("utf-8"));
			Document doc = db.parse(is);
			Element ele = doc.getDocumentElement();

			String result;
			NodeList nl = ele.getElementsByTagName("RESULT");
			int len = nl.getLength();
			// Each RESULT element posts its own update; with no RESULT elements nothing is posted
			// and the progress dialog stays up.
			for(int i = 0; i < len; i++)
			{
				Node node = nl.item(i);
				NamedNodeMap atts = node.getAttributes();
				// Attributes are read by position: item 0 holds the result code and, for SUCCESS,
				// item 1 holds the code that was sent.
				Node at = atts.item(0);
				result = at.getNodeValue();

				if( result.equals("SUCCESS"))
				{
					Node at2 = atts.item(1);
					tokenString = at2.getNodeValue();

					handler.post(mSendSuccess);
				}

				else if ( result.equals("EXIST"))
				{
					handler.post(mSendExist);
				}

				else if ( result.equals("NO"))
				{
					handler.post(mSendNo);
				}
				else
				{
					// Any unknown result value is treated as a network failure.
					handler.post(mSendFail);
				}
			}
		} catch(Exception e) {
			// Any exception during decoding or parsing also ends in the failure toast.
			handler.post(mSendFail);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 0 is built once and then reused, so its message is rebuilt here on each show from
		// the current field text; "error" remains when the text is not a number.
		switch (id) {
		case 0:
			DecimalFormatSymbols phoneNumberSymbols = new DecimalFormatSymbols();
			phoneNumberSymbols.setGroupingSeparator('-');
			DecimalFormat phoneNumberFormat = new DecimalFormat("#,####", phoneNumberSymbols);
			String phone = "error";
			try {
				phone = "0" + phoneNumberFormat.format(Long.valueOf(et.getText().toString()));
			}
			catch (NumberFormatException e) {}
			((AlertDialog)dialog).setMessage(String.format(getString(R.string.six_digit_authorization_number_will_be_sent_to_you, phone)));
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Ids: 0 asks the user to confirm sending the code, 1 is shown for an EXIST reply, 2 for a
		// NO reply; any other id returns null.
		switch (id) {
		case 0:
			DecimalFormatSymbols phoneNumberSymbols = new DecimalFormatSymbols();
			phoneNumberSymbols.setGroupingSeparator('-');
			DecimalFormat phoneNumberFormat = new DecimalFormat("#,####", phoneNumberSymbols);
			String phone = "error";
			try {
				phone = "0" + phoneNumberFormat.format(Long.valueOf(et.getText().toString()));
			}
			catch (NumberFormatException e) {}
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.phone_authentication)
			.setMessage(String.format(getString(R.string.six_digit_authorization_number_will_be_sent_to_you, phone)))
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// The request is started only after the user confirms the shown number.
					sendPhoneNumber();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})

			.create();
			break;

		case 1:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.warning)
			.setMessage(R.string.already_subscribed)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;

		case 2:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.warning)
			.setMessage(R.string.sms_sending_is_not_a_valid_phone_number)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;

		default:
			dialog = null;
		}

		return dialog;
	}
}
