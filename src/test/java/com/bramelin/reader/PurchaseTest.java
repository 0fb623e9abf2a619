package com.bramelin.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.SelectProductToBuyActivityBase;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.VarsBase;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** G4 buy an issue or a subscription, G5 upsell, G6 restore; purchases stay unpaid unless a test pays. */
public class PurchaseTest extends AppTest {

    /** The issue list in preview mode with the paid sample issue highlighted and billing set up. */
    IssueListSwipeBase paidIssueOnList() throws Exception {
        VarsBase.isPreviewModeEnabled = true;
        IssueListSwipeBase list = openIssueList();
        waitFor(() -> app.productsManager.isBillingSupported());
        list.onHighlitedItemChanged(1, app.rootFeed.getAtomArrayWithPaidOnly().get(1));
        return list;
    }

    /** Clicks a buy button and returns the Play buy page it opens. */
    static Intent buyPage(Activity screen, View button) {
        button.performClick();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10001, page.requestCode);
        return page.intent;
    }

    @Test
    public void buyingAnIssueOrASubscriptionEndsUnpaid() throws Exception {
        IssueListSwipeBase list = paidIssueOnList();
        assertEquals(View.GONE, list.findViewById(R.string.btnContentViewId).getVisibility());
        Intent issue = buyPage(list, list.findViewById(R.string.btnBuyIssueId));
        assertEquals("com.bramelin.reader.demo.issue2", issue.getStringExtra("sku"));
        shadowOf(list).receiveResult(issue, Activity.RESULT_CANCELED, null);
        assertEquals("com.bramelin.reader.demo.autorenewsub.1year",
                buyPage(list, list.findViewById(R.string.btnBuy1YearSubId)).getStringExtra("sku"));
        assertEquals(View.GONE, list.findViewById(R.string.btnContentViewId).getVisibility());
        assertFalse(app.productsManager.canUserAccessIssueFeed(app.currentSelectedIssue));
    }

    @Test
    public void upsellPageShowsThePreviewThenBuys() throws Exception {
        IssueListSwipeBase list = paidIssueOnList();
        list.findViewById(R.string.btnPurchaseWithUpsellId).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        SelectProductToBuyActivityBase upsell = next(list, SelectProductToBuyActivityBase.class);
        WebView web = upsell.findViewById(R.string.selectProductToBuy_WebViewId);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        Matcher buy = Pattern.compile("href=\"([^\"]*)\">Buy this issue").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(buy.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, buy.group(1));
        Intent page = shadowOf(upsell).getNextStartedActivityForResult().intent;
        assertEquals("com.bramelin.reader.demo.issue2", page.getStringExtra("sku"));
        shadowOf(upsell).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertFalse(app.productsManager.canUserAccessIssueFeed(app.currentSelectedIssue));
    }

    @Test
    public void restoringFindsNoPurchases() throws Exception {
        IssueListSwipeBase list = paidIssueOnList();
        list.findViewById(R.string.btnSettingsId).performClick();
        SettingsBase settings = next(list, SettingsBase.class);
        settings.findViewById(R.string.settingsRestoreTransactionsButtonId).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No purchases found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
