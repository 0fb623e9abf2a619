/*
 * Robolectric tests for in-app purchases of the sample paid issue and a subscription, started from
 * the issue list in preview mode. paidIssueOnList waits for billing support and highlights the
 * paid issue. buyPage clicks a buy button and returns the Play purchase intent started for result,
 * which the tests answer with a cancelled or a paid result. PaidBilling extends the installed
 * billing class to report a purchase signed with a freshly generated RSA key, and the last test
 * points both the app's config and a restarted local content server at that key. That test also
 * replaces the static device id, then restores it and the usual server in a finally block.
 */
package com.bramelin.reader;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SelectProductToBuyActivityBase;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.billing.ServerValidation;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.host.PlayBillingStandIn;
import stub.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy an issue or a subscription, upsell, restore; purchases stay unpaid unless a test pays. */
public class PurchaseTest extends AppTest {

    /** The issue list in preview mode with the paid sample issue highlighted and billing set up. */
    IssueListSwipeBase paidIssueOnList() throws Exception {
        IssueListSwipeBase list = openIssueList();
        // The buy buttons are checked only after billing support is known, so the helper waits for
        // it first.
        waitFor(() -> app.productsManager.isBillingSupported());
        // Index 1 of the paid-only atom list is the paid sample issue, and the same index is
        // passed as the highlighted position.
        list.onHighlitedItemChanged(1, app.rootFeed.getAtomArrayWithPaidOnly().get(1));
        return list;
    }

