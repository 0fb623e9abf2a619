/*
 * Represents one issue cell that listens for cache-progress updates through a listener list shared
 * across the application. Once an issue's caching reaches completion, the cell pops up a dialog on
 * the current activity. The cell's issueFeed and context fields must be set before updates arrive,
 * because onStatusUpdate dereferences both. isOnTheCacheIssueList unregisters a cell with the same
 * feed URL from the shared list. The dialog's don't-show checkbox writes a persisted flag that
 * onStatusUpdate reads on later updates.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.HelpActivityBase;
import com.bramelin.reader.application.IssueListBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.repository.CacheIssueManager;

public class IssueListDrawerCellView extends RelativeLayout implements IssueListBase.CacheIssueStatusListener {
    static final String TAG = "IssueListDrawerCellView";
    /**
     * All instances reference this same singleton, so its cacheIssueStatusListeners list,
     * currentSelectedIssue and clickHolder are shared by every cell.
     */
    ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
    public Context context;
    public ContentFeed issueFeed;

    public IssueListDrawerCellView(Context context) {
        super(context);
    }

    public IssueListDrawerCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * With a feed set, removes the first registered listener whose feed URL matches this cell's
     * URL ignoring case, and returns false. With no feed, it removes nothing and returns true.
     * Each list entry is cast to this class, so the list must hold only these cells.
     */
    public boolean isOnTheCacheIssueList() {
        boolean isOnList = false;
        if (issueFeed != null) {
            // a matching cell is dropped from the listener list
            for (IssueListBase.CacheIssueStatusListener issueListCells : readerLibApplication.cacheIssueStatusListeners) {
                IssueListDrawerCellView item = (IssueListDrawerCellView) issueListCells;
                ContentFeed item_Feed = item.issueFeed;
                if (item_Feed != null && item_Feed.getUrl().equalsIgnoreCase(issueFeed.getUrl())) {
                    // Leaving the loop right after the removal keeps the for-each iterator from
                    // advancing over a modified list, which would throw
                    // ConcurrentModificationException.
                    readerLibApplication.cacheIssueStatusListeners.remove(readerLibApplication.cacheIssueStatusListeners.indexOf(item));
                    break;
                }
            }
        } else {
            isOnList = true;
        }
        return isOnList;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Shows the dialog only when every check holds: caching is at completion (percent exactly 1f),
     * the status URL matches this feed, no dialog has been shown yet for this feed, and the user
     * has not opted out. The network must also be up, the current activity must be neither
     * settings nor help nor finishing, and no open-all-issues click may be pending.
     */
    public void onStatusUpdate(final CacheIssueManager.CacheIssueManagerStatus status) {
        //only for the current issue
        if (status.isCaching
                && readerLibApplication.currentSelectedIssue != null && status.issueUrl.equals(issueFeed.getUrl())
                && !issueFeed.isDialogIsShown() && status.percent == 1f
                && !SharedPreferencesManager.getDontShowAgainCacheDialog()
                && issueFeed.getUrl().equalsIgnoreCase(status.issueUrl)
                && readerLibApplication.isNetworkAvailable() && !(readerLibApplication.getCurrentActivity() instanceof SettingsBase)
                && !(readerLibApplication.getCurrentActivity() instanceof HelpActivityBase)
                && (readerLibApplication.clickHolder == null || readerLibApplication.clickHolder.getOpenOperation() != ClickHolder.OPEN_ALL_ISSUE)
                && !readerLibApplication.getCurrentActivity().isFinishing()) {

            // The flag is set before posting, so further 1f updates that arrive before the dialog
            // appears fail the check instead of queuing duplicate dialogs. The cast below requires
            // context to be an Activity.
            issueFeed.setDialogIsShown(true);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Inflates and builds with the current activity rather than this cell's
                    // context, so the dialog attaches to whichever activity is on top.
                    LayoutInflater inflater = (LayoutInflater) readerLibApplication.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.drawer_cache_dialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(readerLibApplication.getCurrentActivity())
                            .setCancelable(true);
                    TextView tv = (TextView) layout.findViewById(R.id.drawer_cache_dialog_info);
                    tv.setText(issueFeed.getTitle());
                    CheckBox checkBox = (CheckBox) layout.findViewById(R.id.drawer_cache_dont_show);
                    checkBox.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only checking the box persists the opt-out; unchecking it afterwards
                            // does not clear the flag.
                            if (((CheckBox) v).isChecked()) {
                                SharedPreferencesManager.markDontShowAgainCacheDialog(true);
                            }
                        }
                    });
                    builder.setView(layout);
                    final AlertDialog alert = builder.create();
                    View close = layout.findViewById(R.id.close);
                    close.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // cancel dismisses the dialog; setCancelable(true) also lets the back
                            // key close it.
                            alert.cancel();
                        }
                    });
                    alert.show();

                }
            });
        }
    }
}
