/*
 * Lists the logged-in user's event replies. onCreate shows a non-cancelable progress dialog and
 * starts makeReplyList, whose worker thread downloads XML for the stored user_id. DomParser turns
 * each REPLY element into a MyReplyUnit with a thumbnail bitmap in myReplyListBuffer.
 * mMakeReplyListComplete then runs on the UI thread, moves the buffer into the adapter's list,
 * refreshes the view and dismisses the dialog, so the worker never touches the list the adapter
 * reads. When there are no replies, a dialog finishes the activity; tapping a row opens
 * MyPageActivityMyReplyRecomm for that ad_id.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyPageActivityMyReply extends Activity {	
	
	MyReplyListAdapter myReplyListAdapter;
	ArrayList<MyReplyUnit> myReplyList = new ArrayList<MyReplyUnit>();
	/**
	 * Filled only by the worker thread and emptied on the UI thread after being copied into the
	 * adapter.
	 */
	ArrayList<MyReplyUnit> myReplyListBuffer = new ArrayList<MyReplyUnit>();
	ProgressDialog mDialog = null;	
	SharedPreferences prefGeneral, prefUserProfile;
	String loginUserId;
	/**
	 * Set to the number of REPLY nodes before they are parsed, so it counts nodes even if a later
	 * item fails; it stays 0 if download or parsing fails earlier.
	 */
	int replyCount = 0;
	
	Handler handler = new Handler();
	
	final Runnable mNoNetwork = new Runnable() {
		public void run() {			
			Toast.makeText(MyPageActivityMyReply.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			mDialog.dismiss();			
		}
	};
	
	final Runnable mMakeReplyListComplete = new Runnable() {
		public void run() {		
			// An empty result or an early parse failure both open the empty-history dialog, but
			// the list is still refreshed below.
			if (replyCount == 0) {
				showDialog(0);
			}
			
			myReplyListAdapter.arSrc.clear();
			myReplyListAdapter.arSrc.addAll(myReplyListBuffer);
			myReplyListBuffer.clear();
			
			myReplyListAdapter.notifyDataSetChanged();
			
			mDialog.dismiss();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		
		// Shown before the worker starts so both outcome runnables find it; setCancelable(false)
		// keeps back from dismissing it while loading.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.setCancelable(false);
		mDialog.show();			
		
		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		// Defaults to "0" when no user id is stored, and that value is still sent in the request.
		loginUserId = prefUserProfile.getString("user_id", "0");
		
		ListView list = new ListView(this);
		myReplyListAdapter = new MyReplyListAdapter (this, R.layout.profile_reply_content, myReplyList);
		list.setAdapter(myReplyListAdapter);
		list.setOnItemClickListener(new ListView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Intent intent = new Intent(MyPageActivityMyReply.this, MyPageActivityMyReplyRecomm.class);
				
				// position indexes arSrc, which after the swap holds exactly the rows on screen.
				intent.putExtra("ad_id", myReplyListAdapter.arSrc.get(position).adId);
				MyPageActivityMyReply.this.startActivity(intent);
			}
		});
	    
		makeReplyList();
		
		// Must come before setContentView; the custom title layout is applied by setFeatureInt
		// afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(list);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		TextView title = (TextView) findViewById(R.id.left_text);
		title.setText(R.string.my_event_participation_history);	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {	
		// Both the confirm button and back cancellation finish the activity, since an empty
		// history has nothing to show.
		case 0: 
			dialog = new AlertDialog.Builder(MyPageActivityMyReply.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alarm)
					.setMessage(R.string.event_participation_is_not_history)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dialog, int whichButton) {									
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {						
						@Override
						public void onCancel(DialogInterface dialog) {							
							finish();
						}
					})
					.create();
			break;
		}
		return dialog;
	}
	
	private void makeReplyList() {
		new Thread(new Runnable() {
			public void run() {
				String addr = "";					
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);		
				// 네트워크 상태 체크
				if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
					addr = "http://api.example/ad_mobile/ad_myreply.php";
					addr += "?user_id=" + loginUserId;     					
					String xmlString = AdUtils.DownloadHtml(addr);
					DomParser(xmlString);
					// Posted once DomParser returns, whether or not parsing succeeded.
					handler.post(mMakeReplyListComplete);
				} else {
					// 네트워크가 접속되어 있지 않음
					handler.post(mNoNetwork);
				}						
			}
		}).start();	
	}
	
	/**
	 * Runs on the worker thread and adds units to myReplyListBuffer only; exceptions end parsing
	 * silently, and units already added stay in the buffer and are shown.
	 */
	private void DomParser(String xmlString) {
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
		   
		    NodeList nodes = root.getElementsByTagName("REPLY");
		    int len = nodes.getLength();
		    replyCount = len;
		    for (int i=0; i<len; i++) {
		    	// Each REPLY needs at least six attributes, read by index as id, title, image,
		    	// date, score and content. The score must be an integer string; otherwise the
		    	// exception stops the loop.
		    	NamedNodeMap Attr = nodes.item(i).getAttributes();
		    	Node attrID = Attr.item(0);
		        Node attrTITLE = Attr.item(1);
		        Node attrIMAGE = Attr.item(2);
		        Node attrDATE = Attr.item(3);		        		                
		        Node attrSCORE = Attr.item(4);
		        Node attrCONTENT = Attr.item(5);
		        MyReplyUnit myReplyUnit = new MyReplyUnit	(attrID.getNodeValue(),
								        							attrTITLE.getNodeValue(),
								        							attrIMAGE.getNodeValue(),
								        							attrDATE.getNodeValue(),
								        							Integer.valueOf(attrSCORE.getNodeValue()),
								        							attrCONTENT.getNodeValue()
								        							);
		        
		        // Image loading runs here on the worker, so thumbnail downloads do not block the
		        // UI thread.
		        String pathName = checkImageExists(myReplyUnit.imageName);
		        if (pathName != null) {
		        	myReplyUnit.bitmap = BitmapFactory.decodeFile(pathName);
		        } else {
		        	// Falls back to the bundled default when the name is rejected or the download
		        	// fails.
		        	myReplyUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_default);
		        }
		                            
		        myReplyListBuffer.add(myReplyUnit);
		    }
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Returns a path inside the private ad_thumbnail directory, downloading the file when it is
	 * absent. It returns null when the name resolves outside that directory, for example
	 * "../x.png", or when the download fails.
	 */
	private String checkImageExists(String imgName) {
		String path;
		File myDir = getDir("ad_thumbnail", Context.MODE_PRIVATE);
		path = myDir.getAbsolutePath() + "/";
		path += imgName;
		
		if (!isInsideDir(myDir, new File(path))) {
			return null;
		}
		
		if (!(new File(path)).exists()) {
			String imageurl = "http://api.example/ad_mobile/img_ad_thumbnail/";
			String thisImageUrl = imageurl + imgName;
			if (!AdUtils.DownloadImage(thisImageUrl, path)) {
				path = null;
			}										
		}
		
		return path;
	}
	
	private boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling directory whose name merely starts with the
			// same text from passing the prefix test.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so no file is read or downloaded.
			return false;
		}
	}
}
