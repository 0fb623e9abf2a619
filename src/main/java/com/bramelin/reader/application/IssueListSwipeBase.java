/*
 * Runs an issue-picker screen: a swipeable strip of issue covers with buttons to read the centred
 * issue as an article list or page view, or to buy it or subscribe. After onCreate, init looks up
 * and disables the buttons; once the root feed has loaded, onContentLoaded fills the strip on the
 * UI thread, wires every button and starts or stops the cache timer. Swiping updates the
 * application-wide current issue, the labels and the button set, and settling on a cover starts
 * caching it. Cache progress comes back through onStatusUpdate, and purchase or access changes
 * re-run setupCurrentIssueButtons.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.ui.parts.IssueListView;

import java.util.Timer;

/**
 * Serves as both the strip's listener and the cache-status listener; init registers the latter
 * before any caching can start.
 */
public class IssueListSwipeBase extends IssueListBase implements IssueListView.OnIssueListViewListener, IssueListBase.CacheIssueStatusListener
{
	/**
	 * Checked together with the feed identity in onContentLoaded; while true, the strip and the
	 * buttons are not set up again.
	 */
	protected boolean contentAdded = false;
	/**
	 * clearUI replaces the starting 15 with the name label's current size in pixels, which is why
	 * every reset applies it with COMPLEX_UNIT_PX.
	 */
	protected float issueNameDefaultFontSize = 15;
	protected IssueListView issueListView;
	protected TextView labelIssueName;
	protected TextView labelIssueTeaser;
    protected ImageButton btnContent;
    protected ImageButton btnPageView;
    protected ImageButton btnBuyIssue;
    protected ImageButton btnSub1Month;
    protected ImageButton btnSub1Year;
    protected Button btnPurchaseWithUpsell;

    protected TextView tvStatusInfo;
    protected ProgressBar statusProgressBar;

    /**
     * Key in the private "APP_SETTINGS_CACHE" preferences file that records whether the cache-info
     * dialog has been answered.
     */
    private final static String CACHE_INFO_WAS_SHOWN = "CacheInfoWasShown";

    private SharedPreferences getSharedPreferences()
    {
        return getBaseContext().getApplicationContext().getSharedPreferences("APP_SETTINGS_CACHE", MODE_PRIVATE);
    }
    /**
     * Defaults to false, so the dialog keeps qualifying until one of its two buttons stores true.
     */
    private Boolean getCacheInfoWasShown()
    {
        return this.getSharedPreferences().getBoolean(CACHE_INFO_WAS_SHOWN, false);
    }
    /**
     * commit() writes to storage synchronously. Here it is called from dialog click handlers, so
     * it runs on the UI thread.
     */
    private void setCacheInfoWasShow(boolean cacheWasShown)
    {
        SharedPreferences.Editor editor = this.getSharedPreferences().edit();
        editor.putBoolean(CACHE_INFO_WAS_SHOWN, cacheWasShown);
        editor.commit();
    }
	/**
	 * Returns the screen to its empty state. Each view is null-checked because findViewById
	 * returns null for an id the inflated layout lacks.
	 */
	protected void clearUI()
	{
		//sets values that would appear on screen while cover art is loading or while it's not loaded into issueListView
		if (issueListView != null) issueListView.setVisibility(View.INVISIBLE);
		if (btnContent != null)
		{
			btnContent.setEnabled(false);
			btnContent.setVisibility(View.INVISIBLE);
		}
		if (btnPageView != null)
		{
			btnPageView.setEnabled(false);
			btnPageView.setVisibility(View.INVISIBLE);
		}
		if (statusProgressBar != null)
        {
            statusProgressBar.setProgress(0);
            statusProgressBar.setVisibility(View.INVISIBLE);
        }
        if (tvStatusInfo != null) tvStatusInfo.setText("");
        if (labelIssueName != null)
		{
			labelIssueName.setText("");
			// Taken before any later resize, so onHighlitedItemChanged and startCachingIssue can
			// restore the label's layout size.
			issueNameDefaultFontSize = labelIssueName.getTextSize();
		}
		if (labelIssueTeaser != null) labelIssueTeaser.setText("");
    }

	@Override
	public int getLayoutResId()
	{
		return R.layout.issuelist;
	}

