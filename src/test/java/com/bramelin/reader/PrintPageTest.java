/*
 * Robolectric tests for the print-page screens: the PDF view, the image page view and the tappable
 * boxes on each page. openPdfView goes from the issue list to the PDF screen, and page finds a
 * rendered page view by its PDF file path. boxCenter converts a box's rectangle from the page
 * image's pixels to view pixels through the image matrix, so tap can send finger events to that
 * spot. These static helpers are also used by MediaTest. The tests read the current issue through
 * ReaderLibApplicationBase's singleton, so they depend on the issue selected when the list opened.
 */
package com.bramelin.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.reader.application.ArticleWebViewBase;
import com.bramelin.reader.application.IssueListSwipeBase;
import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PageViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.pageview.PDFView;
import com.bramelin.reader.pageview.PageView;
import com.bramelin.reader.ui.parts.ImageTile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PDF view, image page view, page boxes. */
public class PrintPageTest extends AppTest {

    /** Opens the first issue's print pages from the issue list's page-view button and waits for page 1. */
    static PDFViewBase openPdfView(AppTest test) throws Exception {
        // openIssueList is called on the given AppTest so other classes can use this helper with
        // their own instance.
        IssueListSwipeBase list = test.openIssueList();
        list.findViewById(R.string.btnPageViewId).performClick();
        PDFViewBase pdf = next(list, PDFViewBase.class);
        waitFor(() -> page(pdf, 0) != null);
        return pdf;
    }

    /** The pager's view of page index i once its PDF is rendered, else null. */
    static PDFView page(PDFViewBase pdf, int i) {
        // Returns null while the helper or its pager does not exist yet, so waitFor can poll from
        // the very start.
        if (pdf.getPdfHelper() == null || pdf.getPdfHelper().getViewPager() == null) return null;
        // Pager items are tagged with the local path of their page's PDF, so the lookup goes by
        // path rather than position. A page whose item the pager has not created yields null.
        View v = pdf.getPdfHelper().getViewPager().findViewWithTag(pdf(i).getLocalFilePath());
        PDFView p = v == null ? null : v.findViewById(R.id.image);
        // A view that has no drawable yet counts as not rendered and also gives null.
        return p != null && p.getDrawable() != null ? p : null;
    }

    static ContentPDF pdf(int i) {
        // Index i counts only the available pages of the currently selected issue.
        return ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(i);
    }

    /** The middle of the page's box of the given kind, in the page view's pixels. */
    static float[] boxCenter(PDFViewBase pdf, int i, ContentType type) {
        PDFView view = page(pdf, i);
        BoxLink box = null;
        // The loop keeps the last box of the given type, so with several boxes of one kind the
        // last one wins. With none, box stays null and reading its rect below throws.
        for (BoxLink b : pdf(i).getBoxLinks()) if (b.getBoxContentType() == type) box = b;
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        // Box rectangles are in the page image's pixels (getImageWidth), while the matrix scales
        // the drawable, which may be a different size. The matrix's x-scale is therefore
        // multiplied by drawable width over image width. For example, a scale of 0.5 with a
        // 1280-wide drawable and a 640-wide image gives 1.0 view pixel per image pixel.
        float scale = m[Matrix.MSCALE_X] * view.getDrawable().getIntrinsicWidth() / pdf(i).getImageWidth();
        // The translation is added after scaling, and the x scale is reused for y.
        return new float[]{m[Matrix.MTRANS_X] + box.rect.exactCenterX() * scale, m[Matrix.MTRANS_Y] + box.rect.exactCenterY() * scale};
    }

    /** Taps (twice for a double tap) the middle of the page's box of the given kind, as a finger would. */
    static void tapBox(PDFViewBase pdf, int i, ContentType type, int taps) {
        float[] box = boxCenter(pdf, i, type);
        tap(page(pdf, i), box[0], box[1], taps);
    }

