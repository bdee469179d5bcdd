/*
 * Shows the logged-in user's inbox as a list with one row per other user, and lets the user open,
 * refresh or delete a conversation. On each resume a worker thread downloads and parses the inbox
 * XML into a buffer, and the UI thread then copies that buffer into the adapter's list. A second
 * background loop loads one profile image at a time and hands each bitmap to the UI thread. The
 * two threads coordinate through the volatile waitForUIThread flag and the shared indexForBitmap
 * and totalListCount. A long press or the edit button stores the row in selectedPosition, and the
 * numbered dialogs and the delete request then act on that row.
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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyPageActivityMessage extends Activity 
{
	MenuItem item;
	
	String loginUserId;
		
	/**
	 * The adapter is built over this same list object, so changes made through arSrc are changes
	 * to messageList; messageListBuffer is filled by the parser off the UI thread and copied in
	 * only on the UI thread.
	 */
	ArrayList<MessageListUnit> messageList = new ArrayList<MessageListUnit>();
	ArrayList<MessageListUnit> messageListBuffer = new ArrayList<MessageListUnit>();
	
	MessageListAdapter messageListAdapter;
	
	ProgressDialog mDialog = null;

	/**
	 * Handoff slot from the image loop to the UI thread; it is meaningful only between the post of
	 * mDownloadProfileImageComplete and that runnable's run.
	 */
	Bitmap bitmapTemp;
	/**
	 * True whenever the image loop must pause: while a new list is being loaded, or while a
	 * downloaded bitmap is waiting to be applied.
	 */
	volatile boolean waitForUIThread = false;
	volatile boolean onPauseActivity = false;
	
	boolean isEditMode = false;
	
	Thread downloadProfileImagesThread;
	
	/**
	 * Row picked by a long press or an edit button, read later by the dialog handlers and by
	 * mDeleteMessageCompelete.
	 */
	int selectedPosition = 0;
	/**
	 * Next row whose image the loop will load; it is only changed on the UI thread.
	 */
	int indexForBitmap = 0;
	/**
	 * Number of rows the image loop may visit; it is 0 until a list has been applied, so the loop
	 * idles meanwhile.
	 */
	int totalListCount = 0;
	
	Handler handler = new Handler();
	
	SharedPreferences prefGeneral;
	SharedPreferences prefUserProfile;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// A launch from a new-message notification opens the detail screen at once; onResume skips
		// loading the list for that first resume only.
		if(this.getIntent().getExtras().getBoolean("isFromNewMessageNoti",false) == true)
		{
			Intent intent = new Intent(this,MyPageActivityMessageDetail.class);
			intent.putExtra("isFromNewMessageNoti", true);
			startActivity(intent); 
		}

		prefGeneral = getSharedPreferences("GeneralInfo", Activity.MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", Activity.MODE_PRIVATE);
		// Falls back to "0" when no user id is stored.
		loginUserId = prefUserProfile.getString("user_id", "0");
		
		ListView list = new ListView(this);
		
		messageListAdapter = new MessageListAdapter(this,R.layout.message_list_content,messageList);
		list.setAdapter(messageListAdapter);
		
		list.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
			{
				Intent intent = new Intent(MyPageActivityMessage.this,MyPageActivityMessageDetail.class);
				intent.putExtra("otheruser_id", messageListAdapter.getItem(position).otherUserId);
				intent.putExtra("otheruser_nickname", messageListAdapter.getItem(position).otherUserNickname);
				// The row's bitmap may still be null here if its image has not arrived yet.
				intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(),messageListAdapter.getItem(position).bitmap));
				intent.putExtra("isFromNewMessageNoti", false);
				startActivity(intent);
		    }
		});
		
		list.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Stored because dialog 0 is created once and reused, so its handlers read the row
				// at click time.
				selectedPosition = position;
				showDialog(0);
				
				return true;
			}
		});
			
		// The custom title must be requested before setContentView, and its layout can only be set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		((TextView)findViewById(R.id.left_text)).setText(R.string.inbox);
	}
	
	public void onResume() {
	    super.onResume();
	    
		// Reset so the new image loop started below does not exit straight away.
		onPauseActivity = false;
		
		// Skipped on the resume that follows a notification launch; the extra is cleared below so
		// later resumes do load the list.
		if(this.getIntent().getExtras().getBoolean("isFromNewMessageNoti",false) == false)
		{
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait));
			mDialog.show();
			
			// the image thread waits until the new list is in, as on a refresh
			waitForUIThread = true;
			// Zero keeps the image loop from indexing the old rows while the new list is fetched.
			totalListCount = 0;
			makeMessageList();
		}
		
		this.getIntent().putExtra("isFromNewMessageNoti", false);
	    
	    // Starts a fresh image loop on every resume; onPause joins the previous one.
	    checkContinueouslyForDownloadingImage();
	}
	
	public void onPause() {
	    super.onPause();
	    
	    // stop the image loop and wait for it, so a quick resume does not run two
	    onPauseActivity = true;
	    waitForUIThread = false;
	    try {
	    	// Waits for the loop to see onPauseActivity and exit; waitForUIThread is cleared first
	    	// so the loop cannot stay stuck in its inner wait.
	    	downloadProfileImagesThread.join();
	    } catch (InterruptedException e) {
	    }
	}
	
	final Runnable mNoNetwork = new Runnable() 
	{
	     public void run() 
	     {
	    	 Toast.makeText(MyPageActivityMessage.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
	    	 mDialog.dismiss();
	    	 waitForUIThread = false; // no new list: let the image thread go on
	     }
	};
	
	final Runnable mMakeMessageListComplete = new Runnable() 
	{
	     public void run() 
	     {
	    	 // Runs on the UI thread: arSrc is messageList, so its contents are replaced by the
	    	 // parsed rows, and the buffer is emptied for the next parse.
	    	 messageListAdapter.arSrc.clear();
	    	 messageListAdapter.arSrc.addAll(messageListBuffer);
	    	 messageListBuffer.clear();
				
			 messageListAdapter.notifyDataSetChanged();
	    	 
	    	 // totalListCount is set only once the new rows are in place, so the image loop always
	    	 // sees a count that matches the list.
	    	 totalListCount = messageListAdapter.getCount();
	    	 
	    	 mDialog.dismiss();
			    
	    	 // Image loading restarts at the first row, and clearing the flag releases the waiting
	    	 // loop.
	    	 indexForBitmap = 0;
	    	 waitForUIThread = false;
	    	 
	    	 // An empty inbox shows dialog 2, which finishes the activity on confirm or cancel.
	    	 if(messageListAdapter.getCount() == 0)
				 showDialog(2);
	     }
	};
	
	final Runnable mDownloadProfileImageComplete = new Runnable() 
	{
	     public void run() 
	     {
	    	if(indexForBitmap < messageListAdapter.arSrc.size()) // a row deleted meanwhile may have shortened the list
	    	{
	   			// Example: with indexForBitmap 3 and five rows, row 3 gets the bitmap and the
	   			// index becomes 4.
	   			messageListAdapter.arSrc.get(indexForBitmap).bitmap = bitmapTemp;
	   			messageListAdapter.notifyDataSetChanged();
	    	}
	    	// Advances even when the row no longer exists, so the loop moves on.
	    	indexForBitmap++;
	    	
	    	waitForUIThread = false;
	     }
	};
	
	final Runnable mDeleteMessageCompelete = new Runnable() 
	{
	     public void run() 
	     {
	    	 mDialog.dismiss();
	    	 
	    	 // Example: with rows 0 to 4 and indexForBitmap 3, deleting row 1 moves the old row 3
	    	 // to index 2, so the index drops to 2 and that row still gets its image;
	    	 // totalListCount becomes 4.
	    	 messageListAdapter.arSrc.remove(selectedPosition);
			 messageListAdapter.notifyDataSetChanged();
			 totalListCount = messageListAdapter.getCount();
			 if(selectedPosition < indexForBitmap) // the rows still to load moved up by one
				 indexForBitmap--;
	     }
	};
	
	final Runnable mDeleteMessageError = new Runnable() 
	{
	     public void run() 
	     {
	    	 mDialog.dismiss();
	    	 
	    	 Toast.makeText(MyPageActivityMessage.this, R.string.error, Toast.LENGTH_SHORT).show();
	     }
	};
	
	/**
	 * Loop until pause: spin while waitForUIThread is set; if a row is left, download its image
	 * from the row's imageName through PatchInputStream, falling back to the nobody drawable on
	 * any exception; then set the flag and post mDownloadProfileImageComplete, which applies the
	 * bitmap, advances the index and clears the flag. This way at most one bitmap is in flight.
	 * Once every row is loaded, the loop keeps polling every 10 ms until pause.
	 */
	private void checkContinueouslyForDownloadingImage()
	{
		downloadProfileImagesThread = new Thread(new Runnable() {
			public void run(){
				while(true)
				{
					if(onPauseActivity == true)
						break;
					
					// wait until the UI thread has applied the previous bitmap
					while(waitForUIThread == true){}
					
					if(indexForBitmap < totalListCount)
					{
						String imageUrl = "http://server.example/ad_mobile/img_user_profile/" + messageListAdapter.arSrc.get(indexForBitmap).imageName;
						
						try 
						{
							InputStream in = new URL(imageUrl).openStream();
							bitmapTemp = BitmapFactory.decodeStream(new PatchInputStream(in));
							in.close();
						} catch (Exception e) 
						{
							bitmapTemp = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
						}
						
						// The flag is set before posting so the loop cannot start the next row
						// before the UI thread has applied this one.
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
	 * Ids: 0 asks whether to open or delete, 1 confirms the delete, 2 reports an empty inbox.
	 * Android creates each dialog once per id, so the handlers read selectedPosition when clicked
	 * rather than capturing it.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case 0:
				final String[] items = {this.getString(R.string.to_enter),this.getString(R.string.search_remove)};
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.select)
				.setItems(items, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						switch(which) 
						{
							case 0:
								// Same extras as a plain row click, for the row stored in
								// selectedPosition.
								Intent intent = new Intent(MyPageActivityMessage.this,MyPageActivityMessageDetail.class);
								intent.putExtra("otheruser_id", messageListAdapter.getItem(selectedPosition).otherUserId);
								intent.putExtra("otheruser_nickname", messageListAdapter.getItem(selectedPosition).otherUserNickname);
								intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(),messageListAdapter.getItem(selectedPosition).bitmap));
								intent.putExtra("isFromNewMessageNoti", false);
								startActivity(intent);
								break;
							 	
							case 1: 
								showDialog(1);
								break;
						}
					}
				}).create();
				dialog.setCanceledOnTouchOutside(true);
				break;
			
			case 1:
				dialog = new AlertDialog.Builder(this)
				 .setIcon(android.R.drawable.ic_dialog_alert)
				 .setTitle(R.string.warning)
				 .setMessage(R.string.delete_the_contents_of_chats)
				 .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog, int whichButton) 
					 {
						 // Deletes the row in selectedPosition as it stands when confirm is
						 // pressed.
						 deleteChat(selectedPosition);
					 }
				 })
				 .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
				 {
					 public void onClick(DialogInterface dialog,int whichButton) {
				
					 }
				 }).create();
				dialog.setCanceledOnTouchOutside(true);
				break;
				
			case 2:
				dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.alarm)
				.setMessage(R.string.no_chats)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						 finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.create();
				break;
		}
	
		return dialog;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Ids 0 and 1 here are the cases handled in itemCallback.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);			
		item = menu.add(Menu.NONE,1,Menu.NONE,R.string.edit_chat_list);
		item.setIcon(android.R.drawable.ic_menu_sort_by_size);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Ids itemCallback does not handle fall through to the default handling.
		return itemCallback(item) || super.onOptionsItemSelected(item);
	}

	private boolean itemCallback(MenuItem item) 
	{	
		boolean handled = true;
		
		switch (item.getItemId()) 
		{
			// Refresh repeats the load done in onResume: block the image loop, zero the count, and
			// fetch again.
			case 0: // handle first menu item
				mDialog = new ProgressDialog(this);
				mDialog.setIndeterminate(false);
				mDialog.setMessage(getString(R.string.please_wait));
				mDialog.show();

				waitForUIThread = true;
				totalListCount = 0;
				makeMessageList();
				
				break;
				
			case 1: 
				// Flips edit mode; notifying the adapter rebinds every row so getView shows or
				// hides the edit buttons.
				isEditMode = !isEditMode ? true : false;
				messageListAdapter.notifyDataSetChanged();
				
				if(isEditMode)
					item.setTitle(R.string.edit_completed);
				else
					item.setTitle(R.string.edit_chat_list);
					
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}
	
	/**
	 * Runs on a worker thread: if a network is connected it downloads the inbox XML for
	 * loginUserId, parses it into messageListBuffer and posts mMakeMessageListComplete. DomParser
	 * swallows errors, so the completion still runs and shows whatever rows were parsed; with no
	 * network mNoNetwork runs instead.
	 */
	private void makeMessageList()
	{
		new Thread(new Runnable(){
			public void run(){
				ConnectivityManager mgr =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

				if(mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected())
				{
					String addr = "http://server.example/ad_mobile/ad_inbox_list.php?user_id="+loginUserId;
					String xmlString = AdUtils.DownloadHtml(addr);
					DomParser(xmlString);
					handler.post(mMakeMessageListComplete);
				}
				else 
				{
					handler.post(mNoNetwork);
				}
			}
		}).start();
	}
	
	/**
	 * Builds one MessageListUnit per MSG element into messageListBuffer. Attributes are taken by
	 * their index in the NamedNodeMap (1 to 6), not by name, so those indices must match the order
	 * the parser yields them in.
	 */
	private void DomParser(String xml)
	{
		try 
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// refuse DTDs so no external entities get resolved, where the parser supports it
			try {
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {}
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8")); 
			Element root = builder.parse(istream).getDocumentElement();
		
			NodeList nodes = root.getElementsByTagName("MSG");
			
			int len = nodes.getLength();

			for(int i=0; i<len; i++)
			{
				NamedNodeMap Attr = nodes.item(i).getAttributes();

				Node attrSENDER_ID = Attr.item(1);
				Node attrRECEIVER_ID = Attr.item(2);
				Node attrNICKNAME = Attr.item(3);
				Node attrIMGURL = Attr.item(4);
				Node attrDATE = Attr.item(5);
				Node attrMESSAGE = Attr.item(6);

				
				String date = attrDATE.getNodeValue();

				// Shortens a "yyyy-MM-dd HH:mm:ss" value to "MM.dd HH:mm"; values of 16 characters
				// or fewer are kept as they are.
				if(date.length() > 16)
					date = date.substring(5,7) + "." + date.substring(8,16);
				

				MessageListUnit messageListUnit = new MessageListUnit();
				
				// The other user is whichever side is not the logged-in user; if neither side
				// matches, the unit is left as constructed.
				if(attrSENDER_ID.getNodeValue().equals(loginUserId))
				{
					messageListUnit.otherUserId = attrRECEIVER_ID.getNodeValue();
					messageListUnit.otherUserNickname = attrNICKNAME.getNodeValue();
					messageListUnit.recentMessage = attrMESSAGE.getNodeValue();
					messageListUnit.recentDate = date;
					messageListUnit.imageName = attrIMGURL.getNodeValue();
				}
				else if(attrRECEIVER_ID.getNodeValue().equals(loginUserId))
				{
					messageListUnit.otherUserId = attrSENDER_ID.getNodeValue();
					messageListUnit.otherUserNickname = attrNICKNAME.getNodeValue();
					messageListUnit.recentMessage = attrMESSAGE.getNodeValue();
					messageListUnit.recentDate = date;
					messageListUnit.imageName = attrIMGURL.getNodeValue();
				}

				// Keeps only the first MSG seen for each other user, so the list has one row per
				// conversation.
				boolean isExist = false;
				
				for(int j=0; j<messageListBuffer.size(); j++)
				{
					if(messageListBuffer.get(j).otherUserId.equals(messageListUnit.otherUserId))
					{
						isExist = true;
						break;
					}
				}
				
				if(!isExist)
				{
					messageListBuffer.add(messageListUnit);
				}
			}
		} 
		catch (Exception e) {}	
	}
	
	/**
	 * The progress dialog cannot be cancelled, so the list cannot be changed while the request
	 * runs. The other user's id is read on the UI thread before the worker starts, and only a
	 * response of exactly "SUCCESS\n" counts as success.
	 */
	private void deleteChat(int position)
	{
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(this.getString(R.string.please_wait));
		mDialog.setCancelable(false);
		mDialog.show();
		
		final String otherId = messageListAdapter.arSrc.get(position).otherUserId;

		new Thread(new Runnable(){
			public void run() 
			{
				String addr = "http://server.example/ad_mobile/ad_inbox_delete.php?user_id="+loginUserId+"&other_id="+otherId;
				if(AdUtils.DownloadHtml(addr).equals("SUCCESS\n"))
					handler.post(mDeleteMessageCompelete);
				else 
					handler.post(mDeleteMessageError);
			}
		}).start();
	}
	
	/**
	 * Adapter over the shared row list; item ids are simply row positions.
	 */
	class MessageListAdapter extends BaseAdapter 
	{
		Context mContext;
		LayoutInflater Inflater;

		ArrayList<MessageListUnit> arSrc;
		int layout;
		
		public MessageListAdapter(Context context, int alayout, ArrayList<MessageListUnit> aarSrc)
		{
			mContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
		
		public int getCount() 
		{
			return arSrc.size();
		}

		public MessageListUnit getItem(int position) 
		{
			return arSrc.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				// Inflates only when there is no recycled row view to reuse.
				convertView = Inflater.inflate(layout, parent, false);		
			}
			
			ProfileImageView iv = (ProfileImageView)convertView.findViewById(R.id.message_list_iv);
			// A null bitmap shows the loading image until the image loop fills this row.
			if(arSrc.get(position).bitmap == null)
				iv.setImageResource(R.drawable.image_loading);
			else
				iv.setImageBitmap(arSrc.get(position).bitmap);
				
			iv.setWidth(53);
			iv.setHeight(53);
			iv.setColor(Color.WHITE);
			
			TextView txt1 = (TextView)convertView.findViewById(R.id.message_list_tv_other);
			txt1.setText(arSrc.get(position).otherUserNickname);
			
			TextView txt2 = (TextView)convertView.findViewById(R.id.message_list_tv_message);
			txt2.setText(arSrc.get(position).recentMessage);
			
			TextView txt3 = (TextView)convertView.findViewById(R.id.message_list_tv_date);
			txt3.setText(arSrc.get(position).recentDate);
			
			Button ivEdit= (Button)convertView.findViewById(R.id.message_list_iv_edit);
			if(isEditMode)
				ivEdit.setVisibility(View.VISIBLE);
			else
				ivEdit.setVisibility(View.GONE);
			
			// Set on every bind so that a recycled view acts on its current position.
			ivEdit.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					selectedPosition = position;
					showDialog(1);
				}
			});
		
			return convertView;
		}
	}
}
