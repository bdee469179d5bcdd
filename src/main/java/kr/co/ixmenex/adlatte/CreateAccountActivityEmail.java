/*
 * First sign-up step: collects an e-mail split into local part and domain, plus a password typed
 * twice, and checks them locally. It then asks the server on a background thread whether the
 * address is free. The thread posts one of three Runnables through handler, which is created with
 * the activity on the main thread, so dialog and navigation work runs on the UI thread. mDialog is
 * shared: next() creates it, and whichever Runnable runs dismisses and clears it. On success the
 * e-mail and password go as extras to the nickname step, and this screen finishes.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccountActivityEmail extends Activity implements View.OnClickListener {
	EditText etEmail1;
	AutoCompleteTextView etEmail2;
	EditText etPassword;
	EditText etPasswordRepeat;
	Button btNext;
	Button btLogin;
	
	ProgressDialog mDialog = null;
	final Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_email);

        // Domain suggestions for the field holding the part after "@". Typing any other domain is
        // still allowed.
        String[] items = new String[]{"naver.com", "gmail.com", "paran.com", "daum.net", "nate.com",
        		"hanmail.net", "yahoo.co.kr", "korea.com", "hotmail.com", "empal.com", "dreamwiz.com",
        		"freechal.com", "cyworld.com", "chol.com", "empas.com", "lycos.co.kr", "netsgo.com"};
        
        etEmail1 = (EditText) findViewById(R.id.create_email_et_email1);
        etEmail2 = (AutoCompleteTextView) findViewById(R.id.create_email_et_email2);
        etEmail2.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        etPassword = (EditText) findViewById(R.id.create_email_et_password);
        etPasswordRepeat = (EditText) findViewById(R.id.create_email_et_password_repeat);
        btNext = (Button) findViewById(R.id.create_email_bt_next);
        btLogin = (Button) findViewById(R.id.create_email_bt_login);
        
        btNext.setOnClickListener(this);
        btLogin.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == btNext) {
     		// Checks run in a fixed order and only the first failure is reported: an empty field,
     		// a mismatched repeat, a password under 6 characters, then the joined address against
     		// checkEmail. For example, "abc12" typed twice fails the length check.
     		if (etEmail1.getText().toString().length() == 0
					|| etPassword.getText().toString().length() == 0
					|| etPasswordRepeat.getText().toString().length() == 0
					|| etEmail2.getText().toString().length() == 0) {
				Toast.makeText(this, R.string.enter_all_the_items,
						Toast.LENGTH_SHORT).show();
			} else if (!etPassword.getText().toString()
					.equals(etPasswordRepeat.getText().toString())) {
				Toast.makeText(this, R.string.password_is_wrong,
						Toast.LENGTH_SHORT).show();
			} else if (etPassword.getText().toString().length()<6){
	        	Toast.makeText(this, R.string.over_6_password,
						Toast.LENGTH_SHORT).show();
	        } else if(!checkEmail(etEmail1.getText().toString() + "@" + etEmail2.getText().toString())){
	        	Toast.makeText(this, R.string.enter_valid_email,
						Toast.LENGTH_SHORT).show();
	        } else {
	        	next();
			}
        } else if (v == btLogin) {
        	Intent intent = new Intent(this, LoginActivity.class);
        	startActivity(intent);
        	finish();
        }
    }

    private void next() {
    	mDialog = new ProgressDialog(this);
    	mDialog.setIndeterminate(false);
    	mDialog.setMessage(getString(R.string.please_wait));
    	mDialog.show();
    	
    	// Ask the server whether the e-mail address is still free
    	new Thread(new Runnable(){
    		public void run(){
    			// The address is rebuilt from both fields and URL-encoded, so characters such as
    			// "@" and "+" reach the server escaped.
    			String email = etEmail1.getText().toString() + "@" + etEmail2.getText().toString();
    			String uploadUrl = "http://adserver.example/ad_mobile/ad_sign_in_confirm_email.php?email_address=" + Uri.encode(email);
    			String xmlString = AdUtils.DownloadHtml(uploadUrl);
    			
    			// Replies are matched with the trailing newline that DownloadHtml adds. An empty
    			// reply from a network error, or any other text, goes to mEmailFail.
    			if (xmlString.equals("COOL\n")){
    				handler.post(mEmailSuccess);
    			} else if (xmlString.equals("EXIST\n")){
    				handler.post(mEmailExist);
    			} else {
    				handler.post(mEmailFail);
    			}
    		}
    	}).start();
    }

    final Runnable mEmailSuccess = new Runnable(){
    	public void run(){
    		mDialog.dismiss();
    		mDialog = null;
    		Intent intent = new Intent(CreateAccountActivityEmail.this, CreateAccountActivityNickname.class);
    		intent.putExtra("email_address", etEmail1.getText().toString()+"@"+etEmail2.getText().toString());
    		intent.putExtra("password", etPassword.getText().toString());
    		startActivity(intent);
    		CreateAccountActivityEmail.this.finish();
    	}
    };
    
    final Runnable mEmailExist = new Runnable(){
    	public void run(){
    		mDialog.dismiss();
    		mDialog = null;
    		// showDialog(0) makes the Activity call onCreateDialog(0) the first time and reuse
    		// that dialog afterwards.
    		showDialog(0);
    	}
    };
    
    final Runnable mEmailFail = new Runnable(){
    	public void run(){
    		mDialog.dismiss();
    		mDialog = null;
    		Toast.makeText(CreateAccountActivityEmail.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
    	}
    };
    
    public boolean checkEmail(String emailstring) {
        String expression = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                "\\@" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(" +
                "\\." +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                ")+";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(emailstring);
        return matcher.matches();
    }
    
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
    	switch (id){
		case 0:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.already_join_email)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				// The button only closes the dialog; the user stays on this screen to change the
				// address.
				public void onClick(DialogInterface dialog, int whichButton) {
						
				}
			})
			.create();
			break;
		}
    	return dialog;
    }
}