    static void tap(View view, float x, float y, int taps) {
        long t = SystemClock.uptimeMillis();
        // Each tap is a down at t and an up 20 ms later at the same point. The next tap starts 100
        // ms later, so two taps fall inside Android's double-tap timeout.
        for (int n = 0; n < taps; n++, t += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Idling the main looper for 1 s lets delayed gesture callbacks, such as a confirmed
        // single tap, run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pdfViewRendersPagesSwipesAndShowsThumbnails() throws Exception {
        PDFViewBase pdf = openPdfView(this);
        TextView counter = pdf.findViewById(R.string.headerSeekBarNumberPage);
        // The counter shows the current page over the 3 available pages.
        assertEquals("1/3", counter.getText().toString());
        pdf.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        waitFor(() -> page(pdf, 1) != null);
        assertEquals("2/3", counter.getText().toString());
        Bitmap page = ((BitmapDrawable) page(pdf, 1).getDrawable()).getBitmap();
        int dark = 0;
        // Samples every second pixel in each direction and counts a sample as dark when its low
        // byte (blue) is below 128. About width*height/4 pixels are sampled, so width*height/16 is
        // a quarter of them. For a 400x600 page that is 60000 samples with a limit of 15000.
        for (int y = 0; y < page.getHeight(); y += 2) for (int x = 0; x < page.getWidth(); x += 2) if ((page.getPixel(x, y) & 0xff) < 128) dark++;
        assertTrue("the PDF's text and frames are drawn", dark > 50 && dark < page.getWidth() * page.getHeight() / 16);
        View bar = pdf.findViewById(R.string.pageViewThumbnailBarId);
        // The bar is drawn once into an off-screen bitmap and its invalidated flag is cleared.
        // wasInvalidated then reflects only what happens after that draw.
        bar.draw(new android.graphics.Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(bar).clearWasInvalidated();
        ImageTile[] thumbs = new ImageTile[2];
        // getThumbsForFrame fills the two-slot array for frame 2 and returns whether it did.
        // Polling goes on until the first slot holds a loaded bitmap.
        waitFor(() -> pdf.getThumbsForFrame(2, true, thumbs) && thumbs[0] != null && thumbs[0].IsBitmapLoaded());
        assertTrue("the bar is redrawn when a thumbnail arrives", shadowOf(bar).wasInvalidated());
    }

    @Test
    public void landscapeSpreadsTakeTheirPagesToTheirPagerItemAndSeekBarStep() throws Exception {
        // Adding the landscape qualifier before the activity is built makes the pager show
        // spreads.
        RuntimeEnvironment.setQualifiers("+land");
        PDFViewBase pdf = openPdfView(this);
        List<ContentPDF> pages = ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly();
        pages.addAll(new ArrayList<>(pages)); // six pages, shown as {0}, {1, 2}, {3, 4}, {5}
        PDFHelper helper = pdf.getPdfHelper();
        // The adapter size is recomputed and the pager notified, so it picks up the six pages
        // before a page is selected.
        helper.SetSizeAdapter();
        helper.getViewPager().getAdapter().notifyDataSetChanged();
        // Page index 4 belongs to the spread {3, 4}, which is the third pager item, so the current
        // item becomes 2.
        helper.setCurrentPageForAdapter(4);
        assertEquals(2, helper.getViewPager().getCurrentItem());
        // The seek bar is refreshed from the current page and its maximum reset. Its progress
        // counts spreads too, so it also reads 2.
        helper.SetCurrentPage();
        helper.seekBarSetMax();
        assertEquals(2, helper.getSeekBar().getProgress());
    }

    @Test
    public void pageBoxesDoTheirActions() throws Exception {

        PDFViewBase pdf = openPdfView(this);
        tapBox(pdf, 0, ContentType.externalEmail, 1);
        // The mail box starts a chooser, and the actual mail intent is wrapped in its EXTRA_INTENT
        // extra, with the recipients as a string array.
        Intent mail = shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("editor@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The article screen does not start at the moment of the double tap, so the test polls
        // until a started activity is queued.
        tapBox(pdf, 0, ContentType.article, 2);
        waitFor(() -> shadowOf(pdf).peekNextStartedActivity() != null);
        assertEquals(ArticleWebViewBase.class.getName(), shadowOf(pdf).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Editorial", ReaderLibApplicationBase.getInstance().currentSelectedArticle.getTitle());
        pdf.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        waitFor(() -> page(pdf, 1) != null);
        tapBox(pdf, 1, ContentType.externalUrl, 1);
        // Web links also go through a chooser, with the URL in the wrapped intent's data.
        Intent browser = shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.example.com/harbour", browser.getDataString());
        pdf.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        waitFor(() -> page(pdf, 2) != null);
        // The print-page box on the third page (index 2) targets page 0.
        tapBox(pdf, 2, ContentType.printPage, 1);
        assertEquals("the page box jumps back to the cover", 0, pdf.getPdfHelper().getViewPager().getCurrentItem());
    }

    @Test
    public void imagePageViewShowsPageImagesThumbnailsAndZoomTiles() throws Exception {
        // With the flag off, the page-view button starts PageViewBase, which shows page images
        // instead of rendering PDFs.
        VarsBase.usePDFControlIfCan = false;
        IssueListSwipeBase list = openIssueList();
        list.findViewById(R.string.btnPageViewId).performClick();
        PageView view = next(list, PageViewBase.class).getPageView();
        // imageTiles is private, so it is read by reflection. tiles is the live list, so the polls
        // below see tiles as they load.
        Field field = PageView.class.getDeclaredField("imageTiles");
        field.setAccessible(true);
        List<?> tiles = (List<?>) field.get(view);
        // the shown page and its neighbours, as whole-page images sized to the screen
        waitFor(() -> tiles.stream().filter(t -> ((ImageTile) t).IsBitmapLoaded()).count() >= 3);
        ImageTile[] thumbs = new ImageTile[2];
        // The thumbnail for frame 1 has to load as well.
        waitFor(() -> view.getThumbsForFrame(1, true, thumbs) && thumbs[0].IsBitmapLoaded());
        tap(view, 160, 235, 2); // a double tap off the boxes zooms in: the zoomed page comes as 256x256 tiles
        // More than 10 loaded tiles only happens once zoom tiles arrive on top of the three page
        // images.
        waitFor(() -> tiles.stream().filter(t -> ((ImageTile) t).IsBitmapLoaded()).count() > 10);
    }
}
