/*
 * Shows one ad passed in through the launching Intent's extras and routes the user to its video,
 * to a reply screen, or to an app-install or registration check that can earn a reward. onCreate
 * binds the views and reads the extras, setImageAndText fills the thumbnail and status text, and
 * onClick picks a path from the ad type and the targeting and watched flags. Each server check
 * runs on a worker thread, stores a result string, and posts a Runnable to the main-thread
 * handler. That Runnable dismisses the shared progress dialog and shows a numbered dialog built in
 * onCreateDialog. Quiz ads (ad_type "1") fetch a question and answer in onCreate into volatile
 * fields that dialog 1 reads later.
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
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as its own click listener, so onClick tells the buttons apart by comparing the clicked view
 * with the stored view references.
 */
public class AdActivityChoice extends Activity implements View.OnClickListener{

	Button goVideoButton = null;
	Button goReplyButton = null;
	Button goAppdownButton = null;
	View emptyView = null;
	ImageView xView = null;
	ImageView adView = null;
	TextView tvIsMoney = null;
	TextView tv1 = null;
	TextView tv2 = null;
	TextView tv3 = null;

	SharedPreferences prefUserProfile;
	
	/**
	 * Assigned in onCreate from the launching Intent; every later method reads the ad's data from
	 * here, so none of them may run before onCreate has set it.
	 */
	private Bundle extras;	
	/**
	 * Progress dialog shared by checkAdCount, checkUserjoin and checkAppdown; every result
	 * Runnable dismisses it and sets it back to null, so it is closed no matter which outcome is
	 * posted.
	 */
	ProgressDialog mDialog = null;
	/**
	 * Replaced in onCreate by the extra of the same name; "2" and "3" keep the third button
	 * visible, and "1" starts the quiz fetch.
	 */
	String ad_type = "0";
	
	/**
	 * Written by the quiz-fetch thread and read on the main thread, hence volatile; it stays empty
	 * until a question is parsed, and onClick treats empty as "not loaded yet".
	 */
	volatile String is_QUESTION = "";
	volatile String is_ANSWER = "";
	
	/**
	 * Created with the activity on the main thread, so every Runnable posted from the worker
	 * threads runs where toasts, dialogs and views may be touched.
	 */
	final Handler handler = new Handler();

	/**
	 * Posted when the ConnectivityManager reports no active or no connected network, before any
	 * request is sent.
	 */
	final Runnable mNoNetwork = new Runnable() {
		@Override
		public void run() {			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			Toast.makeText(AdActivityChoice.this,R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Posted by DomParser when the returned count is below 5, letting the user on to the video.
	 */
	final Runnable mCheckSuccess = new Runnable() {
		@Override
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			// 동영상 보러 가기.
			goToVideoActivity();

		}
	};

	/**
	 * Posted by DomParser when the count is 5 or more; dialog 3 shows the per-person limit message
	 * and no video is opened.
	 */
	final Runnable mCheckNo = new Runnable() {
		@Override
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			showDialog(3);
		}
	};

		
	/**
	 * Posted from appdown_init's finally block, so it runs on success and on failure; dialog 4
	 * shows whatever alertAppdwonString holds by then.
	 */
	final Runnable mAppdown = new Runnable() {
		@Override
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			showDialog(4);
		}
	};

