/*
 * Robolectric tests that turn on the navigation drawer, start a content screen and drive it by
 * tapping views found by their text or type. openDrawer sets the drawer flag before building the
 * activity and waits for the root feed's issue label, and settle then gives threaded work time
 * between looper passes. The tests walk the view tree with find and all. They reach the list
 * template's WebView through listPage, which reports its page as finished so the entries arrive as
 * evaluated JavaScript. They then check the screen started next for settings, help, the website
 * and sharing. The shared static state is VarsBase.useNavigationDrawer, which each openDrawer call
 * sets to true.
 */
package com.bramelin.reader;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.HelpActivityBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.application.WebsiteActivityBase;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.pageview.PageViewArticleListCellShareElement;
import com.bramelin.reader.socialMedia.FacebookActivityBase;
import com.bramelin.reader.socialMedia.ShareActivityBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Navigation drawer, website buttons, share an article; the drawer is switched on. */
public class DrawerTest extends AppTest {

    /** Starts a drawer screen and waits until the drawer lists the root feed's issues. */
    static <T extends Activity> T openDrawer(Class<T> type) throws Exception {
        // The flag is set before buildActivity so the activity sees the drawer enabled from
        // creation. setup() then takes it through create, start, resume and visible.
        VarsBase.useNavigationDrawer = true;
        T a = Robolectric.buildActivity(type).setup().get();
        // The drawer fills in asynchronously, and find returns null until a TextView with exactly
        // this text exists. Seeing "Spring 2026" therefore means the issue entries have arrived.
        waitFor(() -> find(a.findViewById(R.id.drawer), "Spring 2026") != null);
        settle();
        return a;
    }

