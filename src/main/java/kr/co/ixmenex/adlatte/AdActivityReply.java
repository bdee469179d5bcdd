/*
 * Shows one ad's summary in a list header, then downloads and lists that ad's replies and lets the
 * user post a new one. Everything comes from the launching intent's extras and the user id in
 * UserProfile. makeReplyList works off the UI thread: it parses the reply XML into
 * replyListBuffer, fetches each author's picture, then posts mMakeReplyListComplete, which swaps
 * the buffer into the adapter's list. A successful upload from onClick posts mUploadSuccess, which
 * reloads the list the same way. All three runnables run through handler and dismiss whichever
 * ProgressDialog mDialog holds at that moment.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The reply (slogan) board of one ad: the ad and, after the quiz, what the credit came to; the ad's
 * replies; and a box to write one, once the ad has been watched.
 */
public class AdActivityReply extends Activity implements View.OnClickListener {
	/**
	 * Longest reply, counted in characters after trimming, that onClick will upload.
	 */
	static final int MAX_REPLY_LENGTH = 144;

	Bundle extras;
	SharedPreferences prefUserProfile;
	/**
	 * Defaults to "0" when UserProfile has no user_id, and goes into the upload URL as it is.
	 */
	String loginUserId;
	ProgressDialog mDialog = null;
	EditText etReply;
	ReplyListAdapter replyListAdapter;
	/**
	 * This is the adapter's own list, because the constructor keeps this reference; it is changed
	 * only inside mMakeReplyListComplete, on the UI thread.
	 */
	ArrayList<ReplyUnit> replyList = new ArrayList<ReplyUnit>();
	/**
	 * Filled by the background thread; mMakeReplyListComplete copies it into the adapter and
	 * empties it, so the shown rows do not change while a download is running.
	 */
	ArrayList<ReplyUnit> replyListBuffer = new ArrayList<ReplyUnit>();

	/**
	 * Created with the activity on the UI thread, so every runnable posted to it runs there.
	 */
	final Handler handler = new Handler();

	final Runnable mMakeReplyListComplete = new Runnable() {
		public void run() {
			// Replacing rather than appending means a reload after an upload shows the server's
			// fresh list without duplicate rows.
			replyListAdapter.arSrc.clear();
			replyListAdapter.arSrc.addAll(replyListBuffer);
			// Emptied so the next makeReplyList starts from no rows.
			replyListBuffer.clear();
			replyListAdapter.notifyDataSetChanged();
			mDialog.dismiss();
		}
	};

	final Runnable mUploadSuccess = new Runnable() {
		public void run() {
			mDialog.dismiss();
			// The box is cleared only once the server has confirmed; on failure the text stays for
			// another try.
			etReply.setText("");
			Toast.makeText(AdActivityReply.this, R.string.upload_completed, Toast.LENGTH_SHORT).show();
			makeReplyList();
		}
	};