    /** Clicks a buy button and returns the Play buy page it opens. */
    static Intent buyPage(Activity screen, View button) {
        button.performClick();
        // The buy page must be started for result with request code 10001.
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10001, page.requestCode);
        return page.intent;
    }

    @Test
    public void buyingAnIssueOrASubscriptionEndsUnpaid() throws Exception {
        IssueListSwipeBase list = paidIssueOnList();
        assertEquals(View.GONE, list.findViewById(R.string.btnContentViewId).getVisibility());
        // The paid issue is not owned, so the content button is hidden and all three purchase
        // buttons are shown.
        for (int id : new int[]{R.string.btnBuyIssueId, R.string.btnBuy1YearSubId, R.string.btnPurchaseWithUpsellId}) assertEquals(View.VISIBLE, list.findViewById(id).getVisibility());
        Intent issue = buyPage(list, list.findViewById(R.string.btnBuyIssueId));
        assertEquals("com.bramelin.reader.demo.issue2", issue.getStringExtra("sku"));
        // The issue's buy page is answered with a cancelled result before the subscription button
        // is tried.
        shadowOf(list).receiveResult(issue, Activity.RESULT_CANCELED, null);
        assertEquals("com.bramelin.reader.demo.autorenewsub.1year",
                buyPage(list, list.findViewById(R.string.btnBuy1YearSubId)).getStringExtra("sku"));
        assertEquals(View.GONE, list.findViewById(R.string.btnContentViewId).getVisibility());
        // Neither purchase was paid, so the issue stays locked.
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
        // The regex captures the href of the link labelled "Buy this issue" in the loaded HTML;
        // group(1) is that URL.
        Matcher buy = Pattern.compile("href=\"([^\"]*)\">Buy this issue").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(buy.find());
        // Passing the URL through the WebView client acts as a tap on the link, which starts the
        // Play buy page on the upsell screen.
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
        // With nothing owned, restoring ends in this alert, and no progress dialog may still be
        // showing.
        assertEquals("No purchases found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Play billing that owns the paid issue once the test has paid; receipts are signed with the test's own key. */
    static class PaidBilling extends PlayBillingStandIn {
        /**
         * Each instance generates its own RSA key pair. The public half is later given to the app
         * and the server so they accept the receipts this instance signs.
         */
        final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        /**
         * A single Intent holds the receipt: pay fills it and getPurchases reads it, so no
         * purchase is reported until pay has run.
         */
        final Intent receipt = new Intent();

        PaidBilling(Application app) throws Exception {
            // Products are read from stubs/data/products.json, relative to the working directory.
            super(app, new File("stubs/data/products.json"));
        }

        Intent pay(String sku) throws Exception {
            // Builds purchase JSON with a fresh random token and purchaseState 0. It is signed
            // with SHA1withRSA over its UTF-8 bytes, and the signature is Base64-encoded, matching
            // the extras of Play's in-app billing result.
            String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + UUID.randomUUID() + "\",\"purchaseState\":0}";
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            // Response code 0 means success. putExtra returns the same Intent, so the receipt
            // itself is returned and kept for getPurchases.
            return receipt.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign()));
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The base bundle is extended in place. For "inapp" queries made after payment, the
            // receipt's data and signature are appended to their two lists, which keeps the lists
            // index-aligned; other types are returned unchanged.
            Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if ("inapp".equals(type) && receipt.hasExtra("INAPP_PURCHASE_DATA")) {
                b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(receipt.getStringExtra("INAPP_PURCHASE_DATA"));
                b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(receipt.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
            return b;
        }
    }

    @Test
    public void aPurchasePaidByTheTestOpensTheIssue() throws Exception {
        // deviceUuid is a private static field, so null is the target for both reading and
        // writing. The old value is kept in own and replaced with a random UUID until the finally
        // block.
        Field device = ReaderLibApplicationBase.class.getDeclaredField("deviceUuid");
        device.setAccessible(true);
        Object own = device.get(null);
        device.set(null, UUID.randomUUID());
        try {
            PaidBilling billing = new PaidBilling(RuntimeEnvironment.getApplication());
            // The paying billing is installed before initBilling runs again below, so the app's
            // billing uses it.
            PlayBillingStandIn.install(RuntimeEnvironment.getApplication(), billing);
            waitFor(() -> app.dynamicConfigFile.isValid());
            String key = Base64.getEncoder().encodeToString(billing.keys.getPublic().getEncoded());
            // The app checks receipt signatures with this key, which has to be the public half of
            // billing.keys.
            app.dynamicConfigFile.setAndroidBillingPublicKey(key);
            // the server checks receipts with the key of its data: it serves a copy whose config holds the test's key
            File data = new File("target/paid-data");
            // The data is copied to target/paid-data so stubs/data stays unchanged. The regex
            // keeps the key name and opening quote via $1 and replaces the old value up to the
            // next quote.
            FileUtils.copyDirectory(new File("stubs/data"), data);
            File config = new File(data, "config.json");
            FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8")
                    .replaceFirst("(\"androidBillingPublicKey\": \")[^\"]*", "$1" + key), "UTF-8");
            // The server on port 8765 is restarted on the copy. The assignment updates the shared
            // server field, so the finally block stops this instance.
            server.stop();
            (server = new ContentServer(8765, data)).start();
            // a receipt the key didn't sign is refused and opens nothing
            assertFalse(new ServerValidation().validateSignatureOnServer("{\"productId\":\"com.bramelin.reader.demo.issue2\"}",
                    Base64.getEncoder().encodeToString(new byte[256])).isValidated());
            // Before payment, the paid article art-202 is refused with 403 for this device id.
            assertEquals(403, ((HttpURLConnection) new URL("http://localhost:8765/Article/demo/art-202?device-id="
                    + ReaderLibApplicationBase.getDeviceID()).openConnection()).getResponseCode());
            // Billing is initialised again so it picks up the new public key and the installed
            // billing.
            app.productsManager.initBilling();
            IssueListSwipeBase list = paidIssueOnList();
            Intent page = buyPage(list, list.findViewById(R.string.btnBuyIssueId));
            // The buy page is answered with RESULT_OK and the signed receipt. The issue then
            // unlocks, shown by the content button appearing and the buy button hiding.
            shadowOf(list).receiveResult(page, Activity.RESULT_OK, billing.pay(page.getStringExtra("sku")));
            waitFor(() -> list.findViewById(R.string.btnContentViewId).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, list.findViewById(R.string.btnBuyIssueId).getVisibility());
        } finally {
            // Restores the device id, stops the server running on the copy and starts the usual
            // one, even when an assertion fails.
            device.set(null, own);
            server.stop();
            startServer();
        }
    }
}