	/**
	 * Must run after the layout is in place. The view ids are R.string resources used as view ids.
	 * All action buttons start disabled and are only enabled in onContentLoaded. clearUI comes
	 * last because it reads labelIssueName, which is assigned just before it.
	 */
	public void init()
	{
		this.attachCacheIssueStatusListener(this);

		btnContent = (ImageButton) findViewById(R.string.btnContentViewId);
		btnPageView = (ImageButton) findViewById(R.string.btnPageViewId);
        btnBuyIssue = (ImageButton) findViewById(R.string.btnBuyIssueId);
        btnSub1Month = (ImageButton) findViewById(R.string.btnBuy1MonthSubId);
        btnSub1Year = (ImageButton) findViewById(R.string.btnBuy1YearSubId);
        btnPurchaseWithUpsell = (Button) findViewById(R.string.btnPurchaseWithUpsellId);

        if (btnBuyIssue != null)
        {
            // The caption view may not be found. The text is only set when it is, and the button
            // stays hidden until setupCurrentIssueButtons decides otherwise.
            TextView subTxt = (TextView) (btnBuyIssue.findViewById(R.string.btnBuyTextView));
            if (subTxt != null)
                subTxt.setText("Buy");
            btnBuyIssue.setVisibility(View.GONE);
        }
        if (btnSub1Month != null)
        {
            TextView subTxt = (TextView) (btnSub1Month.findViewById(R.string.btnBuyTextView));
            if (subTxt != null)
                subTxt.setText("Subscribe");
            btnSub1Month.setVisibility(View.GONE);
        }
        if (btnSub1Year != null)
        {
            TextView subTxt = (TextView) (btnSub1Year.findViewById(R.string.btnBuyTextView));
            if (subTxt != null)
                subTxt.setText("Subscribe");
            btnSub1Year.setVisibility(View.GONE);
        }

        statusProgressBar = (ProgressBar) findViewById(R.string.statusProgressId);
        tvStatusInfo = (TextView) findViewById(R.string.statusInfoId);

		if (this.btnContent != null)
		{
			this.btnContent.setEnabled(false);
		}
		if (this.btnPageView != null)
		{
			this.btnPageView.setEnabled(false);
		}
        if (this.btnBuyIssue != null)
        {
            this.btnBuyIssue.setEnabled(false);
        }
        if (this.btnSub1Month != null)
        {
            this.btnSub1Month.setEnabled(false);
        }
        if (this.btnSub1Year != null)
        {
            this.btnSub1Year.setEnabled(false);
        }

        this.issueListView = (IssueListView) findViewById(R.string.issueListViewId);

		this.labelIssueName = (TextView) findViewById(R.string.txtIssueNameId);
		this.labelIssueTeaser = (TextView) this.findViewById(R.string.txtIssueTeaserId);

		// Stored on the shared application object so other code can see the orientation the picker
		// started in.
		readerLibApplication.CurrentOrientation = getResources().getConfiguration().orientation;

		clearUI();
	}

	@Override
	protected void initializeData()
	{
        // Clearing before the base reload keeps the previous title, teaser and buttons from
        // showing while the feed loads again.
        this.clearUI();
        super.initializeData();
	}

