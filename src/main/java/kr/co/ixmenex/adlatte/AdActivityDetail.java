/*
 * Shows one ad as a swipeable gallery of detail images, then an optional coupon page, then a final
 * quiz page, and reports the viewer's result to the ad server. onCreate reads every ad field from
 * the launching intent's extras and starts a worker thread that reuses cached images or downloads
 * them. For ad types "2" and "3" it also starts a thread that fills user_money and the package
 * fields from the server. When the images are ready, handler builds the adapter and the dot
 * indicator on the UI thread. An answer, or a tap on the quiz page when there is no quiz, runs the
 * server calls on a worker thread, then opens AdActivityReply with the outcome and closes this
 * screen.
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
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Ad detail images shown in a Gallery with GestureDetector,
 * followed by an optional coupon page and the quiz page.
 */
public class AdActivityDetail extends Activity {

	/**
	 * Every ad field here comes from these extras, so onCreate must assign them before the
	 * download thread or the adapter reads them.
	 */
	private Bundle extras;
	
	SharedPreferences prefUserProfile;
	/**
	 * Falls back to "0" when no user_id has been stored; it goes into every server request made
	 * here.
	 */
	String loginUserId;

	/**
	 * Detail image names with empty slots dropped; index i here matches index i in mBitmapArray
	 * and gallery position i.
	 */
	private ArrayList<String> mLabelArray = new ArrayList<String>();
	/**
	 * Filled by the download thread in the same order as mLabelArray; its size decides how many
	 * image pages getCount reports.
	 */
	private ArrayList<Bitmap> mBitmapArray = new ArrayList<Bitmap>();
	/**
	 * Set by the download thread only when hasCoupon is true, and shown on the coupon page.
	 */
	Bitmap bitmapCoupon;
	/**
	 * Wrong quiz answers so far; the second wrong answer closes the screen.
	 */
	int wrongCount = 0;
	boolean hasCoupon = false;
	/**
	 * Both start as empty strings, so the install scan in onClick runs unless DomParser has set
	 * both of them to "-1".
	 */
	String app_package = "";
	String app_package2 = "";
	/**
	 * Reward text from the USER_MONEY attribute, passed on as ad_install_money; it stays "" if the
	 * info thread has not finished or its parse failed.
	 */
	String user_money = "";	
	String ad_type = "";

	/**
	 * One progress dialog slot, shared by onCreate, the coupon tap and the coupon result
	 * runnables, which null it after dismissing.
	 */
	ProgressDialog mDialog = null;

