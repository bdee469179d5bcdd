/*
 * Drives playback in a VideoView with custom controls. The constructor binds the views, registers
 * itself for errors and completion, asks the music service to pause, starts playback, and
 * schedules a 250 ms timer that updates the seek bar and time labels. A touch toggles an overlay
 * that hides itself after three seconds, and the play button toggles between pause and play.
 * onPause saves the position and stops playback, and onResume seeks back to it. onCompletion() is
 * an empty hook for subclasses to override.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Formatter;
import java.util.Locale;

public class AdActivityVideoMovieViewControl implements MediaPlayer.OnErrorListener,
	MediaPlayer.OnCompletionListener {

	private static final String TAG = "MovieViewControl";
	private static final String CMDNAME = "command";
	private static final String CMDPAUSE = "pause";
	/**
	 * These values form the broadcast that asks the music service to pause its playback.
	 */
	private static final String SERVICECMD = "com.android.music.musicservicecommand";
	private final VideoView mVideoView;
	private final View mProgressView;

	private String scheme;
	private TextView time_position=null;
	private TextView tv_end_time =null;
	private ProgressBar progressBar_play = null;
	private ImageView iv_play;
	private RelativeLayout rl_back;
	/**
	 * Set only when the overlay auto-hides, and never cleared afterwards. Once set, touches toggle
	 * the overlay even while the video is not playing.
	 */
	private boolean isPause = false;
	Handler mHandler = new Handler();
	Handler mHandler2 = new Handler();
	Handler mHandler3 = new Handler();

	private int m_ad_id ;
	private Context con;
	MediaController mcon;
	Runnable mPlayingChecker = new Runnable() {
		@Override
		public void run() {
			if (mVideoView.isPlaying()) {
				mProgressView.setVisibility(View.GONE);
			} else {
				mHandler.postDelayed(mPlayingChecker, 250);
			}
		}
	};

	/**
	 * Reposts itself every 250 ms until onPause or onError clears mHandler2.
	 */
	Runnable mPlayingChecker2 = new Runnable() {
		@Override
		public void run() {
			progressBar_play.setMax(mVideoView.getDuration());
			
			time_position.setText(stringForTime(mVideoView.getCurrentPosition()));
			tv_end_time.setText(stringForTime(mVideoView.getDuration()));
			progressBar_play.setProgress(mVideoView.getCurrentPosition());
			// Converts the buffer percentage to milliseconds. For example, 50% of a 120000 ms
			// video gives 60000.
			progressBar_play.setSecondaryProgress(mVideoView.getBufferPercentage()*mVideoView.getDuration()/100);
			mHandler2.postDelayed(mPlayingChecker2, 250);
		}
	};

	/**
	 * Runs three seconds after the overlay is shown, unless a second touch cancels it first.
	 */
	Runnable mPlayingChecker3 = new Runnable() {
		@Override
		public void run() {
			rl_back.setVisibility(View.GONE);
			isPause = true;
		}
	};



	public AdActivityVideoMovieViewControl(View rootView, Context context,
			String videoPath ,int m_ad_id) {
		this.m_ad_id = m_ad_id;
		con=context;
		mVideoView = (VideoView) rootView
				.findViewById(R.id.videoview_surface_view);
		mProgressView = rootView
				.findViewById(R.id.videoview_progress_indicator);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);
		// Setting the path before start lets the VideoView open the file as soon as its surface is
		// ready.
		mVideoView.setVideoPath(videoPath);
		mVideoView.requestFocus();
		// ask the music player to pause
		Intent i = new Intent(SERVICECMD);
		i.putExtra(CMDNAME, CMDPAUSE);
		context.sendBroadcast(i);
		iv_play = (ImageView) rootView.findViewById(R.id.videoview_iv_play);
		iv_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The button state is read from the drawable itself. If it shows the system pause
				// icon, the video is playing and gets paused; otherwise it is started.
				Drawable form = iv_play.getDrawable();
				Drawable to = con.getResources().getDrawable(android.R.drawable.ic_media_pause);
				Bitmap tmpBitmap = ((BitmapDrawable) form).getBitmap();
				Bitmap tmpBitmap1 = ((BitmapDrawable) to).getBitmap();
				if(tmpBitmap.equals(tmpBitmap1)){
					mVideoView.pause();
					iv_play.setImageResource(android.R.drawable.ic_media_play);
					iv_play.setVisibility(View.VISIBLE);

				}else{
					mVideoView.start();
					iv_play.setImageResource(android.R.drawable.ic_media_pause);
					iv_play.setVisibility(View.VISIBLE);
				}
			}
		});
		rl_back = (RelativeLayout)rootView.findViewById(R.id.videoview_rl_back);
		rl_back.setVisibility(View.GONE);
		progressBar_play = (ProgressBar)rootView.findViewById(R.id.videoview_progress_play);
		time_position= (TextView)rootView.findViewById(R.id.videoview_tv_time_position);
		tv_end_time= (TextView)rootView.findViewById(R.id.videoview_tv_end_time);
		
		
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mVideoView.isPlaying() || isPause){
					if(rl_back.getVisibility() == View.GONE){
						rl_back.setVisibility(View.VISIBLE);
						mHandler3.postDelayed(mPlayingChecker3, 3000);

					}
					else if(rl_back.getVisibility() == View.VISIBLE){
						rl_back.setVisibility(View.GONE);
						mHandler3.removeCallbacks(mPlayingChecker3);
					}
				}

				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Hides the loading indicator and sizes the seek bar once the duration is known.
				mProgressView.setVisibility(View.GONE);
				progressBar_play.setMax(mVideoView.getDuration());
				
			}
		});
		mVideoView.start();
		
		mHandler2.postDelayed(mPlayingChecker2, 250);
	}

	

	public void pause() {
		mVideoView.pause();
	}

	public void start() {
		mVideoView.start();
	}

	public void setSource(String path) {
		mVideoView.setVideoPath(path);

	}

	public void onPause() {
		
		// Clearing both handlers stops the UI timers while the video is stopped.
		mHandler2.removeCallbacksAndMessages(null);
		mHandler3.removeCallbacksAndMessages(null);
		// The position is saved before stopPlayback, because stopping releases the player.
		seekto = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
	}

	int seekto = 0;

	public void onResume() {
		// Playback restarts only when a nonzero position was saved. The first resume after
		// construction does nothing, since the constructor already started playback.
		if (!mVideoView.isPlaying()) {
			if (seekto != 0) {

				mProgressView.setVisibility(View.VISIBLE);


				mVideoView.seekTo(seekto);
				mVideoView.start();
				mHandler2.postDelayed(mPlayingChecker2, 250);
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		
		// The subclass in AdActivityVideo calls this and then returns true.
		mHandler2.removeCallbacksAndMessages(null);
		mHandler3.removeCallbacksAndMessages(null);
		mProgressView.setVisibility(View.GONE);
		return false;
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		
		onCompletion ();
	}

	/**
	 * Empty hook that the completion listener calls. AdActivityVideo overrides it.
	 */
	public void onCompletion() {
	};

	
	//////////////////////////////////////////////////////////////
	//////////////////////tv_end_time & tv current
	//////////////////////////////////////////////////////////////
	
	StringBuilder mFormatBuilder;
	Formatter mFormatter;
	/**
	 * For example, 3725000 ms gives 3725 seconds, which is 1 h 2 min 5 s, so "1:02:05". 65000 ms
	 * gives "01:05".
	 */
	private String stringForTime(int timeMs) {
	    int totalSeconds = timeMs / 1000;

	    int seconds = totalSeconds % 60;
	    int minutes = (totalSeconds / 60) % 60;
	    int hours   = totalSeconds / 3600;

	    // The formatter appends to the shared builder, so clearing it stops earlier results from
	    // being prefixed.
	    mFormatBuilder.setLength(0);
	    if (hours > 0) {
	        return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
	    } else {
	        return mFormatter.format("%02d:%02d", minutes, seconds).toString();
	    }
	}
}
