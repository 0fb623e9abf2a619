/*
 * Base screen for the issue list: it loads the root feed, tracks which issue is selected, caches
 * the selected issue in the background and opens the reader screens. onCreate reads the screen
 * size, which sets the cover tile size, and wires the optional buttons. initializeData decides
 * whether to force a reload and posts feed loading to the application's download thread.
 * startCachingIssue records the selection in the shared application fields and, one second later,
 * stops any running caching and starts the new issue from the stop callback. startCacheTimer polls
 * cache progress every 500 ms and pushes a status string to the registered listeners. Every
 * launcher sets currentSelectedIssue and clears the feed and article selection before it starts
 * the next activity.
 */
package com.bramelin.reader.application;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public abstract class IssueListBase extends ReaderActivityBase implements IDownloadedContentLoader {
	/**
	 * Filled from display metrics in onCreate; both stay 0 until then, so a cover size computed
	 * earlier is 0x0.
	 */
	protected int screenHeight = 0;
	protected int screenWidth = 0;
	protected ContentFeed currentAtomFeed;
	/**
	 * Index for which caching was last started in the stop callback; -1 means none, and a forced
	 * reload resets it so the next selection caches even at the same index.
	 */
	protected int prevIndex = -1;
	protected int currentIndex = 0;
	protected boolean forceLoadIssue = false;
	protected Size _coverTileSize = new Size();
	
	/**
	 * URL of the issue last handed to caching; empty means none yet.
	 */
	protected String currentIssueURL = "";
	
	protected Timer timerCacheIssueStatus;
	protected Timer timerStartCachingIssue;
	
	public interface CacheIssueStatusListener{
    	public void onStatusUpdate(CacheIssueManager.CacheIssueManagerStatus progress);
    }
    /**
     * Guarded by synchronizing on the list itself in attach, remove, clear and the timer dispatch.
     */
    public ArrayList<CacheIssueStatusListener> cacheIssueStatusListeners = new ArrayList<CacheIssueStatusListener>();
    
    public void OnProductStateChanged(String productId, boolean isPurchased) {
		Log.e("ProductObserver", "OnProductStateChanged " + productId + ": " + isPurchased );
		// The product id is queued under the set's own lock, and then the application invalidates
		// the issues whose product ids are queued.
		synchronized (readerLibApplication.getProductIdsToInvalidate()) {
			readerLibApplication.getProductIdsToInvalidate().add(productId);
		}
		readerLibApplication.invalidateIssuesWithInvalidProductIds();
	}
    
    public void attachCacheIssueStatusListener(CacheIssueStatusListener listener)
    {
    	synchronized(cacheIssueStatusListeners)
    	{
	    	// Duplicates are ignored, so each listener gets one update per timer tick.
	    	if(!cacheIssueStatusListeners.contains(listener))
	    		cacheIssueStatusListeners.add(listener);
    	}
    }
    
    public void removeCacheIssueStatusListener(CacheIssueStatusListener listener)
    {
    	synchronized(cacheIssueStatusListeners)
    	{
    		cacheIssueStatusListeners.remove(listener);
    	}
    }
    
    public void clearCacheIssueListeners()
    {
    	synchronized(cacheIssueStatusListeners)
    	{
    		cacheIssueStatusListeners.clear();
    	}
    }
	
    /**
     * Computed lazily; while the width is 0, for example before the screen size is known, each
     * call recomputes it.
     */
    protected Size getCoverTileSiz() {
		if (_coverTileSize == null || _coverTileSize.width == 0)
			_coverTileSize = initIssuseCoverSize();
			
		return _coverTileSize;
	}
	
	/**
	 * The tile is 70% of the limiting screen side, with a width to height ratio of 0.7553192. For
	 * 1080x1920 portrait, 1920*0.8*0.7553192 = 1160 > 756, so the width is 756 and the height is
	 * (int)(756/0.7553192) = 1000.
	 */
	protected Size initIssuseCoverSize() {
		Size coverTileSize = new Size();
		
		if (screenHeight * .8f * 0.7553192f > screenWidth * 0.7f) {
			coverTileSize.height = (int) ((screenWidth * 0.7f) / 0.7553192f);
			coverTileSize.width = (int) (screenWidth * .7f);
		}
		else {
			coverTileSize.height = (int) ((screenHeight * 0.7f) / 0.7553192f);
			coverTileSize.width = (int) (screenHeight * .7f);
		}
		
		return coverTileSize;
	}
	
	@Override
	protected void initializeData() {
		super.initializeData();
		
		if (readerLibApplication.sharedAudioPlayerView != null)
			readerLibApplication.sharedAudioPlayerView.Clear();
		
		forceLoadIssue = false;
		// Forces a reload when the last check is more than an hour old: a check at 10:00 compared
		// at 11:30 falls before 10:30. A null lastCheckTime never forces a reload on its own.
		if (readerLibApplication.lastCheckTime != null) {
			
			Calendar c = Calendar.getInstance();
			c.add(Calendar.HOUR, -1);
			
			if (readerLibApplication.lastCheckTime.compareTo(c) < 0)
				forceLoadIssue = true;
		}
		
		// Check WebCache folder
		if (readerLibApplication.isCacheCleared())
			forceLoadIssue = true;
			
		// A forced reload drops the selected issue, shows a blocking dialog, rebuilds the root
		// feed and resets currentIssueURL and prevIndex, so caching restarts for the next
		// selection.
		if (forceLoadIssue) {
			readerLibApplication.currentSelectedIssue = null;
			
			dismissProgressDialog();
			Util.getProgressDialog(this);
			progressDialog = ProgressDialog.show(
					this, "", "Loading...", true, false);
			readerLibApplication.setupRootFeed();
			currentIssueURL = "";
			prevIndex = -1;
		}
		
		currentAtomFeed = readerLibApplication.rootFeed;
		
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;

		final boolean doForce = forceLoadIssue;

		// Blocks the calling thread, polling every 50 ms, until the application's download thread
		// handler exists; interruptions are ignored.
		while (readerLibApplication.downloadThreadHandler==null)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e) {}
		}
		// Runs on the download thread. lastCheckTime is renewed only on forced loads, and the feed
		// reports back to this activity as its IDownloadedContentLoader target.
		readerLibApplication.downloadThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (doForce)
					readerLibApplication.lastCheckTime = Calendar.getInstance();

				currentAtomFeed.startLoadingWithDisplayTarget(IssueListBase.this, doForce, 0);
				
				if (doForce && VarsBase.isInAppBillingEnabled)
					readerLibApplication.productsManager.getBillingService().refreshAccessToIssues();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		readerLibApplication.isIssueList = true;
		
		setContentView(this.getLayoutResId());
		
		setTestDevice();
		
		this.currentIssueURL = "";
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// Each button is optional in the layout; a listener is attached only when the view exists.
		final View help = findViewById(R.string.btnHelpId);
		if(help != null){
			help.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(
							IssueListBase.this.getBaseContext(),
							readerLibApplication.getHelpActivityClass());
					startActivity(i);
				}
			});
		}

		final View settings = findViewById(R.string.btnSettingsId);
		if(settings != null){
			settings.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(
							IssueListBase.this.getApplicationContext(),
							readerLibApplication.getSettingsClass());
					IssueListBase.this.startActivity(i);
				}
			});
		}

		final View searchButton = findViewById(R.string.btnSearchId);
		if(searchButton != null){
			searchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					IssueListBase.this.startActivity(new Intent(IssueListBase.this.getApplicationContext(), readerLibApplication.getSearchClass()));
				}
			});
		}
		
		if (VarsBase.isInDevMode) {
			
			String resModifier = "UNKNOWN";
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Densities not listed here keep the label UNKNOWN, but the raw dpi is still shown in
			// the toast.
			switch (dm.densityDpi) {
				case DisplayMetrics.DENSITY_HIGH:
					resModifier = "HIGH";
					break;
				case DisplayMetrics.DENSITY_LOW:
					resModifier = "LOW";
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					resModifier = "MEDIUM";
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					resModifier = "XHIGH";
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					resModifier = "XXHIGH";
					break;
				default:
					break;
			}			
			Toast toast = Toast.makeText(this, "APP IN DEV MODE [DENSITY:"+ resModifier + ", dpi:" + dm.densityDpi + "]!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	@Override
	protected void onLoadingFailedCancelButton() {
		super.onLoadingFailedCancelButton();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the status poller so it no longer calls listeners after the activity is gone.
		if (timerCacheIssueStatus != null) {
			timerCacheIssueStatus.cancel();
			timerCacheIssueStatus.purge();
			timerCacheIssueStatus = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	protected void setTestDevice(){
		TextView txtTestDevice = (TextView)findViewById(R.string.txtIssueListTestDeviceId);
		if(txtTestDevice!=null){
			txtTestDevice.setVisibility(readerLibApplication.isTestDevice?View.VISIBLE:View.INVISIBLE);
		}
	}
	
	public void trackAccessToIssue(ContentFeed aFeed) {
		ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(aFeed);
	}
	
	protected void startPageView() {
		
		trackAccessToIssue(readerLibApplication.currentSelectedIssue);
		
		// Clearing the cache queue and resetting currentPage to 0 makes the viewer open at the
		// first page; both viewers use request code 999.
		readerLibApplication.cacheIssueManager.ClearQueue();
		readerLibApplication.currentPage = 0;
		startActivityForResult(new Intent(this.getBaseContext(), readerLibApplication.getPageViewClass()), 999);
	}
	
	/**
	 * Callers reach this only on Lollipop or later, as startPageViewForIssue checks the SDK level
	 * first.
	 */
	@TargetApi(21)
	protected void startPDFView() {
		
		trackAccessToIssue(readerLibApplication.currentSelectedIssue);
		
		readerLibApplication.cacheIssueManager.ClearQueue();
		readerLibApplication.currentPage = 0;
		startActivityForResult(new Intent(this.getBaseContext(), readerLibApplication.getPDFViewClass()), 999);
	}
	
	protected void startCacheTimer() {

		if (timerCacheIssueStatus != null)
		{
			timerCacheIssueStatus.cancel();
			timerCacheIssueStatus.purge();
			timerCacheIssueStatus = null;
		}
		
		// Any earlier poller is cancelled first; the new task first runs after 500 ms and then
		// every 500 ms on the timer thread, and counter lives as long as the task.
		timerCacheIssueStatus = new Timer("IssueListBase");
		timerCacheIssueStatus.schedule(new TimerTask() {
			
			int counter = 0;
			
			@Override
			public void run() {
				
				if(cacheIssueStatusListeners.size() > 0){
					
					CacheIssueManager.CacheIssueManagerStatus progress = readerLibApplication.cacheIssueManager.getProgress();
					// Only progress for the currently selected issue is reported; updates for
					// other URLs are dropped.
					if (readerLibApplication.currentSelectedIssue != null
							&& progress.issueUrl.equals(readerLibApplication.currentSelectedIssue.getUrl())){
						
						// Ordinary progress is a fraction, so 0.4567 becomes "downloading :
						// 45.67%".
						progress.statusStr = "";
						
						// percent also carries status codes: 1 downloaded, -1 analysing, -2 cached partly, -3 stopping
						if(progress.percent == 1.0f)
							progress.statusStr = getResources().getString(R.string.cache_downloaded);
						else if (progress.percent == -1.0f)
						{
							progress.statusStr = "analysing";
							// The dots cycle with counter 0, 1, 2, 3 and then back to 0 (set to
							// -1, then incremented); each suffix is three characters long, so the
							// text keeps a fixed width.
							if(counter==0)
								progress.statusStr += "   ";
							else if(counter==1)
								progress.statusStr += ".  ";
							else if(counter==2)
								progress.statusStr += ".. ";
							else if(counter==3)
								progress.statusStr += "...";
							if(counter==3)
								counter = -1;
							counter++;
						}
						else if (progress.percent == -2.0f)
							progress.statusStr = "";
						else if (progress.percent == -3.0f)
							progress.statusStr = "stopping";
						else
							progress.statusStr = "downloading : " + String.format("%.2f", progress.percent*100) + "%";
						
						// Listeners run on the timer thread with the lock held, so they must move
						// to the UI thread before touching views and must not attach or remove
						// listeners from inside onStatusUpdate while the list is being iterated.
						synchronized(cacheIssueStatusListeners)
						{
							for(CacheIssueStatusListener listener : cacheIssueStatusListeners)
								listener.onStatusUpdate(progress);
						}
					}
				}
			}
		}, 500, 500);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(isProductsManagerAvailable())
		{
			// The products manager is used only when it is available; invalidation below runs in
			// either case.
			getProductsManager().registerProductsManagerObserver(this);
			readerLibApplication.productsManager.getBillingService().refreshAccessToIssues();
		}
		
		readerLibApplication.invalidateIssuesWithInvalidProductIds();
	}
	
	protected void startCachingIssue(int newIndex) {

		if (currentAtomFeed != null && currentAtomFeed.getAtomArrayWithPaidOnly() != null) {
			
			// The array is copied, so the index is resolved against a snapshot; an index past its
			// end returns before any selection changes.
			final ArrayList<IContent> atoms = new ArrayList<IContent>(currentAtomFeed.getAtomArrayWithPaidOnly());
			IContent currentAtom = null;
			ContentFeed currentFeed;
			
			if ((newIndex + 1) > atoms.size())
				return;
			
			currentAtom = atoms.get(newIndex);
			
			currentFeed = (ContentFeed) currentAtom;
			readerLibApplication.currentSelectedIssue = currentFeed;
			readerLibApplication.currentSelectedFeed = null;
			readerLibApplication.currentSelectedArticle = null;
			readerLibApplication.currentSelectedIssueId = newIndex;
			
			if (readerLibApplication.getCacheIssues())
			{
				final ContentFeed selectedContentFeed = readerLibApplication.currentSelectedIssue;
				
				// Caching restarts only when the selected URL differs from the last one cached, or
				// when the application asks for it through shouldStartCachingIssue.
				if (currentIssueURL == "" || !currentIssueURL.equals(selectedContentFeed.getUrl()) || readerLibApplication.shouldStartCachingIssue)
				{
					Log.e("CacheIssueManager","IssueList - start caching: " + selectedContentFeed.getUrl());
					currentIssueURL = selectedContentFeed.getUrl();
					
					readerLibApplication.cacheIssueManager.WaitForThreadReady();
					
					destroyTimer(timerStartCachingIssue);
					
					timerStartCachingIssue = new Timer("IssueList_timerStartCachingIssue");
					// After one second a stop callback is registered and a stop is requested, so
					// the new issue starts caching only after the current caching has stopped.
					timerStartCachingIssue.schedule(new TimerTask() {
						
						@Override
						public void run() {
							
							readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(
									new CacheIssueManager.IOnCacheIssueManagerStopped() {

										@Override
										public void onCacheIssueManagerStopped() {
									
											// Starts caching when the index changed since the last
											// start, or when a restart was requested; prevIndex is
											// updated either way.
											if (prevIndex != newIndex || readerLibApplication.shouldStartCachingIssue) {
												readerLibApplication.shouldStartCachingIssue = false;
												
												readerLibApplication.cacheIssueManager.startCachingIssue(
														"IssueListBase", selectedContentFeed);
											}
											prevIndex = newIndex;
										}
									}
							);
							
							readerLibApplication.cacheIssueManager.stopCachingIssue(
									"IssueListBase");
						}
					}, 1000);
				}
			}
		}
	}
	
	protected void startCachingIssue(ContentFeed aFeed) {

		// Only issues in the paid-only list that the user can access are cached; indexOf takes the
		// first match.
		if (       currentAtomFeed != null
				&& currentAtomFeed.getAtomArrayWithPaidOnly() != null
				&& currentAtomFeed.getAtomArrayWithPaidOnly().contains(aFeed) &&
				readerLibApplication.hasUserAccessToIssue(aFeed)) {

			int index = currentAtomFeed.getAtomArrayWithPaidOnly().indexOf(aFeed); 
			startCachingIssue(index);
		}
	}
	
	protected void showLoginViewForIssue(ContentFeed issue) {
		
		readerLibApplication.currentSelectedIssue = issue;
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
				
		final Intent i = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
		i.putExtra("login_from_app", true);
		// The extra names the screen to open after login: the article list for text-only issues,
		// the PDF view on Lollipop or later when enabled, and the page view otherwise. A null
		// issue gets no extra.
		if (issue != null) {
			if (issue.isTextOnlyIssue())
				i.putExtra("UserAccountBase_className", readerLibApplication.getArticleListClass());
			else {
				if (VarsBase.usePDFControlIfCan && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
					i.putExtra("UserAccountBase_className", readerLibApplication.getPDFViewClass());
				}
				else
					i.putExtra("UserAccountBase_className", readerLibApplication.getPageViewClass());
			}
		}
		
		startActivityForResult(i, 0);
	}
	
	protected void startPageViewForIssue(ContentFeed aFeed) {
		
		// When clearWebHistory is set and the device is offline, the internet dialog is shown and
		// the selection stays unchanged; when online, the issue's downloaded state is cleared
		// first.
		if (readerLibApplication.clearWebHistory && !readerLibApplication.isNetworkAvailable()) {
			readerLibApplication.showInternetDialog(this);
			return;
		}
		
		if (readerLibApplication.clearWebHistory)
			aFeed.setDownloaded(null);
		
		readerLibApplication.currentSelectedIssue = aFeed;
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		
		// The same PDF-or-page choice as in showLoginViewForIssue.
		if (VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			startPDFView();
		else
			startPageView();
	}
	
	protected void startTextViewForIssue(ContentFeed aFeed) {
		
		if (readerLibApplication.clearWebHistory && !readerLibApplication.isNetworkAvailable()) {
			readerLibApplication.showInternetDialog(this);
			return;
		}
		
		if (readerLibApplication.clearWebHistory)
			aFeed.setDownloaded(null);
		
		readerLibApplication.currentSelectedIssue = aFeed;
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		
		// Unlike the page and PDF viewers, the article list is started without a request code, and
		// the access is tracked after it starts.
		startActivity(new Intent(this.getBaseContext(), readerLibApplication.getArticleListClass()));
		ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(aFeed);
	}
}