	GestureDetector gestureDetector;
	mGallery gallery;
	/**
	 * Forwards only flings whose end point lies right of the start to the gallery. Example: a
	 * touch from x=100 to x=300 is forwarded, while one from x=300 to x=100 returns false and is
	 * ignored. It is reached through onTouch on the quiz views.
	 */
	GestureDetector.SimpleOnGestureListener gestureListener
			= new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e2.getX() > e1.getX()) {
				return gallery.onFling(e1, e2, velocityX, velocityY);
			} else {
				return false;
			}
		}
	};
	
	Handler handlerCoupon = new Handler();
	/**
	 * Posted from putCoupon's worker thread through handler, so it runs on the UI thread; it
	 * closes the coupon progress dialog, then shows the success dialog.
	 */
	Runnable mPutCouponSuccess = new Runnable() {
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			AdActivityDetail.this.showDialog(DIA_PUTCOUPON_SUCCESS);
		}
	};
	/**
	 * The failure counterpart of mPutCouponSuccess: it closes the progress dialog and shows a
	 * short toast instead of a dialog.
	 */
	Runnable mPutCouponFail = new Runnable() {
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			Toast.makeText(AdActivityDetail.this, R.string.Add_coupons_failed_Please_try_again, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIA_PUTCOUPON_SUCCESS = 0;
	private static final int DIA_KEYCODE_BACK = 1;
	
	/**
	 * Builds the screen state in order: progress dialog, extras, user id, coupon flag, image
	 * names, then the download thread. The gallery stays empty until handler sets its adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_detail);

		// progress dialog
		mDialog = new ProgressDialog(this);
		// This dialog stays up until handler has built the gallery pages.
		mDialog.setIndeterminate(false);
		mDialog.setMessage(getString(R.string.please_wait));
		mDialog.show();

		extras = getIntent().getExtras();
		
		// get user id
		prefUserProfile = getSharedPreferences("UserProfile", Activity.MODE_PRIVATE);
		loginUserId = prefUserProfile.getString("user_id", "0");
		
		// Only an empty coupon name means there is no coupon; when there is one, getCount adds a
		// coupon page before the quiz.
		if (extras.getString("img_name_coupon").equals("")) {
			hasCoupon = false;
		} else {
			hasCoupon = true;
		}

		wrongCount = 0;
		
		// get detail image names
		mLabelArray.add(extras.getString("img_name_detail_1"));
		mLabelArray.add(extras.getString("img_name_detail_2"));
		mLabelArray.add(extras.getString("img_name_detail_3"));
		mLabelArray.add(extras.getString("img_name_detail_4"));
		mLabelArray.add(extras.getString("img_name_detail_5"));

		// Each remove("") drops the first empty entry, so five calls clear all five possible empty
		// slots. Example: a, "", b, "", "" becomes [a, b].
		mLabelArray.remove("");
		mLabelArray.remove("");
		mLabelArray.remove("");
		mLabelArray.remove("");
		mLabelArray.remove("");


		// download Images
		downloadAdDetailImages();

		// for implement Gallery
		gallery = (mGallery) findViewById(R.id.ad_detail_gallery);
		gallery.setHorizontalFadingEdgeEnabled(false);
		
		// for enable fling motion
		gestureDetector = new GestureDetector(gestureListener);

		// ad type
		this.ad_type  = extras.getString("ad_type");

		// These threads write user_money and the package fields, which the answer handling reads
		// later; if they have not finished by then, the initial values are used.
		if ("2".equals(ad_type)) {
			checkAppInstallInfo();
		}
		else if ("3".equals(ad_type))
		{
			checkAppJoinInfo();
		}
	}

	/**
	 * One dot per gallery page, made by createDotPanel; selectDot indexes it by gallery position.
	 */
	ImageView[] imageView;

	/**
	 * 
	 * after download images, find the layout, create dots, than post.
	 */
	Handler handler = new Handler() {
		// Created on the UI thread, so handleMessage and the runnables posted by putCoupon run
		// there. Setting the adapter only after the download means getCount sees the final
		// mBitmapArray size.
		@Override
		public void handleMessage(android.os.Message msg) {
			gallery.setAdapter(new ImageAdapter(AdActivityDetail.this));
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					selectDot(position);
					// The last page is always the quiz, where the dots are hidden. Example: three
					// images plus a coupon give a count of 5, so position 4 hides the panel.
					if (position == gallery.getCount()-1){
						findViewById(R.id.ad_detail_dotPanel).setVisibility(View.GONE);
					}
					else {
						findViewById(R.id.ad_detail_dotPanel).setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// create dots 
			LinearLayout layout = (LinearLayout) findViewById(R.id.ad_detail_dotPanel);
			// The dot count equals the full page count, including the coupon and quiz pages.
			int iDotsNum = gallery.getAdapter().getCount();
			createDotPanel(AdActivityDetail.this, layout, iDotsNum);

			// Closes the dialog opened in onCreate once the pages exist.
			if (mDialog != null) {
				mDialog.dismiss();
			}
		}
	};


	/**
	 * 
	 * @param c
	 * @param dotPanel
	 */
	private void createDotPanel(Context c, LinearLayout dotPanel, int number) {
		// Adds number gray dots to dotPanel and keeps them in imageView for selectDot.
		imageView = new ImageView[number];
		for (int ii=0; ii<number; ii++) {
			imageView[ii] = new ImageView(c); 
			// Linear Layout Params
			int dotSize = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
			float posDotSize = 25;
			LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(dotSize, dotSize);
			// The left margin is a fixed 25 raw pixels and is not scaled by density.
			params.leftMargin = (int)posDotSize;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			imageView[ii].setLayoutParams(params);
			// add
			imageView[ii].setImageResource(R.drawable.circle_gray);
			dotPanel.addView(imageView[ii]);
		}
	}

	/**
	 * 
	 * @param position
	 */
	private void selectDot(int position) {
		// Paints the dot at position black and all the others gray; with end at 1 the loop covers
		// every dot. A position outside the array leaves every dot gray.
		int dotsNum = 0;
		int end = 1;
		dotsNum = imageView.length;
		
		for (int ii=0; ii<(end*dotsNum); ii++) {
			if (ii == position) {
				imageView[ii].setImageResource(R.drawable.circle_black);
			} else {
				imageView[ii].setImageResource(R.drawable.circle_gray);
			}
		}
	}

	/**
	 * 
	 *
	 */
	public class ImageAdapter 
	extends BaseAdapter 
	implements View.OnClickListener, View.OnTouchListener 
	{        

		/**
		 * Supplies the pages in a fixed order: detail images at 0..n-1, then the coupon at n when
		 * hasCoupon is true, then the quiz last. It also handles clicks and touches on the views
		 * it inflates.
		 */
		private Context mContext;
		int mGalleryItemBackground;

		public ImageAdapter(Context c) {
			this.mContext = c;
		}

		/**
		 * Example: three loaded images with a coupon give 3 + 2 = 5 pages; without a coupon, 4.
		 */
		public int getCount() {
			if (hasCoupon) {    // detail images + coupon + quiz
				return (mBitmapArray.size() + 2);
			} else {    // detail images + quiz
				return (mBitmapArray.size() + 1);
			}
		}

		/**
		 * The position itself serves as both item and id, since the pages are found by position
		 * alone.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is never reused; each call makes a fresh view. The coupon and quiz fields
		 * below are overwritten with the newest inflated views, and onClick compares against them.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View ai = null;   // remember to initial it

			// find coupan section
			if (hasCoupon && (position == (getCount()-2))) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				ai = inflater.inflate(R.layout.ad_coupon, null);

				// find ID(s)
				ivCoupon = (ImageView) ai.findViewById(R.id.ad_coupon_iv);
				btCoupon = (Button) ai.findViewById(R.id.ad_coupon_bt);
				viewCoupon = ai.findViewById(R.id.ad_coupon_view);

				// set Listener
				btCoupon.setOnClickListener(this);

				// set image
				ivCoupon.setImageBitmap(bitmapCoupon);
			} 
			// find quiz section
			else if (position == (getCount()-1)) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				ai = inflater.inflate(R.layout.ad_quiz, null);

				// find ID(s)
				tvQuestion = (TextView) ai.findViewById(R.id.quiz_question);
				tvAns01 = (TextView) ai.findViewById(R.id.quiz_ans_1);
				tvAns02 = (TextView) ai.findViewById(R.id.quiz_ans_2);
				tvAns03 = (TextView) ai.findViewById(R.id.quiz_ans_3);
				tvAns04 = (TextView) ai.findViewById(R.id.quiz_ans_4);
				tvAns05 = (TextView) ai.findViewById(R.id.quiz_ans_5);
				tvWatchAgain = (TextView) ai.findViewById(R.id.watch_again);
				viewQuiz = ai.findViewById(R.id.ad_quiz_view);

				// copy contents
				tvQuestion.setText("Q. "  + extras.getString("quiz"));
				tvAns01.setText("1. "  + extras.getString("ans1"));
				tvAns02.setText("2. "  + extras.getString("ans2"));
				tvAns03.setText("3. "  + extras.getString("ans3"));
				tvAns04.setText("4. "  + extras.getString("ans4"));
				tvAns05.setText("5. "  + extras.getString("ans5"));

				// set listener
				tvAns01.setOnClickListener(this);
				tvAns02.setOnClickListener(this);
				tvAns03.setOnClickListener(this);
				tvAns04.setOnClickListener(this);
				tvAns05.setOnClickListener(this);
				tvWatchAgain.setOnClickListener(this);
				viewQuiz.setOnClickListener(this);

				// for enable fling motion
				tvAns01.setOnTouchListener(this);
				tvAns02.setOnTouchListener(this);
				tvAns03.setOnTouchListener(this);
				tvAns04.setOnTouchListener(this);
				tvAns05.setOnTouchListener(this);
				tvWatchAgain.setOnTouchListener(this);
				viewQuiz.setOnTouchListener(this);
			} 
			// find detail image section
			else {
				// Reached only for positions before the coupon and quiz pages, so position is a
				// valid index into mBitmapArray.
				ImageView i = new ImageView(mContext);
				i.setBackgroundColor(Color.BLACK); 
				i.setImageBitmap(mBitmapArray.get(position));
				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
				i.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));

				ai = i;
			}

			return ai;
		} //getview

		/**
		 * These hold the views from the latest getView call for the coupon and quiz pages; they
		 * stay null until those pages are built.
		 */
		ImageView ivCoupon;
		Button btCoupon;
		View viewCoupon;

		TextView tvQuestion;
		TextView tvAns01;
		TextView tvAns02;
		TextView tvAns03;
		TextView tvAns04;
		TextView tvAns05;
		TextView tvWatchAgain;
		View viewQuiz;

		@Override
		public void onClick(View v) {
			// num is 1 to 5 for an answer line and stays 0 for any other view, such as the quiz
			// background; the watch-again and coupon taps return before it is used.
			int num = 0;

			// on click quiz
			if (v == tvAns01) {
				num = 1;
			} else if (v == tvAns02) {
				num = 2;
			} else if (v == tvAns03) {
				num = 3;
			} else if (v == tvAns04) {
				num = 4;
			} else if (v == tvAns05) {
				num = 5;
			}                    
			else if (v == tvWatchAgain) {
				// Hands every ad field back to the video activity and finishes this screen, so the
				// viewer restarts from the video.
				Intent intent = new Intent(AdActivityDetail.this,
						AdActivityVideo.class);
				intent.putExtra("ad_id", extras.getInt("ad_id"));
				intent.putExtra("ad_type", extras.getString("ad_type"));
				intent.putExtra("website_type", extras.getString("website_type"));
				intent.putExtra("is_target", extras.getBoolean("is_target"));
				intent.putExtra("seen_or_not", extras.getBoolean("seen_or_not", true));
				intent.putExtra("title", extras.getString("title"));
				intent.putExtra("explain", extras.getString("explain"));
				intent.putExtra("gift", extras.getString("gift"));
				intent.putExtra("money1", extras.getString("money1"));
				intent.putExtra("money1Deadline",
						extras.getString("money1Deadline"));
				intent.putExtra("money2", extras.getString("money2"));
				intent.putExtra("isQuiz", extras.getString("isQuiz"));
				intent.putExtra("quiz", extras.getString("quiz"));
				intent.putExtra("ans1", extras.getString("ans1"));
				intent.putExtra("ans2", extras.getString("ans2"));
				intent.putExtra("ans3", extras.getString("ans3"));
				intent.putExtra("ans4", extras.getString("ans4"));
				intent.putExtra("ans5", extras.getString("ans5"));
				intent.putExtra("ansCorrect", extras.getString("ansCorrect"));
				intent.putExtra("img_name_detail_1", extras.getString("img_name_detail_1"));
				intent.putExtra("img_name_detail_2", extras.getString("img_name_detail_2"));
				intent.putExtra("img_name_detail_3", extras.getString("img_name_detail_3"));
				intent.putExtra("img_name_detail_4", extras.getString("img_name_detail_4"));
				intent.putExtra("img_name_detail_5", extras.getString("img_name_detail_5"));
				intent.putExtra("img_name_coupon", extras.getString("img_name_coupon"));
				intent.putExtra("movie_url", extras.getString("movie_url"));	
				intent.putExtra("app_id", extras.getString("app_id"));
				// The movie URL is also set as the intent data, next to the movie_url extra.
				intent.setData(Uri.parse(extras.getString("movie_url")));
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivity(intent);
				finish();
				return ;
			}
			// on click coupon
			else if (btCoupon != null && v.getId() == btCoupon.getId()) {
				// progress dialog
				mDialog = new ProgressDialog(AdActivityDetail.this);
				mDialog.setIndeterminate(false);
				mDialog.setMessage(getString(R.string.please_wait));
				mDialog.show();

				putCoupon();
				return; // a coupon is not an answer
			}

			AdUtils.setLog("AdActivityDetail", "adlatte" , "seen_or_not : " + extras.getBoolean("seen_or_not" ,true));
			AdUtils.setLog("AdActivityDetail", "adlatte" , "is_target : " + extras.getBoolean("is_target"));

			// "1" means the ad has a quiz; any other value takes the no-quiz branch below, which
			// treats every click that reaches it as completion.
			if (extras.getString("isQuiz").equals("1")) //  有測驗
			{

				final int finalNum = num;
				// The answer is reported only for a real choice; this thread's reply is ignored
				// and does not delay the matching flow.
				if (num != 0) // a tap beside the answers is no answer
				new Thread(new Runnable() {
					public void run() {
						String address = "http://adserver.example/ad_mobile/ad_answer.php?user_id=" + loginUserId + "&ad_id=" + extras.getInt("ad_id") + "&answer=" + finalNum + "&isQuiz=1";
						AdUtils.DownloadHtml(address);    
					}}).start();     
				// is answer correct? 
				if (num == Integer.valueOf(extras.getString("ansCorrect"))) {

					// matching (on a worker thread; the reply board opens from the UI thread)
					final ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					final Intent intent = new Intent(AdActivityDetail.this, AdActivityReply.class);
					new Thread() { public void run() {

					// Server matching runs only when seen_or_not is false; since the default is
					// true, a missing key skips every server call.
					if (!extras.getBoolean("seen_or_not" ,true) )
					// is matching completed or is in non-target ?
					{
						if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
							String addr = "";
							// A targeted ad of type "1" saves its info type; other targeted ads
							// use the user matching call; non-targeted ads use the non-target
							// matching call.
							if (extras.getBoolean("is_target")) {
								if (extras.getString("ad_type").equals("1")){
									addr = "http://adserver.example/ad_mobile/ex_service/infotype_save.php?ad_id=" + extras.getInt("ad_id") + "&user_id=" + loginUserId;
								}
								else{
									addr = "http://adserver.example/ad_mobile/ad_ad_user_matching.php?ad_id=" + extras.getInt("ad_id") + "&user_id=" + loginUserId;
								}
							} else {
								addr = "http://adserver.example/ad_mobile/ad_ad_user_matching_for_nontarget.php?ad_id=" + extras.getInt("ad_id") + "&user_id=" + loginUserId;
							}

							String returnStr = AdUtils.DownloadHtml(addr);    
							// The reply must equal "SUCCESS\n" exactly, trailing newline included;
							// any other reply marks the match as failed.
							if (returnStr.equals("SUCCESS\n")) {
								intent.putExtra("isSuccess", true);
								intent.putExtra("isFail", false);
							} else {
								intent.putExtra("isSuccess", false);
								intent.putExtra("isFail", true);
							}	

							// APP INSTALL
							if ("2".equals(ad_type)) {
								String is_install = "0";

								ArrayList<String> apps = new ArrayList<String>();
								List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
								if (!"-1".equals(app_package) || !"-1".equals(app_package2)) {
									for(int j=0; j<packs.size();j++) //applist every app for check
									{
										apps.add(packs.get(j).packageName);
									}
									if(apps.contains(app_package) || apps.contains(app_package2)) {
										is_install = "1";
									}
								}

								// report install state: 1 installed / 0 not installed
								String addr2 = "http://adserver.example/ad_mobile/ex_service/appinstall_android.php" 
								+ "?app_id=" + Uri.encode(extras.getString("app_id"))
								+ "&user_id=" + Uri.encode(loginUserId)
								+ "&is_install=" + Uri.encode(is_install);

								String xmlInstallString = AdUtils.DownloadHtml(addr2);

								// The ad_install code is "2" when the app was found and reported,
								// "1" when it was missing and reported, and "0" when the report
								// failed.
								if ("SUCCESS\n".equals(xmlInstallString)) {
									if ("1".equals(is_install)) {
										intent.putExtra("ad_install", "2");
									} else { 
										intent.putExtra("ad_install", "1");
									} 
								} else { 
									intent.putExtra("ad_install", "0");
								} // else
								AdUtils.setLog("AdActivityDetail", "adlatte" , "appinstall : " + xmlInstallString); 
							}
							else {
								intent.putExtra("ad_install", "0");
							}// ad_type = 2

							// For type "3", the join record request result is only logged and does
							// not change the intent.
							if ("3".equals(ad_type)) {
								// write join info
								String addr3 = "http://adserver.example/ad_mobile/ex_service/userjoin_init.php?user_id=" 
									+ Uri.encode(loginUserId)
									+ "&app_id=" + Uri.encode(extras.getString("app_id")) + "&os=android";

								String returnStr3 = AdUtils.DownloadHtml(addr3);
								if ("SUCCESS\n".equals(returnStr3)) {
									AdUtils.setLog("AdActivityDetail", "adlatte" , "userjoin return : " + returnStr3); 
								}
								AdUtils.setLog("AdActivityDetail", "adlatte" , "userjoin : " + returnStr3); 
							} // ad_type = 3
						} else {
							// With no network the reply board is told the match failed; the toast
							// helper is used because this runs off the UI thread.
							intent.putExtra("ad_install", "0");
							intent.putExtra("isSuccess", false);
							intent.putExtra("isFail", true);
							toast(R.string.network_error_msg);
						}	
					} // end matching
					else{ // isNotMatching
						intent.putExtra("ad_install", "0");
					}
					// These fields are added in every path, so the reply board always gets the ad
					// details, with isFromQuiz set to true.
					intent.putExtra("ad_id", extras.getInt("ad_id"));
					intent.putExtra("ad_type", extras.getString("ad_type"));
					intent.putExtra("website_type", extras.getString("website_type"));
					intent.putExtra("is_target", extras.getBoolean("is_target"));
					intent.putExtra("seen_or_not", extras.getBoolean("seen_or_not",true));
					intent.putExtra("title", extras.getString("title"));
					intent.putExtra("explain", extras.getString("explain"));
					intent.putExtra("gift", extras.getString("gift"));
					intent.putExtra("money1", extras.getString("money1"));
					intent.putExtra("money1Deadline",
							extras.getString("money1Deadline"));
					intent.putExtra("money2", extras.getString("money2"));
					intent.putExtra("isFromQuiz", true);
					intent.putExtra("ad_install_money", user_money);
					intent.putExtra("app_id", extras.getString("app_id"));
					// All network calls are done by now; starting the activity and finishing
					// happen back on the UI thread.
					runOnUiThread(new Runnable() { public void run() {
					startActivity(intent);
					finish();
					} });
					} }.start();
				}
				// wrong answer 
				else if (num != 0) {
					// add wrong count
					wrongCount++;

					// is 2 times wrong?
					if (wrongCount < 2) {
						Toast.makeText(AdActivityDetail.this,
								R.string.is_wrong_n1_times_chance,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AdActivityDetail.this,
								R.string.chance_to_miss_please_rechallenge,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			} // if 測驗
			else { // 沒有測驗 
				// matching on a worker thread; the reply board opens from the UI thread
				final int finalNum = num;
				// The no-quiz path runs the same matching steps, but reports the answer with
				// isQuiz=0 inside this worker and waits for its reply.
				final ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				final Intent intent = new Intent(AdActivityDetail.this, AdActivityReply.class);
				new Thread() { public void run() {

				if (!extras.getBoolean("seen_or_not" ,true) )
				// is matching completed or is in non-target ?
				{
					if (mgr.getActiveNetworkInfo() != null && mgr.getActiveNetworkInfo().isConnected()) {
						String addr = "";
						if (extras.getBoolean("is_target")) {
							if (extras.getString("ad_type").equals("1")){
								addr = "http://adserver.example/ad_mobile/ex_service/infotype_save.php?ad_id=" + extras.getInt("ad_id") + "&user_id=" + loginUserId;
							}
							else{
								addr = "http://adserver.example/ad_mobile/ad_ad_user_matching.php?ad_id=" + extras.getInt("ad_id") + "&user_id=" + loginUserId;
							} // else
						} else {
							addr = "http://adserver.example/ad_mobile/ad_ad_user_matching_for_nontarget.php?ad_id=" + extras.getInt("ad_id") + "&user_id=" + loginUserId;
						}

						String returnStr = AdUtils.DownloadHtml(addr);    
						if (returnStr.equals("SUCCESS\n")) {
							intent.putExtra("isSuccess", true);
							intent.putExtra("isFail", false);
						} else {
							intent.putExtra("isSuccess", false);
							intent.putExtra("isFail", true);
						}	

						// finalNum is whatever the click produced, normally 0 here; a failed
						// answer report only shows a toast and does not stop the flow.
						String returnAnsStr = AdUtils.DownloadHtml("http://adserver.example/ad_mobile/ad_answer.php?user_id=" + loginUserId + "&ad_id=" + extras.getInt("ad_id") + "&answer=" + finalNum + "&isQuiz=0" );

						if (!returnAnsStr.equals("SUCCESS\n")) {

							toast(R.string.network_error_msg);

						} // if

						// APP INSTALL
						if ("2".equals(ad_type)) {
							String is_install = "0";

							ArrayList<String> apps = new ArrayList<String>();
							List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
							if (!"-1".equals(app_package) || !"-1".equals(app_package2)) {
								for(int j=0; j<packs.size();j++) //applist every app for check
								{
									apps.add(packs.get(j).packageName);
								}
								if(apps.contains(app_package) || apps.contains(app_package2)) {
									is_install = "1";
								} 
							} // end if(!"-1".equals(app_package) || !"-1".equals(app_package2) )

							// report install state: 1 installed / 0 not installed
							String addr3 = "http://adserver.example/ad_mobile/ex_service/appinstall_android.php"
							+ "?app_id=" + Uri.encode(extras.getString("app_id"))
							+ "&user_id=" + Uri.encode(loginUserId)
							+ "&is_install=" + Uri.encode(is_install);

							String xmlInstallString = AdUtils.DownloadHtml(addr3);

							if ("SUCCESS\n".equals(xmlInstallString)) {
								if ("1".equals(is_install)) {
									intent.putExtra("ad_install", "2");
									AdUtils.setLog("AdActivityDetail", "adlatte" , "is_install return : 2");
								} else { 
									intent.putExtra("ad_install", "1");
									AdUtils.setLog("AdActivityDetail", "adlatte" , "is_install return : 1");
								} 
							} else { 
								intent.putExtra("ad_install", "0");
							} // else
						}
						else {
							intent.putExtra("ad_install", "0");
						}// ad_type = 2

						if ("3".equals(ad_type)) {
							// write join info
							String addr4 = "http://adserver.example/ad_mobile/ex_service/userjoin_init.php?user_id=" 
								+ Uri.encode(loginUserId)
								+ "&app_id=" + Uri.encode(extras.getString("app_id")) + "&os=android";

							String returnStr4 = AdUtils.DownloadHtml(addr4);
							if ("SUCCESS\n".equals(returnStr4)) {
								AdUtils.setLog("AdActivityDetail", "adlatte" , "userjoin return : " + returnStr4); 
							}
							AdUtils.setLog("AdActivityDetail", "adlatte" , "userjoin : " + returnStr4); 
						} // ad_type = 3

					} else {
						// Unlike the quiz branch, no isSuccess or isFail extras are added on this
						// offline path.
						intent.putExtra("ad_install", "0");
						toast(R.string.network_error_msg);
					}	
				}  // end seen_or_not
				else{ // isNotMatching
					intent.putExtra("ad_install", "0");
				}
				intent.putExtra("ad_id", extras.getInt("ad_id"));
				intent.putExtra("ad_type", extras.getString("ad_type"));
				intent.putExtra("website_type", extras.getString("website_type"));
				intent.putExtra("is_target", extras.getBoolean("is_target"));
				intent.putExtra("seen_or_not", extras.getBoolean("seen_or_not",true));
				intent.putExtra("title", extras.getString("title"));
				intent.putExtra("explain", extras.getString("explain"));
				intent.putExtra("gift", extras.getString("gift"));
				intent.putExtra("money1", extras.getString("money1"));
				intent.putExtra("money1Deadline",
						extras.getString("money1Deadline"));
				intent.putExtra("money2", extras.getString("money2"));
				intent.putExtra("isFromQuiz", true);
				intent.putExtra("ad_install_money", user_money);
				intent.putExtra("app_id", extras.getString("app_id"));
				runOnUiThread(new Runnable() { public void run() {
				startActivity(intent);
				finish();
				} });
				} }.start();
			}// else 
		}
		
		// for enable fling motion
		public boolean onTouch(View v, MotionEvent event) {
			// With only the quiz page there is nothing to swipe to, so false is returned and the
			// click goes on as usual.
			if (this.getCount() == 1) {      // only the quiz page
				return false;
			} else {
				return gestureDetector.onTouchEvent(event);
			}
		}

	}

	/**
	 * 
	 * download the pictures (in another Thread)
	 */
	public void downloadAdDetailImages() {
		// 圖片下載
		new Thread(new Runnable() {
			// Walks the names in order, so mBitmapArray keeps the gallery order; a file that
			// cannot be fetched is replaced by the default ad image, so each name always yields
			// one entry.
			public void run() {
				for (int ii=0; ii<mLabelArray.size(); ii++) {
					String bitmapFileName = checkImageExists(mLabelArray.get(ii), false);
					Bitmap bitmap;
					if (bitmapFileName != null) {		
						bitmap = BitmapFactory.decodeFile(bitmapFileName);
					}
					else { // 讀取Resource的預設圖
						bitmap= BitmapFactory.decodeResource(getResources(), R.drawable.ad_default);	
					}
					mBitmapArray.add(bitmap);
				}

				// The coupon image uses the same cache-or-download step, taken from the coupon
				// image folder.
				if (hasCoupon) {
					String bitmapCouponName = checkImageExists(extras.getString("img_name_coupon"), true);
					Bitmap bitmap;
					if (bitmapCouponName != null) {		
						bitmap = BitmapFactory.decodeFile(bitmapCouponName);
					}
					else { // 讀取Resource的預設圖
						bitmap= BitmapFactory.decodeResource(getResources(), R.drawable.ad_default);	
					}
					bitmapCoupon = bitmap;
				}

				// Sent only after every bitmap and the coupon are set, so handler builds pages
				// from complete data.
				android.os.Message message = handler.obtainMessage();
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 
	 * @param imgName
	 * @param isCoupon
	 * @return
	 */
	private String checkImageExists(String imgName, boolean isCoupon) {
		// Returns a local path for imgName under a private per-ad folder, downloading only when
		// the file is absent, or null when the download fails. Example: ad id 42 with a.jpg gives
		// <private dir>/42/a.jpg.
		File myDir = getDir("ad_detail", MODE_PRIVATE); // 指向私人虛擬的儲存位置
		String path = myDir.getAbsolutePath() +  "/" + extras.getInt("ad_id") + "/";

		File mFile = new File(path);
		// The per-ad folder is created only if missing; its result is not checked.
		mFile.mkdir();

		path += imgName;
		mFile = new File(path);
		if (!mFile.exists()) {
			// write file
			String imageurl;
			// Coupon and detail images are fetched from different server folders, but both are
			// cached in the same per-ad folder.
			if (isCoupon) {
				imageurl = "http://adserver.example/ad_mobile/img_ad_coupon/";
			} else {
				imageurl = "http://adserver.example/ad_mobile/img_ad_detail/";
			}
			String thisImageUrl  = imageurl + imgName;

			boolean downloadFileFlag = AdUtils.DownloadImage(thisImageUrl,path);
			if (!downloadFileFlag) {    // download fail
				return null;    // return null if fail
			}
		}

		return path;
	}

	/**
	 * 
	 * progress and dialog
	 */
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog builds the coupon success notice or the quit confirmation, depending on
		// which id showDialog asked for.
		Dialog dialog = null;

		if (id == DIA_PUTCOUPON_SUCCESS) {
			dialog = new AlertDialog.Builder(AdActivityDetail.this)
			.setTitle(R.string.alert_add_coupon_complete)
			.setMessage(R.string.alert_can_be_confirmed)
			.setPositiveButton(R.string.confirm, null)
			.create();
		} else if (id == DIA_KEYCODE_BACK) {
			// if quit
			dialog = new AlertDialog.Builder(AdActivityDetail.this)
			.setIcon(android.R.drawable.ic_dialog_alert)

			// 確定要退出觀看廣告 ??
			.setTitle(R.string.alert_view_advertisement_are_you_sure_you_want_to_quit)
			.setMessage(R.string.alert_does_not_solve_the_quiz_at_the_end_will_not_be_credited)

			// 確定(按鈕)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Confirming leaves without answering the quiz, which the dialog message warns
					// will earn no credit.
					finish();
				}
			})

			// 取消(按鈕)
			.setNegativeButton(getString(R.string.cancel), null)
			.create();
		}

		return dialog;
	}

	/** A toast asked for from a worker thread, shown on the UI thread. */
	void toast(final int resId) {
		// Lets worker threads show a toast by moving the call onto the UI thread.
		runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(AdActivityDetail.this, resId, Toast.LENGTH_SHORT).show();
		} });
	}

	public void putCoupon() {
		// Runs on a worker thread; a reply ending in either "OVERLAP\n" or "OK\n" counts as
		// success, and the result runnable is posted to handler so it runs on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// get uri text
				String address = "http://adserver.example/ad_mobile/ad_put_coupon.php?user_id=" + loginUserId + "&ad_id=" + extras.getInt("ad_id");
				// download html
				String returnStr = AdUtils.DownloadHtml(address);

				if (returnStr.endsWith("OVERLAP\n") || returnStr.endsWith("OK\n")) {
					handler.post(mPutCouponSuccess);
				}
				else {
					handler.post(mPutCouponFail);
				}
			}
		}).start();  
	}

	/**
	 * 
	 * hit back and show dialog
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the quit confirmation and consumes the key, so the screen closes only if the
		// user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIA_KEYCODE_BACK);
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * 
	 */
	private void checkAppJoinInfo() {   
		// Fetches app info for type "3" ads and keeps only USER_MONEY; without a connection
		// nothing is fetched and user_money stays "".
		new Thread(new Runnable() {
			public void run() {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					String app_id = extras.getString("app_id");

					String address = "http://adserver.example/ad_mobile/ex_service/userjoin_info.php?app_id=" + Uri.encode("" + app_id) ;      
					String xmlString = AdUtils.DownloadHtml(address); 
					// Parser xml  USER_MONEY
					DomParser_join(xmlString);
				} 
			} 
		}).start();  
	} 

	private void DomParser_join(String xmlString) {  
		// USER_MONEY
		try {
			// Reads USER_MONEY from the first APPINFO element; every exception is swallowed, so a
			// bad reply leaves user_money unchanged.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			// convert String into InputStream
			InputStream is = new ByteArrayInputStream(xmlString.getBytes("utf-8"));
			Document doc = db.parse(is);
			Element element = doc.getDocumentElement();

			// get list of node
			NodeList nodelistImg = element.getElementsByTagName("APPINFO"); 

			int intLengthImg = nodelistImg.getLength();

			// if file is correct
			if (intLengthImg > 0) {
				// getting tag.
				Node nodeImg = nodelistImg.item(0);

				// getting attributes
				NamedNodeMap nodesAttri = nodeImg.getAttributes(); 
				Node attrUSER_MONEY = nodesAttri.getNamedItem("USER_MONEY");  
				user_money = attrUSER_MONEY.getNodeValue(); 

			} // end if     
		} catch (ParserConfigurationException e2) {
		} catch (UnsupportedEncodingException e2) {
		} catch (SAXException e) {
		} catch(Exception e){
		}
	} // end DomParser 

	private void checkAppInstallInfo() {   
		// Fetches app info for type "2" ads, which DomParser turns into the reward text and the
		// two package names used by the install scan.
		new Thread(new Runnable() {
			public void run() {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					String app_id = extras.getString("app_id");

					String address = "http://adserver.example/ad_mobile/ex_service/appdown_appinfo_android.php?app_id=" + Uri.encode("" + app_id) ;  
					String xmlString = AdUtils.DownloadHtml(address); 
					// Parser xml  USER_MONEY
					DomParser(xmlString);
				} 
			}
		}).start();  
	} // end checkAppInstallInfo

	/**
	 * use DomParser to parse XML
	 */
	private void DomParser(String xmlString) {  
		// USER_MONEY
		try {
			// Sets user_money, app_package and app_package2 in that order. If an attribute is
			// missing, the exception is caught and the fields set before it keep their new values.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			// convert String into InputStream
			InputStream is = new ByteArrayInputStream(xmlString.getBytes("utf-8"));
			Document doc = db.parse(is);
			Element element = doc.getDocumentElement();

			// get list of node
			NodeList nodelistImg = element.getElementsByTagName("APPINFO"); 

			int intLengthImg = nodelistImg.getLength();

			// if file is correct
			if (intLengthImg > 0) {
				// getting tag.
				Node nodeImg = nodelistImg.item(0);

				// getting attributes
				NamedNodeMap nodesAttri = nodeImg.getAttributes(); 
				Node attrUSER_MONEY = nodesAttri.getNamedItem("USER_MONEY");  
				Node attrAPP_PACKAGE = nodesAttri.getNamedItem("APP_PACKAGE");     
				Node attrAPP_PACKAGE2 = nodesAttri.getNamedItem("APP_PACKAGE2");  

				// set values from server to user_money, app_package, app_package2
				user_money = attrUSER_MONEY.getNodeValue();  
				app_package = attrAPP_PACKAGE.getNodeValue();       
				app_package2 = attrAPP_PACKAGE2.getNodeValue();   

			} // end if     
		} catch (ParserConfigurationException e2) {
		} catch (UnsupportedEncodingException e2) {
		} catch (SAXException e) {
		} catch(Exception e){
		}
	} // end DomParser
}
