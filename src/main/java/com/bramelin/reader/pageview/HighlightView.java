/*
 * Draws half-transparent black boxes over a rendered PDF page or two-page spread to mark where a
 * search keyword was found. The page renderer calls onFinishRender with its transform matrix and
 * laid-out size. If the shared click holder says the page was opened from a search result, and
 * that result's PDF is one of the pages shown, a background task asks the server for highlight
 * coordinates for both page ids and the keyword. The JSON reply becomes rectangles in unscaled
 * render space, and each draw maps them through the renderer's matrix, so gesture callbacks only
 * need to redraw. In search mode the progress bar is hidden by whichever finishes last: the page
 * image or the highlight request.
 */
package com.bramelin.reader.pageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.SearchClickHolder;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighlightView extends View implements PDFViewListener {
    private ReaderLibApplicationBase app;
    /**
     * Paint shared by every box; only the two-argument constructor gives it its colour.
     */
    private Paint p = new Paint();
    /**
     * Boxes in the unscaled w-by-h space passed to onFinishRender; cleared and rebuilt each time
     * highlights are parsed.
     */
    private ArrayList<RectF> boxesPosition = new ArrayList<RectF>();
	private JSONArray printPageHighlightsArray;
	/**
	 * Replaced by the renderer's matrix reference in onFinishRender, so onDraw maps through
	 * whatever state that object holds at draw time.
	 */
	private Matrix matrix = new Matrix();
    private int origHeight = 0;
    private int origWidth = 0;
    private boolean showHighlights = false;
    /**
     * An empty string means no page on that side; both ids non-empty makes prepareRectFList lay
     * boxes out as a two-page spread.
     */
    private String leftPrintPageId = "";
    private String rightPrintPageId = "";
    private String keyword = "";
    private ContentPDF leftPdfContent;
    private ContentPDF rightPdfContent;
    private ProgressBar progressBar;

    public final static String TAG = HighlightView.class.getSimpleName();

    public HighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        p.setARGB(127, 0, 0, 0); // semi-transparent black

        app = ReaderLibApplicationBase.getInstance();
    }

    public HighlightView(Context context) {
        super(context);
    }


    /**
     * Must run before onFinishRender; with both pages null no page can match the search result, so
     * no highlights are fetched.
     */
    public void initHighlights(ContentPDF leftPdfContent, ContentPDF rightPdfContent) {
        this.leftPdfContent = leftPdfContent;
        this.rightPdfContent = rightPdfContent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each stored box is mapped into the scratch newRectF and drawn, so the boxes follow zoom
        // and pan without being recomputed.
        for(RectF rect : boxesPosition){
            matrix.mapRect(newRectF, rect);
            canvas.drawRect(newRectF, p);
        }
    }

    /**
     * Scratch rectangle reused by every onDraw iteration, so drawing allocates nothing.
     */
    RectF newRectF = new RectF();
    @Override
    public void onScale(ScaleGestureDetector detector) {

        invalidate();
    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                         float distanceY) {
        invalidate();

    }

    @Override
    public void onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
        invalidate();
    }

    @Override
    public void onFinishRender(Matrix matrix, int w, int h) {
        final ClickHolder clickHolder = app.clickHolder;
        final SearchClickHolder clickHolderSearch = app.clickHolderSearch;
        // open operation 6: opened from a search result
        if (clickHolder != null && clickHolder.getOpenOperation() == ClickHolder.OPEN_SEARCH_PRINT_PAGE_CONTENT) {
            origWidth = w;
            origHeight = h;
            this.matrix = matrix;
            // Reset so ids and the show flag from a previous render never carry over.
            leftPrintPageId = "";
            rightPrintPageId = "";
            showHighlights = false;
            // Matches by id against either side; for example, a search hit on the right page of a
            // spread still turns highlights on.
            if(leftPdfContent != null && leftPdfContent.getID().equals(clickHolder.getPdfToOpen().getID())) {
                showHighlights = true;
            } else if(rightPdfContent != null && rightPdfContent.getID().equals(clickHolder.getPdfToOpen().getID())) {
                showHighlights = true;
            }
            if(showHighlights) {
                // Both shown page ids are sent, so one request returns boxes for the whole spread.
                if (leftPdfContent != null) {
                    leftPrintPageId = leftPdfContent.getID();
                }
                if (rightPdfContent != null) {
                    rightPrintPageId = rightPdfContent.getID();
                }
                keyword = clickHolderSearch.getKeyword();
                // Starting the task from the view's message queue defers it, and showHighlights is
                // read again in case a later render cleared it in the meantime.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(showHighlights) {
                            new GetHighlightsAsyncTask(leftPrintPageId, rightPrintPageId).execute(keyword);
                        }
                    }
                });
            } else {
                // No shown page matches, so there is nothing to wait for and the bar is hidden at
                // once.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * With imageLoaded, lets hideProgressBar and onPostExecute agree that the second of them to
     * run hides the bar.
     */
    private boolean highlightsLoaded = false;
    private boolean imageLoaded = false;
    @Override
    public void hideProgressBar() {
        imageLoaded = true;
        // Outside search mode no highlights are expected, so the bar is hidden as soon as the
        // image is ready.
        if (app.clickHolder != null && app.clickHolder.getOpenOperation() == ClickHolder.OPEN_SEARCH_PRINT_PAGE_CONTENT) {
            if (highlightsLoaded) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The request runs in doInBackground; onPostExecute runs on the UI thread, so it may change
     * view fields and call invalidate.
     */
    private class GetHighlightsAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * The task keeps the ids it was created with, even if the view's fields change while the
         * request runs.
         */
        private String leftPrintPageId = "";
        private String rightPrintPageId = "";

        GetHighlightsAsyncTask(String leftId,String rightId) {
            this.leftPrintPageId = leftId;
            this.rightPrintPageId = rightId;
        }
        @Override
        protected String doInBackground(String... s) {
            // The keyword arrives as the first execute argument.
            return HttpConnection.getHighlightCoordinates(leftPrintPageId, rightPrintPageId, s[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects an object with a PrintPageHighlights array; a parse or layout error is
                // logged and the view is still redrawn by later gestures.
                JSONObject obj = new JSONObject(result);
                printPageHighlightsArray = obj.getJSONArray("PrintPageHighlights");
                prepareRectFList();
                invalidate();
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
            } finally {
                // Runs on success and on failure, but hides the bar only if the image has already
                // reported; otherwise hideProgressBar decides.
                if (imageLoaded) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Turns the fractional highlight positions into pixel boxes in render space, letterboxing each
     * page inside its half of a spread.
     */
    public void prepareRectFList() {
        try {
            boxesPosition.clear();
            float w = this.origWidth;
            float h = this.origHeight;
            float offsetX = 0;
            float offsetY = 0;
            boolean twoPagesView = !("".equals(leftPrintPageId) || "".equals(rightPrintPageId));
            // A single page uses the full area with no offsets; a spread gives each page half the
            // width.
            if (twoPagesView) {
                w /= 2;
                // Uses the left page's aspect for both pages. Example: w=1000→500, h=800 and an
                // image of 1000x1500: 1.6 > 1.5, so offsetY=(800-750)/2=25 and h=750.
                if ((h / w) > ((float) leftPdfContent.getImageHeight() / leftPdfContent.getImageWidth())) {
                    offsetY = (int) ((h - (w / leftPdfContent.getImageWidth() * leftPdfContent.getImageHeight())) / 2);
                    h = h - 2 * offsetY;
                } else {
                    // Example: w=500, h=600, image 1000x1500: offsetX=500-400=100 and w=400, so
                    // the page is pushed right inside its half.
                    offsetX = w - (leftPdfContent.getImageWidth() * h / leftPdfContent.getImageHeight());
                    w = w - offsetX;
                }
            }

            // An empty array adds no boxes but still marks the highlights as loaded.
            if (printPageHighlightsArray.length() > 0) {
                for (int i = 0; i < printPageHighlightsArray.length(); i++) {

                    JSONObject singlePrintPage = printPageHighlightsArray.getJSONObject(i);
                    JSONArray positionArray = singlePrintPage.getJSONArray("HighlightPosition");
                    String printPageId = singlePrintPage.getString("PrintPageId");

                    // Only right-page boxes are shifted by one page width; left and single-page
                    // boxes keep their position.
                    boolean rightPage = (twoPagesView && rightPrintPageId.equals(printPageId));

                    for (int j = 0; j < positionArray.length(); j++) {
                        JSONObject highlight = positionArray.getJSONObject(j);
                        RectF highlightRectF = getRectFForBox(rightPage, offsetY, offsetX, w, h, highlight);
                        boxesPosition.add(highlightRectF);
                    }
                }
            }
            // Not reached when an exception is thrown, so a failed parse leaves highlightsLoaded
            // unchanged.
            highlightsLoaded = true;
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }
    /**
     * X, Y, Width and Height are scaled by the page size. Example with w=400, h=600, offsetX=100,
     * offsetY=0, right page, X=0.1, Y=0.2, Width=0.5, Height=0.1: the box is (540,120,740,180).
     */
    private RectF getRectFForBox(boolean rightPage, float offsetY, float offsetX, float w, float h, JSONObject highlight) throws JSONException {
        float x = (float)highlight.getDouble("X");
        float y = (float)highlight.getDouble("Y");
        float width = (float)highlight.getDouble("Width");
        float height = (float)highlight.getDouble("Height");
        float xPixels = x * w + offsetX;
        if (rightPage) {
            xPixels = xPixels + w;
        }
        float yPixels = y * h + offsetY;
        float Width = width * w;
        float Height = height * h;
        return new RectF(xPixels, yPixels, xPixels + Width, yPixels + Height);
    }

    /**
     * Must be set before any render or image callback, since those paths call setVisibility on it.
     */
    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }

}
