/*
 * Plays a video ad from a cache on external storage. onCreate shows a progress dialog and starts a
 * background thread that downloads the ad's .mp4 into an adlatte folder, then posts one of three
 * runnables to the UI handler. On success, a movie view control is built on the cached file, the
 * detail images are fetched into app-private storage, and when playback ends the extras are
 * forwarded to AdActivityDetail. The isDownloadComplete flag splits onPause: before it is set,
 * pausing deletes the partial file and finishes; after it is set, pausing only pauses the control,
 * which onResume and focus changes resume.
 */
package kr.co.ixmenex.adlatte;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AdActivityVideo extends AdActivityVideoNoSearchActivity {

	/**
	 * The launch intent's extras. The download thread and the callbacks read them, and ad_id names
	 * the cached file in every path built below.
	 */
	Bundle extras ;
	private AdActivityVideoMovieViewControl mControl;
	private boolean mFinishOnCompletion;
	/**
	 * Volatile because the download thread reads it on every loop pass while the UI thread writes
	 * it.
	 */
	private volatile boolean mResumed = false;
	private boolean mFocused = false;
	private boolean mControlResumed = false;

	//downloadMovie
	Thread threadDownload;
	/**
	 * Set only on the UI thread in mDownloadComplete. Once true, onPause stops deleting the cached
	 * file.
	 */
	private boolean isDownloadComplete = false;
	/**
	 * Set when the server reports no content length. It makes player errors count as completion,
	 * and it skips the detail images.
	 */
	private boolean isNegativeArraySizeException = false;
	/**
	 * Written on the download thread and read by the posted progress runnables. The values are
	 * byte counts, shown in the dialog as KiB.
	 */
	private int totalDownloadLength=0;
	private int nowDownloadLength = 0;
	ProgressDialog mProgressDialog = null;
	
	//downloadAdDetailImages
	private ArrayList<String> mLabelArray = new ArrayList<String>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.video_view);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final Intent intent = getIntent();
		extras = intent.getExtras();

		//download movie
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("동영상을 다운로드 중입니다.");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		// Cancelling calls onPause directly. Because the download is not yet complete, that
		// deletes the partial file and finishes the activity.
		mProgressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onPause();
			}
		});
		mProgressDialog.show();
		downloadMovie();

		if (intent.hasExtra(MediaStore.EXTRA_SCREEN_ORIENTATION)) {
			int orientation = intent.getIntExtra(
					MediaStore.EXTRA_SCREEN_ORIENTATION,
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (orientation != getRequestedOrientation()) {
				setRequestedOrientation(orientation);
			}
		}
		// Defaults to true. When false, the control's onCompletion override does nothing, so the
		// activity stays on the finished video.
		mFinishOnCompletion = intent.getBooleanExtra(
				MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		mResumed = false;
		// mControlResumed keeps pause and resume calls on the control paired, so each happens once
		// per cycle.
		if (mControlResumed) {
			mControl.onPause();
			mControlResumed = false;
		}

		//download movie
		if (!isDownloadComplete) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}


			String path=Environment.getExternalStorageDirectory().getPath();
			String dirPath = path+"/adlatte/";
			// This path must match the ones built in downloadMovie and mDownloadComplete, or the
			// wrong file is deleted.
			String filePath = dirPath+extras.getInt("ad_id")+".mp4";

			File tempFile = new File(filePath);
			tempFile.delete();
			finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		mResumed = true;
		// Playback resumes only when the activity is both resumed and focused. Whichever of
		// onResume or onWindowFocusChanged arrives last triggers it.
		if (mFocused && mResumed && !mControlResumed) {
			mControl.onResume();
			mControlResumed = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		mFocused = hasFocus;
		if (mFocused && mResumed && !mControlResumed) {
			mControl.onResume();
			mControlResumed = true;
		}
	}

	
	private void downloadMovie(){
		threadDownload = new Thread(new Runnable() {

			@Override
			public void run() {

				String state = Environment.getExternalStorageState();

				if (Environment.MEDIA_MOUNTED.equals(state)) {
					String path=Environment.getExternalStorageDirectory().getPath();
					String dirPath = path+"/adlatte/";
					// mkdir creates only the last folder level, which works because the storage
					// root already exists.
					if(!(new File(dirPath).exists())){
						new File(dirPath).mkdir();
					}
					String filePath = dirPath+extras.getInt("ad_id")+".mp4";
					// A cached file skips the network. Its modified time is refreshed at the else
					// branch, so it counts as recently used during eviction.
					if(!(new File(filePath).exists())){
						// keep the cache small: move the oldest file to the end and delete it
						File[] array = new File(dirPath).listFiles();
						// Eviction runs only when more than five files exist. For example, with
						// six files, one bubble pass moves the least recently modified file to the
						// last slot and deletes it, leaving five before the new download is added.
						if(array.length>5){
							for(int i=0; i<array.length-1; i++){
								if(array[i].lastModified()<array[i+1].lastModified()){
									File temp = array[i+1];
									array[i+1] = array[i];
									array[i] = temp;
								}
							}
							array[array.length-1].delete();
						}
						// On failure, the fail runnable is posted and run returns, so
						// mDownloadComplete is never posted.
						if(!DownloadMovieURL("http://ads.example/ad_mobile/ad_movie/"+extras.getString("movie_url"), filePath)){
							handler.post(mDownloadFail);
							return ;
						}
					}
					else{
						new File(filePath).setLastModified(System.currentTimeMillis());
					}
					// Reached both after a fresh download and on a cache hit.
					handler.post(mDownloadComplete);
					
				} // if
				else {
					handler.post(mExternalStorageFail);
					return;
				}
			} // run

		}); // runnable
		threadDownload.start();
	}

	private boolean DownloadMovieURL(String url, String path){
		boolean output = true;
		try{
			URL imageurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)imageurl.openConnection();
			// This is -1 when the server sends no length. That value makes the array allocation
			// below throw.
			totalDownloadLength = conn.getContentLength();
			// read in pieces; an unknown length (-1) still throws NegativeArraySizeException
			byte[] raster = new byte[Math.min(totalDownloadLength, 8192)];
			InputStream is = conn.getInputStream();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// The dialog works in KiB. For example, 5,242,880 bytes gives a max of 5120.
					mProgressDialog.setMax(totalDownloadLength/1024);
					
				}
			});
			FileOutputStream fos = new FileOutputStream(path);
			int bytesRead = 0;
			// Reading stops at end of stream or as soon as the activity is paused. A pause leaves
			// a partial file, which onPause deletes.
			while(mResumed && (bytesRead = is.read(raster)) > 0) {
				// The posted runnables read the field when they run, so the progress they show may
				// already include later chunks.
				nowDownloadLength += bytesRead;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						mProgressDialog.setProgress(nowDownloadLength/1024);
						
					}
				});
		        fos.write(raster, 0, bytesRead);
		    }
			is.close(); 
			fos.close(); 
			conn.disconnect();
		} 
		catch( NegativeArraySizeException e ){
			e.printStackTrace();
			isNegativeArraySizeException = true;
		}
		catch( MalformedURLException e ) {
			e.printStackTrace();
			output = false;
		}
		catch( FileNotFoundException e ){
			e.printStackTrace();
			output = false;
		}
		catch( IOException e ){
			e.printStackTrace();
			output = false;
		}
		catch( Exception e ){
			e.printStackTrace();
			output = false;
		}
		return output;
	}

	/**
	 * Created while the activity is constructed on the main thread, so everything posted to it
	 * runs on the UI thread.
	 */
	final Handler handler = new Handler();
	final Runnable mDownloadFail = new Runnable() {

		@Override
		public void run() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// Dialog ids 0 and 1 map to the cases in onCreateDialog.
			showDialog(0);
		}
	};

	final Runnable mExternalStorageFail = new Runnable() {

		@Override
		public void run() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			showDialog(1);
		}
	};

	final Runnable mDownloadComplete = new Runnable() {

		@Override
		public void run() {
			if (isFinishing()) return; // paused meanwhile: the partial file is gone
			isDownloadComplete = true;
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// Detail images are fetched only when the content length was valid.
			if(!isNegativeArraySizeException)downloadAdDetailImages();
			View videoViewRoot = findViewById(R.id.videoview_root);
			String path = Environment.getExternalStorageDirectory().getPath()
					+ "/adlatte/" + extras.getInt("ad_id") + ".mp4";
			// The control starts playback inside its constructor, so the video plays as soon as
			// this runnable runs.
			mControl = new AdActivityVideoMovieViewControl(videoViewRoot, AdActivityVideo.this, path, extras.getInt("ad_id")) {

				@Override
				public void onCompletion() {

					if (mFinishOnCompletion) {
						new Thread(new Runnable() {

							@Override
							public void run() {

								// The view report runs on its own thread so the network call stays
								// off the UI thread. Its result is not used.
								String url2 = "http://ads.example/ad_mobile/ad_view_ad.php?ad_id="+extras.getInt("ad_id");
								AdUtils.DownloadHtml(url2);
							}
						}).start();

						// Passes every ad field on to the detail screen unchanged. seen_or_not
						// defaults to true when it is absent.
						Intent intent = new Intent(AdActivityVideo.this,
								AdActivityDetail.class);
						intent.putExtra("ad_id", extras.getInt("ad_id"));
						intent.putExtra("ad_type", extras.getString("ad_type"));
						intent.putExtra("website_type",
								extras.getString("website_type"));
						intent.putExtra("is_target",
								extras.getBoolean("is_target"));
						intent.putExtra("seen_or_not",
								extras.getBoolean("seen_or_not", true));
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
						intent.putExtra("ansCorrect",
								extras.getString("ansCorrect"));
						intent.putExtra("img_name_detail_1",
								extras.getString("img_name_detail_1"));
						intent.putExtra("img_name_detail_2",
								extras.getString("img_name_detail_2"));
						intent.putExtra("img_name_detail_3",
								extras.getString("img_name_detail_3"));
						intent.putExtra("img_name_detail_4",
								extras.getString("img_name_detail_4"));
						intent.putExtra("img_name_detail_5",
								extras.getString("img_name_detail_5"));
						intent.putExtra("img_name_coupon",
								extras.getString("img_name_coupon"));
						intent.putExtra("movie_url", extras.getString("movie_url"));
						intent.putExtra("app_id", extras.getString("app_id"));
						intent.setData(Uri.parse(extras.getString("movie_url")));
						AdActivityVideo.this.startActivity(intent);
						finish();
					}
					
				}

				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					// The base handler stops the position and overlay timers and hides the
					// spinner.
					super.onError(player, what, extra);
					// With no valid length, an unplayable file is treated as finished, so the user
					// still reaches the detail screen.
					if(isNegativeArraySizeException){
						onCompletion();
					}
					else{
						String path=Environment.getExternalStorageDirectory().getPath();
						String dirPath = path+"/adlatte/";
						if(!(new File(dirPath).exists())){
							new File(dirPath).mkdir();
						}
						String filePath = dirPath+extras.getInt("ad_id")+".mp4";
						File tempFile = new File(filePath);
						// Deleting the broken file forces a fresh download the next time this ad
						// is opened.
						tempFile.delete();
						finish();
					}
					// Returning true marks the error as handled for the VideoView.
					return true;
				}

			}; // new
		}
	};

	//downloadAdDetailImages
	public void downloadAdDetailImages(){

		// mLabelArray is a field, so each call appends to what earlier calls left in it.
		mLabelArray.add(extras.getString("img_name_detail_1"));
		mLabelArray.add(extras.getString("img_name_detail_2"));
		mLabelArray.add(extras.getString("img_name_detail_3"));
		mLabelArray.add(extras.getString("img_name_detail_4"));
		mLabelArray.add(extras.getString("img_name_detail_5"));

		// remove("") drops only the first matching element. Five calls clear up to five blank
		// names, but null names stay. For example, [a.jpg, "", b.jpg, "", ""] becomes [a.jpg,
		// b.jpg].
		mLabelArray.remove("");
		mLabelArray.remove("");
		mLabelArray.remove("");
		mLabelArray.remove("");
		mLabelArray.remove("");

		Thread downloadImages = new Thread() {
			public void run() {

				// Downloads run one after another on this single background thread.
				for(int i=0; i<mLabelArray.size(); i++)
					checkImageExists(mLabelArray.get(i));
			}
		}; // thread

		downloadImages.start();
	}

	private void checkImageExists(final String imgName){

		// getDir returns the app-private directory, creating it if needed. Each ad gets its own
		// subfolder named by ad_id.
		File myDir = this.getDir("ad_detail", Context.MODE_PRIVATE); 
		String path = myDir.getAbsolutePath()+"/"+extras.getInt("ad_id")+"/";
		File adDir = new File(path);
		adDir.mkdir();
		path = path+imgName;
		// Names that resolve outside the ad's folder, such as ones containing "..", are skipped.
		if (!isInsideDir(adDir, new File(path))) {
			return;
		}

		// Existing images are kept, so only missing ones are fetched.
		if(!(new File(path).exists())){
			String url1 = "http://ads.example/ad_mobile/img_ad_detail/";
			url1 = url1 + imgName;
			if(!AdUtils.DownloadImage(url1, path)){
			}
		}
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// The separator is appended so a sibling folder is not accepted. For example, dir
			// /d/12 must not match /d/123/x.jpg, because "/d/12/" is not a prefix of that path.
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int stateCode) {
		// Neither dialog can be dismissed with the back key. Confirm calls onPause, which deletes
		// the file and finishes while the download is incomplete.
		switch (stateCode) {
		case 0:
			return new AlertDialog.Builder(AdActivityVideo.this)
			.setCancelable(false)
			.setTitle(R.string.video_down_fail)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					onPause();
				}
			}).create();
		case 1:
			return new AlertDialog.Builder(AdActivityVideo.this)
			.setCancelable(false)
			.setTitle(R.string.sdcard_state_confirm)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int whichButton) {
					onPause();
				}

			}).create();
		}
		// Any other id yields no dialog.
		return null;
	}

}
