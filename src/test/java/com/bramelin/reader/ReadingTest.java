/*
 * Drives the reader's contents list and article pages under Robolectric against the local content
 * server, and checks what each web view was handed. The helpers walk an activity's view tree for
 * WebViews and read back, through their shadows, the last HTML, script and URL each one received.
 * They send onPageFinished once for every new load so the app treats that page as rendered. A page
 * counts as visible when the left margin of its slot equals the pager's scroll offset. Tests reach
 * articles by opening the issue list, then the contents, then passing the web view client the
 * custom URLs the list page uses. Tests that switch off cyclic swipe, turn on the captive portal
 * or stop the server set it back in a finally block.
 */
package com.bramelin.reader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cache, contents, article, swipe, font size, print page, links, offline. */
public class ReadingTest extends AppTest {

    /**
     * Base of every article and image URL the tests pass to the web view clients; its port matches
     * the ContentServer started at 8765 below.
     */
    private static final String SERVER = "http://localhost:8765/";
    /**
     * Holds, for each web view, the load already reported finished: either the LoadDataWithBaseURL
     * object or the URL string. Weak keys let the web views of finished activities be collected.
     */
    private static final Map<WebView, Object> finished = new WeakHashMap<>();

    /**
     * Depth-first, in child order, collects each WebView under v; the children of a WebView itself
     * are not searched.
     */
    private static void webViews(View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), out);
    }

    /** What a web view was last given: the HTML data, the script run and the URL. */
    private static String shown(WebView w) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(w).getLastLoadDataWithBaseURL();
        // Joining the three lets one contains() check find text that arrived as HTML data, as a
        // script call such as ZG.ListTemplate.loadData, or as a URL. A null script or URL becomes
        // the text "null" through string concatenation.
        return (data != null ? data.data : "") + shadowOf(w).getLastEvaluatedJavascript() + shadowOf(w).getLastLoadedUrl();
    }

    /** The web view of the page at offset (0 = the visible one, -1 left of it); each loaded page is reported finished. */
    private static WebView onScreen(Activity a, int offset) {
        List<WebView> views = new ArrayList<>();
        webViews(a.getWindow().getDecorView(), views);
        WebView shownView = null;
        for (WebView w : views) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(w).getLastLoadDataWithBaseURL();
            String url = shadowOf(w).getLastLoadedUrl();
            // A load is identified by its data object, or else by a URL that is not a javascript:
            // call; a javascript: URL runs inside a page already loaded, so it does not count as a
            // new page.
            Object page = data != null ? data : url != null && !url.startsWith("javascript:") ? url : null;
            // Web views that never loaded anything are left out: they are neither reported nor
            // picked.
            if (data == null && url == null) continue;
            // put returns the load remembered before, and the two are compared by reference. Only
            // a new load triggers onPageFinished, which gets the base URL for data loads and the
            // URL itself otherwise.
            if (page != null && finished.put(w, page) != page) shadowOf(w).getWebViewClient().onPageFinished(w, data != null ? data.baseUrl : url);
            View pages = (View) slot(w).getParent();
            // Each slot sits in the pager at its left margin. For example, with width 480, scrollX
            // 960 and offset -1, the slot with margin 480 is picked. When several match, the last
            // in tree order wins.
            if (((ViewGroup.MarginLayoutParams) slot(w).getLayoutParams()).leftMargin == pages.getScrollX() + offset * pages.getWidth())
                shownView = w;
        }
        // Null while no loaded web view sits at that position.
        return shownView;
    }

    private static WebView onScreen(Activity a) {
        return onScreen(a, 0);
    }

    /** The page (one per article or list, as wide as the screen) that holds the view. */
    private static View slot(View v) {
        while (v.getLayoutParams().width <= 0) v = (View) v.getParent();
        return v;
    }

    private static WebView waitForScreen(Activity a, String text) throws Exception {
        // onScreen runs again on each check, so pages that load while waiting are reported
        // finished too.
        waitFor(() -> onScreen(a) != null && shown(onScreen(a)).contains(text));
        return onScreen(a);
    }

    /** Drags a finger across the pages: dx = -1 to the left (next article), 1 to the right. */
    private static void swipe(Activity a, int dx) throws Exception {
        // A swipe to the left (dx -1) reaches the page at offset +1, so that neighbour must exist
        // before the drag starts.
        waitFor(() -> onScreen(a, -dx) != null);
        // The start point is 90% of the width for a left swipe and 10% for a right swipe. With
        // width 480 and dx -1, x is 432 and the moves go to 336, 240, 144 and 48.
        int w = a.getResources().getDisplayMetrics().widthPixels, x = dx < 0 ? w * 9 / 10 : w / 10;
        long t = SystemClock.uptimeMillis();
        View pages = (View) slot(onScreen(a)).getParent();
        // y stays at 200. The moves are 300 ms apart and the finger lifts at 1500 ms, four fifths
        // of the width from the start.
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        for (int i = 1; i <= 4; i++)
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 * i, MotionEvent.ACTION_MOVE, x + dx * w * i / 5, 200, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x + dx * w * 4 / 5, 200, 0));
    }

    /**
     * next returns the ContentWebViewBase that the contents button started from the issue list.
     */
    private ContentWebViewBase openContents() throws Exception {
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnContentViewId).performClick();
        return next(list, ContentWebViewBase.class);
    }

    /** Opens the issue's contents and taps the article with the given id in the list. */
    private ContentWebViewBase openArticle(String id) throws Exception {
        ContentWebViewBase contents = openContents();
        // The list page is ready once it has been sent the ZG.ListTemplate.loadData script.
        WebView list = waitForScreen(contents, "ZG.ListTemplate.loadData");
        // The client gets the prefixed article URL directly, so the article opens without a touch
        // on the page.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "implerearticleslistarticle:" + SERVER + "Article/demo/" + id);
        return contents;
    }

    /**
     * Checks the order of the article titles in the list, and that an image request returns a
     * local file to the page.
     */
    @Test
    public void contentsListShowsTheArticlesInOrderWithImages() throws Exception {
        ContentWebViewBase contents = openContents();
        WebView list = waitForScreen(contents, "ZG.ListTemplate.loadData");
        // (?s) lets .* cross newlines, so the three titles only have to appear in this order
        // somewhere in the text.
        assertTrue(shown(list).matches("(?s).*\"Editorial\".*\"A walk along the harbour\".*\"Kitchen notes\".*"));
        // The request carries the size, the CSS class and the element id. The wait below expects
        // loadImage for that id, img-0, with a file: URL.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list,
                "implerearticleslistimage:" + SERVER + "Image/demo/img-101" + "?width=160&height=107&cssClass=thumb&id=img-0");
        waitForScreen(contents, "ZG.ListTemplate.loadImage('img-0', 'file:");
    }

    @Test
    public void articleShowsItsTextImagesAndTheCssOfTheFontSize() throws Exception {
        // Opens the second article in the list.
        ContentWebViewBase contents = openArticle("art-102");
        String html = shown(waitForScreen(contents, "<title>A walk along the harbour</title>"));
        assertTrue(html.contains("a slow walk along the old harbour"));
        // Any directory may come before img-102/w150h100.jpg, but exactly two spaces must follow
        // <img.
        assertTrue(html.matches("(?s).*<img  src=\"[^\"]*img-102/w150h100.jpg\".*"));
        // 17px is the size the CSS has before any font button is pressed; the large button in a
        // later test brings 21px.
        assertTrue(html.contains("font-size: 17px"));
    }

    @Test
    public void swipeGoesToTheNextAndPreviousArticleAndUpToTheContents() throws Exception {
        ContentWebViewBase contents = openArticle("art-101");
        // Editorial is the first article. A left swipe goes to the second, a right swipe comes
        // back, and a second right swipe from the first article lands on the contents list page.
        waitForScreen(contents, "<title>Editorial");
        swipe(contents, -1);
        waitForScreen(contents, "<title>A walk along the harbour");
        swipe(contents, 1);
        waitForScreen(contents, "<title>Editorial");
        swipe(contents, 1);
        waitForScreen(contents, "ZG.ListTemplate.loadData");
    }

    /** Past the last article of the last issue: blocked without cyclic swipe, on to the first issue with it. */
    @Test
    public void swipeOnFromTheLastArticleOfTheLastIssueGoesWhereCyclicSwipeSays() throws Exception {
        IssueListSwipeBase list = openIssueList();
        // The login must answer 200 before the third issue in the feed, index 2, is selected.
        assertEquals(200, HttpConnection.authenticate("alice", "secret"));
        list.onSelectedItemChanged(2, app.rootFeed.getAtomArrayWithPaidOnly().get(2));
        list.findViewById(R.string.btnContentViewId).performClick();
        ContentWebViewBase contents = next(list, ContentWebViewBase.class);
        WebView toc = waitForScreen(contents, "ZG.ListTemplate.loadData");
        // Opens art-302, whose page carries the title Members' recipes.
        shadowOf(toc).getWebViewClient().shouldOverrideUrlLoading(toc, "implerearticleslistarticle:" + SERVER + "Article/demo/art-302");
        View pages = (View) slot(waitForScreen(contents, "<title>Members' recipes")).getParent();
        // The scroll position before the swipe, compared after the blocked swipe.
        int x = pages.getScrollX();
        // The finally block sets the flag back to true even if the swipe throws.
        VarsBase.enableCyclicSwipe = false;
        try {
            swipe(contents, -1);
        } finally {
            VarsBase.enableCyclicSwipe = true;
        }
        assertEquals(x, pages.getScrollX());
        // With cyclic swipe on, the same swipe is expected to reach a list carrying the demo
        // magazine's welcome entry.
        swipe(contents, -1);
        waitForScreen(contents, "\"Welcome to the demo magazine\"");
    }

    @Test
    public void fontSizeButtonShowsTheArticleAgainWithTheLargeCss() throws Exception {
        ContentWebViewBase contents = openArticle("art-102");
        // The font button belongs to the bottom bar of this article's own slot, so it is looked up
        // from the slot and not from the activity.
        slot(waitForScreen(contents, "<title>A walk")).findViewById(R.id.bottom_bar_font_large).performClick();
        waitForScreen(contents, "font-size: 21px");
        // Swiping right to Editorial shows the large CSS is kept for the next article shown.
        swipe(contents, 1);
        assertTrue(shown(waitForScreen(contents, "<title>Editorial")).contains("font-size: 21px"));
    }

    @Test
    public void printPageButtonOpensThePageOfTheArticleAndBackReturns() throws Exception {
        ContentWebViewBase contents = openArticle("art-102");
        slot(waitForScreen(contents, "<title>A walk")).findViewById(R.id.btn_page_view).performClick();
        // The page view is started asynchronously, so the test waits until a started activity is
        // queued before next takes it.
        waitFor(() -> shadowOf(contents).peekNextStartedActivity() != null);
        PDFViewBase pages = next(contents, PDFViewBase.class);
        waitFor(() -> pages.getPdfHelper() != null && pages.getPdfHelper().getViewPager() != null);
        // Item 1 of the pager is the print page the article is on.
        assertEquals(1, pages.getPdfHelper().getViewPager().getCurrentItem());
        waitFor(() -> PrintPageTest.page(pages, 1) != null); // the page and its autoplay box are set up before the next test
        // Back is expected to finish the PDF screen.
        pages.onBackPressed();
        assertTrue(pages.isFinishing());
    }

    /** Taps the link with the given text in the article the screen shows. */
    private static void tap(Activity a, String text) throws Exception {
        WebView w = onScreen(a);
        // The link text goes into the pattern as a regex, not quoted, so the "." in example.com
        // matches any character. The group captures the href value.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"[^>]*>" + text).matcher(shown(w));
        assertTrue(text, m.find());
        // A true result from shouldOverrideUrlLoading means the app handles the link itself
        // instead of letting the web view navigate.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, m.group(1)));
    }

    /** Without a device config in use the app adds the comment links to its articles. */
    @Test
    public void commentLinkOfAnArticleOpensTheCommentScreen() throws Exception {
        // With the dynamic config file off, the comment link is expected in the article's HTML.
        VarsBase.useDynamicConfigFile = false;
        ContentWebViewBase contents = openArticle("art-102");
        WebView article = waitForScreen(contents, "impleretwittercomment");
        shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "impleretwittercomment");
        // getNextStartedActivity takes the intent the comment link started off the queue.
        assertEquals(app.getTwitterCommentsClass().getName(), shadowOf(contents).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void articleLinksCallPageAnotherArticleBrowserAndMail() throws Exception {
        // The CALL_PHONE permission and the telephony feature let the phone link start ACTION_CALL
        // directly. The number in the link text is expected as tel:+15550100.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ContentWebViewBase contents = openArticle("art-102");
        waitForScreen(contents, "<title>A walk");
        tap(contents, "555 0100");
        Intent call = shadowOf(contents).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+15550100", call.getAction() + " " + call.getData());
        // The cover link opens the PDF view, and currentPage must read 0.
        tap(contents, "the cover");
        waitFor(() -> shadowOf(contents).peekNextStartedActivity() != null);
        assertEquals(PDFViewBase.class.getName(), shadowOf(contents).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, app.currentPage);
        // A link to another article loads it in the same pages.
        tap(contents, "the editorial");
        waitForScreen(contents, "<title>Editorial");
        tap(contents, "example.com");
        // The browser intent arrives wrapped in the EXTRA_INTENT of the started intent; the mail
        // intent below arrives the same way.
        Intent browser = shadowOf(contents).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.example.com/", browser.getDataString());
        tap(contents, "the editor");
        Intent mail = shadowOf(contents).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("editor@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void externalLinkWrittenInLowerCaseOpensTheBrowser() throws Exception {
        ContentWebViewBase contents = openArticle("art-102");
        WebView article = waitForScreen(contents, "<title>A walk");
        // The URL is passed in the external_link: form straight to the client, which must handle
        // it and start the browser.
        assertTrue(shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "external_link:http://www.example.com/"));
        Intent browser = shadowOf(contents).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.example.com/", browser.getDataString());
    }

    @Test
    public void cachedIssueOpensWithTheServerStopped() throws Exception {
        // After caching, the contents list, one article and that article's image reference must
        // come from storage with no server running. The finally block restarts the usual server.
        IssueListSwipeBase list = cacheTheFirstIssue();
        server.stop();
        try {
            list.findViewById(R.string.btnContentViewId).performClick();
            ContentWebViewBase contents = next(list, ContentWebViewBase.class);
            WebView contentsList = waitForScreen(contents, "\"Kitchen notes\"");
            shadowOf(contentsList).getWebViewClient().shouldOverrideUrlLoading(contentsList, "implerearticleslistarticle:" + SERVER + "Article/demo/art-103");
            // Kitchen notes is art-103, and its page must still name its image file.
            assertTrue(shown(waitForScreen(contents, "<title>Kitchen notes")).contains("img-103/w150h100.jpg"));
        } finally {
            startServer();
        }
    }

    @Test
    public void cachingFinishesWhenTheServerLacksOneFile() throws Exception {
        server.stop();
        // A fresh temporary copy of the stub data, suffixed with nanoTime, is served so that
        // deleting one media file leaves stubs/data untouched.
        File data = new File(System.getProperty("java.io.tmpdir"), "data-" + System.nanoTime());
        FileUtils.copyDirectory(new File("stubs/data"), data);
        new File(data, "media/editorial.mp3").delete();
        // The copy is served on the same port the URLs use. cacheTheFirstIssue must still reach
        // the downloaded status with the file missing.
        server = new ContentServer(8765, data);
        server.start();
        try {
            cacheTheFirstIssue();
        } finally {
            // The server is stopped and its directory deleted before the usual server is started
            // again.
            server.stop();
            FileUtils.deleteDirectory(data);
            startServer();
        }
    }

    /** Keeps the caching on, selects the first issue and waits until it reads downloaded. */
    private IssueListSwipeBase cacheTheFirstIssue() throws Exception {
        IssueListSwipeBase list = openIssueList();
        // The alert that appears with the list is answered with its negative button, and
        // getCacheIssues must then read true before the first issue is selected.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> app.getCacheIssues());
        list.onSelectedItemChanged(0, app.rootFeed.getAtomArrayWithPaidOnly().get(0));
        TextView status = list.findViewById(R.string.statusInfoId);
        // The status text is compared with the cache_downloaded string, so the wait ends only when
        // caching is complete.
        waitFor(() -> status.getText().toString().equals(list.getString(R.string.cache_downloaded)));
        return list;
    }

    /** Waits until a dialog with the given title shows. */
    private static void waitForDialog(String title) throws Exception {
        waitFor(() -> {
            // All shown dialogs are searched because several can be stacked. String.valueOf turns
            // a null title into "null", so it can never match.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return true;
            return false;
        });
    }

    @Test
    public void captivePortalAndMissingNetworkShowTheirMessageInsteadOfTheIssues() throws Exception {
        // In captive portal mode the server's answers lead to the Unable to receive data dialog.
        // Clearing the active network then leads a second list activity to the No connection
        // dialog.
        server.captivePortal = true;
        try {
            Robolectric.buildActivity(IssueListSwipeBase.class).setup();
            waitForDialog("Unable to receive data");
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            Robolectric.buildActivity(IssueListSwipeBase.class).setup();
            waitForDialog("No connection");
            // Neither start may fill the root feed. The finally block turns the portal mode off
            // again.
            assertTrue(app.rootFeed.getAtomArrayWithPaidOnly().isEmpty());
        } finally {
            server.captivePortal = false;
        }
    }
}
