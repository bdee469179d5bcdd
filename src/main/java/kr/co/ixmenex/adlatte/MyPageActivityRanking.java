/*
 * Shows a paged ranking of users in a list, fetched as XML from a ranking server and filled in on
 * the UI thread. Worker threads download a page and parse each USER element into
 * rankingListBuffer. They then post a runnable through handler that moves the buffer into the
 * adapter's list, replacing it for the first page or appending for later pages. A separate
 * long-running thread downloads profile images one row at a time, hands each bitmap to the UI
 * thread and waits on waitForUIThread until it is stored. The options menu switches between the
 * full ranking and the ranking around the user's own rank, and between money and up-count
 * ordering; each switch stops the image thread, starts a new one and reloads page one.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.text.DecimalFormat;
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

public class MyPageActivityRanking extends Activity {

	/**
	 * The same list object becomes the adapter's arSrc, so changes made through
	 * rankingListAdapter.arSrc change this list.
	 */
	ArrayList<RankingUnit> rankingList = new ArrayList<RankingUnit>();

	SharedPreferences prefGeneral;
	SharedPreferences prefUserProfile;
	String loginUserId;
	
	ProgressBar footerPB;
	TextView footerTV;

	RankingListAdapter rankingListAdapter;

	View footerView;

	/**
	 * Filled by DomParser on a worker thread and emptied by the posted completion runnables on the
	 * UI thread; it only carries parsed rows from one to the other.
	 */
	ArrayList<RankingUnit> rankingListBuffer = new ArrayList<RankingUnit>();
	
	ProgressDialog mDialog = null;

	/**
	 * Set by the image thread after it posts a bitmap and cleared once
	 * mDownloadProfileImageComplete stores it; while it is true the image thread spins and leaves
	 * bitmapTemp alone. Both flags are volatile because the image thread and the UI thread both
	 * read and write them.
	 */
	volatile boolean waitForUIThread = false;
	/**
	 * When true the image thread's outer loop ends; onPause and the menu switches set it before
	 * joining that thread.
	 */
	volatile boolean onPauseActivity = false;
	/**
	 * Chooses between the full ranking and the ranking around the user's own rank, which changes
	 * both the request and the rank number shown on each row.
	 */
	boolean isTotalRanking = true;
	/**
	 * Row whose image the image thread fetches next; it advances only after the bitmap is stored
	 * and is reset to 0 when the list is replaced.
	 */
	int indexForBitmap = 0;
	Bitmap bitmapTemp;
	/**
	 * Bound the image thread checks instead of the adapter size; written on the UI thread after
	 * each list change.
	 */
	int totalListCount = 0;
	Thread downloadProfileImagesThread; //끊을 수 잇게.
	/**
	 * Each request uses the current value and then increments it, so the first load asks for page
	 * 1 and the first footer tap for page 2.
	 */
	int pageNum = 1;
	/**
	 * Rank from DomParserRecomm, used as user_rank for up-count ordering and as the starting rank
	 * in getView; it stays "1" when the lookup yields nothing.
	 */
	String myRecommRank = "1";
	MenuItem item0;
	TextView leftText;
	ImageView ic_chat_void;
	
	/**
	 * Sent as the type parameter ("money" or "up"), and also decides whether rows show an amount
	 * or an up count.
	 */
	private String type = "money";

	/**
	 * Created with the activity on the main thread, so runnables posted to it from worker threads
	 * run on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Posted when no connection is active; the list is left as it was and only the loading dialog
	 * closes.
	 */
	final Runnable mNoNetwork = new Runnable() {
		public void run() {
			Toast.makeText(MyPageActivityRanking.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			mDialog.dismiss();
			mDialog = null;
		}
	};

	final Runnable mMakeRankingListComplete = new Runnable() {
		public void run() {		
			
			// Replaces the whole list, unlike mMakeMoreRankingComplete, which appends. A hand-off
			// still queued for the old list is dropped.
			handler.removeCallbacks(mDownloadProfileImageComplete);
			rankingListAdapter.arSrc.clear();
			rankingListAdapter.arSrc.addAll(rankingListBuffer);
			rankingListBuffer.clear();
			rankingListAdapter.notifyDataSetChanged();
			totalListCount = rankingListAdapter.getCount();

			// The first-page load is only started from onCreate or a menu switch, both of which
			// show mDialog first, so there is a dialog to dismiss here.
			mDialog.dismiss();
			mDialog = null;
			// Image fetching restarts at the first row of the new list, and clearing
			// waitForUIThread frees an image thread still spinning on the hand-off that
			// removeCallbacks dropped.
			indexForBitmap = 0;
			waitForUIThread = false;
			onPauseActivity = false;
		}
	};

	/**
	 * Appends a page loaded from the footer. indexForBitmap is kept, so the image thread carries
	 * on into the new rows once totalListCount grows; hiding the spinner lets downloadMoreRanking
	 * run again.
	 */
	final Runnable mMakeMoreRankingComplete = new Runnable() {
		public void run() {		
			
			rankingListAdapter.arSrc.addAll(rankingListBuffer);
			rankingListBuffer.clear();
			rankingListAdapter.notifyDataSetChanged();
			totalListCount = rankingListAdapter.getCount();
			
			footerPB.setVisibility(View.GONE);
			footerTV.setText(getString(R.string.add_view));

		}
	};


	/**
	 * Stores the decoded bitmap in row indexForBitmap, then advances the index and clears
	 * waitForUIThread so the image thread starts the next row. Example: with 3 rows and index 1,
	 * row 1 gets its image and the thread moves on to row 2.
	 */
	final Runnable mDownloadProfileImageComplete = new Runnable() {
		public void run() {

			rankingListAdapter.arSrc.get(indexForBitmap).bitmap = bitmapTemp;
			rankingListAdapter.notifyDataSetChanged();

			bitmapTemp = null;
			includeIndex();
			waitForUIThread = false;
		}
	};

	/**
	 * Called on the UI thread after a bitmap is stored; the image thread reads the new index on
	 * its next pass.
	 */
	public synchronized void includeIndex() {
		indexForBitmap++;
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView; setFeatureInt then installs the custom title
		// layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.ranking_list);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		leftText = (TextView) findViewById(R.id.left_text);
		leftText.setText(R.string.user_ranking_all);

		TextView tvSearch = (TextView) findViewById(R.id.ranking_list_tv_search);
		tvSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MyPageActivityRanking.this, SearchFriendActivity.class);
				startActivity(intent);

			}
		});

		TextView friend_list_d = (TextView) findViewById(R.id.friend_list_call);
		friend_list_d.setVisibility(View.GONE);

		// Not cancelable, so the screen stays blocked until mMakeRankingListComplete or mNoNetwork
		// dismisses it.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.setCancelable(false);
		mDialog.show();

		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		loginUserId = prefUserProfile.getString("user_id", "0");

		ListView list = (ListView) findViewById(R.id.ranking_list_list);

		//Listview footerview setting.
		LayoutInflater inflater= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.ranking_listview_footer, null, false);
		// Added as not selectable, so taps on it do not reach onItemClick; the footer's own click
		// listener loads the next page instead.
		list.addFooterView(footerView, null, false);
		footerPB = (ProgressBar) footerView.findViewById(R.id.progress_small);
		footerTV = (TextView) footerView.findViewById(R.id.ranking_listview_footerview_tv);
		footerPB.setVisibility(View.GONE);
		footerTV.setText(R.string.add_view);

		rankingListAdapter = new RankingListAdapter(this, R.layout.ranking_list_content, rankingList);
		list.setAdapter(rankingListAdapter);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(MyPageActivityRanking.this, ProfileActivity.class);

				// position indexes arSrc directly; the footer row is not selectable, so it does
				// not arrive here as an item.
				intent.putExtra("user_id", rankingListAdapter.arSrc.get(position).userId);
				intent.putExtra("user_name", rankingListAdapter.arSrc.get(position).userNickname);
				intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), rankingListAdapter.arSrc.get(position).bitmap));

				startActivity(intent);

			}
		});

		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				downloadMoreRanking();
				
			}
		});

		// the recommendation rank is fetched on a worker thread, then the list
		new Thread(new Runnable() {
			public void run() {
				// Must finish before makeRankingList, because the request for up-count ordering
				// uses myRecommRank.
				myRecommRank = myRecommRanking();

				makeRankingList();
			}
		}).start();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the image loop and waits for it, so a quick resume does not run two. onResume
		// starts a new thread.
		onPauseActivity = true;
		// Clearing this flag also frees the thread if it is spinning on a hand-off, so the join
		// below can return.
		waitForUIThread = false;
		try {
			downloadProfileImagesThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		onPauseActivity = false;
		// Runs on every resume, including the first one after onCreate, so
		// downloadProfileImagesThread is set before any onPause joins it.
		checkContinueouslyForDownloadingImage();
	}
	
	/**
	 * Blocks on the download, which is why it is only called from a worker thread.
	 */
	private String myRecommRanking() {

		String addr = "http://ranking-server.example/ad_mobile/ad_ranking_recomm_al.php?user_id=" + loginUserId;
		String xmlString = AdUtils.DownloadHtml(addr);
		
		return DomParserRecomm(xmlString);
		
	}

	private void makeRankingList() {

		new Thread(new Runnable() {

			public void run() {

				//네트워크 체크.
				ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no connection only mNoNetwork is posted, so pageNum does not advance and
				// the list keeps its rows.
				if ( mgr.getActiveNetworkInfo() == null || mgr.getActiveNetworkInfo().isConnected() == false)
				{
					handler.post(mNoNetwork);
				} else {

					String addr;
					
					// The full ranking sends only page and type. The other mode adds user_rank,
					// taken from the stored user_ranking preference for money and from
					// myRecommRank for up counts.
					if(isTotalRanking) {
						addr = "http://ranking-server.example/ad_mobile/ad_ranking2.php?page=" + pageNum ++ + "&type=" + type;
					} else {
						if("money".equals(type)) {
							addr = "http://ranking-server.example/ad_mobile/ad_ranking2.php?page=" + pageNum ++ + "&user_rank=" + prefUserProfile.getString("user_ranking", "1") + "&type=" + type;
						} else {
							addr = "http://ranking-server.example/ad_mobile/ad_ranking2.php?page=" + pageNum ++ + "&user_rank=" + myRecommRank + "&type=" + type;
							Log.i("adlatte", "type " + type);
						}
					}
					String xmlString = AdUtils.DownloadHtml(addr);
					
					DomParser(xmlString);
					
					// Posted after parsing has ended, so the UI thread reads rankingListBuffer
					// only once it is filled.
					handler.post(mMakeRankingListComplete);

				}

			}
		}).start();	

	}

	
	private void downloadMoreRanking() {
		
		// Spinner replaces the footer text until mMakeMoreRankingComplete restores it; while it
		// shows, a page is already on its way.
		if (footerPB.getVisibility() == View.VISIBLE) return;
		footerPB.setVisibility(View.VISIBLE);
		footerTV.setText("");
				
		// Unlike makeRankingList, this does not check the connection; if parsing yields no USER
		// rows, nothing is appended and the footer is still restored.
		new Thread(new Runnable() {
			
			public void run() {
				
				String addr;
				
				if(isTotalRanking) {
					
					addr = "http://ranking-server.example/ad_mobile/ad_ranking2.php?page=" + pageNum ++ + "&type=" + type;
					
				} else {
					
					if("money".equals(type)) {
						addr = "http://ranking-server.example/ad_mobile/ad_ranking2.php?page=" + pageNum ++ + "&user_rank=" + prefUserProfile.getString("user_ranking", "1") + "&type=" + type;
					} else {
						addr = "http://ranking-server.example/ad_mobile/ad_ranking2.php?page=" + pageNum ++ + "&user_rank=" + myRecommRank + "&type=" + type;
					}
					
				}

				String xmlString = AdUtils.DownloadHtml(addr);
				
				DomParser(xmlString);
				
				handler.post(mMakeMoreRankingComplete);

			}
		}).start();
		
	}
	
	/**
	 * Adds one RankingUnit per USER element to rankingListBuffer, in document order. Any failure
	 * is caught silently, including a null input or a USER element missing one of the five
	 * attributes, and rows parsed before it stay in the buffer.
	 */
	private void DomParser(String xml) {

		// Document Buffer Factory 생성.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// DTD 및 외부 엔티티 차단 (지원하지 않는 파서는 무시).
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		factory.setExpandEntityReferences(false);

		try {
			// Document Builder 생성.
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(istream);
			Element root = doc.getDocumentElement();

			// 루트 하위의 USER 노드 리스트 정보 얻기
			NodeList list = root.getElementsByTagName("USER");
			int len = list.getLength();

			for (int i = 0; i < len; i++) {

				Node node = list.item(i); // 각각의 USER 노드값.(반복)

				NamedNodeMap Attr = node.getAttributes();
				Node attrUSER_ID = Attr.getNamedItem("USER_ID");
				Node attrNICKNAME = Attr.getNamedItem("NICKNAME");
				Node attrMONEY = Attr.getNamedItem("MONEY_REMAIN");
				Node attrIMGURL = Attr.getNamedItem("IMGURL");
				Node attrUP = Attr.getNamedItem("UP_COUNT");

				RankingUnit rankingUnit = new RankingUnit(attrUSER_ID.getNodeValue(), attrNICKNAME.getNodeValue(), attrMONEY.getNodeValue(), attrIMGURL.getNodeValue(), attrUP.getNodeValue());

				rankingListBuffer.add(rankingUnit);


			}

		} catch (ParserConfigurationException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (SAXException e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the RANKUP attribute of the first RANKING element, or "1" when there is no such
	 * element or parsing fails; any later RANKING elements are ignored.
	 */
	private String DomParserRecomm(String xml) {

		String myRanking = "1";
		
		// Document Buffer Factory 생성.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// DTD 및 외부 엔티티 차단 (지원하지 않는 파서는 무시).
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		factory.setExpandEntityReferences(false);

		try {
			// Document Builder 생성.
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			Document doc = builder.parse(istream);
			Element root = doc.getDocumentElement();

			// 루트 하위의 RANKING 노드 리스트 정보 얻기
			NodeList list = root.getElementsByTagName("RANKING");
			int len = list.getLength();

			if(len > 0) {
				
				Node node = list.item(0); // 첫 번째 RANKING 노드값.

				NamedNodeMap Attr = node.getAttributes();
				Attr.getNamedItem("USER_ID");
				Node attrRANKUP = Attr.getNamedItem("RANKUP");
				
				myRanking = attrRANKUP.getNodeValue();
				
			}

		} catch (ParserConfigurationException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (SAXException e) {
		} catch (Exception e) {
		}
		
		return myRanking;
	}

	/**
	 * Starts the image thread, which loops until onPauseActivity is set. On each pass it fetches
	 * the image of row indexForBitmap when that index is below totalListCount, then sleeps 10 ms.
	 * The caller must have stopped any earlier thread, because two threads would share
	 * indexForBitmap and bitmapTemp.
	 */
	private void checkContinueouslyForDownloadingImage() {

		downloadProfileImagesThread = new Thread(new Runnable() {

			public void run() {

				while(onPauseActivity == false) {

					// Holds this thread until the UI thread has stored the last bitmap, so
					// bitmapTemp is not overwritten before it is read.
					while(waitForUIThread == true) {}

					if(indexForBitmap < totalListCount) {
						
						String imageUrl = "http://ranking-server.example/ad_mobile/img_user_profile/" + rankingListAdapter.arSrc.get(indexForBitmap).imageName;

						try {
							InputStream in = new URL(imageUrl).openStream();

							bitmapTemp = BitmapFactory.decodeStream(new PatchInputStream(in));

							in.close();
						}  catch (Exception e) {
							// When opening or reading the image fails, the nobody drawable is used
							// instead, so the row still gets an image and the index still
							// advances.
							bitmapTemp = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
							
						}
						
						// Set before posting, so the spin above holds this thread until
						// mDownloadProfileImageComplete has run.
						waitForUIThread = true;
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
	 * Reads the activity's isTotalRanking, type, myRecommRank and preferences on every bind, so a
	 * mode change shows on the next notifyDataSetChanged.
	 */
	class RankingListAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater Inflater;
		ArrayList<RankingUnit> arSrc;
		int layout;

		public RankingListAdapter(Context context, int aLayout, ArrayList<RankingUnit> aArSrc) {
			mContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}

			ProfileImageView iv = (ProfileImageView) convertView.findViewById(R.id.ranking_list_iv);

			// A row without a bitmap shows the loading image until the image thread fills it in.
			if(arSrc.get(position).bitmap == null) {
				iv.setImageResource(R.drawable.image_loading);
			} else {
				iv.setImageBitmap(arSrc.get(position).bitmap);
			}
			
			iv.setWidth(53);
			iv.setHeight(53);
			iv.setColor(Color.WHITE);

			
			TextView txt1 = (TextView) convertView.findViewById(R.id.ranking_list_tv_ranking);
			
			if(isTotalRanking) {
				txt1.setText(String.format(getString(R.string.ranking, position + 1)));
			} else {
				int myRank = 1;
				
				if("money".equals(type)) {
					myRank = Integer.parseInt(prefUserProfile.getString("user_ranking", "1"));
				} else {
					try {
						myRank = Integer.parseInt(myRecommRank);
					} catch (NumberFormatException e) {
						
					}
				}
				
				int displayRank;
				
				// The shown rank is worked out here from the row's position. Below rank 4 the list
				// starts at myRank; otherwise it starts three ranks earlier. Example: myRank 10
				// gives 7 at position 0 and 8 at position 1, while myRank 2 gives 2 at position 0.
				if(myRank < 4) {
					displayRank = myRank + position;
				} else {
					displayRank = myRank + position - 3;
				}
				
				txt1.setText(String.format(getString(R.string.ranking), displayRank));
			}				

			TextView txt2 = (TextView) convertView.findViewById(R.id.ranking_list_tv_nickname);
			txt2.setText(arSrc.get(position).userNickname);

			ic_chat_void = (ImageView) convertView.findViewById(R.id.friend_iv_chat);
			ic_chat_void.setVisibility(View.GONE);



			// Groups digits by thousands, so a money value of 1234567 shows as 1,234,567; a value
			// that is not an int shows the won string with an empty amount.
			DecimalFormat df = new DecimalFormat("#,###");

			TextView txt3 = (TextView) convertView.findViewById(R.id.ranking_list_tv_money);
			if("money".equals(type)) {
				try {
					txt3.setText(String.format(getString(R.string.won), df.format(Integer.valueOf(arSrc.get(position).money))));
				} catch (NumberFormatException e) {
					txt3.setText(String.format(getString(R.string.won), ""));
				}
			} else {
				txt3.setText(String.format(getString(R.string.bun), arSrc.get(position).upcount));
			}

			

			// Rows are recycled, so both branches set the colour: the logged-in user's row is
			// tinted and every other row is reset to white.
			if(arSrc.get(position).userId.equals(prefUserProfile.getString("user_id", ""))) {
				convertView.setBackgroundColor(0xffe8e8ff);
				iv.setColor(0xffe8e8ff);
			} else {
				convertView.setBackgroundColor(Color.WHITE);
				iv.setColor(Color.WHITE);
			}

			

			return convertView;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Ids 1 to 3 are the cases itemCallback handles; item0 is kept so its title can switch
		// between the two modes.
		item0 = menu.add(Menu.NONE, 1, Menu.NONE, R.string.my_ranking);
		item0.setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.money_sequence);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.user_ranking_my);
		
		
		
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        // Ids that itemCallback does not handle go on to the default handling.
        return itemCallback(item) || super.onOptionsItemSelected(item);
	}
	
	private boolean itemCallback(MenuItem item) {
		
		
		boolean result = true;
		// a page for the footer is still coming: switching now would mix it into the new list
		if (footerPB.getVisibility() == View.VISIBLE) return result;
		
		switch(item.getItemId()) {
		
		case 1: //전체 / 내 ranking 전환
			// Each case shows the dialog that mMakeRankingListComplete later dismisses and resets
			// pageNum to 1. It then stops and joins the image thread and starts a new one before
			// loading page one.
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait));
			mDialog.setCancelable(false);
			mDialog.show();		
			
			// Toggled before makeRankingList starts its thread, which reads it to build the
			// request.
			isTotalRanking = !isTotalRanking;
			pageNum = 1;
			onPauseActivity = true;
			waitForUIThread = false;
			
			try {
				downloadProfileImagesThread.join();
			} catch (InterruptedException e) {
				
			}
			
			totalListCount = 0; // the new thread waits for the new list
			onPauseActivity = false;
			checkContinueouslyForDownloadingImage();
			
			makeRankingList();
			
			// The menu title offers the other mode, and the title bar names the current one.
			if(isTotalRanking) {
				item0.setTitle(R.string.my_ranking);
				leftText.setText(R.string.user_ranking_all);
			} else {
				item0.setTitle(R.string.all_ranking);
				leftText.setText(R.string.user_ranking_my);
			}
			
			break;
			
		case 2:
			
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait));
			mDialog.setCancelable(false);
			mDialog.show();
			
			pageNum = 1;
			onPauseActivity = true;
			waitForUIThread = false;
			
			try {
				downloadProfileImagesThread.join();
			} catch (InterruptedException e) {
				
			}
			
			totalListCount = 0; // the new thread waits for the new list
			onPauseActivity = false;
			// Set before makeRankingList, which reads type on its worker thread.
			type = "money";
			
			checkContinueouslyForDownloadingImage();
			
			makeRankingList();
			
			break;
			
		case 3:
			
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait));
			mDialog.setCancelable(false);
			mDialog.show();
			
			pageNum = 1;
			onPauseActivity = true;
			waitForUIThread = false;
			
			try {
				downloadProfileImagesThread.join();
			} catch (InterruptedException e) {
				
			}
			
			totalListCount = 0; // the new thread waits for the new list
			onPauseActivity = false;
			
			// Rows then show up counts, and outside the full ranking the request uses myRecommRank
			// as user_rank.
			type = "up";
			checkContinueouslyForDownloadingImage();
			
			makeRankingList();
			
			break;
			
		default:
			// false lets onOptionsItemSelected pass the item on to the superclass.
			result = false;
			break;
			
		}
		
		return result;
	}

}
