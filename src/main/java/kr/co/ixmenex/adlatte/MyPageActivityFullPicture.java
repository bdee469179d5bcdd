/*
 * Shows one user's large profile picture. onCreate titles the screen with the user_name extra, and
 * setImage opens a progress dialog and downloads the picture on a worker thread. The file name
 * comes from the user_id extra plus ".jpg", and any failure falls back to the nobody drawable.
 * handler2 delivers the bitmap to the UI thread, which displays it and dismisses the dialog.
 * onDestroy dismisses a dialog that is still open.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class MyPageActivityFullPicture extends Activity {

	private Bundle extras;
	private String loginUserId;
	private Bitmap bitmap;	
	private ImageView imageView;	
	
	private ProgressDialog mDialog = null;    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mypage_activity_fullpicture);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		TextView leftText = (TextView) findViewById(R.id.left_text);
		
		// The extras must exist and hold user_name and user_id; the worker thread reads user_id
		// from them later.
		extras = getIntent().getExtras();					
		leftText.setText(extras.getString("user_name"));
		
		imageView = (ImageView)findViewById(R.id.imageView1);
		setImage();
	}
	
	private void setImage() {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
		
		new Thread(new Runnable() {
			public void run() {				
		    	String imgPath=extras.getString("user_id")+".jpg";			
						    	
		    	String imageUrl="http://mobile-api.example/ad_mobile/img_user_profile_big/"+imgPath;		

		    	Log.d("Test", "url path = "+imageUrl);
		    	
				try { 
					InputStream in = new URL(imageUrl).openStream();
					bitmap = BitmapFactory.decodeStream(new PatchInputStream(in)); 
					
					in.close();
				} catch (Exception e) { 

					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
					
				}
			
	    		handler2.post(mDownloadImageComplete);
			}
        }).start();    	
	}
	/**
	 * Created while the activity is constructed on the UI thread, so the Runnable posted here runs
	 * on that thread and may touch views.
	 */
	final Handler  handler2 = new Handler();	
	final Runnable mDownloadImageComplete = new Runnable() {
        public void run() {        	
                	
			imageView.setImageBitmap(bitmap);
			
			if (mDialog != null) { // gone already if the screen was destroyed meanwhile
				mDialog.dismiss();
				mDialog = null;
			}
        }
    };

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the wait must not outlive its window
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
