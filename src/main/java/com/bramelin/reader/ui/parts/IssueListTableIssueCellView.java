/*
 * Extends the drawer cell into a grid tile with a cover, page/text/buy buttons, a free overlay and
 * a download status strip. These views are located once in onFinishInflate and handed out through
 * getters. onStatusUpdate replaces the parent's version without calling it, so on these cells
 * cache updates drive the progress strip and the completion dialog is not shown. View changes from
 * a status update are posted through downloadStatusView to run on the UI thread. The title and
 * teaser setters look up their text view on each call and do nothing when the layout lacks it.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramelin.reader.application.IssueListBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.CacheIssueManager;

public class IssueListTableIssueCellView extends IssueListDrawerCellView implements IssueListBase.CacheIssueStatusListener {

    protected ImageViewTile mCoverImageViewTile;
    protected Button mPageViewBtn, mTextViewBtn, mBuyBtn;
    protected ImageView freeOverlay;
    protected ProgressBar progressBar;

    public View downloadStatusView;
    public TextView downloadStatusTxt;
    public ProgressBar downloadProgressBar;

    public IssueListTableIssueCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTile getCoverImageViewTile() {
        return mCoverImageViewTile;
    }

    public Button getPageViewBtn() {
        return mPageViewBtn;
    }

    public Button getTextViewBtn() {
        return mTextViewBtn;
    }

    public Button getBuyBtn() {
        return mBuyBtn;
    }

    public ImageView getFreeOverlay() {
        return freeOverlay;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Child views are looked up before delegating to super. A lookup returns null when the
     * inflated layout lacks that id, and the getters hand that null on unchanged.
     */
    protected void onFinishInflate() {
        downloadProgressBar = (ProgressBar) findViewById(R.string.issueListTable_Cell_DownloadStatusBarId);
        downloadStatusTxt = (TextView) findViewById(R.string.issueListTable_Cell_DownloadStatusTxtId);
        downloadStatusView = findViewById(R.string.issueListTable_Cell_DownloadStatusViewId);

        mCoverImageViewTile = (ImageViewTile) findViewById(R.string.issueListTable_Cell_CoverImageId);
        mPageViewBtn = (Button) findViewById(R.string.issueListTable_Cell_PageViewBtnId);
        mTextViewBtn = (Button) findViewById(R.string.issueListTable_Cell_TextViewBtnId);
        mBuyBtn =  (Button) findViewById(R.string.issueListTable_Cell_BuyBtnId);

        freeOverlay = (ImageView) findViewById(R.string.issueListTableCellCoverFreeOverlay);
        progressBar = (ProgressBar) findViewById(R.string.issueListTable_Cell_progressbar);

        super.onFinishInflate();
    }

    /**
     * Shows the strip while caching is active, an issue is selected and the status URL equals this
     * feed's URL; otherwise it resets the strip. issueFeed must be set whenever caching is active
     * and an issue is selected.
     */
    public void onStatusUpdate(final CacheIssueManager.CacheIssueManagerStatus status) {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        if (status.isCaching
                && readerLibApplication.currentSelectedIssue != null && status.issueUrl.equals(issueFeed.getUrl())) {
            downloadStatusView.post(new Runnable() {
                public void run() {
                    downloadStatusView.setVisibility(View.VISIBLE);
                    // percent runs on a 0..1 scale. A negative value or exactly 1f hides the bar
                    // but keeps the status text; for example, 0.42 shows the bar at progress 42.
                    if (status.percent < 0 || status.percent == 1f)
                        downloadProgressBar.setVisibility(View.INVISIBLE);
                    else
                        downloadProgressBar.setVisibility(View.VISIBLE);
                    // The int cast truncates, so 0.999 becomes 99 rather than 100.
                    downloadProgressBar.setProgress((int) (status.percent * 100f));
                    downloadStatusTxt.setText(status.statusStr);
                }
            });
        } else {
            // Posts a reset only while the strip is visible, so repeated non-matching updates do
            // not keep queuing work on the UI thread.
            if (downloadStatusView.getVisibility() == View.VISIBLE) {
                downloadStatusView.post(new Runnable() {
                    public void run() {
                        downloadStatusView.setVisibility(View.INVISIBLE);
                        downloadProgressBar.setProgress(0);
                        downloadStatusTxt.setText("");
                    }
                });
            }
        }
    }

    /**
     * Searches the view tree for the title on every call; if the view is missing, the text is
     * silently dropped.
     */
    public void setIssueTitle(String issueTitle) {
        TextView textView = (TextView) findViewById(R.string.issueListTable_Cell_TitleTxtId);
        if (textView != null)
            textView.setText(issueTitle);
    }

    public void setIssueTitle(String issueTitle, int color) {
        TextView textView = (TextView) findViewById(R.string.issueListTable_Cell_TitleTxtId);
        if (textView != null) {
            textView.setText(issueTitle);
            textView.setTextColor(color);
        }
    }

    public void setTeaserText(String teaserTxt) {
        TextView textView = (TextView) findViewById(R.string.issueListTable_Cell_TeaserTxtId);
        if (textView != null) {
            textView.setText(teaserTxt);
            // Fonts are applied after the text is set; the two-argument overload below does the
            // same and also applies a color.
            Util.setFontsForTableIssueItem(textView);
        }
    }

    public void setTeaserText(String teaserTxt, int color) {
        TextView textView = (TextView) findViewById(R.string.issueListTable_Cell_TeaserTxtId);
        if (textView != null) {
            textView.setText(teaserTxt);
            textView.setTextColor(color);
            Util.setFontsForTableIssueItem(textView);
        }
    }

}
