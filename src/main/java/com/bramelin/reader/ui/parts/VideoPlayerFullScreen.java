/*
 * Full-screen video activity started by the inline player's double tap. onCreate only sets the
 * layout, while onResume finds the views, reads the path and seek extras and calls initPlayer.
 * initPlayer wires a MediaController, the gesture detector and the error listener, and starts
 * playback once the media is prepared, seeking first when the passed position is positive. A
 * single tap shows the controller, and a double tap or a playback error stops the video and closes
 * the activity.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.bramelin.reader.application.R;

public class VideoPlayerFullScreen extends Activity implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,  MediaPlayer.OnErrorListener {

	static final String TAG =VideoPlayerFullScreen.class.getSimpleName();
		
	/**
	 * Extra keys shared with VideoPlayer: the video URI string and the start position in
	 * milliseconds.
	 */
	public static final String  PATH_VIDEO = "path_video";
	public static final String SEEK = "seek";

	GestureDetector gestureDetector;
	MediaController mediaController;
	ProgressBar progressBar;
	
	VideoView videoView;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_fullscreen);

	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		videoView.stopPlayback();
		finish();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		videoView.stopPlayback();
		finish();
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
				
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		progressBar = (ProgressBar) findViewById(R.id.progress);
		videoView = (VideoView) findViewById(R.id.fullVideoView);

		// Runs on every resume, so the player is set up again each time the activity returns to
		// the foreground.
		String uri = getIntent().getExtras().getString(PATH_VIDEO);
		// SEEK is stored as an int, so it is read as one; -1 when the extra is missing means
		// playback starts from the beginning.
		long seek = getIntent().getExtras().getInt(SEEK, -1);
		initPlayer(uri, seek);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {		
		mediaController.show();
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true; 
	}
	
	private void initPlayer(String uri, long seek) {
		// A missing or empty path closes the activity without setting up the player.
		if (uri == null || uri.isEmpty()) {
			finish();
		} else {
			Uri videoUri = Uri.parse(uri);	
			gestureDetector = new GestureDetector(this, this);
			gestureDetector.setOnDoubleTapListener(this);
			mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			videoView.setMediaController(mediaController);
			videoView.setOnErrorListener(this);
			videoView.setOnTouchListener(this);
			videoView.setVideoURI(videoUri);
			// Captured as final for the prepared callback; values of 0 or -1 skip the seek.
			final int position = (int) seek;
			videoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					progressBar.setVisibility(View.INVISIBLE);
					if (position > 0) {
						videoView.seekTo(position);
					}
					videoView.start();
				}
			});
		}
	}
}
