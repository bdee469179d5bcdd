/*
 * Shows one two-person message conversation and keeps it current. The thread that identifies the
 * other user comes from launch extras, or from GeneralInfo preferences when opened from a
 * new-message notification. A worker thread loads the whole conversation, and DomParser turns each
 * MSG element into a MessageUnit in messageDetailListBuffer. Runnables posted to handler then move
 * the buffer into the adapter's list on the UI thread. After that first load, a polling thread
 * started in onResume and stopped in onPause fetches only messages past msgCutline whenever the
 * isNewMessage preference is set; sending a message triggers the same incremental fetch.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class MyPageActivityMessageDetail extends Activity {

	/**
	 * Id of the notification cancelled in onResume when it came from the user shown here.
	 */
	private int NOTIFICATION_ID_MESSAGE = 2;
	ListView list;
	MessageDetailListAdapter messageDetailListAdapter;
	EditText et;
	/**
	 * Backing list of the adapter; it is written only on the UI thread, by the completion
	 * runnables.
	 */
	ArrayList<MessageUnit> messageDetailList = new ArrayList<MessageUnit>();
	/**
	 * Filled by DomParser on worker threads and drained into messageDetailList on the UI thread,
	 * both under a lock on this list.
	 */
	ArrayList<MessageUnit> messageDetailListBuffer = new ArrayList<MessageUnit>();

	SharedPreferences prefUserProfile, prefGeneral;
	String loginUserId, otherUserId;
	String otherUserNickname;
	Bitmap otherBitmap;

	/**
	 * Id of the last parsed message, sent as msg_cutline on incremental fetches; "0" until the
	 * first parse sets it.
	 */
	String msgCutline = "0";
	Button sendButton;
	ProgressBar pb;
	Thread checkNewMessageThread = null;
	/**
	 * Loop condition of the polling thread; onResume sets it and onPause clears it to end the
	 * loop.
	 */
	volatile boolean isNewMessageCheckOn;
	/** Set once the first load is in; polls before it would fetch the whole conversation again. */
	volatile boolean isMessageListMade = false;
	Bundle extras;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.message_detail);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView leftText = (TextView) findViewById(R.id.left_text);
		// Title first uses the nickname from the extras; the notification branch replaces it with
		// the stored nickname.
		leftText.setText(String.format(getString(R.string.inbox_text), getIntent().getExtras().getString("otheruser_nickname")));

		prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		// A notification launch takes both user ids from preferences and fetches the picture.
		// Otherwise the ids come from the extras, and the picture is fetched only when the file at
		// image_path cannot be decoded.
		if (getIntent().getExtras().getBoolean("isFromNewMessageNoti", false)) {
			makeUserInfo();
			leftText.setText(String.format(getString(R.string.inbox_text), otherUserNickname));

		} else {
			extras = getIntent().getExtras();
			loginUserId = prefUserProfile.getString("user_id", "0");
			otherUserId = extras.getString("otheruser_id");
			otherUserNickname = extras.getString("otheruser_nickname");
			otherBitmap = BitmapFactory.decodeFile(extras.getString("image_path"));
			if (otherBitmap == null) {
				// the picture is fetched on a worker thread; the rows show it once it is in
				new Thread() { public void run() {
				String URLAddress = "http://service.example/ad_mobile/img_user_profile/" + otherUserId + ".jpg";
				InputStream in;
				try {
					in = new URL(URLAddress).openStream();
					otherBitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
					in.close();
				} catch (Exception e1) {
					// Any download or decode failure falls back to the bundled placeholder, so
					// rows always get a bitmap.
					otherBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
				}
				handler.post(mUserImageComplete);
				} }.start();
			}
		}

		et = (EditText) findViewById(R.id.message_detail_edit);

		sendButton = (Button) findViewById(R.id.message_detail_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input sends nothing.
				if (et.getText().toString().trim().length() != 0)
					sendText();
			}
		});

		pb = (ProgressBar) findViewById(R.id.progress_small);
		pb.setVisibility(View.GONE);

		// Shown until the first load ends; mMakeMessageListComplete or mNoNetwork dismisses it and
		// sets it to null.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		list = (ListView) findViewById(R.id.message_detail_list);
		messageDetailListAdapter = new MessageDetailListAdapter(MyPageActivityMessageDetail.this, R.layout.message_detail_list_content, messageDetailList);
		isNewMessageCheckOn = true;
		// Only starts a thread; its result is posted to handler, so it reaches the list after
		// setAdapter below has run.
		makeMessageList();
		list.setAdapter(messageDetailListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		isNewMessageCheckOn = true;
		// A new polling thread is started on every resume; the previous one ended when onPause
		// cleared the flag.
		checkNewMessage();

		if (prefGeneral.getString("messageFromWhoID", "").equals(otherUserId)) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NOTIFICATION_ID_MESSAGE);
		}

		// Records that this conversation is on screen; onPause clears isInChattingRoom but leaves
		// inChattingRoomWith as it is.
		SharedPreferences.Editor edit = prefGeneral.edit();
		edit.putBoolean("isInChattingRoom", true);
		edit.putString("inChattingRoomWith", otherUserId);
		edit.commit();

	}

	@Override
	public void onPause() {
		super.onPause();
		isNewMessageCheckOn = false;

		SharedPreferences.Editor edit = prefGeneral.edit();
		edit.putBoolean("isInChattingRoom", false);
		edit.commit();

		try {
			// Waits at most 2000 ms for the poller, which notices the cleared flag within one 1000
			// ms sleep. The general catch also absorbs any other exception here, so pausing always
			// finishes.
			checkNewMessageThread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void makeUserInfo() {
		loginUserId = prefUserProfile.getString("user_id", "0");
		otherUserId = prefGeneral.getString("messageFromWhoID", "");
		otherUserNickname = prefGeneral.getString("messageFromWho", "");
		downloadUserInfo();
	}

	public void downloadUserInfo() {

		ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active connection nothing is fetched, and rows draw with a null otherBitmap.
		if (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
		} else {
			// the picture is fetched on a worker thread; the rows show it once it is in
			new Thread() { public void run() {
			String URLAddress = "http://service.example/ad_mobile/img_user_profile/" + otherUserId + ".jpg";
			InputStream in;
			try {
				in = new URL(URLAddress).openStream();
				otherBitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
				in.close();
			} catch (Exception e) {
				otherBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
			}
			handler.post(mUserImageComplete);
			} }.start();

		}
	}

	private void checkNewMessage() {
		checkNewMessageThread = new Thread() {
			public void run() {
				while (isNewMessageCheckOn) {
					// Polls the preference every updateFreq ms. Before the first load finishes,
					// the flag is left set, so it is handled on a later pass.
					if (isMessageListMade && prefGeneral.getBoolean("isNewMessage", false)) {
						downloadNewMessage();
						// downloadNewMessage returns as soon as its thread starts, so the flag is
						// cleared before that fetch completes.
						SharedPreferences.Editor editor = prefGeneral.edit();
						editor.putBoolean("isNewMessage", false);
						editor.commit();
					}
					try {
						sleep(updateFreq);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		checkNewMessageThread.start();
	}

	private void sendText() {
		String message = et.getText().toString();
		// The field is cleared before the upload starts; the text lives only in the message
		// argument.
		et.setText(null);
		uploadMessage(message);
	}

	public void uploadMessage(final String message) {
		// The spinner and the transparent button text mark a send in progress.
		// mdownloadNewMessageComplete or mNoNetwork restores them.
		pb.setVisibility(View.VISIBLE);
		sendButton.setTextColor(Color.TRANSPARENT);
		Thread t = new Thread(new Runnable() {
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
					handler.post(mNoNetwork);
				} else {
					String addr = "http://service.example/ad_mobile/ad_inbox_send.php?user_id=" + Uri.encode(loginUserId) + 
							"&other_id=" + Uri.encode(otherUserId) + "&message=" + Uri.encode(message);
					String result = AdUtils.DownloadHtml(addr);
					// Any reply containing "OK" counts as sent, and the new message then arrives
					// through an incremental fetch.
					if (result.contains("OK")) {
						handler.post(mUploadMessageComplete);
					} else {
						handler.post(mNoNetwork); // not sent: the user is told
					}
				}
			}
		});
		t.start();
	}

	private void downloadNewMessage() {
		Thread t = new Thread() {
			public void run() {
				// one download at a time, each from the cutline the one before it left
				synchronized (handler) {
				String addr = "http://service.example/ad_mobile/ad_inbox_msg.php?user_id=" + Uri.encode(loginUserId) + "&other_id=" + Uri.encode(otherUserId) + 
						"&msg_cutline=" + Uri.encode(msgCutline);
				String result = AdUtils.DownloadHtml(addr);
				DomParser(result);
				}
				// Posted outside the lock; the runnable drains whatever the buffer holds at the
				// time it runs.
				handler.post(mdownloadNewMessageComplete);
			}
		};
		t.start();
	}

	/**
	 * Sleep interval of the polling loop, in milliseconds.
	 */
	final int updateFreq = 1000;
	ProgressDialog mDialog = null;
	private void makeMessageList() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
					handler.post(mNoNetwork);
				} else {
					// No msg_cutline on this first request, unlike downloadNewMessage.
					String addr = "http://service.example/ad_mobile/ad_inbox_msg.php?user_id=" + Uri.encode(loginUserId) + "&other_id=" + Uri.encode(otherUserId);
					String result = AdUtils.DownloadHtml(addr);
					DomParser(result);
					handler.post(mMakeMessageListComplete);
				}
			}
		});
		t.start();
	}

	private void DomParser(String strXML) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded while the reply is parsed.
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			// The reply string is re-encoded as UTF-8 bytes for the parser.
			InputStream is = new ByteArrayInputStream(strXML.getBytes("utf-8"));

			Document doc = db.parse(is);
			Element ele = doc.getDocumentElement();
			NodeList nodes = ele.getElementsByTagName("MSG");

			Node attrID;
			Node attrSENDER_ID;
			Node attrMESSAGE;
			Node attrDATE;
			String date;
			MessageUnit messageUnit;
			NamedNodeMap Attr;

			int len = nodes.getLength();
			for (int i = 0; i < len; i++) {
				// attributes are read by position: 0 id, 1 sender id, 3 date, 4 message
				Attr = nodes.item(i).getAttributes();
				attrID = Attr.item(0);
				attrSENDER_ID = Attr.item(1);
				attrDATE = Attr.item(3);
				attrMESSAGE = Attr.item(4);

				date = attrDATE.getNodeValue();
				// A value such as "YYYY-MM-DD hh:mm:ss" (19 chars) becomes "MM.DD hh:mm": chars
				// 5–6, a dot, then chars 8–15. Values of 16 chars or fewer are shown unchanged.
				if (date.length() > 16) {
					date = date.substring(5, 7) + "." + date.substring(8, 16);
				}

				// A message counts as the viewer's own when its sender id equals loginUserId; this
				// picks the row layout in getView.
				if (attrSENDER_ID.getNodeValue().equals(loginUserId)) {
					messageUnit = new MessageUnit(true, attrMESSAGE.getNodeValue(), date);
				} else {
					messageUnit = new MessageUnit(false, attrMESSAGE.getNodeValue(), date);
				}
				synchronized (messageDetailListBuffer) {
					messageDetailListBuffer.add(messageUnit);
				}
				// Updated per element, so after the loop it holds the id of the last MSG in
				// document order.
				msgCutline = attrID.getNodeValue();
			}
			return;
		} catch (ParserConfigurationException | UnsupportedEncodingException | SAXException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Created on the UI thread during construction, so every posted runnable runs on the main
	 * thread.
	 */
	Handler handler = new Handler();
	final Runnable mNoNetwork = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(MyPageActivityMessageDetail.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
			pb.setVisibility(View.GONE);
			sendButton.setTextColor(Color.BLACK);

			// Also redraws the list; a failed first load leaves it empty.
			messageDetailListAdapter.notifyDataSetChanged();

			// The null check matters because a send failure can arrive after the first-load dialog
			// is already gone.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
	};

	final Runnable mMakeMessageListComplete = new Runnable() {

		@Override
		public void run() {
			synchronized (messageDetailListBuffer) {
				messageDetailListAdapter.arSrc.addAll(messageDetailListBuffer);
				messageDetailListBuffer.clear();
			}
			messageDetailListAdapter.notifyDataSetChanged();
			// Polling is allowed to fetch only after this first merge.
			isMessageListMade = true;

			mDialog.dismiss();
			mDialog = null;
		}
	};

	final Runnable mUserImageComplete = new Runnable() {

		@Override
		public void run() {
			// Redraws rows so the avatar view picks up the downloaded otherBitmap.
			messageDetailListAdapter.notifyDataSetChanged();
		}
	};

	final Runnable mUploadMessageComplete = new Runnable() {

		@Override
		public void run() {
			// After a successful send, runs the same incremental fetch the poller uses, so the
			// sent message shows up from the server's reply.
			downloadNewMessage();
		}
	};

	final Runnable mdownloadNewMessageComplete = new Runnable() {

		@Override
		public void run() {
			// Undoes the busy state set in uploadMessage; polled fetches run it too, which has no
			// visible effect when no send is pending.
			pb.setVisibility(View.GONE);
			sendButton.setTextColor(Color.BLACK);
			synchronized (messageDetailListBuffer) {
				messageDetailListAdapter.arSrc.addAll(messageDetailListBuffer);
				messageDetailListBuffer.clear();
			}
			messageDetailListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Draws each MessageUnit as either an own-message row or an other-user row with avatar and
	 * nickname. Both kinds share one layout and switch by visibility.
	 */
	class MessageDetailListAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater Inflater;
		/**
		 * The same list object as messageDetailList, so the completion runnables' addAll is what
		 * the adapter shows.
		 */
		ArrayList<MessageUnit> arSrc;
		int layout;

		public MessageDetailListAdapter(Context context, int alayout, ArrayList<MessageUnit> aarSrc) {
			mContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public MessageUnit getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			// Row ids are just positions; items have no stable id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows may come from either kind of message, so each branch sets the
			// visibility of every child view.
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}

			if (arSrc.get(position).isMyMessage) {
				convertView.findViewById(R.id.message_detail_list_iv).setVisibility(View.GONE);
				convertView.findViewById(R.id.message_detail_list_tv_other_nickname).setVisibility(View.GONE);
				convertView.findViewById(R.id.message_detail_list_tv_other_message).setVisibility(View.GONE);
				convertView.findViewById(R.id.message_detail_list_tv_other_date).setVisibility(View.GONE);

				TextView txt3 = (TextView) convertView.findViewById(R.id.message_detail_list_tv_my_message);
				txt3.setVisibility(View.VISIBLE);
				txt3.setText(arSrc.get(position).message);

				TextView txt4 = (TextView) convertView.findViewById(R.id.message_detail_list_tv_my_date);
				txt4.setVisibility(View.VISIBLE);
				txt4.setText(arSrc.get(position).date);
			} else {
				ProfileImageView iv = (ProfileImageView) convertView.findViewById(R.id.message_detail_list_iv);
				iv.setVisibility(View.VISIBLE);
				iv.setImageBitmap(otherBitmap);
				iv.setWidth(43);
				iv.setHeight(43);
				iv.setColor(0xFFF7E2A7);

				TextView tx0 = (TextView) convertView.findViewById(R.id.message_detail_list_tv_other_nickname);
				tx0.setVisibility(View.VISIBLE);
				tx0.setText(otherUserNickname);

				TextView txt1 = (TextView) convertView.findViewById(R.id.message_detail_list_tv_other_message);
				txt1.setVisibility(View.VISIBLE);
				txt1.setText(arSrc.get(position).message);

				TextView txt2 = (TextView) convertView.findViewById(R.id.message_detail_list_tv_other_date);
				txt2.setVisibility(View.VISIBLE);
				txt2.setText(arSrc.get(position).date);

				convertView.findViewById(R.id.message_detail_list_tv_my_message).setVisibility(View.GONE);
				convertView.findViewById(R.id.message_detail_list_tv_my_date).setVisibility(View.GONE);

				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyPageActivityMessageDetail.this, ProfileActivity.class);
						intent.putExtra("user_id", otherUserId);
						intent.putExtra("user_name", otherUserNickname);
						// The bitmap is written to a temporary file, and its path goes in the same
						// image_path extra this activity reads on launch.
						intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), otherBitmap));
						startActivity(intent);
					}
				});
			}
			return convertView;
		}

	}

}
