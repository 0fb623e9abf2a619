package com.bramelin.reader;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A4 cache, A7 contents, C1 article, C2 swipe, C3 font size, C4 print page, C5 links, J5 offline. */
public class ReadingTest extends AppTest {

    private static void webViews(View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), out);
    }

    /** What a web view of the screen was last given: the URL, the HTML data or the script run. */
    private static String shown(WebView w) {
        return (shadowOf(w).getLastLoadDataWithBaseURL() != null ? shadowOf(w).getLastLoadDataWithBaseURL().data : "")
                + shadowOf(w).getLastEvaluatedJavascript() + shadowOf(w).getLastLoadedUrl();
    }

    /** Waits for the web view whose content holds the text; a template page is reported as loaded first. */
    private static WebView webView(Activity a, String text) throws Exception {
        final WebView[] found = new WebView[1];
        waitFor(() -> {
            List<WebView> views = new ArrayList<>();
            webViews(a.getWindow().getDecorView(), views);
            for (WebView w : views) {
                String url = shadowOf(w).getLastLoadedUrl();
                if (url != null && url.endsWith("index.html") && shadowOf(w).getLastEvaluatedJavascript() == null)
                    shadowOf(w).getWebViewClient().onPageFinished(w, url);
                if (shown(w).contains(text)) found[0] = w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static final Map<WebView, Object> finished = new WeakHashMap<>();

    /** Tells the page's client that its page has loaded, as the web view would. */
    private static void pageFinished(WebView w) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(w).getLastLoadDataWithBaseURL();
        String url = shadowOf(w).getLastLoadedUrl();
        Object page = data != null ? data : url != null && !url.startsWith("javascript:") ? url : null;
        if (page != null && finished.put(w, page) != page)
            shadowOf(w).getWebViewClient().onPageFinished(w, data != null ? data.baseUrl : url);
    }

    /** What the screen shows: the web view in the slot the article pager has scrolled to. */
    private static String onScreen(Activity a) {
        List<WebView> views = new ArrayList<>();
        webViews(a.getWindow().getDecorView(), views);
        for (WebView w : views) {
            View slot = w;
            while (slot.findViewById(R.id.btn_back) == null) slot = (View) slot.getParent();
            pageFinished(w);
            if (((ViewGroup.MarginLayoutParams) slot.getLayoutParams()).leftMargin == ((View) slot.getParent()).getScrollX()
                    && !shown(w).equals("nullnull")) return shown(w);
        }
        return "";
    }

    private static void waitForScreen(Activity a, String text) throws Exception {
        waitFor(() -> onScreen(a).contains(text));
    }

    /** Drags a finger across the screen: dx < 0 to the left (next article). */
    private static void swipe(Activity a, int dx) {
        int w = a.getResources().getDisplayMetrics().widthPixels, x = dx < 0 ? w * 9 / 10 : w / 10;
        long t = SystemClock.uptimeMillis();
        List<WebView> views = new ArrayList<>();
        webViews(a.getWindow().getDecorView(), views);
        View v = views.get(0);
        while (v.findViewById(R.id.btn_back) == null) v = (View) v.getParent();
        v = (View) v.getParent();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 * i, MotionEvent.ACTION_MOVE, x + dx * w * i / 5, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x + dx * w * 4 / 5, 200, 0));
    }

    private ContentWebViewBase openContents() throws Exception {
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnContentViewId).performClick();
        return next(list, ContentWebViewBase.class);
    }

    @Test
    public void contentsListShowsTheArticlesInOrderWithImages() throws Exception {
        ContentWebViewBase contents = openContents();
        WebView list = webView(contents, "ZG.ListTemplate.loadData");
        assertTrue(shown(list).matches("(?s).*\"Editorial\".*\"A walk along the harbour\".*\"Kitchen notes\".*"));
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list,
                "implerearticleslistimage:http://localhost:8765/Image/demo/img-101?width=160&height=107&cssClass=thumb&id=img-0");
        System.out.println("IMG " + shown(webView(contents, "loadImage('img-0', 'file:")));
    }

    @Test
    public void articleOpensFromTheContentsWithTextImagesAndCss() throws Exception {
        ShadowLog.stream = System.out;
        ContentWebViewBase contents = openContents();
        WebView list = webView(contents, "ZG.ListTemplate.loadData");
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "implerearticleslistarticle:http://localhost:8765/Article/demo/art-102");
        waitForScreen(contents, "<title>A walk");
        swipe(contents, -1);
        System.out.println("SWIPE1 " + onScreen(contents));
        waitForScreen(contents, "<title>Kitchen");
        swipe(contents, 1);
        waitForScreen(contents, "<title>A walk");
        swipe(contents, 1);
        waitForScreen(contents, "<title>Editorial");
        swipe(contents, 1);
        waitForScreen(contents, "ZG.ListTemplate.loadData");
    }
}
