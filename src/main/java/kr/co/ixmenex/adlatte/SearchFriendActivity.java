/*
 * Searches users by nickname, downloads each match's profile picture and lists the results;
 * tapping a row or its picture opens ProfileActivity for that user. searchFriend clears the shown
 * list, then a worker thread checks connectivity, downloads XML, and DomParser fills
 * searchFriendListBuffer. The handler posts mSearchComplete back to the thread that created the
 * activity, and that runnable moves the buffer into the adapter's list. The progress bar's
 * visibility serves as the running flag: each result runnable hides it, which lets the next search
 * start.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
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

public class SearchFriendActivity extends Activity {

	EditText searchEdit;
	Button searchButton;
	ListView list;
	ProgressBar progressBar;
	SharedPreferences prefUserProfile;

	SearchFriendListAdapter searchFriendListAdapter;
	/**
	 * This is the same list object the adapter holds as arSrc, so later code changes it through
	 * arSrc.
	 */
	ArrayList<FriendUnit> searchFriendList = new ArrayList<FriendUnit>();
	/**
	 * Filled on the worker thread and copied into the shown list only inside mSearchComplete, so
	 * the adapter's list does not change while parsing runs.
	 */
	ArrayList<FriendUnit> searchFriendListBuffer = new ArrayList<FriendUnit>();

	final Handler handler = new Handler();
	/**
	 * Hides the progress bar and restores the button text, which leaves the activity ready for
	 * another search.
	 */
	final Runnable mNoNetwork = new Runnable() { 
		public void run() { 
			Toast.makeText(SearchFriendActivity.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.GONE);
			searchButton.setTextColor(Color.BLACK);
			searchFriendListAdapter.notifyDataSetChanged();
		} 
	}; 
	final Runnable mSearchComplete = new Runnable() {
		public void run() {
			progressBar.setVisibility(View.GONE);
			searchButton.setTextColor(Color.BLACK);
			searchFriendListAdapter.arSrc.addAll(searchFriendListBuffer);
			// Emptying the buffer keeps the next search's results from being added after this
			// one's.
			searchFriendListBuffer.clear();
			searchFriendListAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView, and its layout is
		// set afterwards with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.search_friend);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.left_text)).setText("친구 찾기");

		// Read by the adapter to find the row that belongs to the current user.
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);

		searchEdit = (EditText) findViewById(R.id.search_friend_edit);

		searchButton = (Button) findViewById(R.id.search_friend_bt_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchFriend();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress_small);
		progressBar.setVisibility(View.GONE);
		list = (ListView) findViewById(R.id.search_friend_list);
		searchFriendListAdapter = new SearchFriendListAdapter(this, R.layout.search_friend_list_content, searchFriendList);
		list.setAdapter(searchFriendListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(SearchFriendActivity.this, ProfileActivity.class);
				intent.putExtra("user_id", searchFriendListAdapter.arSrc.get(position).userId);
				intent.putExtra("user_name", searchFriendListAdapter.arSrc.get(position).userNickname);
				// Rather than the bitmap itself, the intent carries the path that
				// AdUtils.saveTempBitmapFile returns for it.
				intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), searchFriendListAdapter.arSrc.get(position).bitmap));
				startActivity(intent);
			} 
		}); 
	}  

	public void searchFriend() {
		if (progressBar.getVisibility() == View.VISIBLE) return; // a search is still running
		progressBar.setVisibility(View.VISIBLE);
		// The label is hidden while the progress bar shows, and both result runnables set it back
		// to black.
		searchButton.setTextColor(Color.TRANSPARENT);
		// Drops the previous results before the new search runs, and tells the list so.
		searchFriendListAdapter.arSrc.clear();
		searchFriendListAdapter.notifyDataSetChanged();

		Thread t = new Thread(new Runnable() { 
			public void run() { 
				String xmlString = "";
				String uploadUrl = "";
				// checking internet connecion
				boolean isConnect = false;
				ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when no network is active, so it is checked
				// before isConnected.
				if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
					isConnect = true;
				}

				if( isConnect )
				{
					String keyword = searchEdit.getText().toString();

					// search request
					uploadUrl = "http://service.example/ad_mobile/ad_find_friend.php?nickname=" + Uri.encode(keyword);
					xmlString = AdUtils.DownloadHtml(uploadUrl);

					// xml parsing
					DomParser(xmlString);
					// DomParser catches its own exceptions, so this is posted even when parsing
					// found no friends, and the progress bar is hidden again.
					handler.post(mSearchComplete);
				}
				else
				{
					handler.post(mNoNetwork);
				}
			} 
		}); 
		t.start();
	}

	private void DomParser(String xmlString) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references stay as reference nodes and are not replaced by their content.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xmlString.getBytes("utf-8"));
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();
			// Matches FRIEND elements at any depth below the root, in document order.
			NodeList nodes = root.getElementsByTagName("FRIEND");
			int len = nodes.getLength();

			for(int i=0;i<len;i++) {
				// The id, nickname and image name come from the first three attributes by
				// position, not by name. With fewer than three, item returns null, and the
				// exception that follows ends the loop through the outer catch, which keeps the
				// friends already added.
				NamedNodeMap Attr =	nodes.item(i).getAttributes();
				Node attrUSER_ID = Attr.item(0);
				Node attrNICKNAME = Attr.item(1);
				Node attrIMG_URL = Attr.item(2);
				FriendUnit friendUnit = new FriendUnit();
				friendUnit.userId = attrUSER_ID.getNodeValue(); 
				friendUnit.userNickname = attrNICKNAME.getNodeValue(); 
				friendUnit.imageName = attrIMG_URL.getNodeValue();
				
				// downloading pictures
				String imageUrl = "http://service.example/ad_mobile/img_user_profile/" + friendUnit.imageName;
				InputStream in = null;
				try{
					in = new java.net.URL(imageUrl).openStream();
					friendUnit.bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
					in.close();
				}
				catch(MalformedURLException e)
				{
					// Any failure to build the URL, open it or decode the picture falls back to
					// the bundled nobody picture.
					friendUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
				}
				catch(IOException e)
				{
					friendUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
				}
				catch(Exception e)
				{
					friendUnit.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
				}
				
				// This runs on the worker thread, and the friend becomes visible only when
				// mSearchComplete copies the buffer.
				searchFriendListBuffer.add(friendUnit);
			}
		}  catch (ParserConfigurationException | UnsupportedEncodingException | SAXException e) { 
		} catch (Exception e) {
		}
	}

	/**
	 * Shows each friend's picture and nickname, and opens their profile when the picture is
	 * tapped.
	 */
	class SearchFriendListAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater Inflater;
		ArrayList<FriendUnit> arSrc;
		int layout;

		public SearchFriendListAdapter(Context context, int alayout, ArrayList<FriendUnit> aarSrc) {
			mContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}

		@Override
		public FriendUnit getItem(int position) {
			return arSrc.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, so every view in it must be reset below.
			if (convertView == null)
			{
				convertView = Inflater.inflate(layout, parent, false);
			}

			ProfileImageView iv = (ProfileImageView) convertView.findViewById(R.id.search_friend_list_iv);
			// BitmapFactory.decodeStream returns null when the stream holds no decodable image,
			// and then the loading picture is shown.
			if(arSrc.get(position).bitmap == null)
			{
				iv.setImageResource(R.drawable.image_loading); 
			}
			else
			{
				iv.setImageBitmap(arSrc.get(position).bitmap);
			}
			iv.setWidth(53);
			iv.setHeight(53);
			iv.setColor(Color.WHITE);

			TextView txt2 = (TextView) convertView.findViewById(R.id.search_friend_list_tv_nickname);
			txt2.setText(arSrc.get(position).userNickname);

			// The listener is set again on every bind, so a recycled row opens the friend now at
			// this position.
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SearchFriendActivity.this, ProfileActivity.class);
					intent.putExtra("user_id", arSrc.get(position).userId);
					intent.putExtra("user_name", arSrc.get(position).userNickname);
					intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), arSrc.get(position).bitmap));
					startActivity(intent);
				}
			}); 
			
			// highlight the current user's own entry
			if(arSrc.get(position).userId.equals(prefUserProfile.getString("user_id", "")))
			{
				convertView.setBackgroundColor(0xffe8e8ff);
				iv.setColor(0xffe8e8ff);
			}
			else
			{
				convertView.setBackgroundColor(Color.WHITE);
				iv.setColor(Color.WHITE);
			}
			return convertView;
		}

	}
}
