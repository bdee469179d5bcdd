/*
 * Shows a list of ads under a rotating text banner. On every start it clears the lists and starts
 * a background thread. That thread downloads the banner lines and an XML ad list, builds one
 * AdClass with a thumbnail bitmap per ad element, and fills two buffers. Results go back to the UI
 * thread through handler. There mMakeListSuccess copies the buffers into the arSrc lists of two
 * AdListAdapters, which sit inside one SeparatedListAdapter. Tapping a row opens AdActivityChoice
 * with the ad's fields. onDestroy deletes cached thumbnail and detail files that neither adapter
 * still lists. mDialog is the progress dialog shared by the start, refresh and result paths.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.ixmenex.adlatte.service.MessageService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Lifecycle order matters here. onCreate builds the switcher and adapters once, onStart reloads
 * the lists on every start, onResume starts the banner loop and onPause stops it.
 */
public class AdActivity extends Activity {	
	AdListAdapter targetAdapter, nonTargetAdapter;
	ArrayList<AdClass> adTargetList = new ArrayList<AdClass>();
	ArrayList<AdClass> adNonTargetList = new ArrayList<AdClass>();
	/**
	 * These buffers are filled on the worker thread by DomParser and read only by
	 * mMakeListSuccess. They must be cleared before each makeAdLists call, or every ad would be
	 * listed twice.
	 */
	ArrayList<AdClass> adTargetListBuffer = new ArrayList<AdClass>();
	ArrayList<AdClass> adNonTargetListBuffer = new ArrayList<AdClass>();
	SharedPreferences prefGenaral;
	SharedPreferences prefUserProfile;
	
	SeparatedListAdapter unionAdapter;
	/**
	 * Created by onStart or the refresh menu item. Whichever result runnable runs first dismisses
	 * it and sets it to null, so the null check keeps the others from dismissing it again.
	 */
	ProgressDialog mDialog = null;
	
	/**
	 * When false, DomParser drops every ad whose ISTSTORE attribute is "1".
	 */
	boolean isTstoreYN = false;
	
	/** 배너 관련 **/
	// 배너 문구 인덱스
	int mAdIdx = 0;
	// 배너 문구 목록
	ArrayList<String> arrAd = new ArrayList<String>();
	// 광고 리스트가 첫번째인지 아닌지 확인
	int ad_first = 0;
	// 배너 문구 표시
	TextSwitcher switcher;
	
