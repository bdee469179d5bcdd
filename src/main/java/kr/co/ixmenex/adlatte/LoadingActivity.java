/*
 * Shows a loading screen, fetches an XML version document from the server on a worker thread, and
 * then decides whether the app may continue. DomParser fills this activity's fields (server
 * version codes, packed dotted versions, fatal flags, notice, maintenance flag, notice-set numbers
 * and event data) and writes several of them to the "GeneralInfo" preferences. Back on the UI
 * thread, the action runnable compares those fields with the installed version. It then opens one
 * dialog by id from onCreateDialog (3 maintenance, 0 update, 4 patch update, 1 notice) or goes
 * straight to LoginActivity. Parsing always finishes before that decision, because the worker
 * thread calls DomParser before runOnUiThread.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.ixmenex.adlatte.pref.PrefInfos;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadingActivity extends Activity 
{

	// 서버에서 받은 xml(ANDROID, EVENT 노드)을 파싱해 점검, 업데이트, 공지 여부를 결정한다.

	int	versionDownload 	= 0;

	/**
	 * Plain integer codes from the APPVERSION_MARKET and APPVERSION_TSTORE attributes; they are
	 * compared with versionOld (the installed versionCode), not with the packed dotted versions.
	 */
	int	versionD_M 		= 0; // 서버에 등록된 마켓 버전 코드
	int	versionD_T 		= 0; // 서버에 등록된 티스토어 버전 코드
	
	int versionOld 		= 0; // 현재앱의 버전 코드
	String versionMyApp 	= null; // 현재앱의 버전 (version)
	int	versionMy 	= 0; // 현재앱의 버전 (정수형)

	/**
	 * Digits of the installed versionName at character positions 0, 2 and 4, so a name such as
	 * "2.1.4" gives 2, 1 and 4, and versionMy becomes 214.
	 */
	int	versionF	= 0;
	int versionS 	= 0;
	int versionT	= 0;

	/**
	 * Parsed from APPVERSION_MARKET_VER with the same position rule as the installed name; the
	 * format only works when every part is a single digit.
	 */
	String versionDownload_M_String;
	int versionDownload_M	= 0; // 다운로드한 버전은 마켓버전
	int versionDownload_MF	= 0;
	int versionDownload_MS	= 0;
	int versionDownload_MT	= 0;

	String versionDownload_T_String;
	int versionDownload_T	= 0; // 다운로드한 버전은 티스토어버전
	int versionDownload_TF	= 0;
	int versionDownload_TS 	= 0;
	int versionDownload_TT	= 0;


	
	/**
	 * Shown only when it is strictly greater than the stored "noticeNumber", so a notice the user
	 * saved as seen never reappears unless the server raises the number.
	 */
	int noticeNumber 		= 0; // 현재 노티스번호(수신)
	boolean isFatal   	= false; 
	/**
	 * Choose between the two variants of dialog 0 (the _M/_T pair) and dialog 4 (the _VER pair);
	 * when true, the dialog has no cancel button and pressing back finishes the activity instead
	 * of continuing to login.
	 */
	boolean isFatal_M 	= false;
	boolean isFatal_T 	= false;
	boolean isFatal_M_VER 	= false;
	boolean isFatal_T_VER 	= false;
	
	boolean hasNotice 		= false;
	boolean isUnderConstruction 	= false;
	
	/**
	 * The my* values are read from preferences in onCreate and compared in DomParser with the
	 * server's NOTICE_SET_NUMBER and NOTICE_SET_NUMBER_E.
	 */
	boolean isNoticeSet 	= false;
	boolean isNoticeSet_e = false;
	int noticeSetNumber 	= 0;
	int noticeSetNumber_e = 0;
	int myNoticeSetNumber = 0;
	int myNoticeSetNumber_e = 0;
	
	/**
	 * HTML text from the CONTENT attribute, rendered through Html.fromHtml in dialog 1.
	 */
	String noticeContent 			= "";
	
	SharedPreferences prefGeneral;
	
    /**
     * Loads preferences first, because both the notice-set comparison in DomParser and the dialogs
     * read prefGeneral. It then starts the check either directly after a delay or behind the
     * upgrade dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        prefGeneral	= getSharedPreferences("GeneralInfo", MODE_PRIVATE);

        
        myNoticeSetNumber = prefGeneral.getInt("myNoticeSetNumber", 0);
        myNoticeSetNumber_e = prefGeneral.getInt("myNoticeSetNumber_e", 0);
        
        // On FROYO or newer, the push registration runs and the check starts directly; older
        // devices see dialog 2 first unless its "showUpgrade" flag was turned off.
        if( Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO ) 
        {
        	///////////////////////// C2DM Push 등록 /////////////////////////////         	
        	String registrationId = C2DMessaging.getRegistrationId(getApplicationContext());
        	// Registration is requested only when no id is stored, so later launches don't
        	// register again.
        	if ( registrationId.equals("") ) //google server에 등록한 id값이 없다면 등록.
        	{
        		C2DMessaging.register(getApplicationContext(), "sender@push.example");
        		AdUtils.setLog("LoadingActivity","C2DM","C2DMessaging.register() called later");
        	}
        	
        	ImageView vw = (ImageView) findViewById(R.id.loading_view);
    		// postDelayed runs action on the UI thread after 500 ms, which gives the loading
    		// layout a chance to draw before the network work starts.
    		vw.postDelayed(action, 500);
		} 
        else 
		{
    		if ( prefGeneral.getBoolean("showUpgrade", true) ) 
    		{
    			showDialog(2);
    		}
    		else 
    		{
    			ImageView vw = (ImageView) findViewById(R.id.loading_view);
        		vw.postDelayed(action, 500);
    		}
		}

        // Clears the app's notification with PrefInfos.NOTIFICATION_ID, so opening the app removes
        // it.
        NotificationManager mManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancel(PrefInfos.NOTIFICATION_ID);
    }


    
	/**
	 * The Activity builds each managed dialog once per id and reuses it. Its content depends on
	 * the fatal flags and noticeContent at build time, so showDialog must only be called after
	 * DomParser has set them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		if (id == 0) // update
		{
			// Fatal update for the current store: no cancel button, and both paths (store button
			// or back press) end this activity.
			if ( ( !PrefInfos.isTstore && isFatal_M ) || ( PrefInfos.isTstore && isFatal_T ) )
			{
				String store = getString(R.string.update);
				if (PrefInfos.isTstore) 
				{
					store = getString(R.string.confirm);
				}
				dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.update_alarm)
				.setMessage(R.string.new_version_to_update)
				.setPositiveButton(store, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// android market activity
						if ( !PrefInfos.isTstore ) 
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
						}
						// Tstore activity
						else 
						{
							// Opens the other store client through an explicit component with its
							// action and extras; the product URI is passed as bytes.
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
							intent.setAction("COLLAB_ACTION");
							intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
							intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
							startActivity(intent);
						}
						// Finishing after launching the store keeps back navigation from returning
						// to this loading screen.
						LoadingActivity.this.finish();
					}
				} )
				.setOnCancelListener( new Dialog.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						LoadingActivity.this.finish();
					}
				} )
				.create();
			}
			else 
			{
				String store = getString(R.string.update);
				if (PrefInfos.isTstore) 
				{
					store = getString(R.string.confirm);
				}
				// Non-fatal update: setCancelable(false) blocks the back key, so only the two
				// buttons can leave it.
				dialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.update_alarm)
				.setMessage(R.string.new_version_to_update)
				.setPositiveButton(store, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// google market activity
						if ( !PrefInfos.isTstore ) 
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
							
						}
						LoadingActivity.this.finish();
					}
				} )
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// Cancel lets the user continue: the notice appears first if it is newer
						// than the saved one; unlike the main path, this does not require
						// "isAutoLoginChecked".
						if ( hasNotice && (noticeNumber > prefGeneral.getInt("noticeNumber", 0)) )
						{
							showDialog(1);
						}
						else
						{
							// The isFromNewMessageNoti extra of the launching intent is forwarded,
							// or false when absent, so LoginActivity can tell how the app was
							// opened.
							Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
							if(getIntent().hasExtra("isFromNewMessageNoti"))
								intent.putExtra("isFromNewMessageNoti", getIntent().getExtras().getBoolean("isFromNewMessageNoti", false));
							else
								intent.putExtra("isFromNewMessageNoti", false);
							startActivity(intent);
							LoadingActivity.this.finish();
						}
					}
				} )
				.create();
			}
		}
		else if ( id == 1 ) // notice
		{
	    	LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view holds the "remember" checkbox and is final so that the click
            // listener can read the checkbox when the button is pressed.
            final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry_loading, null);
            
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.notice)
			.setMessage(Html.fromHtml(noticeContent))
			.setView(textEntryView)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Notice Remember checkbox 체크 확인후...
					CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.loading_alert_dialog_checkbox);
					// Saving noticeNumber suppresses this notice and any with an equal or lower
					// number, because every check uses a strict greater-than.
					if (cb.isChecked())
					{
						// Save
						SharedPreferences.Editor edit = prefGeneral.edit();
						edit.putInt("noticeNumber", noticeNumber);
						edit.commit();
					}
					
					Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
					if(getIntent().hasExtra("isFromNewMessageNoti"))
						intent.putExtra("isFromNewMessageNoti", getIntent().getExtras().getBoolean("isFromNewMessageNoti", false));
					else
						intent.putExtra("isFromNewMessageNoti", false);
					startActivity(intent);
					LoadingActivity.this.finish();
				}
			} )
			.create();
		}
		else if (id == 2) 
		{
			// Upgrade message for older SDKs; confirming starts the same version check after 150
			// ms, and a checked box stores "showUpgrade" false so onCreate skips this dialog next
			// time.
			LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry_loading, null);
            
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.alarm)
			.setMessage(getResources().getString(R.string.loading_upgrade))
			.setView(textEntryView)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Upgrade Message Remember checkbox 체크 확인후...
					CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.loading_alert_dialog_checkbox);
					if (cb.isChecked())
					{
						// Save
						SharedPreferences.Editor edit = prefGeneral.edit();
						edit.putBoolean("showUpgrade", false);
						edit.commit();
					}
					
					ImageView vw = (ImageView) findViewById(R.id.loading_view);
	        		vw.postDelayed(action, 150);
				}
			} )
			.create();
		}
		else if (id == 3)  // 서버 점검중
		{  	
			// Maintenance has the highest priority in action; its only button closes the activity.
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle( R.string.alarm )
			.setMessage( R.string.server_is_working )
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					LoadingActivity.this.finish();
				}
			} )
			.create();
		}
		else if (id == 4) // update exist
		{
			// Same as dialog 0 but decided by the _VER fatal flags, which belong to the
			// dotted-version comparison.
			if ( ( !PrefInfos.isTstore && isFatal_M_VER ) || ( PrefInfos.isTstore && isFatal_T_VER ) )
			{
				String store = getString(R.string.update);
				if (PrefInfos.isTstore) 
				{
					store = getString(R.string.confirm);
				}
				dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.update_alarm)
				.setMessage(R.string.new_version_to_update)
				.setPositiveButton(store, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// android market activity
						if ( !PrefInfos.isTstore ) 
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
						}
						// Tstore activity
						else 
						{
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
							intent.setAction("COLLAB_ACTION");
							intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
							intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
							startActivity(intent);
						}
						LoadingActivity.this.finish();
					}
				} )
				.setOnCancelListener( new Dialog.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						LoadingActivity.this.finish();
					}
				} )
				.create();
			}
			else 
			{
				String store = getString(R.string.update);
				if (PrefInfos.isTstore) 
				{
					store = getString(R.string.confirm);
				}
				dialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.update_alarm)
				.setMessage(R.string.new_version_to_update)
				.setPositiveButton(store, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// google market activity
						if ( !PrefInfos.isTstore ) 
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
						}
						LoadingActivity.this.finish();
					}
				} )
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						if ( hasNotice && (noticeNumber > prefGeneral.getInt("noticeNumber", 0)) )
						{
							showDialog(1);
						}
						else
						{
							Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
							if(getIntent().hasExtra("isFromNewMessageNoti"))
								intent.putExtra("isFromNewMessageNoti", getIntent().getExtras().getBoolean("isFromNewMessageNoti", false));
							else
								intent.putExtra("isFromNewMessageNoti", false);
							startActivity(intent);
							LoadingActivity.this.finish();
						}
					}
				} )
				.create();
			}
		}
		
		return dialog;
	}
    
    
    
    /**
     * Runs on the UI thread from postDelayed. It checks connectivity, downloads and parses on a
     * new thread, then returns to the UI thread to show a dialog or start login.
     */
    Runnable action = new Runnable() 
    {
		public void run() 
		{			
			/* Check network connectivity */
	        ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	    	// Without an active, connected network it shows a toast and finishes, so no request is
	    	// attempted.
	    	if(mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected() )
	    	{
	    		final String addr = "http://version-server.example/ad_mobile/ad_version.php";

	    		// 버전 확인은 작업 스레드에서 받고, 결과는 UI 스레드에서 처리한다.
	    		new Thread() { public void run() {
	            // DownloadHtml returns null on any exception and an empty string on a non-200
	            // response. DomParser then fails inside its own catch blocks and leaves the fields
	            // at their initial zero/false values, so the later decision falls through to
	            // login.
	            String xmlString = DownloadHtml( addr );
	            
	            DomParser(xmlString);
	            
	    		// showDialog and startActivity are done on the UI thread, so the decision is
	    		// posted back after parsing finishes.
	    		runOnUiThread(new Runnable() { public void run() {
	    		try 
				{
	    			Context context = getApplicationContext();
					PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
					     
					// versionOld is the integer versionCode used against versionD_*, while
					// versionMyApp is the dotted name turned into versionMy below.
					versionOld = info.versionCode;
					versionMyApp = info.versionName;
	    		} 
	    		catch (PackageManager.NameNotFoundException e) 
				{
				} 
	    		catch (Exception e) 
				{
				}
				
	    		// Expects a versionName of the form digit.digit.digit.
	    		versionF = Integer.parseInt(versionMyApp.substring(0, 1));
	    		versionS = Integer.parseInt(versionMyApp.substring(2, 3));
	    		versionT = Integer.parseInt(versionMyApp.substring(4, 5));
	    		
	    		versionMy = versionF*100 + versionS*10 + versionT;
	    		
	    		
				///////////////////////////////////////////////////////////////////////////
				
				Editor edit = prefGeneral.edit();
				// The edit is committed in the branches and again afterwards, so "nowVersion" is
				// saved even when the server version is lower and neither branch runs.
				edit.putInt("nowVersion", versionMy);
				
				
				// Example: installed "1.2.3" gives 123, and a server "1.3.0" gives 130, so
				// newVersion_check becomes true; an equal value sets it false; a lower server
				// value leaves the old flag unchanged.
				if ((!PrefInfos.isTstore && versionDownload_M > versionMy) || (PrefInfos.isTstore && versionDownload_T > versionMy)) 
				{ // 현재 앱의 버전보다 서버(마켓/티스토어)에 등록된 앱의 버전이 더 큰 경우
					edit.putBoolean("newVersion_check", true);
					edit.commit();
				}
				else if ((!PrefInfos.isTstore && versionDownload_M == versionMy) || (PrefInfos.isTstore && versionDownload_T == versionMy)) 
				{ // 현재 앱의 버전과 서버(마켓/티스토어)에 등록된 앱의 버전이 같은 경우(최신 버전)
					edit.putBoolean("newVersion_check", false);
					edit.commit();
				}
				
				edit.commit();
				
				
	    		// 서버의 update 분석 부분!!
	    		if ( isUnderConstruction )
	    		{
	    			showDialog(3);
	    		}
	    		else if ( (!PrefInfos.isTstore && versionD_M > versionOld) && 	// 서버의 버전 코드와 현재 앱의 버전 코드를 비교
	    				(PrefInfos.isTstore || (versionDownload_M/10 <= versionMy/10)) ) // 가장 우선적인 업데이트
	    		{
	    			showDialog( 0 );		// dialog (APPVERSION) - google market 업데이트
	    		}
	    		else if ( (PrefInfos.isTstore && versionD_T > versionOld) && 	
	    				(!PrefInfos.isTstore || (versionDownload_T/10 <= versionMy/10)) ) // 가장 우선적인 업데이트
	    		{
	    			showDialog( 0 );		// dialog (APPVERSION) - T store 업데이트
	    		}
	    		else if ( (!PrefInfos.isTstore && (versionDownload_M/10 > versionMy/10)) ) 	// 서버에 들어가서 버전을 비교
	    		{
	    			showDialog( 4 );		// dialog (APPVERSION 패치) - google market 업데이트
	    		}
	    		else if ( (PrefInfos.isTstore && (versionDownload_T/10 > versionMy/10 )) ) 	// 서버에 들어가서 버전을 비교
	    		{
	    			showDialog( 4 );		// dialog (APPVERSION 패치) - T store 업데이트
	    		}
	    		else 
	    		{
					if( hasNotice )
					{
						// 새로운 공지사항이 있는 경우 
						if ( prefGeneral.getBoolean("isAutoLoginChecked", false) && noticeNumber > prefGeneral.getInt("noticeNumber", 0) )
						{
							// 공지내용 표시용 다이얼로그 호출
							showDialog(1);
						}
						else
						{	// 로그인 화면으로 이동
							Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
							if(getIntent().hasExtra("isFromNewMessageNoti"))
								intent.putExtra("isFromNewMessageNoti", getIntent().getExtras().getBoolean("isFromNewMessageNoti", false));
							else
								intent.putExtra("isFromNewMessageNoti", false);
							startActivity(intent);
							LoadingActivity.this.finish();
						}
					}
					else
					{	// 로그인 화면으로 이동
						Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
						if(getIntent().hasExtra("isFromNewMessageNoti"))
							intent.putExtra("isFromNewMessageNoti", getIntent().getExtras().getBoolean("isFromNewMessageNoti", false));
						else
							intent.putExtra("isFromNewMessageNoti", false);
						startActivity(intent);
						LoadingActivity.this.finish();
					}
	    		}
	    		} });
	    		} }.start();
	    	}
	    	else
	    	{
	    		Toast.makeText(LoadingActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
	    		finish();
	    	}
		}
	};
	
	
	// Url 페이지의 html값을 얻는 메서드. html값을 String형태로 리턴한다.
	private static String DownloadHtml(String addr) 
	{
		StringBuilder html = new StringBuilder();
		try 
		{
			URL url = new URL(addr);		//URL 객체생성
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();		//캐스팅주의
			
			if (conn != null) 
			{
				// Only the connect phase has a timeout; reading the body has none set here.
				conn.setConnectTimeout(7000);		//7초동안 응답이 없으면 timeout 한다. 
				conn.setUseCaches(false);			//캐쉬를 사용하지 않는다.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
					//url페이지의 html을 한줄씩 읽기위해 BufferedReader를 사용한다.
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));	
					while (true) 
					{
						String line = br.readLine();
						if (line == null)
							break;
						// readLine drops line terminators, so the XML arrives as one line; that is
						// enough here because only attributes are read.
						html.append(line);		//한줄 읽어온것을 StringBuilder 객체에 append
					}
					br.close();			//BufferedReader는 사용후에 닫는다.	
					conn.disconnect();
					return html.toString();
				}
				conn.disconnect();	//URLConnection 객체 해제
			}
		} 
		catch (MalformedURLException e) 
		{
			return null;
		} 
		catch (IOException e) 
		{
			return null;
		}
		catch (Exception e) 
		{
			return null;
		}
		
		return html.toString();		// 응답이 200이 아니면 빈 문자열을 리턴한다.
	}
	

	/**
	 * Every ANDROID element overwrites the same fields, so the last one wins. A missing attribute
	 * or a bad number outside the inner try throws into the outer catch, which stops the rest of
	 * the parse, EVENT included.
	 */
	private void DomParser( String xml )
	{
		InputStream istream;
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 외부 엔티티를 막기 위해 DOCTYPE 선언을 허용하지 않는다.
			try
			{
				// Asks the parser to reject any DOCTYPE; if the feature is unknown, the
				// ParserConfigurationException is ignored and parsing goes on.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			// Encodes the string as UTF-8 bytes for the parser; a null string throws here and ends
			// up in the catch-all.
			istream  = new ByteArrayInputStream( xml.getBytes("utf-8") );

			Document doc = builder.parse(istream);
			Element root = doc.getDocumentElement();
			
			NodeList nodes = root.getElementsByTagName("ANDROID");
			
			int len = nodes.getLength();

			for (int i = 0; i < len; i++) 
			{
				NamedNodeMap Attr = nodes.item(i).getAttributes();

				Node attrNOTICE = Attr.getNamedItem("NOTICE");
				Node attrNOTICE_NUMBER = Attr.getNamedItem("NOTICE_NUMBER");
				Node attrCONTENT = Attr.getNamedItem("CONTENT");
				Node attrCONSTRUCTION = Attr.getNamedItem("CONSTRUCTION");				
				
				Node attrAPPVERSION_MARKET_VER = Attr.getNamedItem("APPVERSION_MARKET_VER");
				Node attrFATAL_MARKET_VER = Attr.getNamedItem("FATAL_MARKET_VER");
				Node attrFATAL_MARKET = Attr.getNamedItem("FATAL_MARKET");
				
				Node attrAPPVERSION_TSTORE_VER = Attr.getNamedItem("APPVERSION_TSTORE_VER");
				Node attrFATAL_TSTORE_VER = Attr.getNamedItem("FATAL_TSTORE_VER");
				Node attrFATAL_TSTORE = Attr.getNamedItem("FATAL_TSTORE");
				
				Node attrNOTICE_SET_NUMBER = Attr.getNamedItem("NOTICE_SET_NUMBER");
				Node attrNOTICE_SET_NUMBER_E = Attr.getNamedItem("NOTICE_SET_NUMBER_E");
				
				
				////////////////// try catch 로 분류 시 ////////////////////////////////////
				
				Node attrAPPVERSION_MARKET = Attr.getNamedItem("APPVERSION_MARKET"); // 실질적으로 실행 시 파싱할 값
				Node attrAPPVERSION_TSTORE = Attr.getNamedItem("APPVERSION_TSTORE"); // 실질적으로 실행 시 파싱할 값
				// This block catches only NumberFormatException, so bad version numbers skip the
				// rest of the block while the flag and notice parsing still run. A value already
				// assigned (for example versionD_M when versionD_T fails) keeps its new value.
				try 
				{
					versionD_M = Integer.parseInt(attrAPPVERSION_MARKET.getNodeValue());
					versionD_T = Integer.parseInt(attrAPPVERSION_TSTORE.getNodeValue());
					
					
					versionDownload_M_String = attrAPPVERSION_MARKET_VER.getNodeValue();
					versionDownload_T_String = attrAPPVERSION_TSTORE_VER.getNodeValue();
					
					versionDownload_MF = Integer.parseInt(versionDownload_M_String.substring(0, 1));
					versionDownload_MS = Integer.parseInt(versionDownload_M_String.substring(2, 3));
					versionDownload_MT = Integer.parseInt(versionDownload_M_String.substring(4, 5));
					versionDownload_M = versionDownload_MF*100	+ versionDownload_MS*10 + versionDownload_MT;
					
					versionDownload_TF = Integer.parseInt(versionDownload_T_String.substring(0, 1));
					versionDownload_TS = Integer.parseInt(versionDownload_T_String.substring(2, 3));
					versionDownload_TT = Integer.parseInt(versionDownload_T_String.substring(4, 5));
					versionDownload_T = versionDownload_TF*100	+ versionDownload_TS*10 + versionDownload_TT;
					
					// "newVersion" stores the packed dotted version for the store this build
					// targets, as chosen by PrefInfos.isTstore.
					Editor edit = prefGeneral.edit();
					if (PrefInfos.isTstore) 
					{
						edit.putInt("newVersion", versionDownload_T);
					}
					else if (!PrefInfos.isTstore) 
					{
						edit.putInt("newVersion", versionDownload_M);
					}
					edit.commit();
				}
				catch (NumberFormatException e) 
				{
				}
				
				////////////////// try catch 로 분류 시 ////////////////////////////////////
				
				
				////////////////// Fatal : boolean 값 결정 ////////////////////////////////////
				
				if (attrFATAL_MARKET.getNodeValue().equals("TRUE")) 
				{
					isFatal_M = true;
				}
				else 
				{
					isFatal_M = false;
				}
				
				if (attrFATAL_TSTORE.getNodeValue().equals("TRUE")) 
				{
					isFatal_T = true;
				}
				else 
				{
					isFatal_T = false;
				}

				if (attrFATAL_MARKET_VER.getNodeValue().equals("TRUE")) 
				{
					isFatal_M_VER = true;
				}
				else 
				{
					isFatal_M_VER = false;
				}
				
				if (attrFATAL_TSTORE_VER.getNodeValue().equals("TRUE")) 
				{
					isFatal_T_VER = true;
				}
				else 
				{
					isFatal_T_VER = false;
				}
				
				
				////////////////// Fatal : boolean 값 결정 ////////////////////////////////////
				
				
				////////////////// 공지 노드 이면 첫번째 자료 불러오기  ////////////////////////////////////
				if (attrNOTICE.getNodeValue().equals("TRUE")) 
				{
					hasNotice = true;
					
					noticeNumber = Integer.parseInt(attrNOTICE_NUMBER.getNodeValue());
					noticeContent = attrCONTENT.getNodeValue();
				}
				else 
				{
					hasNotice = false;
				}
				////////////////// 공지 노드 이면 첫번째 자료 불러오기  ////////////////////////////////////
				
				
				////////////////// 공사중 노드 이면 첫번째 자료 불러오기  ////////////////////////////////////
				if (attrCONSTRUCTION.getNodeValue().equals("TRUE")) 
				{
					isUnderConstruction = true;
				}
				else 
				{
					isUnderConstruction = false;
				}
				////////////////// 공사중 노드 이면 첫번째 자료 불러오기  ////////////////////////////////////
				
				
				////////////////// 공지 세트 번호 비교 시작 ////////////////////
				
				Editor editor = prefGeneral.edit();
				
				// Unlike the version block, a non-numeric value here is not caught locally and
				// ends the whole parse.
				noticeSetNumber = Integer.parseInt(attrNOTICE_SET_NUMBER.getNodeValue());
				noticeSetNumber_e = Integer.parseInt(attrNOTICE_SET_NUMBER_E.getNodeValue());

				
				// A server set number above the local one sets the flag. The local number written
				// back is the unchanged value read in onCreate, and the server's number is stored
				// under "noticeSetNumber" for comparison.
				if (myNoticeSetNumber < noticeSetNumber) 
				{
					isNoticeSet = true;
					editor.putBoolean("isNoticeSet", true);
					editor.putInt("myNoticeSetNumber", myNoticeSetNumber);
					editor.putInt("noticeSetNumber", noticeSetNumber);
				}
				else 
				{
					editor.putBoolean("isNoticeSet", false);
				}
				
				if (myNoticeSetNumber_e < noticeSetNumber_e) 
				{
					isNoticeSet_e = true;
					editor.putBoolean("isNoticeSet_e", true);
					editor.putInt("myNoticeSetNumber_e", myNoticeSetNumber_e);
					editor.putInt("noticeSetNumber_e", noticeSetNumber_e);
				}
				else 
				{
					editor.putBoolean("isNoticeSet_e", false);
				}
								
				editor.commit();
				
				////////////////// 공지 세트 번호 비교 끝 ////////////////////
			}
			
			
			///////////////////////////////////////// 서버에서 받은 EVENT 시작///////////////////////////////
			
			int event_len;
			// When several EVENT elements exist, only the ID and NAME of the last one are kept.
			NodeList Event = root.getElementsByTagName("EVENT");
			event_len = Event.getLength();

			if(event_len > 0)
			{
				String event_id =""; //이벤트 1개,,,
				String event_name = "";
				
				for (int i = 0; i < event_len; i++) 
				{
					NamedNodeMap event = Event.item(i).getAttributes();

					Node attr_event_id = event.getNamedItem("ID");
					Node attr_event_name = event.getNamedItem("NAME");
					
					event_id = attr_event_id.getNodeValue();
					event_name = attr_event_name.getNodeValue();
				}
				
				int current_event_id = prefGeneral.getInt("event_id", 0);
				Editor editor = prefGeneral.edit();
				
				// Example: stored 3 and server 4 give event_isStart true and store 4; on the next
				// launch 4 against 4 gives false, so the flag is true only on the first launch
				// after a new event.
				if(current_event_id < Integer.parseInt(event_id))
				{
					editor.putInt("event_id", Integer.parseInt(event_id));
					editor.putString("event_name", event_name);
					editor.putBoolean("event_isStart", true);
					AdUtils.setLog("LoadingActivity","time_attack","event_isStart : true");
				}
				else
				{
					editor.putBoolean("event_isStart", false);
					AdUtils.setLog("LoadingActivity","time_attack","event_isStart : false");
				}
				
				editor.commit();
				
			}
			///////////////////////////////////////// 서버에서 받은 EVENT 끝 //////////////////////////////
			

		} 
		catch (ParserConfigurationException e1) 
		{
		} 
		catch (UnsupportedEncodingException e) 
		{
		} 
		catch (SAXException e) 
		{
		} 
		catch (Exception e) 
		{
		}

	}
	
		
}