	final Runnable mNoNetwork = new Runnable() {
		public void run() {
			mDialog.dismiss();
			Toast.makeText(AdActivityReply.this, R.string.network_error_msg, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.reply_listview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.left_text)).setText(R.string.reply);

		extras = getIntent().getExtras();
		prefUserProfile = getSharedPreferences("UserProfile", MODE_PRIVATE);
		loginUserId = prefUserProfile.getString("user_id", "0");

		// The header is inflated with no parent and filled before addHeaderView, which has to come
		// before setAdapter on this ListView.
		View header = LayoutInflater.from(this).inflate(R.layout.reply_listview_header, null, false);
		showAd(header);

		ListView list = (ListView) findViewById(R.id.reply_list);
		// Passing false as isSelectable keeps the header from being clicked, so onItemClick only
		// receives reply rows.
		list.addHeaderView(header, null, false);
		replyListAdapter = new ReplyListAdapter(this, R.layout.reply_content, replyList);
		list.setAdapter(replyListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReplyUnit reply = replyListAdapter.getItem(position - 1); // the header takes position 0
				Intent intent = new Intent(AdActivityReply.this, ProfileActivity.class);
				intent.putExtra("user_id", reply.userId);
				intent.putExtra("user_name", reply.userName);
				// The picture is handed to ProfileActivity as a saved file path rather than as the
				// Bitmap itself.
				intent.putExtra("image_path", AdUtils.saveTempBitmapFile(getApplicationContext(), reply.bitmap));
				startActivity(intent);
			}
		});

		etReply = (EditText) findViewById(R.id.reply_edit);
		findViewById(R.id.reply_send).setOnClickListener(this);

		// First load; later reloads come from mUploadSuccess.
		makeReplyList();
	}

	private void showAd(View header) {
		// Groups thousands, e.g. 12345 becomes "12,345"; money1 and money2 must be integer
		// strings, or Integer.valueOf throws while the activity is being created.
		DecimalFormat df = new DecimalFormat("#,###");
		((TextView) header.findViewById(R.id.reply_tv_explain)).setText(extras.getString("explain"));
		((TextView) header.findViewById(R.id.reply_tv_1)).setText(extras.getString("title"));

		TextView tvMoney2 = (TextView) header.findViewById(R.id.reply_tv_2);
		TextView tvMoney1 = (TextView) header.findViewById(R.id.reply_tv_3);
		TextView tvGift = (TextView) header.findViewById(R.id.reply_tv_4);
		TextView tvCredit = (TextView) header.findViewById(R.id.reply_tv_5);
		String money1 = extras.getString("money1");
		String money2 = extras.getString("money2");
		tvMoney2.setText(String.format(getString(R.string.save_money), df.format(Integer.valueOf(money2))));
		tvMoney1.setText(String.format(getString(R.string.event_prize_money), df.format(Integer.valueOf(money1))));
		tvGift.setText(String.format(getString(R.string.event_goods), extras.getString("gift")));
		// A prize of "0" hides the prize line, and a gift of "-" hides the gift line.
		tvMoney1.setVisibility("0".equals(money1) ? View.GONE : View.VISIBLE);
		tvGift.setVisibility("-".equals(extras.getString("gift")) ? View.GONE : View.VISIBLE);

		// The credit line stays hidden unless the ad was opened from the quiz and the quiz
		// reported either success or failure.
		tvCredit.setVisibility(View.GONE);
		if (extras.getBoolean("isFromQuiz", false)) {
			String installMoney = extras.getString("ad_install_money");
			if (extras.getBoolean("isSuccess", false)) {
				// The credit shown is ad_install_money when ad_install is "2" and that amount is
				// non-empty, otherwise money2. For example, ad_install "2", ad_install_money "500"
				// and money2 "100" show 500; ad_install "1" shows 100.
				String saved = "2".equals(extras.getString("ad_install")) && installMoney != null && !"".equals(installMoney)
						? installMoney : money2;
				tvCredit.setText(getString(R.string.alert_completed_save) + "\n"
						+ String.format(getString(R.string.alert_save_money), df.format(Integer.valueOf(saved))));
				tvCredit.setVisibility(View.VISIBLE);
			} else if (extras.getBoolean("isFail", false)) {
				tvCredit.setText(R.string.network_error_msg);
				tvCredit.setVisibility(View.VISIBLE);
			}
		}
	}

	private void makeReplyList() {
		// A new dialog is made for each load; the completion runnables dismiss whatever mDialog
		// holds when they run.
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		new Thread(new Runnable() {
			public void run() {
				ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active or connected network nothing is downloaded and the list keeps its
				// current rows.
				if (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
					handler.post(mNoNetwork);
					return;
				}
				String addr = "http://adserver.example/ad_mobile/ad_reply_list.php?ad_id="
						+ Uri.encode(String.valueOf(extras.getInt("ad_id")));
				DomParserReply(AdUtils.DownloadHtml(addr));
				// Pictures are fetched one after another on this same thread, so the list appears
				// only after every reply has a bitmap.
				for (ReplyUnit reply : replyListBuffer) {
					try {
						InputStream in = new URL("http://adserver.example/ad_mobile/img_user_profile/" + reply.imageName).openStream();
						// PatchInputStream keeps the decoder going when the connection's skip
						// returns 0 before the end of the data.
						reply.bitmap = BitmapFactory.decodeStream(new PatchInputStream(in));
						in.close();
					} catch (Exception e) {
					}
					// A failed download or decode falls back to the nobody drawable, so getView
					// and onItemClick always have a bitmap.
					if (reply.bitmap == null)
						reply.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nobody);
				}
				handler.post(mMakeReplyListComplete);
			}
		}).start();
	}

	// <REPLY> rows by position: 0 user id, 1 nickname, 2 image name, 3 date, 4 score, 5 content
	private void DomParserReply(String xml) {
		try {
			// Any failure, such as unparsable XML, a missing attribute or a non-numeric score,
			// lands in the catch and is logged; rows added before the failure stay in
			// replyListBuffer.
			InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			NodeList replies = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(istream)
					.getDocumentElement().getElementsByTagName("REPLY");
			for (int i = 0; i < replies.getLength(); i++) {
				NamedNodeMap attr = replies.item(i).getAttributes();
				replyListBuffer.add(new ReplyUnit(attr.item(0).getNodeValue(), attr.item(1).getNodeValue(),
						attr.item(2).getNodeValue(), attr.item(3).getNodeValue(),
						Integer.valueOf(attr.item(4).getNodeValue()), attr.item(5).getNodeValue()));
			}
		} catch (Exception e) {
			AdUtils.setLog("AdActivityReply", "exception", "reply list : " + e.getMessage());
		}
	}

	public void onClick(View v) {
		// The text is trimmed first, so spaces alone count as empty and the length limit applies
		// to the trimmed text.
		final String text = etReply.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(this, R.string.error_empty_content, Toast.LENGTH_SHORT).show();
		} else if (text.length() > MAX_REPLY_LENGTH) {
			Toast.makeText(this, R.string.slogan_144_char, Toast.LENGTH_SHORT).show();
		} else if (!extras.getBoolean("seen_or_not", true) && !extras.getBoolean("isFromQuiz", false)) {
			Toast.makeText(this, R.string.after_watching_advertisment_can_reply, Toast.LENGTH_SHORT).show();
		} else {
			mDialog = new ProgressDialog(this);
			mDialog.setIndeterminate(false);
			mDialog.setMessage(getString(R.string.please_wait));
			mDialog.show();

			new Thread(new Runnable() {
				public void run() {
					String addr = "http://adserver.example/ad_mobile/ad_reply_upload.php?ad_id="
							+ Uri.encode(String.valueOf(extras.getInt("ad_id"))) + "&user_id=" + Uri.encode(loginUserId)
							+ "&content=" + Uri.encode(text);
					// Only the exact body "SUCCESS\n" counts as success; any other answer shows
					// the network error toast.
					if (AdUtils.DownloadHtml(addr).equals("SUCCESS\n")) handler.post(mUploadSuccess);
					else handler.post(mNoNetwork);
				}
			}).start();
		}
	}

	/**
	 * Rows are recycled through convertView, and all five fields are set again each time, so a
	 * recycled row shows no data from its previous reply.
	 */
	class ReplyListAdapter extends BaseAdapter {
		LayoutInflater Inflater;
		ArrayList<ReplyUnit> arSrc;
		int layout;

		public ReplyListAdapter(Context context, int alayout, ArrayList<ReplyUnit> aarSrc) {
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public ReplyUnit getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
			}
			// position here counts reply rows only, because the ListView has already taken the
			// header out.
			ReplyUnit reply = arSrc.get(position);
			((ImageView) convertView.findViewById(R.id.reply_profile_img)).setImageBitmap(reply.bitmap);
			((TextView) convertView.findViewById(R.id.reply_name)).setText(reply.userName);
			((TextView) convertView.findViewById(R.id.reply_date)).setText("  " + reply.date);
			((TextView) convertView.findViewById(R.id.reply_likeit)).setText("Up : " + reply.score);
			((TextView) convertView.findViewById(R.id.reply_tv)).setText(reply.content);
			return convertView;
		}
	}
}