	// 타임어택 이벤트 
	boolean event_isStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_main);
		
		// Must be set before any DomParser run reads it. onCreate always precedes onStart, so this
		// holds.
		isTstoreYN = isTstoreYN();
	
		// 광고 표시창
		switcher = new TextSwitcher(AdActivity.this);
		switcher.setInAnimation(this, R.anim.viewdown);
		switcher.setOutAnimation(this, R.anim.viewup);
		// The factory must be set before the first setText, because the switcher builds its two
		// child views through makeView.
		switcher.setFactory(mFactory);	
		
		prefGenaral = getSharedPreferences("GeneralInfo", Context.MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
	
		nonTargetAdapter = new AdListAdapter(this, R.layout.ad_content, adNonTargetList);
		targetAdapter = new AdListAdapter(this, R.layout.ad_content, adTargetList);
		
		unionAdapter = new SeparatedListAdapter(this);
        // Both sections are added here with empty adapters. mMakeListSuccess adds its own sections
        // with the two adapters paired the other way round.
        unionAdapter.addSection(String.format(getString(R.string.advertisement_right_for_me), null), nonTargetAdapter);
        // Falls back to the default_user string when no nickname is stored.
        String user_nicname = prefUserProfile.getString("user_nickname", getString(R.string.default_user));
        unionAdapter.addSection(String.format(getString(R.string.advertisement_will_not_save), user_nicname), targetAdapter);
        ListView mListView = (ListView) findViewById(R.id.lv_ad_main);
        
        
        // The header goes in before setAdapter, since older platform versions reject addHeaderView
        // after an adapter is set.
        mListView.addHeaderView(switcher);
        mListView.setAdapter(unionAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			// The banner header takes ListView position 0, so subtracting one gives the index
    			// into unionAdapter. A tap on the header gives -1 and is ignored.
    			position -= 1;	//헤더 뷰 추가로 인해
    			if (position < 0) return; // the banner header

    			// AdActivityChoice 로 인텐트 날려줌
    			Intent i = new Intent(AdActivity.this, AdActivityChoice.class);
    			// The ad travels as separate extras, not as one object, so a new AdClass field
    			// that AdActivityChoice needs must get its own putExtra here.
    			i.putExtra("ad_id", ((AdClass) unionAdapter.getItem(position)).id);
    			i.putExtra("ad_type", ((AdClass) unionAdapter.getItem(position)).adType);
    			i.putExtra("website_type", ((AdClass) unionAdapter.getItem(position)).websiteType);
    			i.putExtra("is_target", ((AdClass) unionAdapter.getItem(position)).isTarget);
    			i.putExtra("seen_or_not", ((AdClass) unionAdapter.getItem(position)).seenOrNot);
    			i.putExtra("title", ((AdClass) unionAdapter.getItem(position)).title);
    			i.putExtra("gift", ((AdClass) unionAdapter.getItem(position)).gift);
    			i.putExtra("money1", ((AdClass) unionAdapter.getItem(position)).money1);
    			i.putExtra("money1Deadline", ((AdClass) unionAdapter.getItem(position)).money1Deadline);
    			i.putExtra("money2", ((AdClass) unionAdapter.getItem(position)).money2);
    			i.putExtra("explain", ((AdClass) unionAdapter.getItem(position)).explain);
    			i.putExtra("isQuiz", ((AdClass) unionAdapter.getItem(position)).isQuiz);
    			i.putExtra("quiz", ((AdClass) unionAdapter.getItem(position)).quiz);
    			i.putExtra("ans1", ((AdClass) unionAdapter.getItem(position)).ans1);
    			i.putExtra("ans2", ((AdClass) unionAdapter.getItem(position)).ans2);
    			i.putExtra("ans3", ((AdClass) unionAdapter.getItem(position)).ans3);
    			i.putExtra("ans4", ((AdClass) unionAdapter.getItem(position)).ans4);
    			i.putExtra("ans5", ((AdClass) unionAdapter.getItem(position)).ans5);
    			i.putExtra("ansCorrect", ((AdClass) unionAdapter.getItem(position)).ansCorrect);
    			i.putExtra("total_uv", ((AdClass) unionAdapter.getItem(position)).totalUV);
    			i.putExtra("limit_uv", ((AdClass) unionAdapter.getItem(position)).limitUV);
    			i.putExtra("img_name_detail_1", ((AdClass) unionAdapter.getItem(position)).imgNameDetail_1);
    			i.putExtra("img_name_detail_2", ((AdClass) unionAdapter.getItem(position)).imgNameDetail_2);
    			i.putExtra("img_name_detail_3", ((AdClass) unionAdapter.getItem(position)).imgNameDetail_3);
    			i.putExtra("img_name_detail_4", ((AdClass) unionAdapter.getItem(position)).imgNameDetail_4);
    			i.putExtra("img_name_detail_5", ((AdClass) unionAdapter.getItem(position)).imgNameDetail_5);
    			i.putExtra("img_name_coupon", ((AdClass) unionAdapter.getItem(position)).imgNameCoupon);
    			i.putExtra("img_name_thumbnail", ((AdClass) unionAdapter.getItem(position)).imgNameThumbnail);
    			i.putExtra("movie_url", ((AdClass) unionAdapter.getItem(position)).movieURL);
    			i.putExtra("app_id", ((AdClass) unionAdapter.getItem(position)).app_id);
    			
    			startActivity(i);
    		}
    	});
		
        mListView.setBackgroundResource(R.drawable.background_tile);
        
        // 타임어택 이벤트
        long resmills=Long.parseLong("1316760701929");
        SimpleDateFormat sdf_res = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String resTime= sdf_res.format(new Date(resmills));
        AdUtils.setLog("AdActivity", "adlatte", "resTime :::::: "+resTime);
        
        // Reads the same GeneralInfo file as prefGenaral. When the flag is set,
        // AdActivityTimeAttack opens on top of this screen straight after creation.
        event_isStart = getSharedPreferences("GeneralInfo", Context.MODE_PRIVATE).getBoolean("event_isStart", false);
        if(event_isStart)
    	{
    		startActivity(new Intent(this, AdActivityTimeAttack.class));
    	}
	}
	
	// ======================== 배너 관련 =======================
	final Handler mHandler_banner = new Handler();
	ViewSwitcher.ViewFactory mFactory = new ViewSwitcher.ViewFactory() {
		public View makeView() {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View ad_bnr_text = inflater.inflate(R.layout.ad_banner_text, null);
			TextView tv_ad_banner = (TextView) ad_bnr_text.findViewById(R.id.tv_ad_banner);
			// Selecting the TextView lets it scroll when its layout uses marquee ellipsizing.
			tv_ad_banner.setSelected(true);

			return tv_ad_banner;
		}
	};
	/**
	 * One turn of the rotation. It schedules itself again every 13 seconds only while there is
	 * more than one line, so with zero or one line it runs once and stops.
	 */
	final Runnable mBanner = new Runnable() {
		public void run() {
			
			
			if (ad_first == 0) {
					mAdIdx = 0;
					ad_first++;
			}else{
	
				// With 3 lines the index goes 0, 1, 2, 0. If a reload leaves 2 lines while mAdIdx
				// is 2, the test 2 >= 1 sends it back to 0 instead of reading past the end.
				mAdIdx = mAdIdx >= (arrAd.size()-1) ? 0 : mAdIdx + 1; // a reload may have shortened the list
	
			}

			// setText 부분
			if (arrAd.size() > 0) {
				// Each setText swaps to the other child view and plays the viewdown and viewup
				// animations.
				switcher.setText(arrAd.get(mAdIdx));
			} else {
				switcher.setText("");
			}

			if (arrAd.size() > 1)
				mHandler_banner.postDelayed(mBanner, 13000); // 13초후 다시 실행

		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// Removes every pending mBanner post, so the rotation stops while the screen is hidden.
		// onResume restarts it.
		mHandler_banner.removeCallbacksAndMessages(null);
	}
	@Override
	public void onStart() {
		super.onStart();
		
        mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(String.format(getString(R.string.please_wait), null));
		// Cancelable, so the user can dismiss the dialog while the download is still running.
		mDialog.setCancelable(true);
		mDialog.show();
		
		// All four lists are emptied so that the reload rebuilds both sections from scratch.
		adTargetListBuffer.clear();
		adNonTargetListBuffer.clear();
		targetAdapter.arSrc.clear();
		nonTargetAdapter.arSrc.clear();
		unionAdapter.clear();
		
        // Returns at once. The lists arrive later through handler.
        makeAdLists();
        
        // Starting an already running service only delivers another start command to it.
        refreshNoti();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the first turn is posted here. Later turns are scheduled by mBanner itself.
		mHandler_banner.postDelayed(mBanner, 1000); // 1초후 	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// 현재 목록에 없는 썸네일과 디테일 파일들을 찾아서 지워줌
		// 썸네일
		File myDir = getDir("ad_thumbnail", MODE_PRIVATE);
		// The cleanup collects every file name in ad_thumbnail, drops each name still used as
		// imgNameThumbnail by either adapter, and deletes what is left.
		String dirPath = myDir.getAbsolutePath() + "/";
		File file = new File(dirPath);	
		String[] fileStringList = file.list();
		ArrayList<String> fileStringArrayList = new ArrayList<String>();
		for(int i=0; i<fileStringList.length; i++)
			fileStringArrayList.add(fileStringList[i]);
		for(int i=0; i<nonTargetAdapter.getCount(); i++)
			fileStringArrayList.remove(nonTargetAdapter.arSrc.get(i).imgNameThumbnail);
		for(int i=0; i<targetAdapter.getCount(); i++)
			fileStringArrayList.remove(targetAdapter.arSrc.get(i).imgNameThumbnail);
		for(int i=0; i<fileStringArrayList.size(); i++)
			new File(dirPath, fileStringArrayList.get(i)).delete();
			
		// 자세히 보기
		File myDir2 = getDir("ad_detail", MODE_PRIVATE);
		String dirPath2 = myDir2.getAbsolutePath() + "/";
		File file2 = new File(dirPath2);	
		String[] fileStringList2 = file2.list();
		ArrayList<String> fileStringArrayList2 = new ArrayList<String>();
		for(int i=0; i<fileStringList2.length; i++)
			fileStringArrayList2.add(fileStringList2[i]);
		for(int i=0; i<nonTargetAdapter.getCount(); i++)
			fileStringArrayList2.remove(""+nonTargetAdapter.arSrc.get(i).id);
		for(int i=0; i<targetAdapter.getCount(); i++)
			fileStringArrayList2.remove(""+targetAdapter.arSrc.get(i).id);
		for(int i=0; i<fileStringArrayList2.size(); i++)
		{
			// listFiles goes only one level deep, so only plain files directly inside the folder
			// are removed before the folder itself.
			File[] file2Files = (new File(dirPath2 + fileStringArrayList2.get(i) + "/")).listFiles();
			for(File file2File : file2Files)
				file2File.delete();
			new File(dirPath2, fileStringArrayList2.get(i)).delete();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only menu item, and its id is Menu.FIRST, which itemCallback treats as
		// refresh.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, getString(R.string.refresh)).setIcon(R.drawable.ic_menu_refresh);
		
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Falls through to the default handling whenever itemCallback does not claim the item.
		return itemCallback(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only for the refresh item. It repeats onStart's reload but empties
	 * unionAdapter.sections directly before mMakeListSuccess adds both sections again.
	 */
	private boolean itemCallback(MenuItem item) {
		
		boolean result = false;
		switch(item.getItemId()) {
			case Menu.FIRST :
				{
					mDialog = new ProgressDialog(this);
					mDialog.setIndeterminate(false);
					mDialog.setMessage(getString(R.string.please_wait));
					mDialog.show();
					
					adTargetListBuffer.clear();
					adNonTargetListBuffer.clear();
					targetAdapter.arSrc.clear();
					nonTargetAdapter.arSrc.clear();
					unionAdapter.sections.clear();
					
			        makeAdLists();
					result = true;
				}
				break;
		}


		return result;
	}
	
	/**
	 * Created on the UI thread, so runnables posted to it from the worker thread run there. Every
	 * change to the adapters and the dialog goes through it.
	 */
	final Handler handler = new Handler();
	public void makeAdLists()
	{	
		// Downloads, XML parsing, thumbnail downloads and bitmap decoding all run on this worker
		// thread. It ends by posting exactly one result runnable, or more if both parsers fail.
		new Thread(new Runnable() {
            public void run() {
            	ConnectivityManager mgr = (ConnectivityManager)(getSystemService (Context.CONNECTIVITY_SERVICE));
        		// Without a connected active network nothing is fetched, and mNoNetwork shows the
        		// error.
        		if( mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected() ){
	            	try { 
	        			String addr_banner = "http://adserver.example/ad_mobile/ad_banner.php";
	        			String xmlString_banner = AdUtils.DownloadHtml(addr_banner);
	        			// DomParserBanner catches its own errors and posts mMakeListFail, then
	        			// returns normally, so the ad list is still downloaded after a bad banner
	        			// reply.
	        			DomParserBanner(xmlString_banner);
	        			// the banners are in: show them now, whether or not the first turn found none
	        			mHandler_banner.removeCallbacks(mBanner);
	        			ad_first = 0;
	        			mHandler_banner.post(mBanner);
	        			
	        			// The id defaults to "0" when none is stored and is sent as the user_id
	        			// query parameter.
	        			String loginUserId=prefUserProfile.getString("user_id","0");
	
	            		String addr = "http://adserver.example/ad_mobile/ad_list_plus.php?user_id="
	            					   +loginUserId;
	            					   
	            		String xmlString = AdUtils.DownloadHtml(addr);
	            		DomParser(xmlString);
	        		}
	            	catch(Exception e){
	        			handler.post(mNoNetwork);
	        		}
        		}
        		else
        			handler.post(mNoNetwork);
            }
        }).start();
	}

	
	/**
	 * Collects the text of every BANNER_ANDROID element below the root, in document order, into
	 * arrAd. The list is cleared only after parsing succeeds, so malformed XML keeps the old
	 * lines. An element with no child node throws, leaving only the lines read before it.
	 */
	private void DomParserBanner(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The string is turned back into UTF-8 bytes because DocumentBuilder.parse takes a
			// stream.
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(istream);
			
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getElementsByTagName("BANNER_ANDROID");
			int len = nodes.getLength();
			arrAd.clear();
			for( int i = 0; i < len; i++ ) {
				Node node = nodes.item(i);
				arrAd.add(node.getFirstChild().getNodeValue());
			}
		}
		catch(ParserConfigurationException e ) {
			handler.post(mMakeListFail);
		}
		catch(UnsupportedEncodingException e ) {
			handler.post(mMakeListFail);
		}
		catch(SAXException e) {
			handler.post(mMakeListFail);
		}
		catch( Exception e ) {
			handler.post(mMakeListFail);
		}
	}

	
	/**
	 * AD elements become targeted ads (isTarget true) and nonAD elements non-targeted ones. Each
	 * gets a thumbnail, passes the ISTSTORE filter and goes into its buffer. mMakeListSuccess is
	 * posted only when both loops finish; any exception posts mMakeListFail instead.
	 */
	private void DomParser(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(istream);
			
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getElementsByTagName("AD");
			int len = nodes.getLength();
			
			for( int i = 0; i < len; i++ ) {
				
				Node node = nodes.item(i);
				
				// Most attributes are read by their position in the attribute map, so the reply's
				// attribute layout must match these indexes. Positions 8, 9 and 27 are never read.
				// Only APP_ID and ISTSTORE are looked up by name.
				final NamedNodeMap Attr = node.getAttributes();
				Node attrMATCH = Attr.item(0);
				Node attrAD_ID = Attr.item(1);
				Node attrTITLE = Attr.item(2);
				Node attrEXPLANATION = Attr.item(3);
				Node attrGIFT = Attr.item(4);
				Node attrMONEY_1 = Attr.item(5);
				Node attrMONEY_1_DEADLINE = Attr.item(6);
				Node attrMONEY_2 = Attr.item(7);
				Node attrIS_QUIZ = Attr.item(10);
				Node attrQUIZ = Attr.item(11);
				Node attrQUIZ_ANS_1 = Attr.item(12);
				Node attrQUIZ_ANS_2 = Attr.item(13);
				Node attrQUIZ_ANS_3 = Attr.item(14);
				Node attrQUIZ_ANS_4 = Attr.item(15);
				Node attrQUIZ_ANS_5 = Attr.item(16);
				Node attrQUIZ_ANS_CORRECT = Attr.item(17);
				Node attrTOTAL_UV = Attr.item(18);
				Node attrLIMET_UV = Attr.item(19);
				Node attrIMGNAME_DETAIL_1 = Attr.item(21);
				Node attrIMGNAME_DETAIL_2 = Attr.item(22);
				Node attrIMGNAME_DETAIL_3 = Attr.item(23);
				Node attrIMGNAME_DETAIL_4 = Attr.item(24);
				Node attrIMGNAME_DETAIL_5 = Attr.item(25);
				Node attrIMGNAME_COUPON = Attr.item(26);
				Node attrIMGNAME_THUMBNAIL = Attr.item(20);
				Node attrMOVIEURL = Attr.item(28);
				Node attrREPLYCOUNT = Attr.item(29);
				Node attrAD_TYPE = Attr.item(30);
				Node attrWEBSITE_TYPE = Attr.item(31);
				// getNamedItem returns null when the attribute is absent. The later getNodeValue
				// call then throws, and the whole list fails through mMakeListFail.
				Node attrAPP_ID = Attr.getNamedItem("APP_ID");
				Node attrISTSTORE = Attr.getNamedItem("ISTSTORE");
				
				// 목표조회수 성공했는지 여부
				boolean seenOrNot = false;
				// Because || short-circuits, a MATCH of exactly "TRUE" skips the count parsing.
				// Otherwise TOTAL_UV "100" with LIMIT "100" gives true, and "99" with "100" gives
				// false. A non-numeric count throws and fails the whole parse.
				if(attrMATCH.getNodeValue().equals("TRUE") || (Integer.parseInt(attrTOTAL_UV.getNodeValue())>=Integer.parseInt(attrLIMET_UV.getNodeValue())))
					seenOrNot =  true;
				
				// 목표와 맞으므로 isTarget 인자 true 줌
				AdClass adClass =  new AdClass(Integer.valueOf(attrAD_ID.getNodeValue()), attrAD_TYPE.getNodeValue(), attrWEBSITE_TYPE.getNodeValue(), true, seenOrNot,
						attrTITLE.getNodeValue(), attrGIFT.getNodeValue(), attrMONEY_1.getNodeValue(),
						attrMONEY_1_DEADLINE.getNodeValue(), attrMONEY_2.getNodeValue(), attrEXPLANATION.getNodeValue(),attrREPLYCOUNT.getNodeValue(),
						attrIS_QUIZ.getNodeValue(), attrQUIZ.getNodeValue(), attrQUIZ_ANS_1.getNodeValue(), attrQUIZ_ANS_2.getNodeValue(), attrQUIZ_ANS_3.getNodeValue(),
						attrQUIZ_ANS_4.getNodeValue(), attrQUIZ_ANS_5.getNodeValue(), attrQUIZ_ANS_CORRECT.getNodeValue(), attrTOTAL_UV.getNodeValue(),
						attrLIMET_UV.getNodeValue(), attrIMGNAME_THUMBNAIL.getNodeValue(), 
						attrIMGNAME_DETAIL_1.getNodeValue(), attrIMGNAME_DETAIL_2.getNodeValue(), attrIMGNAME_DETAIL_3.getNodeValue(), attrIMGNAME_DETAIL_4.getNodeValue(), attrIMGNAME_DETAIL_5.getNodeValue(),
						attrIMGNAME_COUPON.getNodeValue(), attrMOVIEURL.getNodeValue(), attrAPP_ID.getNodeValue());
				
				// 썸네일 비트맵 가져옴
				String pathName = checkImageExists(adClass.imgNameThumbnail);
				if(pathName != null)
					adClass.bitmap = BitmapFactory.decodeFile(pathName);
				else
					adClass.bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ad_default);
				
				// T-store 관련
				String attrTstore = attrISTSTORE.getNodeValue();
				// Only ads marked exactly "1" depend on isTstoreYN. Any other value is always
				// kept.
				if ("1".equals(attrTstore)) {
					if (isTstoreYN) {
						// Tstore 사용자이므로 Tstore광고 통과
						adTargetListBuffer.add(adClass);
					}
				} else {
					adTargetListBuffer.add(adClass);
				}
			}
			
			///////////////////////////////////
			//// 나를 위한 광고가 아닌 경우 adList////////
			///////////////////////////////////
			
			nodes = root.getElementsByTagName("nonAD");
			len = nodes.getLength();
			
			for( int i = 0; i < len; i++ ) {
				
				Node node = nodes.item(i);
				
				final NamedNodeMap Attr = node.getAttributes();
				Node attrMATCH = Attr.item(0);
				Node attrAD_ID = Attr.item(1);
				Node attrTITLE = Attr.item(2);
				Node attrEXPLANATION = Attr.item(3);
				Node attrGIFT = Attr.item(4);
				Node attrMONEY_1 = Attr.item(5);
				Node attrMONEY_1_DEADLINE = Attr.item(6);
				Node attrMONEY_2 = Attr.item(7);
				Node attrIS_QUIZ = Attr.item(10);
				Node attrQUIZ = Attr.item(11);
				Node attrQUIZ_ANS_1 = Attr.item(12);
				Node attrQUIZ_ANS_2 = Attr.item(13);
				Node attrQUIZ_ANS_3 = Attr.item(14);
				Node attrQUIZ_ANS_4 = Attr.item(15);
				Node attrQUIZ_ANS_5 = Attr.item(16);
				Node attrQUIZ_ANS_CORRECT = Attr.item(17);
				Node attrTOTAL_UV = Attr.item(18);
				Node attrLIMET_UV = Attr.item(19);
				Node attrIMGNAME_DETAIL_1 = Attr.item(21);
				Node attrIMGNAME_DETAIL_2 = Attr.item(22);
				Node attrIMGNAME_DETAIL_3 = Attr.item(23);
				Node attrIMGNAME_DETAIL_4 = Attr.item(24);
				Node attrIMGNAME_DETAIL_5 = Attr.item(25);
				Node attrIMGNAME_COUPON = Attr.item(26);
				Node attrIMGNAME_THUMBNAIL = Attr.item(20);
				Node attrMOVIEURL = Attr.item(28);
				Node attrREPLYCOUNT = Attr.item(29);
				Node attrAD_TYPE = Attr.item(30);
				Node attrWEBSITE_TYPE = Attr.item(31);
				Node attrAPP_ID = Attr.getNamedItem("APP_ID");
				Node attrISTSTORE = Attr.getNamedItem("ISTSTORE");
				
				// 목표조회수 성공했는지 여부
				boolean seenOrNot = false;
				if(attrMATCH.getNodeValue().equals("TRUE") || (Integer.parseInt(attrTOTAL_UV.getNodeValue())>=Integer.parseInt(attrLIMET_UV.getNodeValue())))
					seenOrNot =  true;
				
				// 목표와 맞지 않으므로 isTarget 인자 false 줌
				AdClass adClass =  new AdClass(Integer.valueOf(attrAD_ID.getNodeValue()), attrAD_TYPE.getNodeValue(), attrWEBSITE_TYPE.getNodeValue(), false, seenOrNot,
						attrTITLE.getNodeValue(), attrGIFT.getNodeValue(), attrMONEY_1.getNodeValue(),
						attrMONEY_1_DEADLINE.getNodeValue(), attrMONEY_2.getNodeValue(), attrEXPLANATION.getNodeValue(),attrREPLYCOUNT.getNodeValue(),
						attrIS_QUIZ.getNodeValue(), attrQUIZ.getNodeValue(), attrQUIZ_ANS_1.getNodeValue(), attrQUIZ_ANS_2.getNodeValue(), attrQUIZ_ANS_3.getNodeValue(),
						attrQUIZ_ANS_4.getNodeValue(), attrQUIZ_ANS_5.getNodeValue(), attrQUIZ_ANS_CORRECT.getNodeValue(), attrTOTAL_UV.getNodeValue(),
						attrLIMET_UV.getNodeValue(), attrIMGNAME_THUMBNAIL.getNodeValue(), 
						attrIMGNAME_DETAIL_1.getNodeValue(), attrIMGNAME_DETAIL_2.getNodeValue(), attrIMGNAME_DETAIL_3.getNodeValue(), attrIMGNAME_DETAIL_4.getNodeValue(), attrIMGNAME_DETAIL_5.getNodeValue(),
						attrIMGNAME_COUPON.getNodeValue(), attrMOVIEURL.getNodeValue(), attrAPP_ID.getNodeValue());
				
				// 썸네일 비트맵 가져옴
				String pathName = checkImageExists(adClass.imgNameThumbnail);
				if(pathName != null)
					adClass.bitmap = BitmapFactory.decodeFile(pathName);
				else
					adClass.bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ad_default);
				
				// T-store 관련
				String attrTstore = attrISTSTORE.getNodeValue();
				if ("1".equals(attrTstore)) {
					if (isTstoreYN) {
						// Tstore 사용자이므로 Tstore광고 통과
						adNonTargetListBuffer.add(adClass);
					}
				} else {
					adNonTargetListBuffer.add(adClass);
				}
			}
			
			
			// Posted only after both loops have filled the buffers completely, so the UI thread
			// never sees a half-built list from this run.
			handler.post(mMakeListSuccess);
		}
		catch(ParserConfigurationException e ) {
			handler.post(mMakeListFail);
		}
		catch(UnsupportedEncodingException e ) {
			handler.post(mMakeListFail);
		}
		catch(SAXException e) {
			handler.post(mMakeListFail);
		}
		catch( Exception e ) {
			handler.post(mMakeListFail);
		}
		
	}
	
	/**
	 * Returns the absolute path of imgName inside the private ad_thumbnail directory when the file
	 * already exists or downloads now, and null otherwise. For example, "a.png" gives the
	 * directory path plus "/a.png". A name such as "../x" resolves outside the directory and
	 * returns null before any download.
	 */
	private String checkImageExists(String imgName)
	{
		File myDir = getDir("ad_thumbnail", MODE_PRIVATE);
		String path = myDir.getAbsolutePath() + "/";
		path += imgName;
		File file = new File(path);
		
		if(!isInsideDir(myDir, file))
			return null;
		
		if(!file.exists())
		{
			String imageurl = "http://adserver.example/ad_mobile/img_ad_thumbnail/";
			String thisImageUrl = imageurl + imgName;									
			// A false result from DownloadImage leaves path null, so the caller uses the default
			// image.
			if(!AdUtils.DownloadImage(thisImageUrl, path))
				path = null;
		}
		
		return path;
	}
	
	/**
	 * Canonical paths resolve "." and ".." parts before the comparison. Appending the separator
	 * stops a sibling directory such as ad_thumbnail2 from passing the prefix test.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be made canonical is treated as outside the directory.
			return false;
		}
	}
	
	/**
	 * Runs on the UI thread. Each buffer is scanned twice so unseen ads come first and seen ads
	 * after, each group in server order. For example, [A seen, B unseen, C unseen] becomes [B, C,
	 * A].
	 */
	final Runnable mMakeListSuccess = new Runnable() {
		public void run() {
			for(int i=0;i<adTargetListBuffer.size();i++)
			{
				if(!adTargetListBuffer.get(i).seenOrNot)
					targetAdapter.arSrc.add(adTargetListBuffer.get(i));
			}
			for(int i=0;i<adTargetListBuffer.size();i++)
			{
				if(adTargetListBuffer.get(i).seenOrNot)
					targetAdapter.arSrc.add(adTargetListBuffer.get(i));
			}
			
			for(int i=0;i<adNonTargetListBuffer.size();i++)
			{
				if(!adNonTargetListBuffer.get(i).seenOrNot)
					nonTargetAdapter.arSrc.add(adNonTargetListBuffer.get(i));
			}
			for(int i=0;i<adNonTargetListBuffer.size();i++)
			{
				if(adNonTargetListBuffer.get(i).seenOrNot)
					nonTargetAdapter.arSrc.add(adNonTargetListBuffer.get(i));
			}
			
			unionAdapter.addSection(String.format(getString(R.string.advertisement_right_for_me), null), targetAdapter);
	        String user_nicname = prefUserProfile.getString("user_nickname", getString(R.string.default_user));
	        unionAdapter.addSection(String.format(getString(R.string.advertisement_will_not_save), user_nicname), nonTargetAdapter);
			// Redraws the list from the refilled adapters.
			unionAdapter.notifyDataSetChanged();
			
			if(mDialog != null){
				mDialog.dismiss();
				mDialog = null;
			}
		}
	};

	/**
	 * Posted on a parse failure. It shows the same toast as mNoNetwork.
	 */
	final Runnable mMakeListFail = new Runnable() {
		public void run() {
			
			// 통신불량 메시지
    		Toast.makeText(AdActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			
			if(mDialog != null){
				mDialog.dismiss();
				mDialog = null;
			}
			
		}
	};
	
	final Runnable mNoNetwork = new Runnable() {
		public void run() {

			// 통신불량 메시지
    		Toast.makeText(AdActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			
			if(mDialog != null){
				mDialog.dismiss();
				mDialog = null;
			}
		}
	};
	
	/**
	 * onCreateDialog builds this dialog on its first showDialog call, and the Activity reuses that
	 * instance on later calls.
	 */
	static final private int EXIT_DLG = (Integer.MAX_VALUE/2);
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id) 
		{
			case EXIT_DLG:
				{
					dialog =  new AlertDialog.Builder(this).setIcon(
							android.R.drawable.ic_dialog_alert).setTitle(
							R.string.alert_exit).setPositiveButton(
							R.string.confirm, new DialogInterface.OnClickListener() {


								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirm finishes the activity. The empty cancel listener
									// still closes the dialog, since AlertDialog buttons dismiss
									// it by default.
									finish();
								}
							}).setNegativeButton(
							R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								} }).create();
				}
				break;
		}

		return dialog;
	}
	
	//뒤로 가기 클릭시 종료 다이얼로그 띄우기
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the back key consumes it, so the default back handling never finishes
		// the activity directly. Every other key goes to super.
		boolean result = true;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			showDialog(EXIT_DLG);
			break;
		default :
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
	
	private void refreshNoti() {
		// 백그라운드 서비스 시작
		Intent msg = new Intent(this , MessageService.class);
		startService(msg);
	}

	/**
	 * Scans every installed application and stops at the first package name that contains the
	 * fixed string. indexOf makes this a substring match, not an equality test. It runs once, on
	 * the UI thread, during onCreate.
	 */
	private boolean isTstoreYN() {
		boolean isTstore = false;
		
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		int nSize = appList.size();
		
		for(int i = 0; i < nSize; i++) {
			ApplicationInfo app = appList.get(i);
			if (app.packageName.indexOf("com.skt.skaf.A000Z00040") != -1) {
				isTstore = true;
				break;
			}
		}
		
		return isTstore;
	}

}