    /** Runs the main looper for 2 s (the drawer opens content on a thread after 330 ms). */
    static void settle() throws Exception {
        // Twenty 100 ms sleeps make up the 2 s. Sleeping in real time lets the drawer's worker
        // thread get past its 330 ms delay, and calling waitFor with a condition that is already
        // true gives the main looper a turn after each sleep.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            waitFor(() -> true);
        }
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first TextView whose text equals text exactly. A view that is not a ViewGroup
     * ends the loop at once because the instanceof test fails, and a null v also yields null. For
     * example, find(drawer, "Magazine") returns the header's label, not the row that holds it.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Collects v and every descendant that is an instance of type, in pre-order, into the given
     * list and returns that same list. Callers pass a fresh ArrayList each time so results from
     * different searches never mix.
     */
    static <T> List<T> all(View v, Class<T> type, List<T> into) {
        if (type.isInstance(v)) into.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, into);
        return into;
    }

    /** A drawer group header is tapped through its touch listener. */
    static void tap(View v) {
        // Down and up share one timestamp and the point (1, 1) with no meta state, so the pair
        // reads as a single tap near the view's top-left corner.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The list template's web view; its page is reported finished, so the app hands it the entries. */
    static WebView listPage(Activity a) {
        // Scans every WebView in the window and picks the template's view by whether the last URL
        // its shadow loaded ends in index.html. It returns null when none matches yet, so callers
        // settle first.
        for (WebView w : all(a.getWindow().getDecorView(), WebView.class, new ArrayList<>())) {
            String url = shadowOf(w).getLastLoadedUrl();
            if (url != null && url.endsWith("index.html")) {
                // The shadow WebView never finishes loads on its own, so calling onPageFinished on
                // the registered client by hand triggers the hand-off of entries. That hand-off
                // then shows up as the last evaluated JavaScript.
                shadowOf(w).getWebViewClient().onPageFinished(w, url);
                return w;
            }
        }
        return null;
    }

    @Test
    public void drawerListsGroupsOpensAnIssueSettingsAndHelp() throws Exception {
        ContentWebViewBase a = openDrawer(ContentWebViewBase.class);
        View drawer = a.findViewById(R.id.drawer);
        // Each label is also the assertion message, so a failure names the missing group or entry.
        for (String text : new String[]{"Magazine", "Summer 2026", "Members' Special", "My topics"}) assertNotNull(text, find(drawer, text));
        ((View) find(drawer, "Spring 2026").getParent()).performClick();
        settle();
        // listPage must run after settle, because the template page only appears once the issue
        // has opened. The last evaluated script is the loadData call that carries the entries as
        // JSON.
        String js = shadowOf(listPage(a)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:ZG.ListTemplate.loadData(") && js.contains("\"title\":\"Kitchen notes\"")
                && js.contains("\"title\":\"Spring 2026\""));
        StringBuilder crumb = new StringBuilder();
        // The breadcrumb is spread over several TextViews. Concatenating their texts in tree order
        // gives "Magazine → Spring 2026", with the arrow written as U+2192.
        for (TextView t : all(a.findViewById(R.id.drawer_panel_title), TextView.class, new ArrayList<>())) crumb.append(t.getText());
        assertEquals("Magazine \u2192 Spring 2026", crumb.toString());
        a.findViewById(R.id.drawer_settings).performClick();
        SettingsBase settings = next(a, SettingsBase.class);
        assertEquals("Settings", ((TextView) settings.findViewById(R.id.drawer_manage_title)).getText().toString());
        a.findViewById(R.id.drawer_help).performClick();
        HelpActivityBase help = next(a, HelpActivityBase.class);
        // The help page is in the first WebView of the tree. Only the path suffix is compared, so
        // the host part of the URL does not matter.
        WebView page = all(help.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/help/demo.html"));
    }

    @Test
    public void websiteButtonOpensThePublisherPageInTheApp() throws Exception {
        ContentWebViewBase a = openDrawer(ContentWebViewBase.class);
        assertEquals("Website", ((TextView) a.findViewById(R.id.website_button_title)).getText().toString());
        a.findViewById(R.id.website_button).performClick();
        WebsiteActivityBase web = next(a, WebsiteActivityBase.class);
        // The publisher page loads in the app's own WebView rather than in an external browser,
        // and the URL must match exactly.
        assertEquals("http://www.example.com/", shadowOf((WebView) web.findViewById(R.id.websiteWebViewId)).getLastLoadedUrl());
        assertEquals("Website", ((TextView) web.findViewById(R.id.drawer_manage_title)).getText().toString());
    }

    @Test
    public void shareMenuOfAnArticleAndShareScreenOfThePageArticleList() throws Exception {
        ContentWebViewBase a = openDrawer(ContentWebViewBase.class);
        ((View) find(a.findViewById(R.id.drawer), "Spring 2026").getParent()).performClick();
        settle();
        WebView list = listPage(a);
        // Passing this custom-scheme URL through shouldOverrideUrlLoading acts as a tap on an
        // article in the list. The part after the scheme's colon is the article's address on the
        // local server on port 8765.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "implerearticleslistarticle:http://localhost:8765/Article/demo/art-101");
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.share).getVisibility());
        a.findViewById(R.id.share).performClick();
        // The share button shows a PopupWindow. The application shadow returns the most recent
        // one, whose content view holds the menu entries.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.twitter_content).getVisibility());
        menu.getContentView().findViewById(R.id.share_menu_facebook).performClick();
        // Only the class of the started activity is checked, not its extras.
        assertEquals(FacebookActivityBase.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.print_page).performClick();
        settle();
        // After switching to print pages and settling, the first share element found in the
        // content frame belongs to the article selected from the list.
        PageViewArticleListCellShareElement element = all(a.findViewById(R.id.content_frame), PageViewArticleListCellShareElement.class, new ArrayList<>()).get(0);
        assertEquals("Be the first to comment on Editorial", element.titleTextView.getText().toString());
        element.performClick();
        ShareActivityBase share = next(a, ShareActivityBase.class);
        // The share screen keeps the article that was chosen earlier from the list, identified
        // here by its URL.
        assertEquals("http://localhost:8765/Article/demo/art-101", ReaderLibApplicationBase.getInstance().currentSelectedArticle.getUrl());
        boolean links = false;
        // links becomes true if any WebView on the share screen was loaded with HTML containing
        // the twitter-comment link scheme. Using |= keeps an earlier match from being overwritten
        // by later views.
        for (WebView w : all(share.getWindow().getDecorView(), WebView.class, new ArrayList<>()))
            links |= shadowOf(w).getLastLoadDataWithBaseURL() != null && shadowOf(w).getLastLoadDataWithBaseURL().data.contains("impleretwittercomment");
        assertTrue(links);
    }
}
