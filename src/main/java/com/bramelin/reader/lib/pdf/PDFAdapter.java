/*
 * Supplies a ViewPager with one inflated page view per position and hands the actual rendering to
 * a shared PDFHelper. For each position it wires a PDFView, a progress bar and a HighlightView
 * together, looks up the page's ContentPDF in the current issue's available-only page list, and
 * asks the helper to render it. In landscape, each position after the first shows a two-page
 * spread. getItemPosition always returns POSITION_NONE, so each notifyDataSetChanged makes the
 * pager recreate every page view.
 */
package com.bramelin.reader.lib.pdf;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PDFViewBaseWithoutActivity;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.pageview.HighlightView;
import com.bramelin.reader.pageview.PDFView;

public class PDFAdapter extends PagerAdapter {

    public static final String TAG = "PDFAdapter";
    private Context context;
    private ReaderLibApplicationBase app;
    private PDFHelper pdfHelper;


    /**
     * The helper comes from pdfViewBaseWithoutActivity when that argument is non-null. Otherwise
     * the context itself must be a PDFViewBase, or the cast fails.
     */
    public PDFAdapter(Context context, PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity) {
        this.context = context;

        app = ReaderLibApplicationBase.getInstance();
        if(pdfViewBaseWithoutActivity != null) {
            this.pdfHelper = pdfViewBaseWithoutActivity.getPdfHelper();
        } else {
            this.pdfHelper = ((PDFViewBase) this.context).getPdfHelper();
        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            ((ViewPager) container).removeView((View) object);
        } catch (Exception e) {
            Log.e(TAG, "Error: "+e.getMessage());
        }
    }

    @Override
    public int getCount() {
        // The page count is entirely determined by the helper's size.
        return pdfHelper.getSize();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = (LayoutInflater.from(context)).inflate(R.layout.pdfpage, container, false);
        PDFView imageView = view.findViewById(R.id.image);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        HighlightView highlightView = view.findViewById(R.id.highlightLayer);
        try {
            // Stays empty when no page matches the position, and that empty value is then used for
            // the view tag and for removeIfExist.
            String localPathToShow = "";
            imageView.setPdfHelper(pdfHelper);
            imageView.setProgressBar(progressBar);
            // The highlight layer listens to the page view and shares its progress bar.
            imageView.registerListener(highlightView);
            highlightView.setProgressBar(progressBar);
            int orientationMode = pdfHelper.getCurrentOrientation();
            // Position 0 is excluded here, so in landscape the first page is handled by the
            // single-page branch.
            if(orientationMode == Configuration.ORIENTATION_LANDSCAPE && (0 < position && position < pdfHelper.getSize())) {
                // In landscape each position shows two pages
                int positionToReal = position * 2 - 1;
                ContentPDF rightContentPdf = null;
                // Bounds check against the available-only list. If it fails, nothing is rendered,
                // but the view is still added with an empty tag.
                if(positionToReal < app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() && positionToReal >= 0) {
                    imageView.setCurrentPage(positionToReal);
                    final ContentPDF contentPdf = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(positionToReal);
                    // The right page is used only when one exists after the left. For the last
                    // page, rightContentPdf stays null and the highlights cover one side.
                    if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > positionToReal + 1) {
                        rightContentPdf = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(positionToReal + 1);
                    }
                    localPathToShow = contentPdf.getLocalFilePath();
                    imageView.setTag(localPathToShow);
                    // Passing false requests a spread, and setPdfPage can still force a single
                    // page for the first or last page.
                    pdfHelper.setPdfPage(positionToReal, imageView, false);
                    // Records the helper's current page and the one after it as the two visible
                    // page numbers.
                    pdfHelper.setPageNumber(new int[]{pdfHelper.getCurrentPage(), pdfHelper.getCurrentPage() + 1});
                    highlightView.initHighlights(contentPdf, rightContentPdf);
                }
                view.setTag(localPathToShow);
            } else if(0 <= position && position < pdfHelper.getSize()) {
                imageView.setCurrentPage(position);
                final ContentPDF contentPdf = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position);
                localPathToShow = contentPdf.getLocalFilePath();
                imageView.setTag(localPathToShow);
                highlightView.initHighlights(contentPdf, null);
                // Passing true asks for a single-page render.
                pdfHelper.setPdfPage(position, imageView, true);
                pdfHelper.setPageNumber(new int[]{pdfHelper.getCurrentPage()});
                view.setTag(localPathToShow);
            }
            // Called whichever branch ran, using the path chosen above.
            pdfHelper.removeIfExist(localPathToShow);
            ((ViewPager) container).addView(view);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The key object from instantiateItem is the view itself, so identity comparison is
        // enough.
        return view == ((View) o);
    }
}
