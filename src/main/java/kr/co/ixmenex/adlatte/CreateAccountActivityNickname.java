/*
 * Second sign-up step: takes a nickname and an optional recommending friend's nickname, and checks
 * the nickname's byte length. It then asks the server on a background thread whether the nickname
 * is free and the friend exists. The reply selects one of four Runnables, posted through handler
 * to the UI thread, and each of them dismisses and clears the mDialog that next() created. On
 * success the e-mail and password received from the e-mail step are forwarded, together with the
 * nickname and recommendation, to the phone step, and this screen finishes.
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
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class CreateAccountActivityNickname extends Activity implements View.OnClickListener {
	EditText etNickname;
	EditText etRecommend;
	Button btNext;
	Button btLogin;
	
	ProgressDialog mDialog = null;
	final Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_nickname);

        etNickname = (EditText) findViewById(R.id.create_nickname_et_nickname);
        etRecommend = (EditText) findViewById(R.id.create_nickname_et_recommend);
        btNext = (Button) findViewById(R.id.create_nickname_bt_next);
        btLogin = (Button) findViewById(R.id.create_nickname_bt_login);
        
        btNext.setOnClickListener(this);
        btLogin.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == btNext) {
        	// Only byte length is validated, so an empty nickname passes because zero bytes is
        	// within the limit.
        	if(!checkValidNickname(etNickname.getText().toString())){
	        	Toast.makeText(this, R.string.nickname_length,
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
    	
    	new Thread(new Runnable(){
    		public void run(){
    			String nickname = etNickname.getText().toString();
    			String recommend = etRecommend.getText().toString();
    			// Both values are URL-encoded, and an empty recommendation is sent as an empty
    			// recom parameter.
    			String uploadUrl = "http://adserver.example/ad_mobile/ad_sign_in_confirm_nickname.php?nickname=" + Uri.encode(nickname) + "&recom=" + Uri.encode(recommend);
    			String xmlString = AdUtils.DownloadHtml(uploadUrl);
    			
    			// "NULL" means the recommending friend's nickname was not found
    			if (xmlString.equals("COOL\n")){
    				handler.post(mNicknameSuccess);
    			} else if (xmlString.equals("EXIST\n")){
    				handler.post(mNicknameExist);
    			} else if (xmlString.equals("NULL\n")){
    				handler.post(mRecommendExist);
    			} else {
    				handler.post(mNicknameFail);
    			}
    		}
    	}).start();
    }

    final Runnable mNicknameSuccess = new Runnable(){
    	public void run(){
    		mDialog.dismiss();
    		mDialog = null;
    		Intent intent = new Intent(CreateAccountActivityNickname.this, CreateAccountActivityPhone.class);
    		// Relies on the e-mail step having put both extras; getExtras() returns null if this
    		// screen starts without any.
    		intent.putExtra("email_address", getIntent().getExtras().getString("email_address"));
    		intent.putExtra("password", getIntent().getExtras().getString("password"));
    		intent.putExtra("nickname", etNickname.getText().toString());
    		intent.putExtra("recommend", etRecommend.getText().toString());
    		startActivity(intent);
    		CreateAccountActivityNickname.this.finish();
    	}
    };
    
    final Runnable mNicknameExist = new Runnable(){
    	public void run(){
    		mDialog.dismiss();
    		mDialog = null;
    		showDialog(0);
    	}
    };
    
    final Runnable mRecommendExist = new Runnable(){
    	public void run(){
    		mDialog.dismiss();
    		mDialog = null;
    		showDialog(1);
    	}
    };
    
    final Runnable mNicknameFail = new Runnable(){
    	public void run(){
    		mDialog.dismiss();
    		mDialog = null;
    		Toast.makeText(CreateAccountActivityNickname.this, "서버오류", Toast.LENGTH_SHORT).show();
    	}
    };
    
    // Nickname may take at most 14 bytes in MS949 encoding
    public boolean checkValidNickname(String nicknameString) {
    	byte[] b = null;
		try {
			// Counts encoded bytes, not characters. Each Hangul syllable takes two bytes in MS949
			// and each ASCII letter one, so seven syllables (14 bytes) pass while eight (16 bytes)
			// fail.
			b = nicknameString.getBytes("MS949");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	if (b.length > 14){
    		return false;
    	}
    	return true;
    }
    
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
    	switch (id){
		case 0:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.already_nickname)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						
				}
			})
			.create();
			break;
		// Dialog for the mRecommendExist case; like id 0, confirming it only closes it.
		case 1:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.friend_nickname_does_not_exist)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						
				}
			})
			.create();
			break;
		}
    	return dialog;
    }
}
