/*
 * Exercises the search screen, the drawer's search and the tag views, using DrawerTest's static
 * helpers to open the drawer, find views by their text, tap and settle. Results on the search
 * screen and in the drawer are checked through the ListView's child rows. Highlights on a print
 * page are read by reflection from the private boxesPosition list of each HighlightView after a
 * render call. Tag feeds are checked in the last script handed to the list page's web view.
 */
package com.bramelin.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bramelin.reader.application.ArticleWebViewBase;
import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.SearchActivityBase;
import com.bramelin.reader.application.TagsManagerBase;
import com.bramelin.reader.pageview.HighlightView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.bramelin.reader.DrawerTest.all;
import static com.bramelin.reader.DrawerTest.find;
import static com.bramelin.reader.DrawerTest.listPage;
import static com.bramelin.reader.DrawerTest.openDrawer;
import static com.bramelin.reader.DrawerTest.settle;
import static com.bramelin.reader.DrawerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search screen, drawer search with page highlights, my tags, a tag's articles, manage tags. */
public class SearchTagsTest extends AppTest {

    @Test
    public void searchScreenFindsArticlesWithImagesAndOpensOne() throws Exception {
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnSearchId).performClick();
        SearchActivityBase search = next(list, SearchActivityBase.class);
        TextView found = search.findViewById(R.id.tv_found);
        CharSequence before = found.getText();
        // An empty query must leave the found text as it was.
        search.onQueryTextSubmit("");
        assertEquals(before, found.getText());
        ((SearchView) search.findViewById(R.id.et_search)).setQuery("harbour", true);
        // setQuery with true submits the query, as pressing search would.
        ListView results = search.findViewById(R.id.lv_found);
        // A cover that arrives while the searching footer holds the row's place finds no holder there.
        results.measure(View.MeasureSpec.makeMeasureSpec(results.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(results.getHeight(), View.MeasureSpec.EXACTLY));
        // Lays the list out at its current size before the cover arrives.
        results.layout(results.getLeft(), results.getTop(), results.getRight(), results.getBottom());
        // A 3x2 cover for row 0 under a key no row holds, sent while the list still shows only its
        // searching footer.
        search.imageLoaded(0, "not-laid-out", Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
        // Waits for two rows, with row 0 showing a bitmap whose height times 3 equals its width
        // times 2. A 3x2 or 150x100 image passes, for example.
        waitFor(() -> results.getChildCount() == 2 && ((ImageView) results.getChildAt(0).findViewById(R.id.item_image)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) results.getChildAt(0).findViewById(R.id.item_image)).getDrawable()).getBitmap().getHeight() * 3
                == ((BitmapDrawable) ((ImageView) results.getChildAt(0).findViewById(R.id.item_image)).getDrawable()).getBitmap().getWidth() * 2);
        assertEquals("2 results found", found.getText().toString());
        assertEquals("A walk along the harbour", ((TextView) results.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Page 2 - Spring 2026", ((TextView) results.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        // The second hit is a print page, and clicking it starts no activity. The article hit
        // opens ArticleWebViewBase and sets the current article and issue.
        shadowOf(results).performItemClick(1);
        assertNull(shadowOf(search).getNextStartedActivity());
        shadowOf(results).performItemClick(0);
        next(search, ArticleWebViewBase.class);
        assertEquals("http://localhost:8765/Article/demo/art-102", app.currentSelectedArticle.getUrl());
        assertEquals("Spring 2026", app.currentSelectedIssue.getTitle());
    }

    @Test
    public void tappingTheSearchingFooterOpensNothing() throws Exception {
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnSearchId).performClick();
        SearchActivityBase search = next(list, SearchActivityBase.class);
        ((SearchView) search.findViewById(R.id.et_search)).setQuery("harbour", true);
        // Row 0 right after submitting is the searching footer, and clicking it must start
        // nothing.
        shadowOf((ListView) search.findViewById(R.id.lv_found)).performItemClick(0);
        assertNull(shadowOf(search).getNextStartedActivity());
        ArticleWebViewBase a = openDrawer(ArticleWebViewBase.class);
        a.findViewById(R.id.drawer_search).performClick();
        ((SearchView) a.findViewById(R.id.drawer_search_view)).setQuery("harbour", true);
        // Drops the activities started so far, so the assertNull below sees only what this click
        // starts.
        shadowOf(a).clearNextStartedActivities();
        // The same holds for the drawer's result list.
        shadowOf((ListView) a.findViewById(R.id.drawer_search_result_list)).performItemClick(0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Hit 1 is a print page of Spring 2026. It must open at page 2 of 3 with one highlight box.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void drawerSearchOpensThePrintPageHitWithItsHighlights() throws Exception {
        ArticleWebViewBase a = openDrawer(ArticleWebViewBase.class);
        a.findViewById(R.id.drawer_search).performClick();
        ((SearchView) a.findViewById(R.id.drawer_search_view)).setQuery("harbour", true);
        ListView results = a.findViewById(R.id.drawer_search_result_list);
        waitFor(() -> results.getChildCount() == 2);
        assertEquals("Spring 2026", ((TextView) results.getChildAt(1).findViewById(R.id.item_issue)).getText().toString());
        assertEquals("Page 2 - Spring 2026", ((TextView) results.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        shadowOf(results).performItemClick(1);
        // The 2/3 page indicator text shows that the page view is up.
        waitFor(() -> find(a.findViewById(R.id.content_frame), "2/3") != null);
        Field boxes = HighlightView.class.getDeclaredField("boxesPosition");
        boxes.setAccessible(true);
        List<RectF> shown = new ArrayList<>();
        for (HighlightView h : all(a.findViewById(R.id.content_frame), HighlightView.class, new ArrayList<>())) {
            // Each HighlightView gets an identity matrix and a 1240 by 1754 page size, and settle
            // lets posted work run before its boxes are read.
            h.onFinishRender(new Matrix(), 1240, 1754);
            settle();
            shown.addAll((List<RectF>) boxes.get(h));
        }
        // Exactly one box must result across all views, at about left 508 and top 160, within 1
        // pixel.
        assertEquals(1, shown.size());
        assertEquals(508f, shown.get(0).left, 1f);
        assertEquals(160f, shown.get(0).top, 1f);
    }

    /**
     * A hit in an issue the user cannot open must start the user account screen with
     * login_from_app set.
     */
    @Test
    public void drawerSearchHitInAnIssueWithoutAccessAsksForLogin() throws Exception {
        ArticleWebViewBase a = openDrawer(ArticleWebViewBase.class);
        a.findViewById(R.id.drawer_search).performClick();
        ((SearchView) a.findViewById(R.id.drawer_search_view)).setQuery("solar", true);
        ListView results = a.findViewById(R.id.drawer_search_result_list);
        // Waits until row 0 is a result row with a title, not the searching footer.
        waitFor(() -> results.getChildCount() > 0 && results.getChildAt(0).findViewById(R.id.item_title) != null);
        assertEquals("Solar gadgets", ((TextView) results.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        shadowOf(results).performItemClick(0);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(app.getUserAccountClass().getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("login_from_app", false));
    }

    /**
     * The feed script must hold Kitchen notes tagged Food, the Members' Special name, and the My
     * tags title with 'android' after it. It must not hold Solar gadgets.
     */
    @Test
    public void myTopicsOpensTheFeedOfTheChosenTags() throws Exception {
        ContentWebViewBase a = openDrawer(ContentWebViewBase.class);
        tapMyTopics(a);
        String js = shadowOf(listPage(a)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"title\":\"Kitchen notes\"") && js.contains("\"tagName\":\"Food\"") && js.contains("\"Name\":\"Members' Special\"") && js.contains(", \"My tags\", 'android'"));
        assertFalse(js.contains("Solar gadgets"));
    }

    @Test
    public void tagOpensItsArticleCollection() throws Exception {
        ContentWebViewBase a = openDrawer(ContentWebViewBase.class);
        tapMyTopics(a);
        ((View) find(a.findViewById(R.id.drawer), "Food").getParent()).performClick();
        settle();
        String js = shadowOf(listPage(a)).getLastEvaluatedJavascript();
        // Food's collection is sent as a tagissue with title Food.
        assertTrue(js, js.contains("\"title\":\"Kitchen notes\"") && js.contains("\"type\":\"tagissue\",\"title\":\"Food\""));
    }

    @Test
    public void managedTagsAreKeptAndShownInTheDrawer() throws Exception {
        ContentWebViewBase a = openDrawer(ContentWebViewBase.class);
        tapMyTopics(a);
        ((View) find(a.findViewById(R.id.drawer), "Manage my tags").getParent()).performClick();
        TagsManagerBase tags = next(a, TagsManagerBase.class);
        assertNotNull(find(tags.findViewById(R.id.content_frame), "Travel"));
        ((View) find(tags.findViewById(R.id.content_frame), "Technology").getParent()).findViewById(R.id.tags_list_item_plus).performClick();
        tags.findViewById(R.id.done).performClick();
        // Done returns to the issue list. Its drawer must show Technology, and Food must still be
        // there.
        IssueListSwipeBase back = next(tags, IssueListSwipeBase.class);
        waitFor(() -> find(back.findViewById(R.id.drawer), "Technology") != null);
        assertNotNull(find(back.findViewById(R.id.drawer), "Food"));
        // Opening My topics again from the earlier activity must bring Editorial tagged
        // Technology.
        tapMyTopics(a);
        String js = shadowOf(listPage(a)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"title\":\"Editorial\",\"tagName\":\"Technology\""));
    }

    /** Taps My topics in the drawer and lets its feed load. */
    private static void tapMyTopics(ContentWebViewBase a) throws Exception {
        // The tappable row is the parent of the text view that shows My topics.
        tap((View) find(a.findViewById(R.id.drawer), "My topics").getParent());
        settle();
    }
}
