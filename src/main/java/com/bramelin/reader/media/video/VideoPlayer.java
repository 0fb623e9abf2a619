package com.bramelin.reader.media.video;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.ui.parts.AudioPlayerView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a video inside a page box. The video sits in a container laid over the whole activity; a tap pauses or
 * resumes it and a double tap switches between the box and fullscreen. Starting it pauses the shared audio player.
 */
public class VideoPlayer implements AudioPlayerView.AudioPlayerListener {

	static final String TAG = VideoPlayer.class.getSimpleName();

	/**
	 * The playing engine: a VideoView, which is its own MediaPlayerControl. It tells its listening players when
	 * the media is prepared or fails.
	 */
	public static class Player {
		private final VideoView videoView;
		private final CopyOnWriteArrayList<VideoPlayer> listeners = new CopyOnWriteArrayList<>();

		Player(VideoView videoView) {
			this.videoView = videoView;
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					for (VideoPlayer listener : listeners) {
						listener.onPrepared();
					}
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					for (VideoPlayer listener : listeners) {
						listener.onError(what, extra);
					}
					return true;
				}
			});
		}

		public MediaController.MediaPlayerControl getPlayerControl() {
			return videoView;
		}

		public void addListener(VideoPlayer listener) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		public void removeListener(VideoPlayer listener) {
			listeners.remove(listener);
		}

		public void seekTo(long position) {
			videoView.seekTo((int) position);
		}
	}

	public BoxLink box;
	public int pageNo;
	public RelativeLayout.LayoutParams layoutParams;
	public RelativeLayout containerLayout;
	public View surfaceView;

	private final int contentType;
	private final String contentId;
	private final String url;
	private final ReaderActivityBase activity;
	private final Player player;
	private final ProgressBar progressBar;
	private RectF boxRect;
	private boolean fullscreen;

	/**
	 * contentType and contentId describe the source (3 = a progressive file such as mp4); url is played.
	 */
	public VideoPlayer(int contentType, String contentId, String url, ReaderActivityBase activity) {
		this.contentType = contentType;
		this.contentId = contentId;
		this.url = url;
		this.activity = activity;

		containerLayout = new RelativeLayout(activity);
		VideoView videoView = new VideoView(activity);
		surfaceView = videoView;
		player = new Player(videoView);

		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
		containerLayout.addView(progressBar, new RelativeLayout.LayoutParams(70, 70));

		final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (player.getPlayerControl().isPlaying()) {
					player.getPlayerControl().pause();
				} else {
					start();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				switchSizeScreen();
				return true;
			}
		});
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	private ReaderLibApplicationBase getReaderLibApplication() {
		return activity.readerLibApplication;
	}

	public Player getPlayer() {
		return player;
	}

	/**
	 * The container fills the whole activity.
	 */
	public void AddToActivity(Activity activ) {
		containerLayout.setVisibility(View.VISIBLE);
		activ.addContentView(containerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Places the video at the box rectangle; a null rect parks a 320x240 view off screen at -1000,-1000.
	 */
	public void AddVideoViewToContainer(RectF deviceRect) {
		boxRect = deviceRect == null ? null : new RectF(deviceRect);
		layoutParams = new RelativeLayout.LayoutParams(320, 240);
		setBoxParams();
		containerLayout.addView(surfaceView, 0, layoutParams);
	}

	private void setBoxParams() {
		if (boxRect != null) {
			layoutParams.width = (int) boxRect.width();
			layoutParams.height = (int) boxRect.height();
			layoutParams.leftMargin = (int) boxRect.left;
			layoutParams.topMargin = (int) boxRect.top;
		} else {
			layoutParams.leftMargin = -1000;
			layoutParams.topMargin = -1000;
		}
	}

	/**
	 * Starts loading the url and shows the spinner; playback starts by itself once prepared.
	 */
	public void preparePlayer() {
		Log.d(TAG, "Prepare " + contentType + " " + contentId + ": " + url);
		if (!fullscreen) {
			setBoxParams();
			containerLayout.updateViewLayout(surfaceView, layoutParams);
		}
		// The 70x70 spinner sits in the middle of the video.
		RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		progressParams.leftMargin = layoutParams.leftMargin + layoutParams.width / 2 - 35;
		progressParams.topMargin = layoutParams.topMargin + layoutParams.height / 2 - 35;
		containerLayout.updateViewLayout(progressBar, progressParams);
		progressBar.setVisibility(View.VISIBLE);
		player.addListener(this);
		((VideoView) surfaceView).setVideoURI(Uri.parse(url));
	}

	private void start() {
		AudioPlayerView audio = getReaderLibApplication().sharedAudioPlayerView;
		if (audio != null) {
			audio.setAudioPlayerListener(this);
			if (audio.isPlaying()) {
				audio.Pause();
			}
		}
		surfaceView.requestFocus();
		player.getPlayerControl().start();
		getReaderLibApplication().isPlay = true;
	}

	void onPrepared() {
		hideProgressBar();
		start();
	}

	void onError(int what, int extra) {
		hideProgressBar();
		Log.e(TAG, "Error playing " + url + ": " + what + "/" + extra);
	}

	@Override
	public void statusDidChanged(AudioPlayerView.AudioPlayerStatus newStatus) {
		if (newStatus == AudioPlayerView.AudioPlayerStatus.Playing && player.getPlayerControl().isPlaying()) {
			player.getPlayerControl().pause();
		}
	}

	public void onPause() {
		if (player.getPlayerControl().isPlaying()) {
			getReaderLibApplication().currentVideoPosition = player.getPlayerControl().getCurrentPosition();
			player.getPlayerControl().pause();
		}
	}

	public void onResume() {
		containerLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops playback, releases the media player and takes the container out of the activity.
	 */
	public void onDestroy() {
		player.removeListener(this);
		AudioPlayerView audio = getReaderLibApplication().sharedAudioPlayerView;
		if (audio != null) {
			audio.setAudioPlayerListener(null);
		}
		((VideoView) surfaceView).stopPlayback();
		hideProgressBar();
		if (containerLayout.getParent() != null) {
			((ViewGroup) containerLayout.getParent()).removeView(containerLayout);
		}
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Parks the video off screen and stops it; preparePlayer and onResume bring it back.
	 */
	public void hideOutOfScreen() {
		if (fullscreen) {
			resetSize();
		}
		layoutParams.leftMargin = -1000;
		layoutParams.topMargin = -1000;
		containerLayout.updateViewLayout(surfaceView, layoutParams);
		((VideoView) surfaceView).stopPlayback();
		containerLayout.setVisibility(View.GONE);
	}

	/**
	 * Puts the video back into its box, leaving fullscreen.
	 */
	public void resetSize() {
		if (fullscreen) {
			getReaderLibApplication().isFullscreen = false;
		}
		fullscreen = false;
		containerLayout.setBackgroundColor(Color.TRANSPARENT);
		containerLayout.setClickable(false);
		setBoxParams();
		containerLayout.updateViewLayout(surfaceView, layoutParams);
	}

	/**
	 * Toggles between the box and fullscreen and keeps the application's fullscreen state and position.
	 */
	public void switchSizeScreen() {
		if (fullscreen) {
			resetSize();
		} else {
			fullscreen = true;
			RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			full.addRule(RelativeLayout.CENTER_IN_PARENT);
			containerLayout.setBackgroundColor(Color.BLACK);
			// Fullscreen the container takes all touches so the page below does not react.
			containerLayout.setClickable(true);
			containerLayout.updateViewLayout(surfaceView, full);
			containerLayout.bringToFront();
		}
		getReaderLibApplication().isFullscreen = fullscreen;
		getReaderLibApplication().currentVideoPosition = player.getPlayerControl().getCurrentPosition();
	}

	public boolean isFullscreen() {
		return fullscreen;
	}
}