	@Override
	public void onContentLoaded(IContent content)
	{
        // Runs for every loaded content item; the method's own conditions keep the dialog to one
        // occurrence.
        this.showCacheInfoIfNeeded();

		if (content.getContentType() == ContentType.rootfeed)
        {
            ReaderLibApplicationBase.getInstance().analyticsManager.trackSelectIssueViewPageView();
        }

        // The identity test is repeated inside the runnable because currentAtomFeed can change
        // between posting and running. Without it, a stale feed could initialise the strip.
        if (content == currentAtomFeed && !contentAdded)
		{
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (content == currentAtomFeed && !contentAdded)
					{
						readerLibApplication.setCacheCleared(false);
						// Copies the downloaded value into the updated field before the database
						// sync, so both are stored equal.
						currentAtomFeed.setUpdated(currentAtomFeed.getDownloaded());// mock update
						currentAtomFeed.syncContentObjectWithDatabase();

						// Passing currentSelectedIssueId returns the strip to the previously
						// selected cover, for example after a rotation or a return from a reader.
						issueListView.Init(currentAtomFeed, readerLibApplication.currentSelectedIssueId, IssueListSwipeBase.this, getCoverTileSiz());
						issueListView.setVisibility(View.VISIBLE);

                        // Click listeners are attached here, not in init, so no button can act
                        // before the feed exists.
                        if (btnContent != null)
                        {
                            btnContent.setEnabled(true);
                            btnContent.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The article-list activity class comes from the application
                                    // object, so subclasses of the app decide which screen opens.
                                    Intent intent = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
                                    startActivity(intent);
                                    trackAccessToIssue(readerLibApplication.currentSelectedIssue);
                                }
                            });
                        }
                        if (btnPageView != null)
						{
							btnPageView.setEnabled(true);
							btnPageView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// The PDF viewer is used only when the flag is set and the
									// device runs API 21 or later. Otherwise the page view opens.
									// onSelectedItemClicked applies the same rule.
									if (VarsBase.usePDFControlIfCan && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
									{
										startPDFView();
									}
									else
									{
										startPageView();
									}
								}
							});
						}

                        if (btnBuyIssue != null)
                        {
                            btnBuyIssue.setEnabled(true);
                            btnBuyIssue.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // All three purchase buttons follow one flow: network check,
                                    // product id from the current issue, manager availability,
                                    // billing support, then buyProduct. A missing manager or
                                    // unsupported billing makes the click do nothing. Only a
                                    // missing network gives feedback.
                                    if(ReaderLibApplicationBase.getInstance().isNetworkAvailable())
                                    {
                                        String productId = readerLibApplication.currentSelectedIssue.getSingleIssueProductId();
                                        Log.d("BILLING","buying: "+ productId);
                                        if (isProductsManagerAvailable())
                                        {
                                            if (getProductsManager().isBillingSupported())
                                            {
                                                getProductsManager().buyProduct(IssueListSwipeBase.this, productId);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        showPurchaseNetworkUnavailableDialog();
                                    }
                                }
                            });
                        }

                        if (btnSub1Month != null)
                        {
                            btnSub1Month.setEnabled(true);
                            btnSub1Month.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if(ReaderLibApplicationBase.getInstance().isNetworkAvailable())
                                    {
                                        // Same flow as the single-issue button, but with the
                                        // issue's monthly subscription product id.
                                        String productId = readerLibApplication.currentSelectedIssue.get1MonthSubProductId();
                                        Log.d("BILLING","buying: "+ productId);
                                        if (isProductsManagerAvailable())
                                        {
                                            if (getProductsManager().isBillingSupported())
                                            {
                                                getProductsManager().buyProduct(IssueListSwipeBase.this, productId);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        showPurchaseNetworkUnavailableDialog();
                                    }
                                }
                            });
                        }

                        if (btnSub1Year != null)
                        {
                            btnSub1Year.setEnabled(true);
                            btnSub1Year.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    if(ReaderLibApplicationBase.getInstance().isNetworkAvailable())
                                    {
                                        // Same flow again, with the yearly subscription product
                                        // id.
                                        String productId = readerLibApplication.currentSelectedIssue.get1YearSubProductId();
                                        Log.d("BILLING","buying: "+ productId);
                                        if (isProductsManagerAvailable())
                                        {
                                            if (getProductsManager().isBillingSupported())
                                            {
                                                getProductsManager().buyProduct(IssueListSwipeBase.this, productId);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        showPurchaseNetworkUnavailableDialog();
                                    }
                                }
                            });
                        }

                        if (btnPurchaseWithUpsell != null)
                        {
                            btnPurchaseWithUpsell.setEnabled(true);
                            // Unlike the other purchase buttons, this one does no network check
                            // before loading the issue.
                            btnPurchaseWithUpsell.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {

                                    runPurchaseWithUpsell();

                                }
                            });
                        }

                        // The old timer is destroyed first so at most one status timer exists.
                        // With caching off, the status area is reset and any running cache job is
                        // stopped with the reason tag "onContentLoaded".
                        destroyTimer(timerCacheIssueStatus);
                        if (readerLibApplication.getCacheIssues())
                        {
                            timerCacheIssueStatus = new Timer("IssueList_timerCacheIssueStatus");
                            startCacheTimer();
                        }
                        else
                        {
                            if (statusProgressBar != null)
                            {
                                statusProgressBar.setProgress(0);
                                statusProgressBar.setVisibility(View.INVISIBLE);
                            }
                            tvStatusInfo.setText("");
                            readerLibApplication.cacheIssueManager.stopCachingIssue("onContentLoaded");
                        }
                        // Closes the progress dialog shown while the feed loaded, now that the
                        // strip is visible.
                        dismissProgressDialog();
                        setTestDevice();
                    }
                }
			});
		}
	}

    /**
     * Shows a progress dialog and starts loading the current issue. When that same issue finishes
     * loading, the upsell activity opens on the UI thread with a TransitionHelper aimed at the
     * article list. A load error goes to this activity's onDownloadError, which also closes the
     * progress dialog.
     */
    private void runPurchaseWithUpsell()
    {
        showProgressDialog("", "Loading...");

        final Intent intent = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
        final TransitionTarget transitionTarget = new TransitionTarget(readerLibApplication.currentSelectedIssue, intent);
        final TransitionHelper transitionHelper = new TransitionHelper(IssueListSwipeBase.this, transitionTarget, false);
        readerLibApplication.currentSelectedIssue.startLoadingWithDisplayTarget(new IDownloadedContentLoader()
        {
            @Override
            public void onContentLoaded(IContent content)
            {
                // The identity check drops completions for an issue that is no longer selected,
                // for example after the user swiped away while it was loading.
                synchronized (readerLibApplication.currentSelectedIssue)
                {
                    if (content == readerLibApplication.currentSelectedIssue)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startUpsellActivity(transitionHelper);
                            }
                        });
                    }
                }
            }

            @Override
            public void onDownloadError(IContent content, Exception ex)
            {
                IssueListSwipeBase.this.onDownloadError(content, ex);
            }
        }, true, 0);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A 32-bit window format with dithering gives the cover images smoother gradients than the
		// default format.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		this.init();
	}

	@Override
	public void onDownloadError(IContent content, Exception ex)
	{
        // The progress dialog is closed first, so it does not stay over whatever the base class
        // shows for the error.
        dismissProgressDialog();
		super.onDownloadError(content, ex);
	}

	@Override
	public void onHighlitedItemChanged(int index, IContent content)
	{
		//called when is cover art moving and corresponding content was changed (this contents is not focused and only prepared on screen)
		IContent newItem = this.currentAtomFeed.getAtomArrayWithPaidOnly().get(index);
		// Moving to another issue stops caching the old one and drops its loaded contents.
		// Example: swiping from cover 2 to cover 3 stops caching issue 2 and sets
		// currentSelectedIssueId to 3. If the same issue is highlighted again, nothing is stopped
		// and the labels are simply refreshed.
		if (readerLibApplication.currentSelectedIssue != newItem)
		{
			if (readerLibApplication.currentSelectedIssue != null)
			{
				readerLibApplication.cacheIssueManager.stopCachingIssue("IssueListSwipeBase");
                readerLibApplication.currentSelectedIssue.removeIssueContents();
			}
		}
		readerLibApplication.currentSelectedIssue = (ContentFeed) newItem;
		// Clearing the selected feed and article makes later screens start from the newly chosen
		// issue.
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		readerLibApplication.currentSelectedIssueId = index;

		TextView tf = (TextView) findViewById(R.string.txtIssueNameId);
		// Resets any earlier size change before the new title is set, using the pixel size
		// captured in clearUI.
		tf.setTextSize(TypedValue.COMPLEX_UNIT_PX, issueNameDefaultFontSize);
		tf.setText(newItem.getTitle());

		tf = (TextView) findViewById(R.string.txtIssueTeaserId);
		if (tf != null)
		{
			String summary = newItem.getSummary();
			// A missing summary shows as an empty teaser rather than the text "null".
			tf.setText(summary == null ? "" : summary);
		}

        setupCurrentIssueButtons();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Releases the strip's resources and stops both timers, so no cache callbacks arrive while
		// paused. The progress dialog is closed so it does not outlive the visible activity.
		if (this.issueListView != null) this.issueListView.releaseResources();
        destroyTimer(timerCacheIssueStatus);
        destroyTimer(timerStartCachingIssue);
        dismissProgressDialog();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registers for product callbacks and asks for access to be refreshed. A result that
		// changes ownership comes back through OnOwnedProductsChanged, which recomputes the
		// buttons again.
		if (this.isProductsManagerAvailable())
        {
            getProductsManager().registerProductsManagerObserver(this);
            readerLibApplication.productsManager.getBillingService().refreshAccessToIssues();
        }

        this.setupCurrentIssueButtons();
	}

	@Override
	public void onSelectedItemChanged(int index, IContent content)
	{
		//called when new cover art is snapped in the middle of screen (this content becomes focused)
		this.currentIndex = index;
		// Requests, without forcing, a garbage collection after each settle, when the previous
		// covers may have become unreachable.
		System.gc();
        // Calls the override below, which also resets the title label after the base class starts
        // caching.
        this.startCachingIssue(index);
	}

	@Override
	public void onSelectedItemClicked(int index, IContent content)
	{
		//called when is cover art clicked
		IContent item;
		item = this.currentAtomFeed.getAtomArrayWithPaidOnly().get(index);
		// Taps act only on the cover that is already the selected issue. The order of checks
		// matters: a visible upsell button means the issue is not yet bought, so purchase comes
		// before reading. Text-only issues open the article list. Any other issue opens the PDF or
		// page view, unless a captive alert is showing.
		if (readerLibApplication.currentSelectedIssue == item)
		{
			ContentFeed readerLibApplicationCurrentSelectedIssue = (ContentFeed) item;

            if ((btnPurchaseWithUpsell != null) && (btnPurchaseWithUpsell.getVisibility() == View.VISIBLE))
            {
                runPurchaseWithUpsell();
                trackAccessToIssue(readerLibApplication.currentSelectedIssue);
            }
            else if (readerLibApplicationCurrentSelectedIssue.getIssueType() == ContentFeed.IssueType.textOnly)
            {
                trackAccessToIssue(readerLibApplication.currentSelectedIssue);
                Intent intent = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
                startActivity(intent);
            }
            else if (!showingCaptiveAlert)
            {
                if (VarsBase.usePDFControlIfCan && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                {
                    startPDFView();
                }
                else
                {
                    startPageView();
                }
            }

		}
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        this.setupCurrentIssueButtons();
    }

    @Override
    public void onStatusUpdate(final CacheIssueManager.CacheIssueManagerStatus status)
    {
        // runOnUiThread() runs the update on the UI thread, so this callback may be invoked from any
        // thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Both views come from the layout and may be absent; if either is, no status is
                // shown.
                if (statusProgressBar == null || tvStatusInfo == null)
                {
                    return;
                }
                // Only status for the issue currently selected is displayed. A report for another
                // URL, or one that is not caching, clears the area.
                if (status.isCaching && readerLibApplication.currentSelectedIssue != null && status.issueUrl.equals(readerLibApplication.currentSelectedIssue.getUrl()))
                {
                    // percent is a fraction. For 0.42 the bar is visible and gets progress 42. For
                    // 1, or any negative value, the bar is hidden while the status text is still
                    // shown.
                    if ((status.percent < 0) || (status.percent == 1))
                    {
                        statusProgressBar.setVisibility(View.GONE);
                    }
                    else
                    {
                        statusProgressBar.setVisibility(View.VISIBLE);
                    }
                    tvStatusInfo.setText(status.statusStr);
                    statusProgressBar.setProgress((int) (status.percent * 100));
                }
                else
                {
                    statusProgressBar.setProgress(0);
                    statusProgressBar.setVisibility(View.GONE);
                    tvStatusInfo.setText("");
                }
            }
        });
    }

    /**
     * Empty hook that subclasses can override to reposition buttons. It runs before their
     * visibility is decided.
     */
    protected void rearrangeCurrentIssueButtons()
    {

    }

    /**
     * Does nothing until an issue is selected. With billing enabled and no access, the read
     * buttons are hidden and each purchase button is shown only if the issue has its product id.
     * Example: an issue with only a single-issue id shows upsell and buy, and both subscribe
     * buttons are gone. With billing disabled, the read branch always applies.
     */
    protected void setupCurrentIssueButtons()
    {
        if(readerLibApplication.currentSelectedIssue == null)
        {
            return;
        }

        rearrangeCurrentIssueButtons();

        Boolean userHasAccess = readerLibApplication.userHasAccessToCurrentIssue();

        if (VarsBase.isInAppBillingEnabled && !userHasAccess)
        {
            if (btnContent != null) btnContent.setVisibility(View.GONE);
            if (btnPageView != null) btnPageView.setVisibility(View.GONE);

            if (this.btnPurchaseWithUpsell != null)
            {
                if (readerLibApplication.currentSelectedIssue.getSingleIssueProductId() != null)
                {
                    this.btnPurchaseWithUpsell.setVisibility(View.VISIBLE);
                }
                else
                {
                    this.btnPurchaseWithUpsell.setVisibility(View.GONE);
                }
            }

            if (this.btnBuyIssue != null)
            {
                if (readerLibApplication.currentSelectedIssue.getSingleIssueProductId() != null)
                {
                    this.btnBuyIssue.setVisibility(View.VISIBLE);
                }
                else
                {
                    this.btnBuyIssue.setVisibility(View.GONE);
                }
            }
            if (this.btnSub1Month != null)
            {
                if (readerLibApplication.currentSelectedIssue.get1MonthSubProductId() != null)
                {
                    this.btnSub1Month.setVisibility(View.VISIBLE);
                }
                else
                {
                    this.btnSub1Month.setVisibility(View.GONE);
                }

            }
            if (this.btnSub1Year != null)
            {
                if (readerLibApplication.currentSelectedIssue.get1YearSubProductId() != null)
                {
                    this.btnSub1Year.setVisibility(View.VISIBLE);
                }
                else
                {
                    this.btnSub1Year.setVisibility(View.GONE);
                }

            }
        }
        else
        {
            // A pageOnly issue shows only the page-view button, a textOnly issue only the
            // article-list button, and any other type shows both.
            if (btnPageView != null)
                btnPageView.setVisibility(readerLibApplication.currentSelectedIssue.getIssueType() != ContentFeed.IssueType.textOnly ? View.VISIBLE : View.GONE);
            if (btnContent != null)
                btnContent.setVisibility(readerLibApplication.currentSelectedIssue.getIssueType() != ContentFeed.IssueType.pageOnly ? View.VISIBLE : View.GONE);
            if (this.btnBuyIssue != null)
            {
                this.btnBuyIssue.setVisibility(View.GONE);
            }
            if (this.btnSub1Month != null)
            {
                this.btnSub1Month.setVisibility(View.GONE);
            }
            if (this.btnSub1Year != null)
            {
                this.btnSub1Year.setVisibility(View.GONE);
            }
            // The upsell button is the "not yet bought" signal of a cover tap, so an open issue hides it too.
            if (this.btnPurchaseWithUpsell != null)
            {
                this.btnPurchaseWithUpsell.setVisibility(View.GONE);
            }

        }

    }

    /**
     * The dialog appears only while it has never been answered, caching is off and no alert is
     * showing. Both of its buttons record the answer. The neutral button keeps caching off. The
     * negative button turns caching on and starts the cache timer at once, so the user need not
     * reload.
     */
    protected void showCacheInfoIfNeeded()
    {
        if (!this.getCacheInfoWasShown() && !readerLibApplication.getCacheIssues() && ((alertDialog == null) || !alertDialog.isShowing()))
        {
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder alertDialogBuilder = IssueListSwipeBase.this.getAlertDialogBuilderWithSimpleOk(IssueListSwipeBase.this.getString(R.string.cacheInfoAlert));
                    alertDialogBuilder.setNeutralButton(R.string.cacheInfoTurnOffButton, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            readerLibApplication.setCacheIssues(false);
                            IssueListSwipeBase.this.setCacheInfoWasShow(true);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.cacheInfoCancelButton, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            readerLibApplication.setCacheIssues(true);
                            IssueListSwipeBase.this.setCacheInfoWasShow(true);
                            startCacheTimer();
                        }
                    });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    protected void startCachingIssue(int index)
    {
        // The base class starts caching first. The label is then reset to its default size and set
        // to the selected issue's title.
        super.startCachingIssue(index);
        TextView tf = (TextView) findViewById(R.string.txtIssueNameId);
        tf.setTextSize(TypedValue.COMPLEX_UNIT_PX, issueNameDefaultFontSize);
        tf.setText(readerLibApplication.currentSelectedIssue.getTitle());
    }

    @Override
    public void OnOwnedProductsChanged()
    {
        super.OnOwnedProductsChanged();

        // A change in owned products can grant or remove access to the selected issue, so the read
        // and purchase buttons are recomputed.
        setupCurrentIssueButtons();
    }

    @Override
    public void OnProductStateChanged(String pCode, boolean pIsAvailable)
    {
        super.OnProductStateChanged(pCode, pIsAvailable);

        Log.d(TAG, "OnProduct state change product: " + pCode + " isproductavailable: " + pIsAvailable);

        // A product becoming available or unavailable can change which purchase buttons apply, so
        // the button set is recomputed.
        setupCurrentIssueButtons();
    }
}
