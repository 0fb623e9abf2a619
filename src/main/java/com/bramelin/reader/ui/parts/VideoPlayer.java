/*
 * Plays a video inline over a reader page. The constructor builds a VideoView inside a
 * RelativeLayout overlay, AddToActivity attaches that overlay to an activity, and
 * AddVideoViewToContainer places the video at a page rectangle; later positioning and hiding calls
 * reuse the shared layoutParams it creates. Playback starts once the media is prepared, touches
 * toggle play and pause, and a double tap hands the URI and current position to
 * VideoPlayerFullScreen. The video and the application's shared audio player pause each other so
 * only one plays, and a page change stops and hides the video once its page is no longer visible.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;

public class VideoPlayer implements GestureDetector.OnGestureListener, AudioPlayerView.AudioPlayerListener, MediaPlayer.OnErrorListener, GestureDetector.OnDoubleTapListener {
	static final String TAG = VideoPlayer.class.getSimpleName();
	
	public RelativeLayout containerLayout;
	public VideoView videoView;
	public RelativeLayout.LayoutParams layoutParams;
	/**
	 * The link box the video belongs to; a non-null value means a video is loaded, and hasVideo,
	 * Pause and onDown act only then.
	 */
	public BoxLink box;
	/**
	 * Page the video sits on, matched against the visible pages in currentPageNoChanged.
	 */
	public int pageNo;
	
	private Context context;
	private ReaderActivityBase readerActivityBase;
	private boolean isHide;
	/**
	 * Set by resetSize and cleared only by AddToActivity; this class only stores it for callers.
	 */
	private boolean isResetSize;
	public GestureDetector mGestureDetector;
	private MediaController mediaController;
	
	private ProgressBar progressBar;
	
	/**
	 * Kept so a double tap can pass the same source to the full-screen player.
	 */
	private String uri;
	
	public VideoPlayer(Context context, ReaderActivityBase readerActivityBase) {
		this.readerActivityBase = readerActivityBase;
		this.context = context;
		videoView = new VideoView(this.readerActivityBase);
		videoView.setOnErrorListener(this);
		containerLayout = new RelativeLayout(this.readerActivityBase);
		mGestureDetector = new GestureDetector(this.readerActivityBase, this);
		videoView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the video goes to the gesture detector and is consumed, so views
				// underneath never receive it.
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The spinner is hidden and playback starts as soon as the media is ready, so
				// setVideoURI alone is enough to begin playing.
				dismissProgressBar();
				Play();
			}
		});
		// Registering here lets statusDidChanged pause the video when shared audio starts.
		if (getReaderLibApplication().sharedAudioPlayerView != null) {
			getReaderLibApplication().sharedAudioPlayerView.setAudioPlayerListener(this);
		}
	}
	
	private ReaderLibApplicationBase getReaderLibApplication() {
		return this.readerActivityBase.readerLibApplication;
	}
	
	public void AddToActivity(Activity activ) {
		// The overlay spans the whole content area, so video margins use the same coordinates as
		// page rectangles.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		containerLayout.bringToFront();
		containerLayout.setVisibility(View.VISIBLE);
		activ.addContentView(containerLayout, params);
		isHide = false;
		isResetSize = false;
	}
	
	/**
	 * Must run before HideOutOfScreen or either updatePosition, which modify the layoutParams
	 * created here. Example: rect (10, 20, 330, 260) gives a 320 by 240 view at margins 10 and 20,
	 * while a null rect gives the same size parked at -1000, -1000, off screen.
	 */
	public void AddVideoViewToContainer(RectF rect) {
		if (rect != null) {
			float width = rect.right - rect.left;
			float height = rect.bottom - rect.top;
			layoutParams = new RelativeLayout.LayoutParams((int)width, (int)height);
			layoutParams.leftMargin = (int)rect.left;
			layoutParams.topMargin = (int)rect.top;
		} else {
			layoutParams = new RelativeLayout.LayoutParams(320, 240);
			layoutParams.leftMargin = -1000;
			layoutParams.topMargin = -1000;
		}
		isHide = false;
		containerLayout.addView(videoView, layoutParams);
	}
	
	/**
	 * Keeps the size and only moves the view off screen, so updatePosition(RectF) can bring it
	 * back.
	 */
	public void HideOutOfScreen() {
		layoutParams.leftMargin = -1000;
		layoutParams.topMargin = -1000;
		containerLayout.updateViewLayout(videoView, layoutParams);
		isHide = true;
	}
		
	public void Pause() {
		if (hasVideo() && videoView.isPlaying()) {
			videoView.pause();
		}
	}

	public void Play() {
		// Pausing shared audio first keeps only one stream audible.
		if (getReaderLibApplication().sharedAudioPlayerView != null && getReaderLibApplication().sharedAudioPlayerView.isPlaying()) {
			getReaderLibApplication().sharedAudioPlayerView.Pause();
		}
		
		videoView.requestFocus();
		videoView.start();
	}
	
	/**
	 * Only the children are dropped and the overlay hidden; the container stays attached to the
	 * activity.
	 */
	public void RemoveFromActivity(Activity activ) {
		containerLayout.removeAllViews();
		containerLayout.setVisibility(View.INVISIBLE);
	}

	public void Resume() {
		videoView.resume();
	}
	
	/**
	 * If the video's page is not among visiblePages, including when the array is empty, the video
	 * is hidden, stopped and unlinked by clearing box, so hasVideo returns false afterwards.
	 */
	public void currentPageNoChanged(int[] visiblePages, boolean isCurrrentVisible) {
		if (hasVideo()) {
			boolean isFound = false;
			for(int visiblePageNo : visiblePages) { 
				if(pageNo == visiblePageNo) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				HideOutOfScreen();
				videoView.stopPlayback();
				box = null;
			}
		}
	}
	
	public void dismissProgressBar() {
		if(progressBar != null) progressBar.setVisibility(View.GONE);
	}
	
	public boolean hasVideo() {
		return box != null;
	} 
	
	public boolean isHide() {
		return isHide;
	}

	public boolean isResetSize() {
		return isResetSize;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// The current position in milliseconds travels as an int extra; the full-screen player
		// seeks to it only if it is positive.
		Intent intent = new Intent(context,VideoPlayerFullScreen.class);
		intent.putExtra(VideoPlayerFullScreen.PATH_VIDEO, uri);
		intent.putExtra(VideoPlayerFullScreen.SEEK, videoView.getCurrentPosition());
		// Inline playback stops before the full-screen activity starts its own.
		videoView.stopPlayback();
		context.startActivity(intent);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.d(TAG, "onDown method");
		// Each touch-down toggles playback: a playing video pauses, and a paused one starts
		// through Play, which also pauses shared audio.
		if (hasVideo()) {
			if (videoView.isPlaying()) {
				videoView.pause();
			} else {
				Play();
			}
		}
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false leaves the rest of the error handling to VideoView.
		videoView.stopPlayback();
		Log.d(TAG, "Wrong extension or something else number of code: " + extra);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void resetSize() {
		isResetSize = true;
	}

	public void setVideoURI(String uri) {
		this.uri = uri;
		videoView.setVideoURI(Uri.parse(uri));
	}
	
	/**
	 * rect must be non-null; a 70 by 70 spinner is centred on it, so centerX 200 and centerY 150
	 * give margins 165 and 115.
	 */
	public void showProgressBar(RectF rect) {
		RelativeLayout progress = new RelativeLayout(context);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);		
		progressBar.setIndeterminate(true);
	    progressBar.setVisibility(View.VISIBLE);
	    RelativeLayout.LayoutParams containerlayoutParams =
	    new RelativeLayout.LayoutParams(70, 70);
	    containerlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

	    RelativeLayout.LayoutParams layoutParams =
	    new RelativeLayout.LayoutParams(70, 70);
	    layoutParams.leftMargin = (int)rect.centerX() - 35;
	    layoutParams.topMargin = (int)rect.centerY() - 35;
	    progress.addView(progressBar, containerlayoutParams);
	    containerLayout.addView(progress, layoutParams);
	}

	@Override
	public void statusDidChanged(AudioPlayerView.AudioPlayerStatus status) {
		// Audio that starts playing pauses the video; other statuses leave it alone.
		if (status == AudioPlayerView.AudioPlayerStatus.Playing) {
			videoView.pause();
		}
	}

	/**
	 * Shifts the video by a delta; the int margins receive the float sum truncated toward zero, so
	 * fractional offsets are lost on each call.
	 */
	public void updatePosition(float dx, float dy) {
		layoutParams.leftMargin += dx;
		layoutParams.topMargin += dy;
		containerLayout.updateViewLayout(videoView, layoutParams);
	}
	
	/**
	 * Moves the video to the rect's top-left corner but keeps the size set in
	 * AddVideoViewToContainer.
	 */
	public void updatePosition(RectF rect) {
		
		layoutParams.leftMargin = (int) rect.left;
		layoutParams.topMargin = (int) rect.top;
		containerLayout.updateViewLayout(videoView, layoutParams);
	}
}
