/*
 * Plays one external audio item of the currently selected issue in a screen with a title, an icon
 * and a MediaController. onCreate reads the audio URL and name from the intent and asks the
 * issue's content loader to fetch the audio, with this activity as the display target; a buffering
 * dialog shows while it loads. onContentLoaded then builds the MediaPlayer, prepares it
 * synchronously and starts playback, and onPrepared attaches the controller. The controller drives
 * playback back through this class's MediaPlayerControl methods, which delegate to the player.
 * onPause pauses the player and onDestroy stops and releases it.
 */
package com.bramelin.reader.application;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

import java.io.IOException;

public abstract class AudioPlayerActivityBase extends ReaderActivityBase implements
		OnPreparedListener, MediaPlayerControl, IDownloadedContentLoader {

	public final static String AUDIO_FILE_URL = "AUDIO_FILE_URL";
	public final static String AUDIO_FILE_NAME = "AUDIO_FILE_NAME";

	private static final String TAG = "AudioPlayer";

	private MediaPlayer mediaPlayer;
	private MediaController mediaController;
	private Handler handler = new Handler();

	private String audioFileUrl;
	private String audioFileName;
	private Boolean needProgress = true;

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Buffering progress is always reported as 0, so the controller shows no buffered range.
	 */
	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A visible controller is hidden on a configuration change; touching the screen or
		// resuming shows it again.
		if ((mediaController != null)
				&& (mediaController.getVisibility() == View.VISIBLE)) {
			mediaController.hide();
		}
	}

	@Override
	public void onContentLoaded(IContent download) {
		Log.i(TAG, "Loaded");
		
		// Cleared first so that onCreate, if it is still running, skips the buffering dialog.
		needProgress = false;

		dismissProgressDialog();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);

		mediaController = new MediaController(this);

		try {
			mediaPlayer.setDataSource(audioFileUrl);
			// prepare() blocks until the source is ready; an IOException from setDataSource or
			// prepare lands in the catch below.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			// A failed open is logged and reported and the player released; the icon and title below are still set.
			Log.e(AudioPlayerActivityBase.TAG, "Could not open file "
					+ audioFileUrl + " for playback.", e);
			mediaPlayer.release();
			mediaPlayer = null;
			Toast.makeText(this, "Could not open file for playback.",
					Toast.LENGTH_LONG).show();
		}
		
		// The icon is read from the PlayAudioIcon.png asset; a read failure is logged at debug
		// level and the image is left unchanged.
		ImageView im = (ImageView) findViewById(R.string.audioPlayer_AudioImageId);
		if(im!=null){
			try {
				Bitmap icon = ReaderLibApplicationBase.BitmapFromAsset("PlayAudioIcon.png");
				im.setImageBitmap(icon);
			} catch (IOException e) {
                Log.d(TAG, "Error: " + e.getMessage());
			}
		}
		TextView tv = (TextView) findViewById(R.string.audioPlayer_titleId);
		// The title is rendered as HTML, so markup in it shows as formatting rather than as raw
		// text.
		tv.setText(Html.fromHtml(download.getTitle()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());
		audioFileUrl = getIntent().getStringExtra(
				AudioPlayerActivityBase.AUDIO_FILE_URL);
		audioFileName = getIntent().getStringExtra(
				AudioPlayerActivityBase.AUDIO_FILE_NAME);
		
		readerLibApplication.
			currentSelectedIssue.
				getIssueDcsm().
					getContentExternalAudio(audioFileUrl).
						startLoadingWithDisplayTarget(this, false, 0);
		
		// Checked after the load is started: if onContentLoaded already ran inside
		// startLoadingWithDisplayTarget, it cleared this flag and no buffering dialog is shown.
		if(needProgress){
			Util.getProgressDialog(this);
	        progressDialog = ProgressDialog.show(this, "","Buffering...", true,true);
		}
	}

    @Override
    protected void onDestroy() {
            if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
            }

            super.onDestroy();
    }

	@Override
	public void onDownloadError(IContent download, Exception e) {
		super.onDownloadError(download, e);
		if (e != null) {
			Log.i(TAG, "Error: " + e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		  if (mediaPlayer != null) mediaPlayer.pause();
		
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(findViewById(R.string.audioPlayer_mainLayoutId));

		// Enabling and showing the controller are posted to the handler, so they run after the
		// current callback returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mediaController.setEnabled(true);
				mediaController.show();
			}
		});
	}

	@Override
    protected void onResume() {
            super.onResume();
    
            if (mediaController != null) {
                    // On resume the controller is shown for 4000 ms before it hides itself.
                    mediaController.show(4000);
            }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mediaController != null) {
			mediaController.show();
		}

		// Returning false leaves the touch unconsumed after the controller is shown.
		return false;
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public void seekTo(int i) {
		mediaPlayer.seekTo(i);
	}

	@Override
	public void start() {
		mediaPlayer.start();
	}
}
