/*
 * Base activity for the reader's screens, keeping most of its state on the shared
 * ReaderLibApplicationBase object: current issue, drawer views, shared audio player, cache
 * manager, status listeners and screen-mode flags. onCreate resets the mode flags and picks an
 * orientation, onStart and onStop pair the billing observer registration, onResume checks storage,
 * rebuilds the drawer and resumes audio, and onPause tears down listeners, dialog, status timer
 * and audio. Choosing an issue sets it as current, may hand over to the page view, then starts a
 * 500 ms status timer and a one-shot timer that stops and restarts issue caching. Download errors
 * become retry dialogs or a jump to the account screen, and the top and bottom bars slide in and
 * hide themselves after three seconds.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.BramelinHttpException;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.ui.parts.IssueListDrawerCellView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ReaderActivityBase extends Activity 
								implements ProductsManager.IProductsManagerObserver{

	/**
	 * Created on first use by getNavigationDrawer, so each activity instance gets its own drawer
	 * helper; read it through that method, never directly.
	 */
	private NavigationDrawerBase navigationDrawerBase;
	
	static final String TAG = "ReaderActivityBase";
	/**
	 * Set from getApplication() in onCreate; until then it is null and every method that reads it
	 * would throw a NullPointerException.
	 */
	public ReaderLibApplicationBase readerLibApplication = null;
	
	/**
	 * When non-null, showBars slides this bar in and its hide timer slides it out; a null bar is
	 * skipped by both.
	 */
	public ViewGroup topBar;
	public ViewGroup bottomBar;
	/**
	 * Replaced on every showBars call after the previous one is cancelled, so at most one pending
	 * hide exists per activity.
	 */
	public Timer hideTimer;
	

	/**
	 * At most one progress dialog exists: showProgressDialog only creates one while this is null,
	 * and dismissProgressDialog always resets it to null.
	 */
	public ProgressDialog progressDialog = null;
	
	/**
	 * Compile-time switch for the lifecycle log lines; the onResume and onPostCreate debug logs
	 * are not gated by it.
	 */
	private static final Boolean LOG_ACTIVITY_LIFECYCLE = false;
	/**
	 * Shared by all activities: onResume adds one and onPause subtracts one only 2 s later.
	 * Example: A is resumed (1), B opens, A pauses and B resumes (2), and two seconds later the
	 * count drops back to 1, so during a screen switch it never dips to 0.
	 */
	public static int ActivityCounter = 0; 
	public static final int GROUP_ID = 11;
	public static final String DRAWER_ALL_ISSUES_CURRENT_OPEN = "drawer_all_issues_current_open";
	
	/**
	 * URL of the last issue startCachingIssuee began caching from this activity; empty means none,
	 * and clearFlags resets it on every onCreate.
	 */
	protected String currentIssueURL = "";
	private Handler activityCounterHandler = new Handler(); 
	
	/**
	 * One-shot timer that delays the stop-and-restart of issue caching by 1 s; replaced each time
	 * caching is requested.
	 */
	protected Timer timerStartCachingIssue;
	/**
	 * Repeating 500 ms timer that pushes cache status to listeners; started by startCacheTimerr
	 * and cancelled in onPause.
	 */
	protected Timer timerCacheIssueStatus;
	
	/**
	 * Null when the application has no products manager; callers test this through
	 * isProductsManagerAvailable or a direct null check.
	 */
	protected ProductsManager getProductsManager() {
		
		return readerLibApplication.productsManager;
	}
	
	protected Boolean isProductsManagerAvailable() {
		
		return getProductsManager() != null;
	}
	
	
	public abstract int getLayoutResId();
	
	/**
	 * Hook run on the UI thread each time the showBars hide timer fires, after the bars and audio
	 * player have been handled.
	 */
	public void hideBarsTimerFired() {
		
	}

	/**
	 * Non-null only after AttachAudioPlayer has put the shared player into this activity;
	 * pauseAndClearSharedAudioPlayer uses that to tell whether this screen owns the player.
	 */
	protected AudioPlayerView audioPlayer;
	
	/**
	 * Click handler for title segments: the clicked view's tag must hold the Content, and clicks
	 * with no content or an empty URL do nothing. My-tag feeds open their drawer group, issues
	 * open through the navigation drawer, and any other content opens directly.
	 */
	public View.OnClickListener titleSegmentListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			Content content = (Content) view.getTag();
			if (content == null || TextUtils.isEmpty(content.getUrl())) {
				return;
			}
			if (content instanceof ContentMyTagFeed) { 
				
				if (readerLibApplication.clickHolder != null) {
					// Looks up the group whose id the last click holder stored, then opens it with
					// that group's item count; with no click holder or no matching group the click
					// does nothing.
					GroupItem clickedGroup = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
					if (clickedGroup != null) {
						Util.openGroup(ReaderActivityBase.this, clickedGroup.getItems().size(), clickedGroup.getGroupId());
					}
				}
				
			} else if (content.getContentType().equals(ContentType.issue)) {
				
				getNavigationDrawer().openSelectedIssue((ContentFeed)content, readerLibApplication.clickHolder);
				
			} else {
				
				Util.openCurrentContent(ReaderActivityBase.this, content);
				
			}
			
		}
	};
	
	/**
	 * Index of the issue most recently handed to the cache manager, -1 before any; the stop
	 * callback compares it with the new index to avoid restarting the same issue.
	 */
	protected int prevIndex = -1;
	/**
	 * When true, the next onResume skips the storage check once and clears the flag.
	 */
	protected boolean showingCaptiveAlert = false;

	/**
	 * Shared by every dialog this class shows; showLoadingFailed will not open a new one while
	 * this one is showing, and the simple-OK button dismisses whatever dialog is stored here.
	 */
	protected AlertDialog alertDialog = null;
	
	/**
	 * Slides a panel horizontally by its own width: appearing goes from an offset of plus or minus
	 * one width to 0, disappearing goes from 0 to that offset. verticalDown chooses the left side
	 * (-1) and false the right side (+1). The panel turns VISIBLE as the animation starts and
	 * INVISIBLE when it ends.
	 */
	public static void animateSideBar(final ViewGroup panel, Context context, final boolean appearing, final boolean verticalDown) {
		
		AnimationSet set = new AnimationSet(true);

		Animation animation = null;
		
		float fromXDelta;
		float toXDelta;
		
		if (!appearing) {
			fromXDelta = 0.0f;
			toXDelta = (verticalDown) ? -1.0f : 1.0f;
		} else {
			fromXDelta = (verticalDown) ? -1.0f : 1.0f;
			toXDelta = 0.0f;
		}
		
		// With RELATIVE_TO_SELF a delta of 1.0 means one full width of the animated view, so the
		// slide distance follows its size without pixel values.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		
		animation.setDuration(300);
		
		// Add this animation to the set of animations we're going to use...
		set.addAnimation(animation);
		
		// Let's create a new LayoutAnimationController
		// and have our AnimationSet added to that layout.
		final LayoutAnimationController controller = 
		new LayoutAnimationController(set, 0.0f);
		
		// Visibility is changed inside the listener so a disappearing panel stays drawn for the
		// whole slide and an appearing one is visible from its first frame.
		animation.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationEnd(Animation arg0) {
				if(!appearing) {
					panel.setVisibility(View.INVISIBLE);
				}
		    }

		    public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationStart(Animation arg0) {
				if(appearing) {
					panel.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		
		// A zero-delay layout animation applies to the panel's children on the next layout, and
		// postInvalidate asks for that redraw from any thread.
		panel.setLayoutAnimation(controller);
		panel.postInvalidate();
	}
	
	/**
	 * Same as the five-argument form with the default 300 ms duration.
	 */
	protected void animateBar(final ViewGroup panel, Context context, final boolean appearing, final boolean topBar) {
		animateBar(panel, context, appearing, topBar, 300);
	}
	
	/**
	 * Vertical counterpart of animateSideBar: the top bar slides up by its own height (to -1) to
	 * hide and the bottom bar slides down (to +1), and appearing runs the reverse back to 0.
	 * showBars passes a duration of 1 ms to show the bars with no visible motion.
	 */
	protected void animateBar(final ViewGroup panel, Context context, final boolean appearing, final boolean topBar, int duration) {
		
		AnimationSet set = new AnimationSet(true);

		Animation animation = null;
		
		float fromYDelta;
		float toYDelta;
		
		if (!appearing) {
			fromYDelta = (topBar) ? 0.0f : 0.0f;
			toYDelta = (topBar) ? -1.0f : 1.0f;
		} else {
			fromYDelta = (topBar) ? -1.0f : 1.0f;
			toYDelta = 0.0f;
		}
		
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
		
		animation.setDuration(duration);
		
		// Add this animation to the set of animations we're going to use...
		set.addAnimation(animation);
		
		// Let's create a new LayoutAnimationController
		// and have our AnimationSet added to that layout.
		final LayoutAnimationController controller = 
		new LayoutAnimationController(set, 0.0f);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationEnd(Animation arg0) {
				if(!appearing) {
					panel.setVisibility(View.INVISIBLE);
				}
		    }

		    public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationStart(Animation arg0) {
				if(appearing) {
					panel.setVisibility(View.VISIBLE);
				}
			}
		});
		
		panel.setLayoutAnimation(controller);
		panel.postInvalidate();
	}
	
	/**
	 * Does nothing when no shared player exists, which getSharedAudioPlayer allows while audio is
	 * disabled.
	 */
	public void PlayContentAudio(ContentAudio contentAudio) {
		AudioPlayerView player = getSharedAudioPlayer();
		if (player == null) {
			return;
		}
		player.PlayContentAudio(contentAudio);
	}
	
	/**
	 * Moves the shared player into this activity at its density-scaled default size; it is first
	 * removed from its old parent because Android throws if a view that already has a parent is
	 * added again. Once this.audioPlayer is set, the trailing pauseAndClear call keeps the player;
	 * with audio disabled it pauses, clears and drops it.
	 */
	public void AttachAudioPlayer() {
		if (VarsBase.enableAudio) {
			AudioPlayerView audioPlayer = getSharedAudioPlayer();
			if (audioPlayer != null) {
	
				
				ViewGroup audioParent = (ViewGroup) audioPlayer.getParent();
				if (audioParent != null) {
					audioParent.removeView(audioPlayer);
				}
				
				Size defaultSize = AudioPlayerView.getDefaultPlayerSize(getResources().getDisplayMetrics().density);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(defaultSize.width, defaultSize.height);
				addContentView(audioPlayer, lp);
				this.audioPlayer = audioPlayer;
			}
		}
		pauseAndClearSharedAudioPlayer();
	}
	
	/**
	 * Inflates the player once and keeps it on the application object, so the same view, and what
	 * it is playing, moves from activity to activity. With audio disabled it returns whatever is
	 * stored there, possibly null.
	 */
	public AudioPlayerView getSharedAudioPlayer() {
		if (VarsBase.enableAudio) {	
			if (readerLibApplication.sharedAudioPlayerView == null) {
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so its layout root's params are dropped;
				// AttachAudioPlayer supplies explicit size params when adding it.
				readerLibApplication.sharedAudioPlayerView = (AudioPlayerView) inflater.inflate(
						R.layout.audio_player_view, null);
			}
		}
		return readerLibApplication.sharedAudioPlayerView;
	}

	@Override
	public void OnOwnedProductsChanged() {
		
		Log.e("ProductObserver", "OnOwnedProductsChanged");
	}

	@Override
	public void OnBillingSupportedChanged() {
		
	}

	/**
	 * A failed purchase of a product that belongs to the current issue shows the failure dialog,
	 * which finishes this activity on Continue. Every product id, bought or not, is queued for
	 * invalidation; currentSelectedIssue must be non-null here.
	 */
	@Override
	public void OnProductStateChanged(String productId, boolean isPurchased) {
		
		Log.e(TAG, "OnProductStateChanged " + productId + ": "+ isPurchased);
		
		if (!isPurchased && readerLibApplication.currentSelectedIssue.getIssueProducts().contains(productId)) {
			
			showPurchaseFailedDialog();
		}
		
		// The add runs under the collection's own lock so it does not interleave with other code
		// that locks the same collection.
		synchronized (readerLibApplication.getProductIdsToInvalidate()) {
			
			readerLibApplication.getProductIdsToInvalidate().add(productId);
		}
	}

	@Override
	public void OnCantConnectToBillingService() {
		
	}

	@Override
	public void transactionsRestoredWithResponseCode(int responseCode) {
		
	}
	
	/**
	 * Clears the player only if this activity never attached it: pause, then Clear, then drop the
	 * reference so the next getSharedAudioPlayer inflates a fresh view. An activity that holds the
	 * player leaves it alone.
	 */
	private void pauseAndClearSharedAudioPlayer() {
		if (readerLibApplication.sharedAudioPlayerView != null && audioPlayer == null) {
			readerLibApplication.sharedAudioPlayerView.Pause();
			readerLibApplication.sharedAudioPlayerView.Clear();
			readerLibApplication.sharedAudioPlayerView = null;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		if (LOG_ACTIVITY_LIFECYCLE) Log.e(TAG, "onDestroy ["+ActivityCounter+"]" + this.getClass().getSimpleName());
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		if (LOG_ACTIVITY_LIFECYCLE) Log.e(TAG, "onStart ["+ActivityCounter+"]" + this.getClass().getSimpleName());
		
		// Registration here and removal in onStop limit billing callbacks to the time between
		// onStart and onStop.
		if (isProductsManagerAvailable()) {
			
			getProductsManager().registerProductsManagerObserver(this);
		}
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		if (LOG_ACTIVITY_LIFECYCLE) Log.e(TAG, "onStop ["+ActivityCounter+"]" + this.getClass().getSimpleName());
		
		if (isProductsManagerAvailable()) {
			
			getProductsManager().unregisterProductsManagerObserver(this);
		}
	}

	protected void refreshContent() {
		
	}

	protected void nextPage() {
		
	}

	protected void prevPage() {
		
	}

	protected void openPrintPage() {
		
	}

	protected void backUp() {
		
	}

	/**
	 * Cycles the web view font size Small, Medium, Large and back to Small; an unset size becomes
	 * Medium. Example: Large becomes Small on the next call.
	 */
	protected void changeFonts() {
		if(readerLibApplication.webViewFontSize != null) {
			if(readerLibApplication.webViewFontSize == FontSize.FontSizeSmall) {
				readerLibApplication.webViewFontSize = FontSize.FontSizeMedium;
			} else if(readerLibApplication.webViewFontSize == FontSize.FontSizeMedium) {
				readerLibApplication.webViewFontSize = FontSize.FontSizeLarge;
			} else if(readerLibApplication.webViewFontSize == FontSize.FontSizeLarge) {
				readerLibApplication.webViewFontSize = FontSize.FontSizeSmall;
			}
		} else {
			readerLibApplication.webViewFontSize = FontSize.FontSizeMedium;
		}
		
	}

	/**
	 * Passes only currentContent on to the drawer toolbar.
	 */
	protected void checkVisibilityButtons(IContent currentContent, int id){
		getNavigationDrawer().setVisibilityButtonsInToolBar(currentContent);
	}
	
	protected void checkVisibilityWebViewBtn(){
		getNavigationDrawer().setVisibilityWebViewBtn();
	}
	
	protected void setCounterPage(String counterPage, boolean isFirst, boolean isSingle) {
		getNavigationDrawer().setCounterPageInToolBar(counterPage, isFirst, isSingle);
	}

	protected void onLoadingFailedCancelButton() {

	}

	/**
	 * dismiss can throw when the dialog's window is already gone; the error is logged, and the
	 * field is nulled in every case so the next showProgressDialog creates a new dialog.
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
		progressDialog = null;
	}

	/**
	 * Always dismisses the progress dialog and forwards table-of-contents errors to that content's
	 * own loader. Only an exact BramelinHttpException leads on to a dialog or the account screen.
	 */
	public void onDownloadError(IContent content,Exception ex) {
		dismissProgressDialog();

		
		if(ex!=null)
			Log.d(TAG, "Error: " + ex.getMessage());
		if(content!=null && content.getContentType()==ContentType.tocIndex) {
			((IDownloadedContentLoader)content).onDownloadError(content, ex);
		}

		// The class must match exactly; subclasses of BramelinHttpException and other exceptions
		// get no dialog, only the progress dialog dismissed above.
		if(ex!=null && ex.getClass().equals(BramelinHttpException.class)) {
			
			BramelinHttpException bramelinHttpException = (BramelinHttpException) ex;
			// This code shows the captive-network dialog through showLoadingFailedCaptive.
			if (bramelinHttpException.bramelinExceptionCode == BramelinHttpException.BramelinExceptionCodeCaptiveNetworkDownloadFailed) {
				Log.e(TAG, "Captive Network Download Failed !!");
				showLoadingFailedCaptive(content);
				
			} else {
			
			
				// The error code is read from the wrapped exception's message text; a null message
				// becomes "-1", which matches no code and falls through to the generic dialog.
				String errorMsgNO = bramelinHttpException.originalException.getMessage();
				if(errorMsgNO==null)
					errorMsgNO = "-1";
				
				// The exception's password and signup pages are copied into the global VarsBase
				// before any routing, so the account screen can read them.
				VarsBase.subscriptionServicePasswordUrl = bramelinHttpException.Webpage_password;
				VarsBase.subscriptionServiceSignupUrl = bramelinHttpException.Webpage_signup;
				
				// Messages "521", "522" and "530" all open the account activity in login mode,
				// passing this class so it can come back, and then finish this activity. Example:
				// "522" opens the account screen; "404" shows the generic Download Failed dialog.
				if(errorMsgNO.equals("521")) {
					Intent userSettings = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
					userSettings.putExtra("login_from_app", true);
					userSettings.putExtra("UserAccountBase_className", this.getClass());
					startActivityForResult(userSettings, 0);
					this.finish();
				} else if(errorMsgNO.equals("522")) {
					Intent userSettings = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
					userSettings.putExtra("login_from_app", true);
					userSettings.putExtra("UserAccountBase_className", this.getClass());
					startActivityForResult(userSettings, 0);
					this.finish();
				} else if(errorMsgNO.equals("530")) {
					Intent userSettings = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
					userSettings.putExtra("login_from_app", true);
					userSettings.putExtra("UserAccountBase_className", this.getClass());
					startActivityForResult(userSettings, 0);
					this.finish();
				}  else {
					
					showLoadingFailed("Download Failed", getResources().getString(R.string.downloadFailedAlertTextView_Text), content, ReaderActivityBase.this);
					
				} 
			}
		}
}
	
	/**
	 * Same retry and cancel dialog as other download failures, with the captive-network title and
	 * text.
	 */
	public void showLoadingFailedCaptive(IContent content){
		showLoadingFailed("Unable to receive data", getResources().getString(R.string.downloadFailedAlertTextView_CaptiveNetwork), content, ReaderActivityBase.this);
	}

	/**
	 * Shows at most one retry dialog at a time, and it cannot be dismissed by back, so the user
	 * must pick Retry or Cancel. Retry restarts loading when the activity implements
	 * IDownloadedContentLoader; Cancel calls onLoadingFailedCancelButton for feeds and otherwise
	 * reports a plain Exception to the content. BadTokenException, thrown when the activity's
	 * window is gone, is logged.
	 */
	private void showLoadingFailed(String title, String msg, final IContent content, final ReaderActivityBase activity) {
		try{
			if (alertDialog == null || !alertDialog.isShowing()) {
				alertDialog = new AlertDialog.Builder(this).
		    			setTitle(title).
		    			setIcon(android.R.drawable.ic_dialog_alert).
		    			setMessage(msg).
		    			setCancelable(false).
		    			setNeutralButton("Retry", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					// Click callbacks already run on the UI thread, so runOnUiThread
		    					// runs this at once.
		    					runOnUiThread(new Runnable() {
									public void run() {
										if(content!=null && activity instanceof IDownloadedContentLoader){
											((Content)content).startLoadingWithDisplayTarget((IDownloadedContentLoader)activity, true, 0);
					    				}
									}
		    					});
		    				}
		    			}).
		    			setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					runOnUiThread(new Runnable() {
									public void run() {
										if(content instanceof ContentFeed || content instanceof ContentMyTagFeed){
											onLoadingFailedCancelButton();
					    				} else if (content != null) {
					    					((Content)content).onDownloadError(content, new Exception());
					    				}
									}
		    					});
		    				}
		    			}).
		    			create();
				alertDialog.show();
			}
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: "+e.getMessage());
		}
	}
	
	/**
	 * Does nothing while a dialog exists. The dialog is created cancelable and then made
	 * non-cancelable, so only dismissProgressDialog closes it.
	 */
	protected void showProgressDialog(String title, String body) {
		if(progressDialog == null) {
			Util.getProgressDialog(this);
			progressDialog = ProgressDialog.show(this, title, body, true, true);
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Subclasses can override this to choose full screen for themselves alone.
	 */
	protected boolean useFullScreenMode() {
		return VarsBase.useFullScreenMode;
	}
	
	/**
	 * Resets the application-wide screen-mode flags and header height on every onCreate; since
	 * subclasses run their own onCreate code after super, they set their mode flags after this.
	 */
	public void clearFlags() {
		readerLibApplication.stopParsing = false;
		readerLibApplication.isSettings = false;
		readerLibApplication.isSocialMedia = false;
		readerLibApplication.isExtendedWebView = false;
		readerLibApplication.isPrintPage = false;
		readerLibApplication.isGallery = false;
		readerLibApplication.isHelp = false;
		readerLibApplication.hHeaderSum = false;
		readerLibApplication.heightHeader = 0;
		readerLibApplication.isIssueList = false;
		readerLibApplication.isTagsManager = false;
		readerLibApplication.isArticle= false;
		readerLibApplication.isShareActivity = false;
		currentIssueURL = "";
	}
	
	/**
	 * The title feature is requested before super.onCreate and before any content view, as Android
	 * requires for requestWindowFeature.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		if (useFullScreenMode()) {
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		super.onCreate(savedInstanceState);
		
		if (LOG_ACTIVITY_LIFECYCLE) Log.e(TAG, "onCreate ["+ActivityCounter+"]" + this.getClass().getSimpleName());
		
		// The application class must extend ReaderLibApplicationBase or this cast throws
		// ClassCastException.
		readerLibApplication = (ReaderLibApplicationBase)getApplication();
		clearFlags();
		if (useFullScreenMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		
		// A valid dynamic config sets orientation per device class, phone or tablet, and values
		// other than portrait or landscape leave the system default. Without one, only non-large
		// devices are locked to portrait, and only when useOnlyPortrait is set.
		if(VarsBase.useDynamicConfigFile 
				&& readerLibApplication.dynamicConfigFile != null 
				&& readerLibApplication.dynamicConfigFile.isValid()){
			
			if(Util.isNotLargeDevice(getBaseContext())) {	
				
				if(readerLibApplication.dynamicConfigFile.getAppOrientationPhone() == DynamicConfigFile.OrientationType.portrait){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if(readerLibApplication.dynamicConfigFile.getAppOrientationPhone() == DynamicConfigFile.OrientationType.landscape){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				
			} else {
				
				if(readerLibApplication.dynamicConfigFile.getAppOrientationTablet() == DynamicConfigFile.OrientationType.portrait){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if(readerLibApplication.dynamicConfigFile.getAppOrientationTablet() == DynamicConfigFile.OrientationType.landscape){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				
			}
			
		} else {
		
			if (VarsBase.useOnlyPortrait) {
				
				if (Util.isNotLargeDevice(getBaseContext())) {
					
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				
			}
		}
		
		// Drops any stop callback that startCachingIssuee left on the cache manager, so a later
		// stop does not restart caching for an earlier screen's selection.
		readerLibApplication.setCurrentActivity(this);
		readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(null);
	
	}
	
	/**
	 * Returning false means no options menu is ever shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return false;
	}
	
	/**
	 * The menu key is consumed on both down and up so the platform's menu handling never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Listeners, a player this screen does not own, the progress dialog and the status timer are
	 * released before the counter update is scheduled.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		clearCacheIssueListenerss();
		pauseAndClearSharedAudioPlayer();
		dismissProgressDialog();
		
		destroyTimer(timerCacheIssueStatus);
		
		// The decrement is delayed 2 s so the next activity's onResume increment lands first
		// during a normal switch.
		activityCounterHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				ActivityCounter--;
				if (LOG_ACTIVITY_LIFECYCLE) {
					
					Log.e(TAG, "activityCounterHandler ["+ActivityCounter+"]");
				}
				
			}
		}, 2000);
		
		if (LOG_ACTIVITY_LIFECYCLE) {
			
			Log.e(TAG, "onPause ["+ActivityCounter+"]" + this.getClass().getSimpleName());
		}
		// A playing player is paused with the activity; the next activity that resumes with it
		// attached plays it on.
		if (audioPlayer != null && !audioPlayer.ignoreActivityPause && audioPlayer.isPlaying()) {
			// pausedByActivity tells onResume to start the player again; a player with
			// ignoreActivityPause set keeps playing.
			audioPlayer.Pause();
			audioPlayer.pausedByActivity = true;
		}
	}

	protected void initializeData() {
		
	}

	/**
	 * The OK button dismisses the alertDialog field and not its own dialog, so callers must store
	 * the created dialog in alertDialog, as showCannotConnectToBillingAlert does.
	 */
	protected AlertDialog.Builder getAlertDialogBuilderWithSimpleOk(String text) {
		
		return new AlertDialog.Builder(this).
    			setIcon(android.R.drawable.ic_dialog_info).
    			setMessage(text).
    			setCancelable(false).
    			setNeutralButton("Ok", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					runOnUiThread(new Runnable() {
							public void run() {
								alertDialog.dismiss();
							}
    					});
    				}
    			});
	}

	/**
	 * Replaces alertDialog without checking whether another dialog is showing; Continue simply
	 * cancels the dialog.
	 */
	protected void showPurchaseNetworkUnavailableDialog() {
		
		String title = "Unable to connect";
		String text = "Make sure you are connected to the Internet and try again.";
		
		try{
			
		    alertDialog = new AlertDialog.Builder(this).
		    		setTitle(title).
		    		setIcon(android.R.drawable.ic_dialog_alert).
		    		setMessage(text).
		    		setNegativeButton("Continue", new DialogInterface.OnClickListener() 
		    		{
		    			
		    			public void onClick(DialogInterface dialog, int which) {
		    				
		    				dialog.cancel();
		    			}
		    		}).
		    		create();
			alertDialog.show();
			
		} catch (WindowManager.BadTokenException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Continue finishes the whole activity, not just the dialog.
	 */
	private void showPurchaseFailedDialog() {
		
		String title = "Unable to complete purchase";
		String text = "Unfortunately we have been unable to complete your purchase on this occasion. Please check you have sufficient funds and try again";
		
		try{
			
		    alertDialog = new AlertDialog.Builder(this).
		    		setTitle(title).
		    		setIcon(android.R.drawable.ic_dialog_alert).
		    		setMessage(text).
		    		setNegativeButton("Continue", new DialogInterface.OnClickListener() 
		    		{
		    			
		    			public void onClick(DialogInterface dialog, int which) {
		    				
							finish();
		    			}
		    		}).
		    		create();
			alertDialog.show();
			
		} catch (WindowManager.BadTokenException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * The alert is skipped when Build.MANUFACTURER equals the string compared here, an exact,
	 * case-sensitive match.
	 */
	public void showCannotConnectToBillingAlert() {
		if(!Build.MANUFACTURER.equals("Amazon")){
			alertDialog = getAlertDialogBuilderWithSimpleOk("Cannot connect to billing service. Please try again later").create();
			alertDialog.show();
		}
	}
	
	/**
	 * Syncing after restore makes the drawer toggle indicator match whether the drawer is open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);
		
		Log.d(TAG, "onPostCreate");
		
		if (readerLibApplication.mDrawerToggle != null) {
			
			readerLibApplication.mDrawerToggle.syncState();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (readerLibApplication.mDrawerToggle != null) {
			
			readerLibApplication.mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * When a toggle exists its answer is returned directly, so items it does not handle never
	 * reach super.
	 */
	@Override 
     public boolean onOptionsItemSelected(MenuItem item) {
		 if (readerLibApplication.mDrawerToggle != null) {
			 
			 return readerLibApplication.mDrawerToggle.onOptionsItemSelected(item);
		 }
  	
		 return super.onOptionsItemSelected(item);
     }
	
	/**
	 * Activity results are forwarded to the products manager only when in-app billing is enabled
	 * and a manager exists; otherwise they are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (getProductsManager() == null || !VarsBase.isInAppBillingEnabled) {
			
			return;
		}
		
		getProductsManager().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * When any of the five extended-window flags is set, back closes that window instead of
	 * leaving the activity.
	 */
	@Override
	public void onBackPressed() {
		
		if (readerLibApplication.isSettings || readerLibApplication.isHelp || readerLibApplication.isTagsManager
				|| readerLibApplication.isSocialMedia || readerLibApplication.isShareActivity) {
			
			getNavigationDrawer().closeExtendedWindow();
		} else {
			
			super.onBackPressed();
		}
	}
	
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		if (LOG_ACTIVITY_LIFECYCLE) Log.e(TAG, "onRestart ["+ActivityCounter+"]" + this.getClass().getSimpleName());
		
	}
	
	
	/**
	 * Runs initializeData only when external storage checks out; otherwise it shows a no-card or
	 * read-only-card alert whose Retry calls this method again and whose Exit finishes the
	 * activity. Because onResume calls it, initializeData runs on each resume that passes.
	 */
	private void checkExternalStorage() {
		
		readerLibApplication.checkExternalStorage();
		if (!readerLibApplication.isExternalStorageCorrect()) {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this)
	        	.setTitle("External Storage Problem")
				.setIcon(android.R.drawable.ic_dialog_alert)
	        	.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						checkExternalStorage();
					}
					
				}).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
																															
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						finish();
					}
					
				});
			
			String messageText = getString(R.string.externalStorageAlertText_NoCard);
			if (readerLibApplication.isExternalStorageAvailable()) {
				
				messageText = getString(R.string.externalStorageAlertText_ReadOnlyCard);
			}
          	adb.setMessage(messageText);
			
          	
          	try{
	          	adb.create();
				adb.show();
          	
          	} catch(Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Error: " + e.getMessage());
			}
          	
			
		} else {
		
			initializeData();
		}
	}
	

	/**
	 * Order: count the activity, check storage (which may load data), rebuild the drawer, reset
	 * search after a cache clear, realign content with an open drawer, then resume audio.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		ActivityCounter++;
		if (LOG_ACTIVITY_LIFECYCLE) Log.e(TAG, "onResume ["+ActivityCounter+"]" + this.getClass().getSimpleName());
		if (!showingCaptiveAlert) {
			checkExternalStorage();
		} else {
			showingCaptiveAlert = false;
		}
		
		if (VarsBase.useNavigationDrawer) {

			getNavigationDrawer().initMainDrawer(true);
			getNavigationDrawer().setVisibilityButtonsInToolBar(readerLibApplication.currentSelectedIssue);
			getNavigationDrawer().setVisibilityWebViewBtn();
			
		}

			//cache was removed by Settings
			if(readerLibApplication.isCacheCleared() && VarsBase.useNavigationDrawer && readerLibApplication.isClearCacheBySettings()) {
				// The settings flag is reset first so the search reset and drawer refresh happen
				// once per clear.
				readerLibApplication.setClearCacheBySettings(false);
				readerLibApplication.searchAdapter = null;
				readerLibApplication.isSearchOpen = false;
				readerLibApplication.clickHolderSearch = null;
				
				getNavigationDrawer().onResume();
			}
			
			if (readerLibApplication.mDrawerLayout != null && readerLibApplication.drawer != null) {
				
				// Posted so the check runs after the layout pass, when isDrawerOpen reflects the
				// restored drawer; Settings and Help screens are left as they are.
				readerLibApplication.mDrawerLayout.post(new Runnable() {
					
					@Override
					public void run() {
						if (readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer) 
								&& !(readerLibApplication.getCurrentActivity() instanceof SettingsBase) 
								&& !(readerLibApplication.getCurrentActivity() instanceof HelpActivityBase)) {
							
							getNavigationDrawer().moveContent();
						}
					}
				});
			}
		
		// Resumes only audio that onPause stopped, not audio the user paused.
		if (audioPlayer != null && audioPlayer.pausedByActivity) {
			audioPlayer.pausedByActivity = false;
			audioPlayer.Play();
		}
	}

	/**
	 * Opens the issue list only when the navigation drawer is in use; otherwise it does nothing.
	 */
	public void openCurrentIssue() {

		if (VarsBase.useNavigationDrawer) {

			Intent myIntent = new Intent(getBaseContext(), readerLibApplication.getIssueListClass());
    	    startActivity(myIntent);
			
		}
	}
	
	/**
	 * Tracks the issue, empties the caching queue and resets to page 0 before starting the page
	 * view with request code 999.
	 */
	protected void startPageView() {
		
		trackAccessToIssue(readerLibApplication.currentSelectedIssue);
		
		readerLibApplication.cacheIssueManager.ClearQueue();
		readerLibApplication.currentPage = 0;
		
    	Intent myIntent = new Intent(getBaseContext(), readerLibApplication.getPageViewClass());
    	startActivityForResult(myIntent, 999);
	}

	protected void startPDFView() {
		
		trackAccessToIssue(readerLibApplication.currentSelectedIssue);
		
		readerLibApplication.cacheIssueManager.ClearQueue();
		readerLibApplication.currentPage = 0;
		
    	Intent myIntent = new Intent(getBaseContext(), readerLibApplication.getPDFViewClass());
    	startActivityForResult(myIntent, 999);
	}
	
	/**
	 * The issue URL travels in the intent and the transition helper is parked on the application
	 * object for the upsell screen; the same animation is used for enter and exit.
	 */
	public void startUpsellActivity(TransitionHelper transitionHelper) {

		Intent upsellIntent = new Intent(getBaseContext(), readerLibApplication.getUpSellClass());
		upsellIntent.putExtra("bramelin:UPSELL_ISSUE_URL", readerLibApplication.currentSelectedIssue.getUrl());
		readerLibApplication.transitionHelper = transitionHelper;
		startActivity(upsellIntent);
		overridePendingTransition(R.anim.upsell_enter, R.anim.upsell_enter);
	}
	/**
	 * Cancels any earlier status timer, registers one status listener for the current issue when
	 * its drawer group has items, then polls the cache manager every 500 ms after a 500 ms delay.
	 */
	protected void startCacheTimerr() {

		stopCacheTimer();
		
		if (VarsBase.useNavigationDrawer) {
			
			GroupItem currentGroupItem = Util.findIndexGroupForContent(readerLibApplication.currentSelectedIssue);
			if (currentGroupItem != null) {
			
				if (currentGroupItem.getItems().size() > 0) {
					
					clearCacheIssueListenerss();
					
					// A drawer cell view is built only to serve as the status listener and is not
					// added to any layout here.
					IssueListDrawerCellView cacheIssueListener = new IssueListDrawerCellView(getActivity());
					cacheIssueListener.issueFeed = readerLibApplication.currentSelectedIssue;
					cacheIssueListener.context = getActivity();
					attachCacheIssueStatusListenerr(cacheIssueListener);
				}
			}
		}
		
		timerCacheIssueStatus = new Timer("IssueListBaseTimer");
		timerCacheIssueStatus.schedule(new TimerTask() {
			
			// Cycles 0 to 3 to animate the analysing dots; the padding keeps the text the same
			// width. Example: ticks give "analysing   ", "analysing.  ", "analysing.. ",
			// "analysing..." and then start again.
			private int counter = 0; 
			@Override
			public void run() {
				
				try {
					
					// Runs on the timer thread: it returns early when there are no listeners or
					// when the status belongs to another issue.
					if (readerLibApplication.cacheIssueStatusListeners.size() > 0) {
						
						CacheIssueManager.CacheIssueManagerStatus status = readerLibApplication.cacheIssueManager.getProgress();
						
						if (readerLibApplication.currentSelectedIssue == null 
								|| !status.issueUrl.equals(readerLibApplication.currentSelectedIssue.getUrl()) ) {
							
							return;
						}
						
						status.statusStr = "";
						// Sentinel percents: 1.0 downloaded, -1 analysing, -2 blank, -3 stopping;
						// any other value is a fraction. Example: 0.4567 becomes "downloading :
						// 45.67%", with the decimal separator following the default locale.
						if (status.percent == 1.0f) {
							
							status.statusStr = "downloaded";
							
						} else if (status.percent == -1.0f) {
							
							status.statusStr = "analysing";
							
							if (counter == 0) {
								
								status.statusStr += "   ";
							
							} else if (counter == 1) {
								
								status.statusStr += ".  ";
							
							} else if (counter == 2) {
							
								status.statusStr += ".. ";
							
							} else if (counter == 3) {
								
								status.statusStr += "...";
								counter = -1;
							
							}
							counter++;
						
						} else if (status.percent == -2.0f) {
							
							status.statusStr = "";
							
							
						} else if (status.percent == -3.0f) {
							
							status.statusStr = "stopping";
							
						} else {
							
							status.statusStr = "downloading : " + String.format("%.2f", status.percent*100) +"%";
						}
						
						// Listeners are called on the timer thread, not the UI thread, under the
						// same lock used by attach, clear and remove.
						synchronized (readerLibApplication.cacheIssueStatusListeners) {
							
							for (IssueListBase.CacheIssueStatusListener cacheIssueStatusListener : readerLibApplication.cacheIssueStatusListeners) {
								
								cacheIssueStatusListener.onStatusUpdate(status);
								
							}
						}
					}
					
				} catch (Exception e) {
					
					Log.e(TAG, "Error: "+e.getMessage());
				}
				
			}
		}, 500, 500);
	}
	
	/**
	 * Marks the position as selected in the slide adapter when one exists, then returns a new
	 * holder built from the same arguments.
	 */
	public ClickHolder getClickHolderInstance(int count, long index, String url, int groupId, int ContentType) {
		
		if(readerLibApplication.slideLayoutAdapter != null)
			readerLibApplication.slideLayoutAdapter.setCurrentSelected(count);
		return new ClickHolder(count, index, url, groupId, ContentType);
	}
	
	/**
	 * With the drawer layout already installed, content_frame exists and only its children are
	 * swapped. Otherwise the drawer layout is built, the view is added to actContent and
	 * fullLayout is set through super.setContentView, which avoids recursing into this class's
	 * override.
	 */
	public void initView(int layoutResId) {
		
		LayoutInflater inflater = getLayoutInflater();
		View actView = inflater.inflate(layoutResId, null);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
		 //get the view which hosts the activity content
		ViewGroup frame = (ViewGroup) findViewById(R.id.content_frame);
	
		if (frame != null){
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.drawer_content_progressBar);
			// removeAllViews also takes out the progress bar, so it is re-added first, which keeps
			// it beneath the new content.
			frame.removeAllViews();
			if(progressBar != null)
				frame.addView(progressBar);
			frame.addView(actView, params);
		} else {
			getNavigationDrawer().initDrawerLayout();
			readerLibApplication.actContent.addView(actView, params);
			super.setContentView(readerLibApplication.fullLayout);
		}
		// In social media mode the toolbar buttons are reapplied because the content was just
		// replaced.
		if(readerLibApplication.isSocialMedia){
			getNavigationDrawer().setToolBarButtonsVisibility(readerLibApplication.toolBar);
			getNavigationDrawer().initToolBar();
		}
	}
	
	/**
	 * Same flow as initView(int) for a view the caller has already built.
	 */
	public void initView(View actView) {
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		 //get the view which hosts the activity content
		ViewGroup frame = (ViewGroup) findViewById(R.id.content_frame);
	
		if (frame != null){
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.drawer_content_progressBar);
			frame.removeAllViews();
			if(progressBar != null)
				frame.addView(progressBar);
			frame.addView(actView, params);
		} else {
			getNavigationDrawer().initDrawerLayout();
			readerLibApplication.actContent.addView(actView, params);
			super.setContentView(readerLibApplication.fullLayout);
			readerLibApplication.fullLayout.post(new Runnable() {
				
				@Override
				public void run() {
					
				}
			});
		}
		if(readerLibApplication.isSocialMedia){
			getNavigationDrawer().setToolBarButtonsVisibility(readerLibApplication.toolBar);
			getNavigationDrawer().initToolBar();
		}
	}
	/**
	 * Shows the breadcrumb title in the drawer toolbar rather than the window title.
	 */
	public void setTitle(Title fBreadcrumb) {
			getNavigationDrawer().setBreadcrumbTitle(fBreadcrumb);
	}
	
	public NavigationDrawerBase getNavigationDrawer(){
		if(navigationDrawerBase == null){
			navigationDrawerBase = new NavigationDrawerBase(this);
		}
		return navigationDrawerBase;
	}
	/**
	 * Makes the content the current issue and forces caching to start even for the same URL. Tag
	 * feeds take their index from the clicked tag group's paid-only list, or the available-only
	 * tag list when nothing was clicked; other issues use the root feed's available-only list.
	 * Issues shown as pages switch to the page view and finish this activity unless the PDF
	 * control is used on API 21+.
	 */
	public void selectItemDrawer(Content content) {
		readerLibApplication.shouldStartCachingIssue = true;

		if (content instanceof ContentTagFeed) {
			
	    	int contentIndex; 
	    	
	    	ContentTagFeed contentTagFeed;
	    	
	    	contentTagFeed = (ContentTagFeed)content;
	    	if (readerLibApplication.clickHolder != null) {
	    		
	    		contentIndex = readerLibApplication.tagsFeed.getDcsm().getContentTagsFeed(readerLibApplication.clickHolder.getGroupId()).getAtomArrayWithPaidOnly().indexOf(content);
	    	
	    	} else {
	    		
	    		contentIndex = readerLibApplication.tagsFeed.getAtomArray_AvailableOnly().indexOf(content);
	    	}

			readerLibApplication.currentSelectedIssue = contentTagFeed;
	
			// Text-only and regular issues open as text; every other kind resets to page 0 and may
			// move to the page view.
			if (contentTagFeed.isTextOnlyIssue() || contentTagFeed.isRegularIssue()) {
				
				readerLibApplication.isTextOnly = true;
			} else {

				readerLibApplication.isTextOnly = false;
				readerLibApplication.currentPage = 0;
		
				if (contentTagFeed.isPageOnlyIssue())
				{
					// The empty statement is the PDF-control case: with usePDFControlIfCan on API
					// 21 or later this activity stays open instead of moving to the page view.
					if(VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= 21)
						;
					else
					{
						startPageView();
						finish();
					}
				}
			}
			startCacheTimerr();
			startCachingIssuee(contentIndex, true);
		} else {
			
			ContentFeed issueFeed = (ContentFeed)content;
			int contentIndex = readerLibApplication.rootFeed.getAtomArray_AvailableOnly().indexOf(content);
	
			readerLibApplication.currentSelectedIssue = issueFeed;
			readerLibApplication.currentPage = 0;
			
			if(issueFeed.isRegularIssue() || issueFeed.isTextOnlyIssue()) {
				// Regular and text-only issues open as text unless the drawer says the print page
				// is the default, in which case they open as pages.
				if(getNavigationDrawer().shouldOpenPrintPageByDefault()) {
					readerLibApplication.isTextOnly = false;
					if(VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= 21)
						;
					else
					{
						startPageView();
						finish();
					}
				} else {
					readerLibApplication.isTextOnly = true;
				}
			} else {
				readerLibApplication.isTextOnly = false;
				if(VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= 21)
					;
				else
				{
					startPageView();
					finish();
				}
			}
			
			// On this path the access is tracked here; on the tag path it is tracked only when
			// startPageView runs.
			ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(issueFeed);
			
			startCacheTimerr();
			startCachingIssuee(contentIndex, false);
		}
	}
	
	/**
	 * My-tag feeds only become the current issue in text mode, with no caching or timers;
	 * everything else goes through selectItemDrawer.
	 */
	public void selectItem(Content content) {
		
	    if (content instanceof ContentMyTagFeed) {
	    	readerLibApplication.currentSelectedIssue = (ContentMyTagFeed)content;
			readerLibApplication.isTextOnly = true;
	    } else {
	    	selectItemDrawer(content);
	    }
	}
	
	/**
	 * With the drawer enabled, content goes inside the drawer frame instead of replacing the whole
	 * window.
	 */
	@Override
	public void setContentView(View view) {
		if (VarsBase.useNavigationDrawer) {
			initView(view);
		} else {
			super.setContentView(view);
		}
	}
	
	/**
	 * Any exception from inflating or attaching the layout is logged instead of propagating out of
	 * setContentView.
	 */
	@Override
	public void setContentView(int layoutResID) {
		try{
			if (VarsBase.useNavigationDrawer) {
				initView(layoutResID);
			} else {
				super.setContentView(layoutResID);
			}
		} catch(Exception e) {
			Log.e(TAG, "Error: "+e.getMessage());
		}
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so callers always create a new Timer after
	 * this; null is ignored.
	 */
	public void destroyTimer(Timer timer) {
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}
	}
	
	/**
	 * Cancels the status timer while leaving the field set; startCacheTimerr then replaces it.
	 */
	private void stopCacheTimer() {
		if(timerCacheIssueStatus == null) {
			return;
		}
		timerCacheIssueStatus.cancel();
		timerCacheIssueStatus.purge();
	}
	
	public void trackAccessToIssue(ContentFeed accessedContent) {
		ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(accessedContent);
	}
	
	/**
	 * Returns the first index from GroupIndex onward whose group holds more than one item, or is a
	 * tag group with at least one; with no match it returns 1. Example: counts [1, 1, 3] from 0
	 * give 2.
	 */
	private int findGroupWhereIsMoreThanOneIssue(int GroupIndex)
	{
		int i;
		for(i = GroupIndex; i < readerLibApplication.items.size(); i++)
		{
			if(readerLibApplication.items.get(i).getItems().size()>1
					|| (readerLibApplication.items.get(i).getType()==GroupItem.GroupTypeTag 
						&& readerLibApplication.items.get(i).getItems().size()>0))
				return i;
		}
		
		return 1;
	}
	
	/**
	 * Same test as findGroupWhereIsMoreThanOneIssue, answering only whether any such group exists.
	 */
	private boolean checkAllNext(int GroupIndex)
	{
		int i;
		for(i = GroupIndex; i < readerLibApplication.items.size(); i++)
		{
			if(readerLibApplication.items.get(i).getItems().size()>1
					|| (readerLibApplication.items.get(i).getType()==GroupItem.GroupTypeTag 
						&& readerLibApplication.items.get(i).getItems().size()>0))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Picks the issue at newIndex from a copy of the paid-only list, makes it current, and when
	 * issue caching is on and the URL is new or caching is forced, schedules a restart of the
	 * cache manager 1 s later. Example: choosing index 2 and then index 3 within that second
	 * destroys the first timer, so only index 3 is cached.
	 */
	protected void startCachingIssuee(int newIndex, boolean tags) {

		if(newIndex==-1)
			return;
		
		final List<IContent> mLaunchQueue;
		
		
		if (tags) {
			
			if (readerLibApplication.tagsFeed == null
					|| readerLibApplication.clickHolder == null) {
				
				return;
			}
			
			ContentMyTagFeed ContentMyTagFeed = readerLibApplication.tagsFeed.getDcsm().getContentTagsFeed(readerLibApplication.clickHolder.getGroupId());
			if (ContentMyTagFeed == null || ContentMyTagFeed.getAtomArrayWithPaidOnly() == null) {
				
				return;
			}
			mLaunchQueue = new ArrayList<IContent>(ContentMyTagFeed.getAtomArrayWithPaidOnly());
		
		} else {
			
			if (readerLibApplication.rootFeed == null
					|| readerLibApplication.rootFeed.getAtomArrayWithPaidOnly() == null) {
				
				return;
			}
			mLaunchQueue = new ArrayList<IContent>(readerLibApplication.rootFeed.getAtomArrayWithPaidOnly());
			
		}

		// Indices past the end are ignored: with 3 entries, index 3 gives 4 > 3 and returns.
		if((newIndex+1)>mLaunchQueue.size())
			return;
		
		final int newIndexFinal = newIndex;
		IContent content = mLaunchQueue.get(newIndexFinal);
		// Every entry at this index must be a ContentFeed or the cast throws; feed and article
		// selections are cleared because a new issue is current.
		readerLibApplication.currentSelectedIssue = (ContentFeed) content;
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		readerLibApplication.currentSelectedIssueId = newIndexFinal;
		
		if(readerLibApplication.getCacheIssues()) {
			final ContentFeed selectedContentFeed = readerLibApplication.currentSelectedIssue;
			if((currentIssueURL=="")
					|| !currentIssueURL.equals(selectedContentFeed.getUrl())
					|| readerLibApplication.shouldStartCachingIssue) {
				
				Log.e("CacheIssueManager", "IssueList - start caching: " + selectedContentFeed.getUrl());
					
				currentIssueURL = selectedContentFeed.getUrl();
				
				// Waits for the cache manager's worker thread before the old start timer is
				// replaced.
				readerLibApplication.cacheIssueManager.WaitForThreadReady();
				
				destroyTimer(timerStartCachingIssue);
				timerStartCachingIssue = new Timer("IssueList_timerStartCachingIssue");
				timerStartCachingIssue.schedule(new TimerTask() {
					
					@Override
					public void run() {
						
						// The callback is installed before the stop request so it is in place when
						// the manager reports stopped. It starts the new issue only if the index
						// changed or caching was forced, then records the index.
						readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(new CacheIssueManager.IOnCacheIssueManagerStopped() {
							
							@Override
							public void onCacheIssueManagerStopped() {
								
								if(prevIndex != newIndexFinal || readerLibApplication.shouldStartCachingIssue) {
									readerLibApplication.shouldStartCachingIssue = false;
																	
									readerLibApplication.cacheIssueManager.startCachingIssue("IssueListBase", selectedContentFeed);
								} 
								prevIndex = newIndexFinal;
							}
						});
						
						
						readerLibApplication.cacheIssueManager.stopCachingIssue("IssueListBase");
						
						
					}
				}, 1000);
				
				

			}
		}
	}
	
	/**
	 * Only IssueListDrawerCellView listeners are accepted, since others fail the cast; a cell is
	 * added only when its isOnTheCacheIssueList() returns false.
	 */
	public void attachCacheIssueStatusListenerr(IssueListBase.CacheIssueStatusListener cacheIssueStatusListener) {
		
		synchronized (readerLibApplication.cacheIssueStatusListeners) {
			
			IssueListDrawerCellView drawerCellView = (IssueListDrawerCellView) cacheIssueStatusListener;
			if(!drawerCellView.isOnTheCacheIssueList()){
				readerLibApplication.cacheIssueStatusListeners.add(drawerCellView);
			}
		}
	}
	
	public void clearCacheIssueListenerss() {
		
		synchronized (readerLibApplication.cacheIssueStatusListeners) {
			
			readerLibApplication.cacheIssueStatusListeners.clear();
		}
	}
	
	public void removeCacheIssueStatusListenerr(IssueListBase.CacheIssueStatusListener cacheIssueStatusListener) {
		
		synchronized (readerLibApplication.cacheIssueStatusListeners) {
			
			readerLibApplication.cacheIssueStatusListeners.remove(cacheIssueStatusListener);
		}
	}
	
	@Override
	public Activity getActivity(){
		return this;
	}

	/**
	 * Every touch goes first to the drawer's swipe-to-open check and is then dispatched normally,
	 * since that check's result is not used.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (VarsBase.useNavigationDrawer && readerLibApplication.mDrawerLayout != null) {
			getNavigationDrawer().handleOpenDrawerBySwipeOnFirstScreen(event);
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Defaults: auto-hide on, bottom bar shown, animated.
	 */
	public void showBars() {
		
		showBars(true);
	}
	
	public void showBars(boolean auto) {
		
		showBars(auto, false);
	}
	
	public void showBars(boolean auto, boolean moveBottomBar) {
		
		showBars(auto, moveBottomBar, true);
	}
		
	/**
	 * Shows the bars, then restarts a 3 s countdown that hides them again. The top bar appears
	 * only without the navigation drawer; the bottom bar appears only when not suppressed and the
	 * current issue has more than one available page, so currentSelectedIssue must be set. The
	 * shared player is shown while it is playing or loading.
	 */
	public void showBars(final boolean auto, boolean moveBottomBar, boolean showAnimation) {
		
		
		int durationOfAnimation;
		
		if (showAnimation) {
			
			// A 1 ms duration makes the bars appear without visible motion while the same
			// visibility listener runs.
			durationOfAnimation = 300;
		
		} else {
			
			durationOfAnimation = 1;
		}
		
		
		if (topBar != null && topBar.getVisibility() != View.VISIBLE 
				&& !VarsBase.useNavigationDrawer) {
			
			topBar.setVisibility(View.VISIBLE);
			animateBar(topBar, this, true, true, durationOfAnimation);
		}

		if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE 
				&& !moveBottomBar 
				&& readerLibApplication.currentSelectedIssue.getIssuePagesArray_AvailableOnly().size() > 1) {
			
			bottomBar.setVisibility(View.VISIBLE);
			animateBar(bottomBar, this, true, false, durationOfAnimation);
		}

		if (audioPlayer != null 
				&& (audioPlayer.getStatus() == AudioPlayerView.AudioPlayerStatus.Playing 
						|| audioPlayer.getStatus() == AudioPlayerView.AudioPlayerStatus.Loading)) {
			
			readerLibApplication.sharedAudioPlayerView.Show(true);
		}
		
		// Cancelling the old timer makes each call extend the visible time. Example: calls at 0 s
		// and 2 s hide the bars at 5 s.
		if (hideTimer != null) {
			
			hideTimer.cancel();
			hideTimer.purge();
		}
		
		hideTimer = new Timer("PageViewHideTimer");
		
		hideTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				// The timer runs on its own thread, and views may only be changed on the UI
				// thread.
				runOnUiThread(new Runnable() {
					
					public void run() {
						
						// With auto false the bars stay visible, but the audio check and the hook
						// still run.
						if (auto && topBar != null) {
							
							animateBar(topBar, ReaderActivityBase.this, false, true);
						}
						
						if (auto && bottomBar != null) {
							
							animateBar(bottomBar, ReaderActivityBase.this, false, false);
						}
						
						if (audioPlayer != null && audioPlayer.IsClosed()) {
							
							readerLibApplication.sharedAudioPlayerView.Hide(true);
						}
						
						hideBarsTimerFired();
					}
				});
			}
		}, 3000);
	}
}
