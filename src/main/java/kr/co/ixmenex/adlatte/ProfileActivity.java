/*
 * Shows another user's profile header above that user's replies in one ListView, and lets the
 * viewer recommend a reply. onCreate fills the header from intent extras, and downloadUserProfile
 * then starts a worker thread that fetches the profile XML and the reply XML. The parsers build
 * display strings and MyReplyUnit objects off the UI thread and hand results back through the
 * shared handler. Replies go into mReplyListBuffer first and are moved into the adapter's list
 * only inside a posted runnable, so the list the adapter reads changes only on the UI thread.
 * Tapping a reply opens a dialog keyed by its ad id; confirming it runs uploadUp, whose result
 * travels through uploadSuccess to mUpComplete.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProfileActivity extends Activity implements View.OnClickListener
{
	SharedPreferences prefGeneral;
	SharedPreferences prefUserPrifile;
	
	String loginUserId;
	
	TextView tvNickname;
	TextView tvIntorduction;
	TextView tvSexAndYears;
	TextView tvJob;
	TextView tvLocation;
	TextView tvMoney;
	
	ProfileImageView profileView = null;
	
	ImageView ivChat;
	
	/**
	 * Profile picture: it is first decoded from the image_path extra, and when that yields nothing
	 * DomParser downloads it. onClick also writes it to a temporary file for the chat screen.
	 */
	Bitmap bitmap;

    /**
     * The one progress dialog on screen at a time; each runnable that ends a request dismisses it,
     * and mNoNetwork and mUpComplete also clear this field.
     */
    ProgressDialog mDialog = null;
    
    ListView listViewReply;
    
    /**
     * This is the same list object the adapter reads as arSrc, so adding to either one adds to
     * both.
     */
    ArrayList<MyReplyUnit> mReplyList = new ArrayList<MyReplyUnit>();
    /**
     * Collects replies parsed on the worker thread until a posted runnable moves them into the
     * adapter's list on the UI thread.
     */
    ArrayList<MyReplyUnit> mReplyListBuffer = new ArrayList<MyReplyUnit>();
    ProfileReplyListAdapter mProfileReplyListAdapter = null;

    /**
     * Index into the reply list, with the header already excluded, of the reply whose dialog was
     * last opened; mUpComplete raises that reply's score on success.
     */
    int selectedPosition = 0;
    /**
     * Result of the last up request: 1 accepted, 0 already recommended, 2 no answer read. It is
     * reset to 2 after every completion, so a failed parse on the next request cannot reuse an old
     * result.
     */
    int uploadSuccess = 2;
    int replyCount = 0;
	
	String otherUserId;
	private Bundle extras;
	
    /**
     * Created with the activity on the main thread, so everything posted to it from worker threads
     * runs on the UI thread and may touch views.
     */
    final Handler handler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.profile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		((TextView) findViewById(R.id.left_text)).setText(R.string.profile);
	
		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserPrifile = getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
		
		// Falls back to the string 0 when no id is stored. The id is compared with the profile
		// owner's id and sent as the giver in uploadUp.
		loginUserId = prefUserPrifile.getString("user_id", "0");

		// The launching intent must carry extras with user_id, user_name and image_path. extras is
		// dereferenced right away and read again later by onClick.
		extras = getIntent().getExtras();		
		otherUserId = extras.getString("user_id");

		listViewReply = (ListView) findViewById(R.id.profile_list);

        View headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_header, null, false);    

        profileView = (ProfileImageView) headerView.findViewById(R.id.profile_img);

        tvNickname = (TextView) headerView.findViewById(R.id.profile_tv_nickname);
        tvIntorduction = (TextView) headerView.findViewById(R.id.profile_tv_introduction);
        tvSexAndYears = (TextView) headerView.findViewById(R.id.profile_tv_sex_years);
        tvJob = (TextView) headerView.findViewById(R.id.profile_tv_job);
        tvLocation = (TextView) headerView.findViewById(R.id.profile_tv_location);
        tvMoney = (TextView) headerView.findViewById(R.id.profile_tv_money);
        
        ivChat = (ImageView) headerView.findViewById(R.id.profile_iv_chat);
        
        // Hides the chat icon when users view their own profile.
        if(loginUserId.equals(otherUserId)) {
        	ivChat.setVisibility(View.GONE);
        }
        
        ivChat.setOnClickListener(this);
        
        // If the file at image_path can't be decoded this stays null, which later tells DomParser
        // to download the picture.
        bitmap = BitmapFactory.decodeFile(extras.getString("image_path"));
        
        profileView.setWidth(80);
        profileView.setHeight(80);
		profileView.setImageBitmap(bitmap);
		tvNickname.setText(extras.getString("user_name"));
		
        // The header is added as non-selectable and before setAdapter, which older ListView
        // versions require for header views.
        listViewReply.addHeaderView(headerView, null, false);

        mProfileReplyListAdapter = new ProfileReplyListAdapter(this, R.layout.profile_reply_content, mReplyList);
        listViewReply.setAdapter(mProfileReplyListAdapter);
        
        // Starts the background fetch only after the adapter is attached, because its completion
        // runnables notify that adapter.
        downloadUserProfile();
        
        listViewReply.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position includes the header view
				selectedPosition = position - 1;
				// The reply's ad id is parsed to an int and used as the dialog id, so each ad gets
				// its own managed dialog; a non-numeric adId makes parseInt throw.
				showDialog(Integer.parseInt(mProfileReplyListAdapter.getItem(position - 1).adId));
			}
		});
	}
	
	/**
	 * Opens the chat screen with the profile owner, passing the bitmap as a temporary file path
	 * rather than the bitmap itself.
	 */
	public void onClick(View v) {
		if(v == ivChat) {
			Intent intent = new Intent(this, MyPageActivityMessageDetail.class);
			intent.putExtra("otheruser_id", otherUserId);
			intent.putExtra("otheruser_nickname", extras.getString("user_name"));
			intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), bitmap));
			intent.putExtra("isFromNewMessageNoti", false);
			startActivity(intent);
		}
	}
 
	/**
	 * Activity caches managed dialogs by id, so this runs once per ad id, and the adId captured
	 * here matches the dialog that showDialog reopens.
	 */
	protected Dialog onCreateDialog(int id) {
		final int adId = id;
		Dialog dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.btn_star_big_on)
			.setTitle(R.string.alert_suggest_selected_copy)
			.setPositiveButton(R.string.alert_recommendations, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					uploadUp(adId);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).create();
		
		dialog.setCanceledOnTouchOutside(true);
		return dialog;	
	}

    /**
     * Sends one up for the given ad from the logged-in user to the profile owner. The request and
     * its parsing run on a new thread. The outcome is stored in uploadSuccess and reported by
     * mUpComplete, or by mNoNetwork when no connection is active; whichever runs dismisses the
     * dialog opened here.
     */
    public void uploadUp(int adId) {
    	
    	mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(false);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.show();
        
        final int tempAdId = adId;
    	
    	final Runnable worker = new Runnable()
    	{
    		public void run()
    		{
    			boolean isNetworkAvailable = false;
    		    ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		    if ((mgr.getActiveNetworkInfo() != null) && (mgr.getActiveNetworkInfo().isConnected()) ) {
    		    	isNetworkAvailable = true;
	        	}

	        	if(isNetworkAvailable) {
	            	String BASE_URL = "http://adserver.example/ad_mobile/ad_reply_upload_up.php?";
	    			
	            	String field_ad_id = "ad_id";
	            	String field_user_id_give = "user_id_give";
	            	String field_user_id_receive = "user_id_receive";
	            	
	            	// Each value is percent-encoded before it is joined. For adId 42, giver u1 and
	            	// receiver u2, the query becomes ad_id=42&user_id_give=u1&user_id_receive=u2.
	            	String url_ad_id = "" + tempAdId;
	            	String url_user_id_give = "" + loginUserId;
	            	String url_user_id_receive = "" + otherUserId;
	            	
	            	String encoded_field_ad_id = Uri.encode(url_ad_id);
	            	String encoded_field_user_id_give = Uri.encode(url_user_id_give);
	            	String encoded_field_user_id_receive = Uri.encode(url_user_id_receive);
	            	
	            	String uploadUrl = BASE_URL +
							field_ad_id + "=" + encoded_field_ad_id +
							"&" + field_user_id_give + "=" + encoded_field_user_id_give +
							"&" + field_user_id_receive + "=" + encoded_field_user_id_receive;
	
	            	String xmlString = AdUtils.DownloadHtml(uploadUrl);
	        		DomParserUploadCheck(xmlString);

	        		// Posted even when the download or parse failed; mUpComplete then finds
	        		// uploadSuccess still at 2 and shows the network error.
	        		handler.post(mUpComplete);
	    		}
	        	else {	
	    			handler.post(mNoNetwork);
	    		}
    		}
    	};
    	Thread t = new Thread(worker);
    	t.start();
    }   
	
	/**
	 * Shared by both requests: it reports the missing connection and closes whichever progress
	 * dialog is showing.
	 */
	final Runnable mNoNetwork = new Runnable()
	{
		public void run()
		{
			Toast.makeText(ProfileActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			mDialog.dismiss();
			mDialog = null;
		}
	};
	
    /**
     * Runs on the UI thread after an up request. On success the score is raised only locally, at
     * selectedPosition, and the redraw below shows it. The buffer flush changes nothing when the
     * buffer is already empty.
     */
    final Runnable mUpComplete = new Runnable()
    {
        public void run()
        {
        	if (uploadSuccess == 1) {
				Toast.makeText(ProfileActivity.this, R.string.recommendations_completed, Toast.LENGTH_SHORT).show();
				mProfileReplyListAdapter.getItem(selectedPosition).score++;
        	} else if (uploadSuccess == 0) {
				Toast.makeText(ProfileActivity.this, R.string.already_been_recommended, Toast.LENGTH_SHORT).show();
        	} else {
				Toast.makeText(ProfileActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
        	}
            mProfileReplyListAdapter.arSrc.addAll(mReplyListBuffer);
			mReplyListBuffer.clear();
			mProfileReplyListAdapter.notifyDataSetChanged();
			uploadSuccess = 2;
        	mDialog.dismiss();
        	mDialog = null;
        }
    };
    
	/**
	 * Fetches the profile and then the reply list, in that order, on one worker thread. The
	 * non-cancelable dialog stays until mMakeReplyListComplete or mNoNetwork runs. DomParser posts
	 * its own header updates, so the header can fill in before the replies appear.
	 */
	private void downloadUserProfile()
	{
		mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(false);
        mDialog.setMessage(getString(R.string.please_wait));
        mDialog.setCancelable(false);
        mDialog.show();
		
    	final Runnable downloader = new Runnable()
    	{
    		public void run()
    		{
    			boolean isNetworkAvailable = false;
    		    ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		    if ((mgr.getActiveNetworkInfo() != null) && (mgr.getActiveNetworkInfo().isConnected()) ) {
    		    	isNetworkAvailable = true;
	        	}
        		
    			if(isNetworkAvailable) {
    				String addr = "http://adserver.example/ad_mobile/ad_user.php?user_id=" + otherUserId;					
    				String xmlString = AdUtils.DownloadHtml(addr);
    				DomParser(xmlString);

    				// The reply request runs even when the profile parse failed, since DomParser
    				// catches its own errors.
    				xmlString = AdUtils.DownloadHtml("http://adserver.example/ad_mobile/ad_myreply.php?user_id=" + otherUserId);
    				DomParserReply(xmlString);
    				
    				handler.post(mMakeReplyListComplete);
            	}
            	else {	
        			handler.post(mNoNetwork);
            	}
    		}
    	};
    	Thread t = new Thread(downloader);
    	t.start();
	}
	
    /**
     * Runs on the worker thread: it parses the first USER element, turns its attributes into
     * display strings and posts the text updates to the UI thread. Attributes are read by position
     * in the attribute map, not by name, so the server's attribute order decides which value lands
     * in which field. Any exception, such as a missing USER element, ends the method silently and
     * leaves the header text as it was.
     */
    private void DomParser(String xml)
	{
	   DocumentBuilderFactory factory;
	   DocumentBuilder builder;
	   InputStream istream;
	   Document doc;
	   Element root;
	  
	   try
	   {
	    factory = DocumentBuilderFactory.newInstance();
	    builder = factory.newDocumentBuilder();
	    istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
	    doc = builder.parse(istream);
	    root = doc.getDocumentElement();
	    
	    NodeList nodes = root.getElementsByTagName("USER");
	    
		String sex;
		String years;
		String introduction;
		String job;
		String location;
		String ranking;
		String imgPath;
		String imageUrl;
	    
        NamedNodeMap Attr = nodes.item(0).getAttributes();
        Node attrMONEY_REMAIN = Attr.item(7);
        Node attrINTORDUCTION = Attr.item(8);
        Node attrSEX = Attr.item(9);
        Node attrYEARS = Attr.item(10);
        Node attrLOCATION1 = Attr.item(11);
        Node attrJOB = Attr.item(13);
        Node attrIMAGE = Attr.item(14);
        Node attrRANKING = Attr.item(15);
        Node attrPRIVATE = Attr.item(16);
		         
  	    String[] arrayLocation = getResources().getStringArray(R.array.location_korea);
  	    // Server indices count from 1, and 0 is bumped to 1, so both 0 and 1 pick the first entry
  	    // and index n reads entry n-1. The job index follows the same rule.
  	    int indexLocation = Integer.valueOf(attrLOCATION1.getNodeValue());
  	    if(indexLocation == 0)
  	    	indexLocation++;
		String[] arrayJob = getResources().getStringArray(R.array.jobs);
	    int indexJob = Integer.valueOf(attrJOB.getNodeValue());
  	    if(indexJob == 0)
  	    	indexJob++;

  	    location = arrayLocation[indexLocation-1];
	    introduction = attrINTORDUCTION.getNodeValue();
	    if(attrSEX.getNodeValue().equals("M")) {
	    	sex = getString(R.string.male);
	    }else {
	    	sex = getString(R.string.female);
	    }
	    years = String.format(getString(R.string.years), attrYEARS.getNodeValue());
	    job = arrayJob[indexJob-1];
	    // Money and ranking share one line: the formatted money, then the formatted rank in
	    // brackets.
	    ranking = String.format(getString(R.string.won), attrMONEY_REMAIN.getNodeValue()) + " (" + String.format(getString(R.string.ranking), attrRANKING.getNodeValue()) + ")";

	    // privacy bit flags: 16 ranking, 8 location, 4 job, 2 years, 1 sex
	    int pms = Integer.parseInt(attrPRIVATE.getNodeValue());
	    // Subtracting each flag after testing it makes these comparisons act as bit tests for
	    // values 0 to 31. For example, 21 hides ranking (21-16=5), skips location, hides job
	    // (5-4=1), skips years and hides sex.
	    if(pms > 15) {
	    	ranking  = "(" + getString(R.string.private_) + ")";
	    	pms -= 16;
	    }
	    	
	    if(pms > 7) {
	    	location = "(" + getString(R.string.private_) + ")";
	    	pms -= 8;
	    }
	    	
	    if(pms > 3) {
	    	job = "(" + getString(R.string.private_) + ")";
	    	pms -= 4;
	    }
	    	
	    if(pms > 1) {
	    	years = "(" + getString(R.string.private_) + ")";
	    	pms -= 2;
	    }
	    	
	    if(pms > 0) {
	    	sex = "(" + getString(R.string.private_) + ")";
	    	pms -= 1;
	    }
	    	
	    // The picture is downloaded only when the extras gave no decodable file; any exception
	    // during the download falls back to the bundled placeholder.
	    if(bitmap == null) {
            imgPath = attrIMAGE.getNodeValue();
            imageUrl = "http://adserver.example/ad_mobile/img_user_profile/" + imgPath;
            
	        try {
	            URL url = new URL(imageUrl);
	            InputStream in = url.openStream();
	            bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
	            in.close();
	        } catch (Exception e) {
	        	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
	        }
	            
	        // Views are touched only inside posted runnables, because this method runs off the UI
	        // thread.
	        handler.post(new Runnable() {
	        	public void run() {
	        		profileView.setImageBitmap(bitmap);	        		
	        	}
	        });
	    }	    
	    
	    // Copied into final locals so that the posted runnable can capture them.
	    final String finalLocation = location;
	    final String finalIntroduction = introduction;
	    final String finalSex = sex;
	    final String finalYears = years;
	    final String finalJob = job;
	    final String finalRanking = ranking;
	    
        handler.post(new Runnable() {
        	public void run() {
        		tvIntorduction.setText(finalIntroduction);
        		tvSexAndYears.setText(finalSex + " / " + finalYears);
        		tvJob.setText(finalJob);
        		tvLocation.setText(finalLocation);
        		tvMoney.setText(finalRanking);
        		
        	    mProfileReplyListAdapter.notifyDataSetChanged();
        	}
        });

	   }
	   catch (Exception e)
	   {
	   }
	}
	
    /**
     * Turns each REPLY element into a MyReplyUnit, reading its six attributes by position, and
     * appends it to mReplyListBuffer for mMakeReplyListComplete to publish. Each reply's thumbnail
     * is found or downloaded on this worker thread, with the bundled default image as the
     * fallback. A failure on one element, such as a non-numeric score, ends the loop but keeps the
     * replies already buffered.
     */
    private void DomParserReply(String xml)
	{
	   DocumentBuilderFactory factory;
	   DocumentBuilder builder;
	   InputStream istream;
	   Document doc;
	   Element root;
	  
	   try
	   {
	    factory = DocumentBuilderFactory.newInstance();
	    builder = factory.newDocumentBuilder();
	    istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
	    doc = builder.parse(istream);
	    root = doc.getDocumentElement();
	    
	    NodeList nodes = root.getElementsByTagName("REPLY");
	    
	    int len = nodes.getLength();
	    replyCount = len;
	    
	    for (int i = 0; i< len; i++) {
	    	
	        NamedNodeMap Attr = nodes.item(i).getAttributes();
	         
	        Node attrID = Attr.item(0);
	        Node attrTITLE = Attr.item(1);
	        Node attrIMAGE = Attr.item(2);
	        Node attrDATE = Attr.item(3);
	        Node attrSCORE = Attr.item(4);
	        Node attrCONTENT = Attr.item(5);
	          
	        MyReplyUnit myReplyUnit = new MyReplyUnit(attrID.getNodeValue(), attrTITLE.getNodeValue(), 
	        		attrIMAGE.getNodeValue(), attrDATE.getNodeValue(), Integer.valueOf(attrSCORE.getNodeValue()), attrCONTENT.getNodeValue());
	        
	    	String pathName = checkImageExists(myReplyUnit.imageName);
	    	if(pathName != null) {
	    		myReplyUnit.bitmap = BitmapFactory.decodeFile(pathName);
	    	}else {
	    		myReplyUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_default);
	    	}
	    	
	    	mReplyListBuffer.add(myReplyUnit);
	    }
	   }
	   catch (Exception e)
	   {
	   }
	}
    
    /**
     * Reads the first attribute of the first REPLY element: TRUE sets uploadSuccess to 1 and FALSE
     * sets it to 0. Any other value, or any parse failure, leaves it at 2.
     */
    public void DomParserUploadCheck(String xml)
	{
	   DocumentBuilderFactory factory;
	   DocumentBuilder builder;
	   InputStream istream;
	   Document doc;
	   Element root;
	   Node node;

	   try
	   {
	    factory = DocumentBuilderFactory.newInstance();
	    builder = factory.newDocumentBuilder();
	    istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
	    doc = builder.parse(istream);
	    root = doc.getDocumentElement();

	    NodeList nodes = root.getElementsByTagName("REPLY");
	    node = nodes.item(0);
        NamedNodeMap Attr = node.getAttributes();
        Node attrFLAG = Attr.item(0);
	    if(attrFLAG.getNodeValue().equals("TRUE")) {
	    	uploadSuccess = 1;
	    }else if(attrFLAG.getNodeValue().equals("FALSE")){
	    	uploadSuccess = 0;
	    }
	   }
	   catch (Exception e)
	   {
	   }           
	}
	
	/**
	 * Moves the buffered replies into the adapter's list on the UI thread, redraws the list and
	 * closes the loading dialog.
	 */
	final Runnable mMakeReplyListComplete = new Runnable()
	{
	    public void run()
	    {
            mProfileReplyListAdapter.arSrc.addAll(mReplyListBuffer);
			mReplyListBuffer.clear();
			mProfileReplyListAdapter.notifyDataSetChanged();
	    	
	    	mDialog.dismiss();
	    }
	};
	
	/**
	 * Returns the local path of an ad thumbnail in the app-private ad_thumbnail directory,
	 * downloading the file first when it is missing, or null when it can't be provided. For
	 * imgName a.jpg, the path is that directory followed by /a.jpg.
	 */
	private String checkImageExists(String imgName)
	{
		File myDir = getDir("ad_thumbnail", Context.MODE_PRIVATE);
		String path = myDir.getAbsolutePath() + "/" + "";
		String imageurl = "http://adserver.example/ad_mobile/img_ad_thumbnail/";
		String thisImageUrl;
		
		thisImageUrl = imageurl + imgName;
		path = path + imgName;
			
		File file = new File(path);
		try {
			// A name whose resolved path falls outside the thumbnail directory, for example one
			// containing ../, yields null; this check runs before any download.
			if (!file.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		if (!file.exists()) {
			
			// A failed download returns null, so the caller shows the default image instead.
			if (AdUtils.DownloadImage(thisImageUrl, path) == false) {
				path = null;
			}
		}
		return path;
	}
	
}
