/*
 * Shows a list of users that a paged XML request returns for the logged-in user and an ad id, then
 * fills in their profile pictures one row at a time. Short worker threads download and parse each
 * page into recommListBuffer. Runnables posted through handler then move those rows into the
 * adapter's list on the UI thread. A separate looping thread, started in onResume and stopped in
 * onPause, downloads each row's image and hands it to the UI thread, using waitForUIThread as a
 * handshake so only one image is in flight. Tapping a row opens ProfileActivity, and tapping the
 * footer loads the next page.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.ixmenex.adlatte.unit.ReplyRecommUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyPageActivityMyReplyRecomm extends Activity {

	ProgressDialog mDialog = null;
	/**
	 * Set by the image loop once a bitmap is decoded, and cleared after the UI thread has applied
	 * it; while it is true the loop spins instead of overwriting bitmapTemp.
	 */
	volatile boolean waitForUIThread=false;
	volatile boolean onPauseActivity=false;
	boolean isTotalRecomm=true;
	
	SharedPreferences prefUserProfile;
	String loginUserId;
	ReplyRecommListAdapter replyRecommListAdapter;
	
	/**
	 * indexForBitmap is the next row needing an image and only advances after the UI thread stores
	 * one; the loop works while it is below totalListCount, the row count last published by a
	 * completion Runnable.
	 */
	int indexForBitmap=0;
	int totalListCount=0;
	/**
	 * Each request reads then increments this, so the first load asks for page 1 and the first
	 * footer tap asks for page 2.
	 */
	int pageNum=1;
	String ad_id;
	
	/**
	 * recommList is the adapter's backing list, changed only inside posted Runnables;
	 * recommListBuffer collects rows parsed on worker threads until a completion Runnable moves
	 * them over.
	 */
	ArrayList<ReplyRecommUnit>recommList=new ArrayList<ReplyRecommUnit>();
	ArrayList<ReplyRecommUnit>recommListBuffer=new ArrayList<ReplyRecommUnit>();
	
	/**
	 * Carries one decoded image from the loop thread to mDownloadProfileImageComplete.
	 */
	Bitmap bitmapTemp;
	
	//유저 프로필 가져오기 위한 쓰레드
	Thread downloadProfileImagesThread;
	Handler handler = new Handler();
	Intent intent;
	View footerView;
	ProgressBar footerPB;
	TextView footerTV;


	public synchronized void includeIndex(){
		indexForBitmap++;
	}


	@Override
	public void onPause() {
		super.onPause();

		// stop the image loop and wait for it, so a quick resume does not run two
		onPauseActivity=true;	
		// Clearing the handshake flag lets a loop spinning on it move on, see onPauseActivity and
		// end, so the join can return.
		waitForUIThread=false;
		try {
			downloadProfileImagesThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		onPauseActivity=false;	
		// Each resume starts a new loop thread, which carries on from the current indexForBitmap.
		checkContinueouslyForDownloadingImage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog stays up until the first page is applied or the network check fails; both
		// paths dismiss it and null it.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.setCancelable(false);	
		mDialog.show();

		intent=getIntent();
		ad_id=intent.getStringExtra("ad_id");
		Log.i("adlatte","ad_id "+ad_id);
		
		//자신의 id 받아오기
		prefUserProfile=getSharedPreferences("UserProfile",MODE_PRIVATE);
		// Falls back to "0" when no user id has been stored.
		loginUserId=prefUserProfile.getString("user_id", "0");


		ListView list = new ListView(this);

		footerView=((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ranking_listview_footer, null , false);
		// Adding the footer as non-selectable keeps it out of item clicks, so only its own click
		// listener handles it.
		list.addFooterView(footerView, null, false);
		footerPB=(ProgressBar)footerView.findViewById(R.id.progress_small);
		footerTV=(TextView)footerView.findViewById(R.id.ranking_listview_footerview_tv);
		footerPB.setVisibility(View.GONE);
		footerTV.setText(R.string.add_view);


		replyRecommListAdapter = new ReplyRecommListAdapter(this,R.layout.myreplyrecomm_list_content,recommList);
		list.setAdapter(replyRecommListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent intent=new Intent(MyPageActivityMyReplyRecomm.this,ProfileActivity.class);
				// Positions map straight into arSrc because the footer sits after every row.
				intent.putExtra("user_id",replyRecommListAdapter.arSrc.get(position).getUserId());
				intent.putExtra("user_name",replyRecommListAdapter.arSrc.get(position).getUserNickname());
				intent.putExtra("image_path",AdUtils.saveTempBitmapFile(getApplicationContext(),replyRecommListAdapter.arSrc.get(position).getBitmap()));
				startActivity(intent);							
			}
		});

		footerView.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				downloadMoreRecomm();					
			}
		});



		//타이틀 바
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);		
		TextView tvLeft = (TextView)findViewById(R.id.left_text);
		tvLeft.setText(R.string.referrer_list_of_my_events);
		

		//데이터 추출 시작
		makeRecommList();
		


	}



	/**
	 * Checks connectivity first: with no active connection it posts mNoNetwork, otherwise it
	 * downloads the next page, parses it into the buffer and posts mMakeRecommListComplete.
	 */
	private void makeRecommList(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				ConnectivityManager mgr=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

				if(mgr.getActiveNetworkInfo()==null || mgr.getActiveNetworkInfo().isConnected()!=true){
					handler.post(mNoNetwork);
				}
				else{
					String addr = "http://adservice.example/ad_mobile/ad_myreply_recom.php?user_id="+loginUserId+"&ad_id="+ad_id+"&page="+pageNum++;
					String xmlString = AdUtils.DownloadHtml(addr);
					DomParser(xmlString);
					handler.post(mMakeRecommListComplete);
				}
			}
		});
		thread.start();
	}

	/**
	 * Swaps the footer label for a spinner until mMakeMoreRecommComplete restores it; unlike the
	 * first load, it does no connectivity check.
	 */
	private void downloadMoreRecomm(){		
		footerPB.setVisibility(View.VISIBLE);
		footerTV.setText("");		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {								
				String addr = "http://adservice.example/ad_mobile/ad_myreply_recom.php?user_id="+loginUserId+"&ad_id="+ad_id+"&page="+pageNum++;
				String xmlString = AdUtils.DownloadHtml(addr);
				DomParser(xmlString);
				handler.post(mMakeMoreRecommComplete);
			}
		});
		thread.start();
	}










	/**
	 * Turns every FRIEND element under the root into a ReplyRecommUnit built from its USER_ID,
	 * NICKNAME and IMGURL attributes, appended to recommListBuffer. Any exception, such as a
	 * missing attribute, ends parsing quietly, so rows parsed before it stay in the buffer; a
	 * reply with three FRIEND elements adds three units.
	 */
	private void DomParser(String xml){	

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(istream);

			Element documentElement = doc.getDocumentElement(); // root element
			NodeList nodes = documentElement.getElementsByTagName("FRIEND");

			int len = nodes.getLength();
			for ( int i = 0; i< len ; i++) {

				Node node = nodes.item(i);
				NamedNodeMap Attr = node.getAttributes();

				Node NODE_USER_ID=Attr.getNamedItem("USER_ID");		
				Node NODE_NICKNAME=Attr.getNamedItem("NICKNAME");		
				Node NODE_IMGURL=Attr.getNamedItem("IMGURL");		

				ReplyRecommUnit recommUnit=new ReplyRecommUnit(NODE_USER_ID.getNodeValue(),NODE_NICKNAME.getNodeValue(),NODE_IMGURL.getNodeValue());
				recommListBuffer.add(recommUnit); 
			}

		} 
		catch (ParserConfigurationException | UnsupportedEncodingException | SAXException e){
		}
		catch(Exception ex){
		}
	}	

	private void checkContinueouslyForDownloadingImage(){

		downloadProfileImagesThread=new Thread(new Runnable() {

			@Override
			public void run() {

				while(onPauseActivity==false){

					//UI 스레드 대기
					while(waitForUIThread==true){}

					//Feed 다 돌림 -> 돌리다가 작업 할당 들어오면 uiThread수행
					if(indexForBitmap<totalListCount){

						String imageUrl="http://adservice.example/ad_mobile/img_user_profile/"+replyRecommListAdapter.arSrc.get(indexForBitmap).getImageName();						
						try {

							URL url=new URL(imageUrl);
							InputStream in = url.openStream();
							bitmapTemp=BitmapFactory.decodeStream(new PatchInputStream(in));
							in.close();

						}
						catch(Exception ex){
							// Any download or decode failure falls back to the nobody drawable, so
							// the row still gets an image and the index still advances.
							bitmapTemp=BitmapFactory.decodeResource(getResources(),R.drawable.nobody);
						}

						// Set before posting so that the next pass waits until the UI thread has
						// consumed bitmapTemp.
						waitForUIThread=true;	
						//UI Thread 작업할당함
						handler.post(mDownloadProfileImageComplete); 

					}

					try {
						// Pauses between passes so the loop does not spin at full speed while
						// idle.
						Thread.sleep(10);					
					} catch (InterruptedException e) {
						e.printStackTrace();					
					}
				}
			}
		});

		downloadProfileImagesThread.start();

	}


















	final Runnable mNoNetwork = new Runnable() {
		public void run() {
			Toast.makeText(MyPageActivityMyReplyRecomm.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			mDialog.dismiss();
			mDialog = null;
		}
	};

	final Runnable mMakeRecommListComplete = new Runnable() {
		public void run() {


			// Replaces the whole list and resets indexForBitmap to 0, so the loop fetches images
			// from the first row again.
			replyRecommListAdapter.arSrc.clear();
			replyRecommListAdapter.arSrc.addAll(recommListBuffer);
			Log.i("adlatte","recommListBuffer "+recommListBuffer.size());
			recommListBuffer.clear();

			replyRecommListAdapter.notifyDataSetChanged();
			totalListCount=replyRecommListAdapter.getCount();
			mDialog.dismiss();
			mDialog=null;
			indexForBitmap=0;
			waitForUIThread=false;
			onPauseActivity=false;


		}
	};

	final Runnable mMakeMoreRecommComplete = new Runnable() {
		public void run() {

			// Appends without resetting indexForBitmap, so image loading continues from where it
			// stopped.
			replyRecommListAdapter.arSrc.addAll(recommListBuffer);
			recommListBuffer.clear();

			replyRecommListAdapter.notifyDataSetChanged();
			totalListCount=replyRecommListAdapter.getCount();

			footerPB.setVisibility(View.GONE);
			footerTV.setText("더보기");

		}
	};


	//	지인 추천 프로필 받아오기 위한 핸들러 
	final Runnable mDownloadProfileImageComplete = new Runnable(){
		public void run(){
			// indexForBitmap is still the row the loop downloaded for, because the loop is held by
			// waitForUIThread until this Runnable clears it.
			replyRecommListAdapter.arSrc.get(indexForBitmap).setBitmap(bitmapTemp);
			replyRecommListAdapter.notifyDataSetChanged();
			bitmapTemp=null;
			includeIndex();
			waitForUIThread=false;
		}
	};

	/**
	 * Wraps the list it is given rather than a copy, so arSrc is the activity's recommList and
	 * every change to it shows in the ListView after notifyDataSetChanged.
	 */
	class ReplyRecommListAdapter extends BaseAdapter {

		Context mContext;
		LayoutInflater Inflater;
		ArrayList<ReplyRecommUnit> arSrc;
		int layout;

		public ReplyRecommListAdapter(Context context, int alayout, ArrayList<ReplyRecommUnit> aarSrc) {
			mContext = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;  
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public ReplyRecommUnit getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}


		/**
		 * Reuses convertView when offered and shows the loading drawable until the row's bitmap
		 * has arrived.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = Inflater.inflate(layout, parent, false);
			}			

			ProfileImageView iv=(ProfileImageView)convertView.findViewById(R.id.reply_recomm_list_iv);		
			if(arSrc.get(position).getBitmap()==null){
				iv.setImageResource(R.drawable.image_loading);
			}
			else
				iv.setImageBitmap(arSrc.get(position).getBitmap());

			iv.setWidth(53);
			iv.setHeight(53);
			iv.setColor(Color.WHITE);


			TextView txt = (TextView)convertView.findViewById(R.id.reply_recomm_list_tv_nickname);
			txt.setText(arSrc.get(position).getUserNickname());		

			iv.setColor(Color.WHITE);				

			return convertView;

		}

	}


}
