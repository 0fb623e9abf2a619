/*
 * Shows a small audio player that downloads an audio item, plays it through MediaPlayer and
 * reports its state. PlayContentAudio starts the download with this view as the display target,
 * and onContentLoaded then prepares and starts playback on the UI thread. While it plays, a Timer
 * refreshes the seek bar and time text every 100 ms, and the seek bar sends user drags back
 * through valueChanged. Every state change goes through setStatus, which swaps the play/pause
 * image and notifies the listener. Show and Hide slide the view in and out, and isClosed records
 * whether the user has dismissed it.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerView extends  LinearLayout implements IDownloadedContentLoader, CustomSeekBar.CustomSeekBarListener {

	public static final String TAG =  AudioPlayerView.class.getSimpleName();

	/**
	 * Fixed size in unscaled units. The density overload scales a 160 by 174 base, so density 1.5
	 * gives the same 240 by 261.
	 */
	public static Size getDefaultPlayerSize() {
		return new Size(240.0, 261.0);
	}
	
	public static Size getDefaultPlayerSize(float densityScale) {
		return new Size(160.0f * densityScale, densityScale * 174.0f);
	}
	
	/**
	 * Empty means nothing is loaded and Loading means a download is in progress; Playing and
	 * Paused follow the MediaPlayer.
	 */
	public enum AudioPlayerStatus {
		Empty,
		Playing,
		Paused,
		Loading;
	}

	/**
	 * Receives the new status from setStatus, and only when it differs from the previous one.
	 */
	public static interface AudioPlayerListener {
		void statusDidChanged (AudioPlayerStatus newStatus);
	}
	
	/**
	 * Created lazily for the first loaded audio and reused afterwards; it is released and nulled
	 * only in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	private Timer updateTimer;

	private Button playButton;
	private CustomSeekBar progressBar;
	private TextView titleTxt;
	private TextView currentTimeTxt;
	private ProgressBar loadingIndicator;
	private View closeButton;
	
	private Drawable pauseButtonImg;
	private Drawable playButtonImg;
	private Drawable closeButtonImg;
	
	/**
	 * The audio that is currently loaded or loading. Its URL decides, in PlayContentAudio, whether
	 * a request is a new load or a toggle.
	 */
	private ContentAudio contentAudio;

	public boolean ignoreActivityPause;
	public boolean pausedByActivity;

	private AudioPlayerListener audioPlayerListener;

	private AudioPlayerStatus status;
	/**
	 * True after the user closes the player or toggles the same audio off.
	 */
	private boolean isClosed;
	
	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    /**
     * Resets to an empty, hidden player. The MediaPlayer is only stopped, not released, so it can
     * be reused.
     */
    public void Clear() {
    	setStatus(AudioPlayerStatus.Empty);
    	stopUpdateTimer();
    	if (contentAudio != null) {
    		contentAudio = null;
    	}
    	if (mediaPlayer != null) {
    		mediaPlayer.stop();
    	}

    	setTitle("...");
    	setCurrentTime("0:00/0:00");
    	progressBar.setValue(0);
    	
    	Hide(false);
    }

    public void Hide(boolean withAnimation) {
    	Log.e("audioPlayer", "Hide start: "+"pos: "+getLeft()+" vis:"+getVisibility());
    	// Only a visible player is hidden, so repeated calls do nothing.
    	if (getVisibility() == View.VISIBLE) {
	    	if (withAnimation) {
	    		ReaderActivityBase.animateSideBar(this, getContext(), false, true);
	    	} else {
	    		setVisibility(View.INVISIBLE);
	    	}
    	}
    }

    public boolean IsClosed() {
    	return this.isClosed;
    }
    
    public void Pause() {
    	if (mediaPlayer != null) {
    		mediaPlayer.pause();
    	}
    	setStatus(AudioPlayerStatus.Paused);
    }

    public void Play() {
    	// Expects onContentLoaded to have already created and prepared the player.
    	mediaPlayer.start();
    	setStatus(AudioPlayerStatus.Playing);
    }
    
    /**
     * Loads a new audio when none is set or the URLs differ. For the same, fully
     * downloaded audio it toggles between playing-and-shown and paused-and-hidden. Otherwise,
     * including while Loading or Empty, it does nothing.
     */
    public void PlayContentAudio(ContentAudio newAudioContent) {
    	
    	// stop current sound if needed
		if (this.contentAudio == null 
			|| !TextUtils.equals(this.contentAudio.getUrl(), newAudioContent.getUrl())	) {
    		// startLoading New
    		if (mediaPlayer != null){
    			mediaPlayer.stop();
    		}
    		stopUpdateTimer();
    		setCurrentTime("0:00/0:00");
    		progressBar.setValue(0);
    		// Greys the texts and disables the play button and seek bar until onContentLoaded or
    		// onDownloadError clears the loading state.
    		setLoading(true);
    		setIsClosed(false);
    		Show(true);
    		
    		setStatus(AudioPlayerStatus.Loading);
			// The new audio is stored before the load starts, so onContentLoaded can match the
			// finished content against it.
			this.contentAudio = newAudioContent;
			contentAudio.startLoadingWithDisplayTarget(this, false, 0);
    		setTitle(this.contentAudio.getTitle());
    	} else if (!this.contentAudio.needsDownload()) {
    		if (this.getStatus() == AudioPlayerStatus.Playing) {
    			Pause();
    			Hide(true);
    			setIsClosed(true);
    		} else if (this.getStatus() == AudioPlayerStatus.Paused) {
    			Play();
    			setIsClosed(false);
    			Show(true);
    		}
    	}
    }

    
    
    public void Show(boolean withAnimation) {
    	Log.e("audioPlayer", "Show start: "+"pos: "+getLeft()+" vis:"+getVisibility());
    	if (getVisibility() != View.VISIBLE) {
	    	if (withAnimation) {
	    		// The view is made visible before animating so that it is drawn while it slides
	    		// in.
	    		setVisibility(View.VISIBLE);
	    		ReaderActivityBase.animateSideBar(this, getContext(), true, true);
	    	} else {
	    		setVisibility(View.VISIBLE);
	    	}
    	}
    }

	public AudioPlayerListener getAudioPlayerListener() {
		return audioPlayerListener;
	}

	public AudioPlayerStatus getStatus() {
		return status;
	}

	public boolean isPlaying() {
		return this.getStatus() == AudioPlayerStatus.Playing;
	}


	@Override
	public void onContentLoaded(IContent content) {
		// Posted to the view's queue so the player and the views are touched on the UI thread,
		// whichever thread delivers the callback.
		this.post(new Runnable() {
		    @Override
		    public void run() {
		    	if (mediaPlayer == null) {
		    		mediaPlayer = new MediaPlayer();
		    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							// On completion the player rewinds and shows as Paused, so the play
							// button restarts it from 0:00.
							mediaPlayer.seekTo(0);
							upadateProgressBar();
							setStatus(AudioPlayerStatus.Paused);
							updatePlayBtnImg();
						}
					});
		    		
		    	} else {
		    		// A reused player is stopped and reset to its idle state, which setDataSource
		    		// needs before it accepts a new file.
		    		mediaPlayer.stop();
		    		mediaPlayer.reset();
		    	}
		    	
		    	// This is an identity check: content that finishes loading after another audio was
		    	// requested is ignored.
		    	if (content == contentAudio) {
		        	try {
		        		setLoading(false);
		        		Log.d(TAG, "Data source:" + contentAudio.getLocalFilePath());
						mediaPlayer.setDataSource(contentAudio.getLocalFilePath());
		        		// The local file is prepared synchronously. getDuration, in milliseconds,
		        		// is valid only after this and becomes the seek bar's maximum.
		        		mediaPlayer.prepare();
		        		
		        		mediaPlayer.start();
		        		progressBar.setMaxValue(mediaPlayer.getDuration());        		
		        		progressBar.setValue(0);
		        		
		        		setStatus(AudioPlayerStatus.Playing);
		        		startUpdateTimer();
		        		
					} catch (IOException e) {
						Log.e("AudioPlayer", "Could not open file "+contentAudio.getLocalFilePath()+" for playback.", e );
						// Clearing contentAudio makes a later request for the same URL start a
						// fresh load instead of toggling.
						setStatus(AudioPlayerStatus.Empty);
						contentAudio = null;
					}
		    	}

		    }
		});
	}

	/**
	 * Stops the update timer and releases the player; the next load creates a new one.
	 */
	protected void onDestroy() {
		stopUpdateTimer();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release(); 
			mediaPlayer = null;
		}
	}

	@Override
	public void onDownloadError(IContent content, Exception ex) {
		// contentAudio stays set, so a repeated request for the same URL does not take the load
		// branch.
		setStatus(AudioPlayerStatus.Empty);
		setLoading(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        // The form of Resources.getDrawable that takes a theme exists from Lollipop; older
        // releases use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	playButtonImg = getResources().getDrawable(R.drawable.audio_play, null);
        	pauseButtonImg = getResources().getDrawable(R.drawable.audio_pause, null);
        	closeButtonImg = getResources().getDrawable(R.drawable.audio_player_close_button, null);
        } else {
        	playButtonImg = getResources().getDrawable(R.drawable.audio_play);
        	pauseButtonImg = getResources().getDrawable(R.drawable.audio_pause);
        	closeButtonImg = getResources().getDrawable(R.drawable.audio_player_close_button);
        }
		playButton = (Button)findViewById(R.id.audioPlayer_PlayBtn);
		closeButton = findViewById(R.id.audioPlayer_CloseBtn);

		progressBar = (CustomSeekBar)findViewById(R.id.audioPlayer_ProgressBar);
		progressBar.setListener(this);
		
		titleTxt = (TextView)findViewById(R.id.audioPlayer_Title);
		currentTimeTxt = (TextView)findViewById(R.id.audioPlayer_CurrentTimeTxt);
		
		loadingIndicator = (ProgressBar)findViewById(R.id.audioPlayer_LoadingIndicator3);
		// Stays hidden until setLoading(true) shows it.
		loadingIndicator.setVisibility(View.INVISIBLE);
		
		// status starts out null, so this first call always stores Empty and sets the play image.
		setStatus(AudioPlayerStatus.Empty);
		setTitle(".....");
		setCurrentTime("0:00/0:00");
		
		if (playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks in the Empty or Loading state are ignored.
					if (getStatus() == AudioPlayerStatus.Playing) {
						Pause();
					} else if (getStatus() == AudioPlayerStatus.Paused) {
						Play();
					}
					
				}
			});
		}
		
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closing pauses but keeps the loaded audio, so a later PlayContentAudio with
					// the same URL can resume it once its download is complete.
					setIsClosed(true);
					Hide(true);
					if (getStatus() == AudioPlayerStatus.Playing) {
						Pause();
					}
					
				}
			});
		}
		// The player starts hidden until the first PlayContentAudio call.
		Hide(false);
	}

	public void setAudioPlayerListener(AudioPlayerListener audioPlayerListener) {
		this.audioPlayerListener = audioPlayerListener;
	}
	
	protected void setCurrentTime(String newValue) {
		if (currentTimeTxt != null) {
			currentTimeTxt.setText( newValue  );
		}
	}

	protected void setIsClosed(boolean newValue) {
		this.isClosed = newValue;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.closeButton.setBackground( (this.isClosed ? null : closeButtonImg) );
		} else {
			this.closeButton.setBackgroundDrawable( (this.isClosed ? null : closeButtonImg) );
		}
		
	}
	
	
	protected void setLoading(Boolean isLoading) {
		// Title and time text are grey while loading and black otherwise.
		int textColor = Color.BLACK;
		if (isLoading == true) {
			textColor = Color.parseColor("#777777");
		}
		loadingIndicator.setVisibility((isLoading ? View.VISIBLE : View.INVISIBLE));
		progressBar.setEnabled( !isLoading );
		titleTxt.setTextColor(textColor);
		currentTimeTxt.setTextColor(textColor);
		playButton.setEnabled( ! isLoading );
	}
	
	protected void setStatus(AudioPlayerStatus newValue) {
		// Setting the same status again neither refreshes the image nor notifies the listener.
		if (this.status != newValue) {
			this.status = newValue;
			updatePlayBtnImg();
		
			if (audioPlayerListener != null) {
				audioPlayerListener.statusDidChanged(newValue);
			}
		}
	}

	protected void setTitle(String newValue) {
		if (titleTxt != null) {
			titleTxt.setText(newValue);
		}
	}

	protected void startUpdateTimer() {
		updateTimer = new Timer("AudioPlayer_UpdateTimer");
		// Timer runs on its own thread, so each tick hands the update to the UI thread through
		// upadateProgressBar. The first tick comes after 10 ms and later ones every 100 ms.
		updateTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				upadateProgressBar();

			}
		}, 10, 100);
	}

	protected void stopUpdateTimer() {
		if (updateTimer != null) {
			// cancel stops future ticks and purge drops the cancelled task. The field is nulled so
			// that a second stop does nothing.
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
		}
	}

	protected void upadateProgressBar() {
		this.post(new Runnable() {
		    @Override
		    public void run() {
		    	if (mediaPlayer == null) {
		    		return;
		    	}
		    	progressBar.setValue(mediaPlayer.getCurrentPosition());
		    	// Positions are in milliseconds and truncated to whole seconds: 75500 ms of 200000
		    	// ms gives 75 and 200, shown as 1:15/3:20.
		    	int current = mediaPlayer.getCurrentPosition() / 1000;
		    	int duration = mediaPlayer.getDuration() / 1000;
		    	
		    	String position = String.format("%d:%02d/%d:%02d", current / 60, current % 60, duration / 60, duration % 60);
		    	setCurrentTime(position);
		    }
		});
	}
	
	protected void updatePlayBtnImg() {
		// The button is looked up again rather than taken from the playButton field. If it is
		// missing, the image is left unchanged.
		Button playBtn = (Button)findViewById(R.id.audioPlayer_PlayBtn);
		if (playBtn != null) {
			if(this.getStatus() == AudioPlayerStatus.Playing) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					playBtn.setBackground(pauseButtonImg);
				} else {
					playBtn.setBackgroundDrawable(pauseButtonImg);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					playBtn.setBackground(playButtonImg);
				} else {
					playBtn.setBackgroundDrawable(playButtonImg);
				}			
			}
		}
	}

	@Override
	public void valueChanged(int newValue) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(newValue);
			Log.e("valueChanged", ""+newValue);
		}
	}
}
