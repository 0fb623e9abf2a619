package com.bramelin.reader.application;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.VarsBase;

/**
 * Wraps Firebase Analytics. Every public entry point returns at once while
 * VarsBase.googleAnalyticsEnabled is false.
 */
public class AnalyticsManager {

    private String debugAnalyticsTag = "ANALYTICS_TAG";
    private static final String ISSUE_CONTENT_TYPE = "ISSUE";
    private static final String PRINT_PAGE_CONTENT_TYPE = "PRINT_PAGE";
    private static final String GALLERY_PAGE_CONTENT_TYPE = "GALLERY_PAGE";
    private static final String PAYMENT_CONTENT_TYPE = "PAYMENT";
    private static final String TEXT_PAGE_CONTENT_TYPE = "TEXT_PAGE";

    private String TAG = AnalyticsManager.class.getSimpleName();
    private FirebaseAnalytics mFirebaseAnalytics;

    ReaderLibApplicationBase readerLibApplication;

    public AnalyticsManager(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    // private methods

    ///<summary>
    /// Sets custom variable for given index.
    /// NOTE: Use this method only internally
    ///</summary>
    private void setCustomVariableAtIndex(String index, String name) {
        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        // The index string is used as the Firebase user property name.
        mFirebaseAnalytics.setUserProperty(index, name);
    }

    ///<summary>
    /// Sets last login name custom variable
    ///</summary>
    private void setLastLoginNameVariable() {
        String lastLoginName = SharedPreferencesManager.getSharedInstance().getLastLoginName();
        if (lastLoginName != null && lastLoginName.length() > 0) {
            setCustomVariableAtIndex("LAST_LOGIN_TYPE", lastLoginName);
        }
    }

    ///<summary>
    /// Sets paid content flag for given content.
    /// If content arg is nil, paid content flag is set to "Free" value.
    ///</summary>
    private void setPaidContentFlagForContent(Content content) {
        // The value persists as a user property and is attached to later events until the next
        // call. That is why every tracking method sets it just before logging.
        String paidContent;

        if (content == null) {
            paidContent = "Free";
        } else if (content.isInPreviewMode()) {
            paidContent = "FreePreview";
        } else {
            paidContent = "Purchased";
        }
        setCustomVariableAtIndex("AVAILABILITY_STATUS", paidContent);
        Log.i(debugAnalyticsTag, "Set custom variable for \"PaidContent\": " + paidContent);
    }

    ///<summary>
    /// Sets UDID custom variable
    ///</summary>
    private void setUDIDVariable() {
        String udidString = ReaderLibApplicationBase.getInstance().getDeviceID();
        // A missing device ID is sent as an empty string rather than null.
        if (udidString == null || udidString.length() == 0)
            udidString = "";
        setCustomVariableAtIndex("UDID", udidString);
    }

    ///<summary>
    /// Sets username custom variable
    ///</summary>
    private void setUsernameVariable() {
        String username = SharedPreferencesManager.getSharedInstance().getUsername();

        if (username == null || username.length() == 0)
            username = "";

        setCustomVariableAtIndex("USERNAME", username);
    }

    ///<summary>
    /// Tracks event with given category, action, label and value.
    /// NOTE: Before tracking event sets username, UDID and last login name custom variables.
    ///</summary>
    private void trackEvent(String category, String action, String label, Integer value) {
        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        // These properties are refreshed before each event so they reflect the current login state
        // when the event is logged.
        setLastLoginNameVariable();
        setUsernameVariable();
        setUDIDVariable();

        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        // value is unboxed here, so it must not be null; callers pass 1 or -1.
        params.putInt("value", value);
        mFirebaseAnalytics.logEvent(category, params);
        Log.i(debugAnalyticsTag, "Tracked event with category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
    }


    ///<summary>
    /// Tracks page view with given page path.
    /// NOTE: Before tracking page view sets username, UDID and last login name custom variables.
    ///</summary>
    private void trackPageView(String itemName, String contentType) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        setLastLoginNameVariable();
        setUsernameVariable();
        setUDIDVariable();

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        // A page view is logged as SELECT_CONTENT, with the path as item name and one of the
        // *_CONTENT_TYPE constants.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        Log.i(debugAnalyticsTag, "Tracked page view with path: " + itemName);
    }

    ///<summary>
    /// Called only internally. Tracks events after each purchase session.
    ///</summary>
    private void trackPurchaseFinished() {
        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        setPaidContentFlagForContent(null);
        // Requires currentSelectedIssue to be set. E.g. issue title "Spring" gives
        // "/Spring/Upsell/Purchased".
        trackPageView("/" + ReaderLibApplicationBase.getInstance().currentSelectedIssue.getTitle() + "/Upsell/Purchased", PAYMENT_CONTENT_TYPE);
    }

    //public methods

    ///<summary>
    /// Tracks if content was accessed first time or as returning reader.
    /// It also tracks total content users.
    ///</summary>
    public void trackEventContentAccess(Content content) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }
        // Each call logs two events: "New readers" or "Returning readers", then "Total readers".
        // content must not be null.
        if (SharedPreferencesManager.isContentAccessedFirstTime(content)) {
            setPaidContentFlagForContent(content);
            trackEvent("Readers", "New readers", content.getTitle(), 1);
            // Marked only after the first event, so the next access of the same content counts as
            // returning.
            SharedPreferencesManager.markAccessedContent(content);
        } else {
            setPaidContentFlagForContent(content);
            trackEvent("Readers", "Returning readers", content.getTitle(), 1);
        }
        setPaidContentFlagForContent(content);
        trackEvent("Readers", "Total readers", content.getTitle(), 1);
    }
    ///<summary>
    /// Track event when user clicks on a link inside html article
    ///<summary>
    public void trackEventLinkClickOnArticle(ContentArticle article, String linkName, String linkPath) {

        // Any exception, including a null article or linkName, is only logged and never reaches
        // the caller.
        try {
            if (VarsBase.googleAnalyticsEnabled == false) {
                return;
            }

            String articlePath = article.contentPath();
            // E.g. article path "/Spring/News" and link path "page2" give "/Spring/News/page2".
            String trackPath = articlePath + "/" + linkPath;

            // Links with an empty name are not tracked.
            if (!linkName.equalsIgnoreCase("")) {
                setCustomVariableAtIndex("CATEGORY", "Links");
                setPaidContentFlagForContent(article);
                ContentFeed feed = article.getDcsm().getRootFeed();
                trackEvent(feed.getTitle(), "Link_" + linkName, trackPath, -1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

    }
    ///<summary>
    /// Track event when user clicks on a link inside html PDF page
    ///</summary>
    public void trackEventLinkClickOnPDFPage(ContentPDF contentPDF, ContentFeed pdfContentFeed, String linkName, String linkPath) {

        // Unlike the article variant, exceptions here reach the caller.
        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        String pdfPath = pdfContentFeed.printPDFPagePathWithContent(contentPDF);
        String trackPath = pdfPath + "/" + linkPath;

        if (!linkName.equalsIgnoreCase("")) {
            setCustomVariableAtIndex("CATEGORY", "Links");
            setPaidContentFlagForContent(contentPDF);
            trackEvent(pdfContentFeed.getTitle(), "Link_" + linkName, trackPath, -1);
        }
    }
    ///<summary>
    /// Track event when user clicks on a link inside html print page.
    ///</summary>
    public void trackEventLinkClickOnPrintPage(ContentImagePage contentImagePage, ContentFeed pdfContentFeed, String linkName, String linkPath) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        String printPagePath = pdfContentFeed.printPagePathWithContent(contentImagePage);
        String trackPath = printPagePath + "/" + linkPath;

        if (!linkName.equalsIgnoreCase("")) {
            setCustomVariableAtIndex("CATEGORY", "Links");
            setPaidContentFlagForContent(contentImagePage);
            trackEvent(pdfContentFeed.getTitle(), "Link_" + linkName, trackPath, -1);
        }

    }
    ///<summary>
    /// Tracks gallery page view for given gallery and page index
    ///</summary>
    public void trackGalleryPageView(Gallery gallery, Integer pageIndex, Content parentContent) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        // pageIndex must be a valid index into gallery.getGalleryElementsWithoutThumbs(). The item
        // must hold a ContentImageTile, otherwise the cast throws.
        GalleryElement el = gallery.getGalleryElementsWithoutThumbs().get(pageIndex);
        ContentImageTile image = (ContentImageTile) el.getContentItem();

        String section = "Gallery";
        String imageName = gallery.imageNameForPageIndex(pageIndex);
        String imagePath = image.contentPath(imageName, section, parentContent);

        setPaidContentFlagForContent(image);
        trackPageView(imagePath, GALLERY_PAGE_CONTENT_TYPE);
    }
    ///<summary>
    /// Tracks text page view with given content.
    ///</summary>
    public void trackPageViewWithContent(Content content) {
        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        setPaidContentFlagForContent(content);
        trackPageView(content.contentPath(), TEXT_PAGE_CONTENT_TYPE);
    }
    ///<summary>
    /// Tracks print page view for given ContentPDF page.
    ///</summary>
    public void trackPrintPDFView(ContentPDF printPage, ContentFeed pdfIssue) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        String imagePath = pdfIssue.printPDFPagePathWithContent(printPage);
        setPaidContentFlagForContent(printPage);
        trackPageView(imagePath, PRINT_PAGE_CONTENT_TYPE);
    }

    ///<summary>
    /// Tracks print page view for two PDF pages: left and right displayed in landscape mode.
    /// For more cases check trackPrintPDFView: method.
    ///</summary>

    public void trackPrintPDFViewInLandscape(ContentPDF leftPage, ContentPDF rightPage, ContentFeed pdfIssue) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        String pageName;

        // Only the left page uses its full path; the right page adds its title. E.g.
        // "/Spring/Print/12" and title "13" give "/Spring/Print/12, 13". A right page alone is
        // tracked by its full path.
        if (leftPage != null) {
            String firstPageInSpread = pdfIssue.printPDFPagePathWithContent(leftPage);
            if (rightPage != null) {
                pageName = firstPageInSpread + ", " + rightPage.getTitle();
            } else {
                pageName = firstPageInSpread;
            }
        } else if (rightPage != null) {
            pageName = pdfIssue.printPDFPagePathWithContent(rightPage);
        } else {
            Log.i(debugAnalyticsTag, "Tracking print pages in landscape mode and each print page is nil. Something went wrong.");
            return;
        }

        // The paid flag follows the left page; with only a right page, null yields "Free".
        setPaidContentFlagForContent(leftPage);
        trackPageView(pageName, PRINT_PAGE_CONTENT_TYPE);
    }

    ///<summary>
    /// Tracks print page view for given ContentImagePage page.
    ///</summary>
    public void trackPrintPageView(ContentImagePage printPage, ContentFeed pdfIssue) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        String imagePath = pdfIssue.printPagePathWithContent(printPage);
        setPaidContentFlagForContent(printPage);
        trackPageView(imagePath, PRINT_PAGE_CONTENT_TYPE);
    }
    ///<summary>
    /// Tracks print page view for two ContentImagePage pages: left and right displayed in landscape mode.
    /// For more cases check trackPrintPageView: method.
    ///</summary>

    public void trackPrintPageViewInLandscape(ContentImagePage leftPage, ContentImagePage rightPage, ContentFeed pdfIssue) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        String pageName;

        // Same spread naming as trackPrintPDFViewInLandscape, built from print page paths.
        if (leftPage != null) {
            String firstPageInSpread = pdfIssue.printPagePathWithContent(leftPage);
            if (rightPage != null) {
                pageName = firstPageInSpread + ", " + rightPage.getTitle();
            } else {
                pageName = firstPageInSpread;
            }
        } else if (rightPage != null) {
            pageName = pdfIssue.printPagePathWithContent(rightPage);
        } else {
            Log.i(debugAnalyticsTag, "Tracking print pages in landscape mode and each print page is nil. Something went wrong.");
            return;
        }

        setPaidContentFlagForContent(leftPage);
        trackPageView(pageName, PRINT_PAGE_CONTENT_TYPE);
    }
    ///<summary>
    /// Tracks events after each purchase session.
    ///</summary>
    public void trackTransaction(String transactionId) {
        // The enabled check happens inside trackPurchaseFinished.
        trackPurchaseFinished();
    }
    ///<summary>
    /// Tracks the start of a purchase.
    ///</summary>
    public void trackPurchaseInitiated() {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        setPaidContentFlagForContent(null);
        // Requires currentSelectedIssue to be set, e.g. "/Spring/Upsell/PurchaseInitiated".
        trackPageView("/" + ReaderLibApplicationBase.getInstance().currentSelectedIssue.getTitle() + "/Upsell/PurchaseInitiated", PAYMENT_CONTENT_TYPE);

    }
    ///<summary>
    /// Tracks search keyword
    ///</summary>
    public void trackSearchKeyword(String keyword) {

        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }
        // An empty keyword logs nothing. A null keyword throws.
        if (!keyword.equalsIgnoreCase("")) {
            setCustomVariableAtIndex("CATEGORY", "Links");
            trackEvent("App", "Search", keyword, -1);
        }
    }
    ///<summary>
    /// Tracks issue selection view
    ///</summary>
    public void trackSelectIssueViewPageView() {
        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        setPaidContentFlagForContent(null);
        // The issue list is tracked as the root path "/".
        trackPageView("/", ISSUE_CONTENT_TYPE);
    }
    ///<summary>
    /// Tracks upsell view
    ///</summary>
    public void trackUpsellViewPageVIew() {
        if (VarsBase.googleAnalyticsEnabled == false) {
            return;
        }

        setPaidContentFlagForContent(null);
        // Requires currentSelectedIssue to be set, e.g. "/Spring/Upsell".
        trackPageView("/" + ReaderLibApplicationBase.getInstance().currentSelectedIssue.getTitle() + "/Upsell", PAYMENT_CONTENT_TYPE);
    }
}
