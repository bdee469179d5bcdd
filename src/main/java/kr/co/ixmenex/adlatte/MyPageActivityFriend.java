/*
 * Shows a paged ranking list fetched as XML and fills in each row's profile picture in the
 * background. After the recommendation rank is fetched, makeRankingList downloads a page on a
 * worker thread. DomParser turns it into RankingUnit objects in rankingListBuffer, and a posted
 * Runnable moves them into the adapter on the UI thread. The footer runs the same path through
 * downloadMoreRanking, but appends instead of replacing. A separate image thread, started in
 * onResume and stopped in onPause, loads one bitmap at a time, using waitForUIThread as a
 * handshake with the UI thread. A contacts query builds a text summary shown in a toast.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MyPageActivityFriend extends Activity {
	
	ImageView iv_chat;
	TextView leftText;
	
	SharedPreferences prefGeneral;
	SharedPreferences prefUserProfile;
	
	String loginUserId;
	
	RankingListAdapter rankingListAdapter;
	/**
	 * rankingList is the same object as the adapter's arSrc, so changes through either reference
	 * show in the list. rankingListBuffer is filled by worker threads in DomParser and is drained
	 * only on the UI thread by the completion Runnables.
	 */
	ArrayList<RankingUnit> rankingList = new ArrayList<RankingUnit>();
	ArrayList<RankingUnit> rankingListBuffer = new ArrayList<RankingUnit>();	
	
	ProgressDialog mDialog = null;
	/**
	 * Goes true when the image thread posts a bitmap and back to false once
	 * mDownloadProfileImageComplete has stored it. The image thread spins on it, so bitmapTemp and
	 * indexForBitmap are never overwritten before the UI thread reads them. It is volatile so the
	 * spinning thread sees the UI thread's write.
	 */
	volatile boolean waitForUIThread=false;
	/**
	 * When true, the image thread's outer loop exits; onPause sets it and onResume clears it
	 * before starting a new thread.
	 */
	volatile boolean onPauseActivity=false;
	boolean isTotalRanking=true;
	/**
	 * indexForBitmap is the next row whose picture is to be loaded. totalListCount is the adapter
	 * size after the last completed page, so the image loop never reads rows that are still in the
	 * buffer.
	 */
	int indexForBitmap=0;
	int totalListCount=0;
	/**
	 * Next page to request; every request post-increments it. The first load asks for page 1, the
	 * first footer tap for page 2, and so on.
	 */
	int pageNum=1;
	/**
	 * Stays "1" until myRecommRanking returns, and "1" is also the parser's fallback.
	 */
	String myRecommRank="1";
	
    ProgressBar footerPB;
    TextView footerTV;
    View footerView;    
    
    Thread downloadProfileImagesThread;
    Bitmap bitmapTemp;
    
    MenuItem item0;
    
    /**
     * Sent as the type parameter of every list request. With "money", the non-total branch sends
     * the stored user_ranking as user_rank; any other value sends myRecommRank.
     */
    private String type="money";
    
    //for Handler----------------------------
	Handler  handler     = new Handler();	
	/**
	 * Posted when no connected network exists; it closes the dialog opened in onCreate, and the
	 * list stays empty.
	 */
	final Runnable mNoNetwork = new Runnable() {
        public void run() {
			Toast.makeText(MyPageActivityFriend.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			mDialog.dismiss();
			mDialog = null;
        }
    };
    
	/**
	 * Replaces the adapter contents with the first page. It resets indexForBitmap to 0 so pictures
	 * load from row 0, and clears both flags so the image loop can proceed.
	 */
	final Runnable mMakeRankingListComplete = new Runnable() {
        public void run() {
        	rankingListAdapter.arSrc.clear();
        	rankingListAdapter.arSrc.addAll(rankingListBuffer);
        	rankingListBuffer.clear();
        	rankingListAdapter.notifyDataSetChanged();
        	
        	totalListCount=rankingListAdapter.getCount();
        	
			mDialog.dismiss();
			mDialog = null;
			
			indexForBitmap=0;
			waitForUIThread=false;
			onPauseActivity=false;
        }
    };
    
    /**
     * Appends the next page. indexForBitmap is not reset, so once totalListCount grows the image
     * loop carries on with the new rows. Finally it restores the footer.
     */
    final Runnable mMakeMoreRankingComplete = new Runnable() {
        public void run() {
        	rankingListAdapter.arSrc.addAll(rankingListBuffer);
        	rankingListBuffer.clear();
        	rankingListAdapter.notifyDataSetChanged();
        	
        	totalListCount=rankingListAdapter.getCount();
        	
        	footerPB.setVisibility(View.GONE);
        	footerTV.setText("더보기");
       }
    }; 
    
    /**
     * Order matters: the row at indexForBitmap gets the bitmap before includeIndex advances the
     * index. waitForUIThread is cleared last, so the image thread cannot start the next row early.
     */
    final Runnable mDownloadProfileImageComplete = new Runnable() {
        public void run() {        	
        	rankingListAdapter.arSrc.get(indexForBitmap).bitmap=bitmapTemp;
        	rankingListAdapter.notifyDataSetChanged();        	
        	bitmapTemp=null;
        	
        	includeIndex();
        	waitForUIThread=false;
        }
    }; 
	
    
	
	public synchronized void includeIndex() {
		indexForBitmap++;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		setContentView(R.layout.ranking_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		   
		leftText = (TextView)findViewById(R.id.left_text);
		leftText.setText(R.string.frinedlist);
		
		// 검색버튼
		TextView tvSearch = (TextView)findViewById(R.id.ranking_list_tv_search);
		tvSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyPageActivityFriend.this, SearchFriendActivity.class);
				startActivity(intent);
			}
		});
		
		TextView friend_call = (TextView)findViewById(R.id.friend_list_call);
		friend_call.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				callFriend();
			}
		});
		
		
		// Not cancelable; it stays up until mMakeRankingListComplete or mNoNetwork dismisses it.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.setCancelable(false);
		mDialog.show();
		
		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		// Falls back to "0" when no id is stored; the value goes into the recommendation request.
		loginUserId = prefUserProfile.getString("user_id", "0");
		
		//view---------------------------------------------------
		ListView viewFriend = (ListView)findViewById(R.id.ranking_list_list);
		
		//footer-------------------------------------------------	
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        footerView = vi.inflate(R.layout.ranking_listview_footer, null, false);
        // The footer is added as not selectable, so the item listener never receives it; taps
        // reach footerView's own click listener instead.
        viewFriend.addFooterView(footerView, null, false);
		
        footerPB = (ProgressBar)footerView.findViewById(R.id.progress_small);
        footerTV = (TextView)footerView.findViewById(R.id.ranking_listview_footerview_tv);
        footerPB.setVisibility(View.GONE);
        footerTV.setText(R.string.add_view);
        
        //어댑터---------------------------------------------------------
		rankingListAdapter = new RankingListAdapter(this, R.layout.ranking_list_content, rankingList);
		viewFriend.setAdapter(rankingListAdapter);
		
		viewFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(MyPageActivityFriend.this, ProfileActivity.class);
				// position indexes arSrc directly, which works because the only extra view is a
				// footer after all rows.
				intent.putExtra("user_id", rankingListAdapter.arSrc.get(position).userId);
				intent.putExtra("user_name", rankingListAdapter.arSrc.get(position).userNickname);
				intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), rankingListAdapter.arSrc.get(position).bitmap));
				startActivity(intent);
			}
		});
		
		//footer클릭-----------------------------------------------
		footerView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	downloadMoreRanking();
		    }
		});
		
		// the recommendation rank is fetched on a worker thread, then the list
		new Thread(new Runnable() {
			public void run() {
				// makeRankingList starts only after myRecommRank is set, so a non-money request
				// carries the fetched rank rather than the default.
				myRecommRank=myRecommRanking();
				makeRankingList();
			}
		}).start();

    }

    public void onPause() {
    	super.onPause();
    	// stop the image loop and wait for it, so a quick resume does not run two
    	onPauseActivity=true;
    	waitForUIThread=false;
    	try {
    		downloadProfileImagesThread.join();
    	} catch (InterruptedException e) {
    	}
    }
	public void onResume() {
		super.onResume();
		onPauseActivity=false;
		// Starts a fresh image thread on every resume; onPause joined the previous one, so only
		// one runs at a time.
		checkContinueouslyForDownloadingImage();
	}
	
	private String myRecommRanking() {	
		String addr = "http://mobile-api.example/ad_mobile/ad_ranking_recomm_al.php?user_id="+loginUserId;
    	// The request carries only loginUserId; DomParserRecomm extracts the rank from the reply.
    	String xmlString = AdUtils.DownloadHtml(addr);
    	return DomParserRecomm(xmlString);
	}
	
	private void makeRankingList() {
		new Thread(new Runnable() {
			public void run() {
				ConnectivityManager mgr =
		            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		        // Without a connected network nothing is requested and pageNum does not advance.
		        if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
		        	String addr;
		        	
		    		if (isTotalRanking) {
		    			addr = "http://mobile-api.example/ad_mobile/ad_ranking2.php?page="+(pageNum++)+"&type="+type;   			
		    		}
		    		else {
		    			if ("money".equals(type)) {
		    			     addr = "http://mobile-api.example/ad_mobile/ad_ranking2.php?page="+(pageNum++)+"&user_rank="+prefUserProfile.getString("user_ranking","1")+"&type="+type;
		    			}else {
		    				addr = "http://mobile-api.example/ad_mobile/ad_ranking2.php?page="+(pageNum++)+"&user_rank="+myRecommRank+"&type="+type;
		    			     Log.i("adlatte", "type "+type);
		    			}
		    			
		    		}
		        	String xmlString = AdUtils.DownloadHtml(addr);
		        	DomParser(xmlString);
		            // Posted even when the download or parse failed, so the dialog always closes;
		            // an empty buffer then leaves the list empty.
		            handler.post(mMakeRankingListComplete);
		        }
		        else {
		        	handler.post(mNoNetwork);
		        }
			}
        }).start();
	}	
	
	private void downloadMoreRanking() {
    	if (footerPB.getVisibility() == View.VISIBLE) return; // a page is already on its way
    	// The progress bar's visibility doubles as the "page in flight" flag;
    	// mMakeMoreRankingComplete hides it again, which re-enables taps.
    	footerPB.setVisibility(View.VISIBLE);
    	footerTV.setText("");
		new Thread(new Runnable() {
			public void run() {
	        	String addr;
	        	
	    		if (isTotalRanking) {
	    			addr = "http://mobile-api.example/ad_mobile/ad_ranking2.php?page="+(pageNum++)+"&type="+type;
	    		}
	    		else {
	    			if ("money".equals(type)) {
	    				 addr = "http://mobile-api.example/ad_mobile/ad_ranking2.php?page="+(pageNum++)+"&user_rank="+prefUserProfile.getString("user_ranking","1")+"&type="+type; 
	    			}
	    			else {
	    				 addr = "http://mobile-api.example/ad_mobile/ad_ranking2.php?page="+(pageNum++)+"&user_rank="+myRecommRank+"&type="+type; 
	    			}
	    		}

	        	String xmlString = AdUtils.DownloadHtml(addr);

	        	DomParser(xmlString);
	            // Posted whatever the parse yielded, so the footer is always restored; pageNum has
	            // already advanced even if the page came back empty.
	            handler.post(mMakeMoreRankingComplete);
			}
        }).start();
    }	
	
	/**
	 * Creates one RankingUnit per USER element from its USER_ID, NICKNAME, MONEY_REMAIN, IMGURL
	 * and UP_COUNT attributes and appends it to rankingListBuffer. Any exception, such as a null
	 * reply or a USER element missing an attribute, ends parsing silently. Units added before the
	 * failure stay in the buffer.
	 */
	private void DomParser(String xml) {
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		InputStream  istream;
		
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Element root = builder.parse(istream).getDocumentElement();		
			NodeList nodes = root.getElementsByTagName("USER");
			int len = nodes.getLength();
			
			for (int i=0; i<len; i++) {
				NamedNodeMap Attr = nodes.item(i).getAttributes();
				Node attrUSER_ID = Attr.getNamedItem("USER_ID");
				Node attrNICKNAME = Attr.getNamedItem("NICKNAME");
				Node attrMONEY = Attr.getNamedItem("MONEY_REMAIN");
				Node attrIMGURL = Attr.getNamedItem("IMGURL");
				Node attrUP= Attr.getNamedItem("UP_COUNT");

				RankingUnit rankingUnit = new RankingUnit(attrUSER_ID.getNodeValue(), attrNICKNAME.getNodeValue(), attrMONEY.getNodeValue(), attrIMGURL.getNodeValue(), attrUP.getNodeValue()); 
				rankingListBuffer.add(rankingUnit);
			}
	    	
		} catch (ParserConfigurationException e) { 
		} catch (UnsupportedEncodingException e1) {
		} catch (SAXException e1) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the RANKUP attribute of the first RANKING element, or "1" when there is no such
	 * element or any step throws.
	 */
	private String DomParserRecomm(String xml) {
		String myRanking="1";
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		InputStream  istream;
		Document doc;
		
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			doc = builder.parse(istream);
			NodeList rank = doc.getDocumentElement().getElementsByTagName("RANKING");
			int len = rank.getLength();
			
			if (len>0) {
				Node node = rank.item(0);
			    NamedNodeMap Attr = node.getAttributes();
				Node attrUSER_ID = Attr.getNamedItem("USER_ID");
				Node attrRANKUP = Attr.getNamedItem("RANKUP");
				myRanking=attrRANKUP.getNodeValue();
			}
	    	
		} catch (ParserConfigurationException e) { 
		} catch (UnsupportedEncodingException e1) {
		} catch (SAXException e1) {
		} catch (Exception e) {
		}
				
		return myRanking;
	}
	
	/**
	 * Loops until onPauseActivity is set. On each pass, if a row still lacks a picture, it
	 * downloads that row's imageName and decodes it through PatchInputStream. On any exception it
	 * uses the nobody drawable instead, then hands the bitmap to the UI thread. The 10 ms sleep
	 * makes the loop poll cheaply once every row is loaded, until a new page raises
	 * totalListCount.
	 */
	private void checkContinueouslyForDownloadingImage() {
		downloadProfileImagesThread = new Thread(new Runnable() {
			public void run() {				
				while (!onPauseActivity) {
					// wait until the UI thread has applied the previous bitmap
					while (waitForUIThread) {}
				
					if (indexForBitmap < totalListCount) {		
				    	String imageUrl = "http://mobile-api.example/ad_mobile/img_user_profile/"+rankingListAdapter.arSrc.get(indexForBitmap).imageName;

			        	try { 
			        		InputStream in = new URL(imageUrl).openStream();
			        		bitmapTemp = BitmapFactory.decodeStream(new PatchInputStream(in));
			        		in.close();
			        	} catch (Exception e) { 
			        		bitmapTemp = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
			        	}
			        	
			        	// Set before posting: if it were set after, the UI thread could clear it
			        	// first, and the loop would then wait forever on a flag nobody clears.
			        	waitForUIThread=true;
			    		handler.post(mDownloadProfileImageComplete);
			    	}
					
			    	try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	            
			}
        });
		downloadProfileImagesThread.start();
	}		

	/**
	 * Wraps arSrc directly and reuses row views through convertView, so every field set on a row
	 * must be set on both branches.
	 */
	class RankingListAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater Inflater;
		ArrayList<RankingUnit> arSrc;
		int layout;
		
		public RankingListAdapter(Context context, int aLayout, ArrayList<RankingUnit> aArSrc) {
			mContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aArSrc;
			layout = aLayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public RankingUnit getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}
			
			ProfileImageView iv = (ProfileImageView)convertView.findViewById(R.id.ranking_list_iv);
			
			// A row without a bitmap shows the loading image until the image thread fills it in.
			if (arSrc.get(position).bitmap == null) {
				iv.setImageResource(R.drawable.image_loading);
			} else {
				iv.setImageBitmap(arSrc.get(position).bitmap);
			}
			
			iv.setWidth(53);
			iv.setHeight(53);
			iv.setColor(Color.WHITE);
			
			TextView txt2 = (TextView)convertView.findViewById(R.id.ranking_list_tv_nickname);
			txt2.setText(arSrc.get(position).userNickname);
			
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					Intent intent = new Intent(MyPageActivityFriend.this, ProfileActivity.class);
					intent.putExtra("user_id", arSrc.get(position).userId);
					intent.putExtra("user_name", arSrc.get(position).userNickname);
					intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), arSrc.get(position).bitmap));
					
					startActivity(intent);
				}
			});			
			
			//----------------------------------------------------->
			
			iv_chat= (ImageView)convertView.findViewById(R.id.friend_iv_chat);
			
			iv_chat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					Intent intent = new Intent(MyPageActivityFriend.this, MyPageActivityMessageDetail.class);
					intent.putExtra("otheruser_id", arSrc.get(position).userId);
					intent.putExtra("otheruser_nickname", arSrc.get(position).userNickname);
					intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), arSrc.get(position).bitmap));
					intent.putExtra("isFromNewMessageNoti", false);
					startActivity(intent);
				}
			});
			
			// Highlights the logged-in user's own row. The else branch matters because a recycled
			// view keeps the previous row's colours.
			if (arSrc.get(position).userId.equals(prefUserProfile.getString("user_id", ""))) {
				convertView.setBackgroundColor(0xffe8e8ff);
				iv.setColor(0xffe8e8ff);
			}
			else {
				convertView.setBackgroundColor(Color.WHITE);
				iv.setColor(Color.WHITE);
			}
			
			return convertView;
		}	
	}
	
	// 연락처 불러오는 함수 --------------------
	private void callFriend(){	
	   
		ContentResolver cr = getContentResolver();
		
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		
		int ididx = cursor.getColumnIndex(Contacts._ID);
		int nameidx = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
		
		StringBuilder result = new StringBuilder();
		result.append("[");
		
		while(cursor.moveToNext()){
			result.append("{\"" + cursor.getString(nameidx)+"\":\"");
			
			String id = cursor.getString(ididx);
			
			// One query per contact, bound to that contact's id through the selection argument.
			Cursor cursor2 = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[]{id}, null);
		
			int typeidx = cursor2.getColumnIndex(Phone.TYPE);
			int numidx = cursor2.getColumnIndex(Phone.NUMBER);
			
			while(cursor2.moveToNext()){
				String num = cursor2.getString(numidx);				
				
				
				switch(cursor2.getInt(typeidx)){
				case Phone.TYPE_HOME : result.append(" Home:"+num); break;
				case Phone.TYPE_MOBILE : result.append(num+"\""); break;
				case Phone.TYPE_WORK : result.append(" Work:"+num); break;
				default: break;
				}
				
				
			}
			
			cursor2.close();
			
			result.append("}, ");
		}
		result.append("]");
		
		cursor.close();
		
		Toast.makeText(MyPageActivityFriend.this, result, Toast.LENGTH_LONG).show();
	    
	}
	
}