	/**
	 * Posted by userjoin_result only after it has set alertUserJoinString, so dialog 6 always
	 * shows the latest server answer.
	 */
	final Runnable mUserjoin = new Runnable() {
		@Override
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			showDialog(6);
		}
	};
	
	
	
	/**
	 * Posted when DomParser cannot parse the count response for any reason.
	 */
	final Runnable mCheckFail = new Runnable() {
		@Override
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}

			Toast.makeText(AdActivityChoice.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_choice);

        // Default texts, so dialogs 4 and 6 have a message even before a check has replaced them.
        alertAppdwonString = getString(R.string.alert_Appdwon);
        alertUserJoinString = getString(R.string.alert_UserJoin);
        
		// Private preferences; every request reads user_id from here and sends "0" when none is
		// stored.
		prefUserProfile = getSharedPreferences("UserProfile", Activity.MODE_PRIVATE);
		
        goVideoButton = (Button)findViewById(R.id.ad_goto_video_button);
        goReplyButton = (Button)findViewById(R.id.ad_goto_reply_button);
        goAppdownButton = (Button)findViewById(R.id.ad_goto_appdown_button);
        emptyView = findViewById(R.id.ad_emptyview);
        xView = (ImageView)findViewById(R.id.ad_x);
        
        adView = (ImageView)findViewById(R.id.ad_choice_img);        
        tvIsMoney = (TextView)findViewById(R.id.ad_choice_tv_is_money);
        tv1 = (TextView)findViewById(R.id.ad_choice_tv1);
        tv2 = (TextView)findViewById(R.id.ad_choice_tv2);
        tv3 = (TextView)findViewById(R.id.ad_choice_tv3);
    	
        goVideoButton.setOnClickListener(this);
        goReplyButton.setOnClickListener(this);
        goAppdownButton.setOnClickListener(this);
        emptyView.setOnClickListener(this);
        xView.setOnClickListener(this);
        
        Intent intent = getIntent();
        extras = intent.getExtras();
        // Must be read before the button setup and setImageAndText, which both branch on this
        // value.
        ad_type = extras.getString("ad_type");
    	
        // Only types "2" and "3" use the third button, and each gives it its own label.
        if(!("2".equals(ad_type)) && !("3".equals(ad_type))){
	        goAppdownButton.setVisibility(View.GONE);	        
        }
        
        if("2".equals(ad_type)){
        	goAppdownButton.setText(getString(R.string.button_comfirm_app_installed));
        }else if("3".equals(ad_type)){
        	goAppdownButton.setText(getString(R.string.button_comfirm_check_register));
        }
     
        setImageAndText();
        
        // Quiz ads get their question from the server while the screen is already visible.
        if("1".equals(ad_type)){
        	int adId = extras.getInt("ad_id");
    		final String uploadUrl = "http://ads.example/ad_mobile/ex_service/infotype_question.php?"+
    				"ad_id=" + Uri.encode(adId+"");
    		
    		// the quiz is fetched on a worker thread; the button asks for it only once it is in
    		new Thread() { public void run() {
    		// The download and the parse run on this worker thread, and the results only reach the
    		// UI through the volatile fields.
    		String xmlString = AdUtils.DownloadHtml(uploadUrl);
    		
    		try{
    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			DocumentBuilder builder = factory.newDocumentBuilder();
    			
    			InputStream istream = new ByteArrayInputStream(xmlString.getBytes("utf-8"));
    			Document doc = builder.parse(istream);
    			
    			Element root = doc.getDocumentElement();	
    			root.getElementsByTagName("INFO");
    			
    			NodeList question = root.getElementsByTagName("QUESTION");
    			NodeList answer = root.getElementsByTagName("ANSWER");
    			
    			// Takes the text of the first QUESTION and ANSWER elements; a missing element or
    			// an empty body throws, the exception is caught, and both fields stay empty, so
    			// the video button then shows the network-error toast instead of the quiz.
    			is_QUESTION = question.item(0).getFirstChild().getNodeValue();
    			is_ANSWER = answer.item(0).getFirstChild().getNodeValue();
    			
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		} }.start();
        }
        
    }
    
    /**
     * Sets the thumbnail, the title, the explanation, the watch count and a status line, chosen
     * from the watched, money2, is_target and view-count extras.
     */
    public void setImageAndText(){
    	// 이미지와 텍스트 세팅 구문
        // 이미지 받아오고 (작업 스레드에서 받고 UI 스레드에서 보여준다)
		new Thread() { public void run() {
		// checkImageExists may download the image, so it runs on the worker thread, and only
		// decoding and setImageBitmap are handed back through runOnUiThread.
		final String pathName = checkImageExists(extras.getString("img_name_thumbnail"));
		runOnUiThread(new Runnable() { public void run() {
		Bitmap bitmap;
		if(pathName!=null){
			bitmap = BitmapFactory.decodeFile(pathName);
		}else{
			// A null path means the image neither was cached nor could be downloaded, so the
			// bundled default is shown.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_default);
		}
		adView.setImageBitmap(bitmap);
		} });
		} }.start();
		
		// 텍스트 세팅
		tv1.setText(extras.getString("title"));
		tv2.setText(extras.getString("explain"));
		tv3.setText(String.format(getString(R.string.watch_count), extras.getString("total_uv"), extras.getString("limit_uv")));
		
		// The default of true means a missing seen_or_not extra is treated as already watched.
		if(extras.getBoolean("seen_or_not", true)){
			// 광고 이미 본 경우
			tvIsMoney.setText(getString(R.string.already_watched_advertise));
		}else{
			// 광고 아직 안본 경우
			tvIsMoney.setText(getString(R.string.advertise_is_eligible));
		}
		
		// money2 가 0 이거나 타겟팅에서 벗어난 경우 "저장 안 됨" 으로 처리한다.
		if(extras.getString("money2").equals("0") || !extras.getBoolean("is_target")){
			// 저장 안되는 경우
			if(!"2".equals(ad_type) && !"3".equals(ad_type)){
				tvIsMoney.setText(getString(R.string.dont_save));
			}
			
			// This overrides the earlier text for untargeted ads of every type, including "2" and
			// "3", which the check above leaves alone.
			if(extras.getBoolean("is_target") == false){
				tvIsMoney.setText(getString(R.string.dont_save));
			}
			
		}else{
			// Both counts arrive as strings and are parsed here; for example total_uv "100" with
			// limit_uv "100" gives 100 >= 100 and shows the limit message, and a non-numeric value
			// throws.
			if(Integer.parseInt(extras.getString("total_uv")) >= Integer.parseInt(extras.getString("limit_uv"))){
				// 제한명수를 넘은 경우
				tvIsMoney.setText(getString(R.string.watch_quantity_limitations));
			}
		}
		
    }
    
    @Override
	public void onClick(View v) {
		// Video button: at the limit it warns first; a targeted, unwatched ad must pass the count
		// check (and for type "1" the quiz) first; anything else goes straight to the video.
		if(v == goVideoButton){
			
			/*제한명수 체크*/
			if(Integer.parseInt(extras.getString("total_uv")) >= Integer.parseInt(extras.getString("limit_uv"))){
				// The limit dialog only warns, because its confirm button still calls
				// goToVideoActivity.
				showDialog(0);
			}
			
			/*저장되는 광고에 대해서*/ 
			else if(extras.getBoolean("is_target") == true && extras.getBoolean("seen_or_not", true) == false){
				
				/*퀴즈 광고에 대해서*/
				if(extras.getString("ad_type").equals("1")){
					// The question is still empty when the fetch has not finished or has failed.
					if ("".equals(is_QUESTION)) // the quiz has not come
						Toast.makeText(this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
					else
						showDialog(1);
				}
				/*일반 광고에 대해서*/
				else{
					// Non-quiz ads that can still earn go straight to the server count check.
					checkAdCount();					
				}
			}
			else{
				// Untargeted or already-watched ads skip the count check entirely.
				goToVideoActivity();	
			}
			
		}
		else if(v == goReplyButton){
			// Passes a subset of the ad's extras to the reply screen, with isFromQuiz set to
			// false, and closes this screen.
			Intent intent = new Intent(this, AdActivityReply.class);
			
			intent.putExtra("ad_id", extras.getInt("ad_id"));
			intent.putExtra("ad_type", extras.getString("ad_type"));
			intent.putExtra("seen_or_not", extras.getBoolean("seen_or_not", true));
			intent.putExtra("website_type", extras.getString("website_type"));
			
			intent.putExtra("title", extras.getString("title"));
			intent.putExtra("explain", extras.getString("explain"));
			intent.putExtra("gift", extras.getString("gift"));

			intent.putExtra("money1", extras.getString("money1"));
			intent.putExtra("money1Deadline", extras.getString("money1Deadline"));
			intent.putExtra("money2", extras.getString("money2"));

			intent.putExtra("isFromQuiz", false);
			intent.putExtra("app_id", extras.getString("app_id"));
			intent.putExtra("is_target", extras.getBoolean("is_target"));
			
			startActivity(intent);
			finish();
		}
		else if(v == goAppdownButton){

			/*타겟팅 되지 않은 광고에 대해서~*/
			if(extras.getBoolean("is_target") == false){				
				// Untargeted ads only get a toast, whatever their type, and no request is sent.
				Toast.makeText(AdActivityChoice.this, R.string.advertise_dont_save, Toast.LENGTH_LONG).show();
			}
			
			/*앱이 설치되었는지 체크하는 광고*/
			else if("2".equals(ad_type)){
				checkAppdown();
			}
			else if("3".equals(ad_type)){
				// Type "3" first asks for the user's registration ID in dialog 5.
				showDialog(5);
			}
		}
		else if((v == emptyView) || (v == xView)){
			// Tapping the empty area or the X image closes the screen.
			finish();
		}
		
	}
    
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		AlertDialog.Builder alertDialog;

		switch(id){
			case 0:
				alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.alarm)
				.setMessage(R.string.alert_watch_quantity_limitations)
				.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 동영상 보러 가기.
						goToVideoActivity();
					}
					});
				alertDialog.setNegativeButton(getString(R.string.cancel),null);
				dialog = alertDialog.create();
				break;
				
			// The question becomes the message and the answer becomes the confirm button's label;
			// pressing it runs checkAdCount, and onClick only shows this once the question is
			// non-empty.
			case 1:
				
				extras.getString("title");
				// 질문을 보여주고, 정답 버튼을 누르면 시청 횟수를 확인한다.
				dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.alarm)
	            .setMessage(is_QUESTION)
	            .setPositiveButton(is_ANSWER, new DialogInterface.OnClickListener() {
	           
	            	/*퀴즈를 맞쳤을 때*/
	                public void onClick(DialogInterface dialog, int whichButton){
	                	checkAdCount();
	                }
	            })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            	/*취소했을 때*/
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    
	                }
	            })
	            .create();
				
				break;
						
			case 3:
				alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.alarm)
				.setMessage(R.string.alert_one_person_5_times)
				.setPositiveButton(R.string.confirm,null);
				dialog = alertDialog.create();
				
				break;
				
			case 4: // 앱 설치 확인 결과 팝업
				alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.alarm)
				.setMessage(alertAppdwonString)
				.setPositiveButton(R.string.confirm,null);
				dialog = alertDialog.create();
				
				break;
			case 5: // userjoin 회원등록 사용자 ID 입력
				
				// The input field belongs to this one cached dialog, so its text persists when the
				// dialog is shown again.
				final EditText et_join = new EditText(this);
				et_join.setHint(R.string.alert_enter_your_username);
				
				dialog = new AlertDialog.Builder(this)				
				.setTitle(R.string.button_comfirm_check_register)				
	            .setView(et_join)
	            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	           
	                public void onClick(DialogInterface dialog, int whichButton){
	                	// Empty input only shows a toast; the dialog still closes, so the user has
	                	// to tap the button again.
	                	if("".equals(et_join.getText().toString())){
	                		Toast.makeText(AdActivityChoice.this, R.string.alert_enter_your_username, Toast.LENGTH_LONG).show();
	                		
	                	}
	                	else{
	                		
	                		checkUserjoin(et_join.getText().toString().trim());
	                	}
	                	
	                }
	            })
	            .setNegativeButton(R.string.cancel, null)
	            .create();	
	            
	            break;
	            
			case 6: // 회원가입 알림 팝업
				
				alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.alarm)
				.setMessage(alertUserJoinString)
				.setPositiveButton(R.string.confirm,null);
				dialog = alertDialog.create();
				
				break;
				
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		// Dialogs 4 and 6 are cached, so their message must be replaced with the newest result
		// string each time they are shown.
		super.onPrepareDialog(id, dialog);
		// 결과 메시지는 매번 바뀌므로 다시 보여줄 때마다 새로 설정한다.
		if(id == 4){
			((AlertDialog)dialog).setMessage(alertAppdwonString);
		}else if(id == 6){
			((AlertDialog)dialog).setMessage(alertUserJoinString);
		}
	}
	
	
	/**
	 * Shows the progress dialog, then checks the network and fetches this user's count on a worker
	 * thread; DomParser posts the outcome.
	 */
	private void checkAdCount(){
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
					// no network
					handler.post(mNoNetwork);
				} else {
					
					String userId = prefUserProfile.getString("user_id", "0");
					String uploadUrl = "http://ads.example/ad_mobile/ad_ad_count.php?"+
							"user_id=" + Uri.encode(userId); 					
					
					String xmlString = AdUtils.DownloadHtml(uploadUrl);
					DomParser(xmlString);
				}
				
			}
		}).start();
		
	}
	

	/**
	 * Reads the first attribute of the first COUNT element; for example "3" gives 3 < 5 and posts
	 * mCheckSuccess, while "5" posts mCheckNo. A missing element, a missing attribute or a
	 * non-number throws and posts mCheckFail.
	 */
	private void DomParser (String xml){
		
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(istream);
			
			Element root = doc.getDocumentElement();	
			NodeList nodes = root.getElementsByTagName("COUNT");
			
			Node node = nodes.item(0);
			NamedNodeMap Attr = node.getAttributes();
			Node attrCOUNT = Attr.item(0);

			if(Integer.parseInt(attrCOUNT.getNodeValue()) < 5){
				handler.post(mCheckSuccess);
			}else{
				handler.post(mCheckNo);
			}
			
			
		}catch(NumberFormatException e){
			handler.post(mCheckFail);
		}catch(Exception e){
			handler.post(mCheckFail);
		}
		
	}
	
	/**
	 * Written on worker threads and read by dialogs 4 and 6 on the main thread after the matching
	 * Runnable is posted.
	 */
	String alertAppdwonString;
	String alertUserJoinString;
	
	
	/**
	 * Same pattern as checkAdCount: progress dialog, network check, then userjoin_result on a
	 * worker thread.
	 */
	private void checkUserjoin(final String joinId){		// userjoin 회원등록 시도		
		
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
					// no network
					
					handler.post(mNoNetwork);
				} else {
					userjoin_result(joinId);
				}
				
			}
		}).start();
		
	}	
	
	
	/**
	 * Sends the entered ID, the user ID and the ad ID. The whole response, trailing newline
	 * included, must match exactly; for example "2\n" selects already_been_saved, and any other
	 * text falls to the last branch.
	 */
	private void userjoin_result(final String joinId){	// 회원가입 적립 결과 확인			
		
		String userId = prefUserProfile.getString("user_id", "0");
		int adId = extras.getInt("ad_id");
				
		String uploadUrl = "http://ads.example/ad_mobile/ex_service/userjoin_saving.php?"+
				"join_id=" + Uri.encode(joinId) +
				"&user_id=" + Uri.encode(userId) +				
				"&ad_id=" + Uri.encode(adId+"");
		
		String xmlString = AdUtils.DownloadHtml(uploadUrl);				
		
		if("0\n".equals(xmlString)){ // 적립 완료
			alertUserJoinString = getString(R.string.bean_saved);
		}
		else if("1\n".equals(xmlString)){ 
			alertUserJoinString = getString(R.string.yet_watch_the_advertisement);
		}
		else if("2\n".equals(xmlString)){ // 이미 적립됨
			alertUserJoinString = getString(R.string.already_been_saved);
		}
		else if("3\n".equals(xmlString)){ // 회원가입 유도 메시지 출력 
			alertUserJoinString = getString(R.string.registered_yet);
		}
		else if("4\n".equals(xmlString)){ 
			alertUserJoinString = getString(R.string.was_watching_advertise_in_the_Register_are_not_save);
		}else{		
			alertUserJoinString = getString(R.string.unable_to_receive_advertising_information);
		}
		
		AdUtils.setLog("AdActivityChoice", "adlatte", "userjoin return : " + xmlString);
		// Logged and posted only after the message is set, so dialog 6 shows this call's result.
		handler.post(mUserjoin);
		
	}
	
	
	/**
	 * Same pattern again: progress dialog, network check, then appdown_init on a worker thread.
	 */
	private void checkAppdown(){
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
					// no network
					
					handler.post(mNoNetwork);
				} else {
					appdown_init();
				}
				
			}
		}).start();
		
	}
	
	
	/**
	 * Any exception from parsing or from the nested saving request replaces the message with the
	 * network-error text, and the finally block always posts mAppdown so the progress dialog is
	 * closed.
	 */
	private void appdown_init(){		
		String userId = prefUserProfile.getString("user_id", "0");
		String appId = extras.getString("app_id");
		int adId = extras.getInt("ad_id");
				
		String uploadUrl = "http://ads.example/ad_mobile/ex_service/appdown_init_android.php?"+
				"user_id=" + Uri.encode(userId) + 
				"&app_id=" + Uri.encode(appId) +
				"&ad_id=" + Uri.encode(adId+"");
		
		String xmlString = AdUtils.DownloadHtml(uploadUrl);						
		try{
			
			DomParser_appdown(xmlString);
		}catch(Exception e){
			alertAppdwonString = getString(R.string.network_error_msg);
		}finally{
			handler.post(mAppdown);
		}
		
	}
	
	
	/**
	 * Reads the first APPDOWNINFO element's attributes and sets alertAppdwonString. A missing
	 * attribute throws to appdown_init. With no such element, the message is left as it was.
	 */
	private void DomParser_appdown (String xml) throws Exception {
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
		Document doc = builder.parse(istream);
		
		Element root = doc.getDocumentElement();	
		NodeList nodes = root.getElementsByTagName("APPDOWNINFO");
		
		if(nodes.getLength() > 0){
			Node node = nodes.item(0);
			NamedNodeMap Attr = node.getAttributes();
			Node attrIS_AD_VIEW = Attr.getNamedItem("IS_AD_VIEW");
			Node attrIS_INSTALL = Attr.getNamedItem("IS_INSTALL");
			Node attrIS_SAVING = Attr.getNamedItem("IS_SAVING");
			Attr.getNamedItem("APP_ID");
			Node attrAPP_PACKAGE = Attr.getNamedItem("APP_PACKAGE");
			Node attrAPP_PACKAGE2 = Attr.getNamedItem("APP_PACKAGE2");
			Node attrUSER_MONEY = Attr.getNamedItem("USER_MONEY");
			Node attrAD_MONEY = Attr.getNamedItem("AD_MONEY");
			Node attrTOTAL_SAVING = Attr.getNamedItem("TOTAL_SAVING");
			
			String is_ad_view = attrIS_AD_VIEW.getNodeValue();
			String is_install = attrIS_INSTALL.getNodeValue();
			String is_saving = attrIS_SAVING.getNodeValue();
			String app_package = attrAPP_PACKAGE.getNodeValue();
			String app_package2 = attrAPP_PACKAGE2.getNodeValue();
			String user_money = attrUSER_MONEY.getNodeValue();
			attrAD_MONEY.getNodeValue();
			attrTOTAL_SAVING.getNodeValue();
			
			
			String app_id = extras.getString("app_id");
			
			// A reward is only attempted when is_ad_view is "1", is_install is "0" and is_saving
			// is "0"; every other combination just chooses an explanatory message.
			if("1".equals(is_ad_view)){
				// 광고를 본 사람이면
				
				if("0".equals(is_install)){

					if( "0".equals(is_saving) ){
						// 앱 설치했는지 확인해서 적립
						
						ArrayList<String> apps = new ArrayList<String>();
						List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
										
						// 앱 패키지 값이 둘 다 -1이면 아래 과정을 거치지 않는다.
						if(! ( "-1".equals(app_package) && "-1".equals(app_package2) ) ){
							for (int j=0; j<packs.size(); j++) {
							    PackageInfo p = packs.get(j);
							    apps.add(p.packageName);								    
							}
												
							// A match on either package name counts as installed and sends the
							// saving request with the server's user_money value.
							if( apps.contains(app_package) || apps.contains(app_package2) ){
								// 설치가 확인되면 적립 요청
		    					String userId = prefUserProfile.getString("user_id", "0");
		    					int adId = extras.getInt("ad_id");
		    					
		    					String uploadUrl = "http://ads.example/ad_mobile/ex_service/appdown_saving_android.php?"+
		    							"user_id=" + Uri.encode(userId) + 
		    							"&ad_id=" + Uri.encode(adId+"") +
		    							"&app_id=" + Uri.encode(app_id) +
		    							"&user_money=" + Uri.encode(user_money);    					

		    					String xmlString = AdUtils.DownloadHtml(uploadUrl);
		    					
		    					// Only the exact answer "1\n" counts as saved; any other response
		    					// shows the network-error text.
		    					if( "1\n".equals(xmlString) ){
		    						alertAppdwonString = getString(R.string.bean_saved);
		    					}
		    					else{
		    						alertAppdwonString = getString(R.string.network_error_msg);
		    					}
								
		    					// Returns early, but appdown_init's finally still posts mAppdown.
		    					return;
							}
						    else{
						    	alertAppdwonString = getString(R.string.not_installed);
						    	
						    	return;
						    	
						    }
						}
						
					}
					// 이미 적립된 사람
					else if( "1".equals(is_saving) ){
						alertAppdwonString = getString(R.string.already_been_saved);
												
					}
					
					
				}
				else{
					// 광고를 보기 전에 이미 설치한 사람 ==> 적립 안해줌
					alertAppdwonString = getString(R.string.yet_watch_the_advertisement_and_Installed_before_viewing_your_advertisement_will_not_be_save);					
				}
			
			}else{
				// 광고를 뷰 하지 않은 사람 ==> 적립 안해줌
				alertAppdwonString = getString(R.string.after_watching_the_advertisement_can_check_the_installation);				
			}
		}
	}
	

   
    /**
     * Copies the ad's extras, including the quiz fields and image names that this screen never
     * reads, into the video screen and then closes this screen.
     */
    private void goToVideoActivity(){//광고 동영상 시청 액티비티로 넘어간다
    	Intent intent = new Intent(AdActivityChoice.this, AdActivityVideo.class);
		intent.putExtra("ad_id", extras.getInt("ad_id"));
		intent.putExtra("ad_type", extras.getString("ad_type"));
		intent.putExtra("website_type", extras.getString("website_type"));
		intent.putExtra("is_target", extras.getBoolean("is_target"));
		intent.putExtra("seen_or_not", extras.getBoolean("seen_or_not", true));
		
		intent.putExtra("title", extras.getString("title"));
		intent.putExtra("explain", extras.getString("explain"));
		intent.putExtra("gift", extras.getString("gift"));

		intent.putExtra("money1", extras.getString("money1"));
		intent.putExtra("money1Deadline", extras.getString("money1Deadline"));
		intent.putExtra("money2", extras.getString("money2"));

		intent.putExtra("isQuiz", extras.getString("isQuiz"));
		intent.putExtra("quiz", extras.getString("quiz"));
		
		intent.putExtra("ans1", extras.getString("ans1"));
		intent.putExtra("ans2", extras.getString("ans2"));
		intent.putExtra("ans3", extras.getString("ans3"));
		intent.putExtra("ans4", extras.getString("ans4"));
		intent.putExtra("ans5", extras.getString("ans5"));
		intent.putExtra("ansCorrect", extras.getString("ansCorrect"));
		
		intent.putExtra("img_name_detail_1", extras.getString("img_name_detail_1"));
		intent.putExtra("img_name_detail_2", extras.getString("img_name_detail_2"));
		intent.putExtra("img_name_detail_3", extras.getString("img_name_detail_3"));
		intent.putExtra("img_name_detail_4", extras.getString("img_name_detail_4"));
		intent.putExtra("img_name_detail_5", extras.getString("img_name_detail_5"));
		intent.putExtra("img_name_coupon", extras.getString("img_name_coupon"));
		
		intent.putExtra("movie_url", extras.getString("movie_url"));

		intent.putExtra("app_id", extras.getString("app_id"));

		intent.setAction(Intent.ACTION_GET_CONTENT);
    	startActivity(intent);    		    	
		finish();
		
    }
 	/** 이미지가 이미 그 장소에 있는지 체크하고 없으면 다운로드하여 디렉토리에 저장한다. */
	private String checkImageExists(String imgName){
        
        // Thumbnails are cached in this private app directory under their server file name, so an
        // ad's image is downloaded only once.
        File myDir = getDir("ad_thumbnail", MODE_PRIVATE);
        
        String path = myDir.getAbsolutePath()+"/";
        path = path + imgName;
        
        // 이미지가 없으면 다운로드
        File file = new File ( path ) ;
        // An existing file is reused as it is; otherwise the image is fetched, and a failed
        // download returns null so the caller shows the default image.
        if( ! file.exists() ) {
        	
        	String imageurl = "http://ads.example/ad_mobile/img_ad_thumbnail/";
        	
            String thisImageUrl = imageurl + imgName ;
            if (!AdUtils.DownloadImage(thisImageUrl, path)) {
            	path = null;
            }
        }
        
        return path;
    }
	

	
}
