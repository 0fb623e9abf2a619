/*
 * Turns issue PDF pages into bitmaps for PDFView, in the order setPdfPage, executeLoadingPage,
 * then getBitmapFromPDF. setPdfPage decides between a single page and a two-page spread, then
 * resolves each page's local file or starts its download. executeLoadingPage renders on the
 * application executor and posts the finished bitmap to an ImageHandler on the main looper.
 * getBitmapFromPDF opens a file and renders its first page, either as a standalone portrait bitmap
 * or into one half of a shared white bitmap sized to the screen. Screen dimensions are read once,
 * in the constructor, and every later size calculation uses them.
 */
package com.bramelin.reader.lib.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PDFViewBaseWithoutActivity;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.ImageHandler;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.pageview.PDFView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class PDFWorker {

    public final static String TAG = "PDFWorker";

    private int deviceWidth;
    private int deviceHeight;
    private Context context;
    private PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity;
    private ReaderLibApplicationBase app;
    private ReentrantReadWriteLock mLockPDF;
    private ReentrantReadWriteLock secLockPDF;


    /**
     * Package-private, so subclasses must live in this package. The display size captured here is
     * not refreshed afterwards.
     */
    PDFWorker(Context context, PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity) {
        this.context = context;
        this.pdfViewBaseWithoutActivity = pdfViewBaseWithoutActivity;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        deviceWidth = size.x;
        deviceHeight = size.y;
        app = ReaderLibApplicationBase.getInstance();
        mLockPDF = new ReentrantReadWriteLock();
        secLockPDF = new ReentrantReadWriteLock();
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    /**
     * A position of -1 is ignored. The left page is taken from the paid-inclusive list, while
     * range checks use the available-only list. Rendering starts only when at least one side has a
     * local path, so if both files are still missing this call only triggers their downloads.
     */
    public  void setPdfPage(int position, final PDFView imageView, final boolean isOnePage) {
        if (position == -1) {
            return;
        }
        final boolean isOnePageFinal;
        // First and last pages are always shown alone
        if(position == 0 || position == app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() -1) {
            isOnePageFinal = true;
        } else {
            isOnePageFinal = isOnePage;
        }
        String urlLeft = "";
        String urlRight = "";
        ContentPDF contentPdfLeft;
        ContentPDF contentPdfRight = null;

        contentPdfLeft = app.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().get(position);
        contentPdfLeft.setLeftPage(true);
        urlLeft = getPathOrStartDownload(contentPdfLeft, position);
        // A right page is added only for an interior position that has a following available page
        // and is not in single-page mode.
        if(app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > position + 1 && position > 0 && !isOnePageFinal) {
            contentPdfRight = app.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().get(position + 1);
            urlRight = getPathOrStartDownload(contentPdfRight, position + 1);
        }

        if((urlLeft != null && !urlLeft.isEmpty()) || (urlRight != null && !urlRight.isEmpty())) {
            // A missing right page counts as unavailable, so only the left half is drawn.
            executeLoadingPage(imageView, urlLeft, urlRight, isOnePageFinal, contentPdfLeft.isAvailable(), contentPdfRight != null ? contentPdfRight.isAvailable() : false);
        }
    }

    @Nullable
    private String getPathOrStartDownload(ContentPDF contentPdfLeft, int uiPosition) {
        String urlLeft=null;
        File file = new File(contentPdfLeft.getLocalFilePath());
        if (!file.exists() ) {
            if( contentPdfLeft.needsDownload()){
                Log.d(TAG, "Start download left:" + contentPdfLeft.getLocalFilePath());
                if (pdfViewBaseWithoutActivity != null) {
                    contentPdfLeft.startLoadingWithDisplayTarget(pdfViewBaseWithoutActivity);
                } else {
                    contentPdfLeft.startLoadingWithDisplayTarget(((PDFViewBase) context));
                }
            }
        } else {
            ContentPDF pdf = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(uiPosition);
            urlLeft = pdf.getLocalFilePath();
        }
        return urlLeft;
    }

    private void executeLoadingPage(final PDFView imageView, final String urlLeft, final String urlRight, final boolean isOnePage, final Boolean isAvailableLeft, final Boolean isAvailableRight) {
        app.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageHandler imageHandler = new ImageHandler(Looper.getMainLooper());
                    Bitmap bitmap = null;
                    // The left render receives null and so creates a fresh bitmap. The right
                    // render then draws into that same bitmap, or creates its own if the left page
                    // was skipped.
                    if(isAvailableLeft) {
                        bitmap = getBitmapFromPDF(null, urlLeft, true, isOnePage, 0f, 0f, 1f, 1f);
                    }
                    if(isAvailableRight) {
                        bitmap = getBitmapFromPDF(bitmap, urlRight, false, isOnePage, 0f, 0f, 1f, 1f);
                    }
                    // The bitmap, which may be null, is passed to the main thread under the key
                    // "image", and the handler is bound to the target view first.
                    imageHandler.initPath(imageView);
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("image", bitmap);
                    message.setData(bundle);
                    imageHandler.sendMessage(message);

                } catch (Exception ex) {
                    Log.e(TAG, "Error: " + ex.getMessage() + " urlLeft: " + urlLeft + " urlRight: " + urlRight);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The synchronized modifier serialises renders on this instance, and the read lock on
     * secLockPDF is held for the whole call. An empty url or a missing or unreadable file returns
     * the incoming bitmap unchanged. Any exception returns null and discards that bitmap. Only
     * page 0 of each file is rendered. xTransaction and yTransaction scale the device size, and
     * the callers shown pass 1f.
     */
    public synchronized Bitmap getBitmapFromPDF(Bitmap bitmapLeft, String url, boolean isLeft, boolean isOnePage, float width, float height, float xTransaction, float yTransaction) {
        ReentrantReadWriteLock.ReadLock rl = secLockPDF.readLock();
        PdfRenderer.Page page = null;
        PdfRenderer pdfRenderer = null;
        ParcelFileDescriptor mFileDescriptor = null;
        try {
            rl.lock();
            File file;
            if (url != null && !url.isEmpty()) {
                file = new File(url);
                if (file.exists() && file.canRead()) {
                    mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } else {
                    Log.e(TAG, "Left PDF file is not exist");
                    return bitmapLeft;
                }
            } else {
                return bitmapLeft;
            }
            pdfRenderer = new PdfRenderer(mFileDescriptor);
            page = pdfRenderer.openPage(0);
            if (isOnePage) {
                bitmapLeft = getPortraitBitmap(xTransaction, yTransaction, page);
            } else {
                bitmapLeft = getLandscapeBitmap(bitmapLeft, isLeft, xTransaction, yTransaction, page);
            }
            mFileDescriptor.close();
        } catch (FileNotFoundException ex) {
            Log.d(TAG, "Error: " + ex.getMessage() + " url: " + url);
            bitmapLeft = null;
        } catch (IllegalStateException ex) {
            Log.d(TAG, "Error: " + ex.getMessage() + " url: " + url);
            bitmapLeft = null;
        } catch(IllegalArgumentException ex){
            Log.e(TAG, "Error: " + ex.getMessage() + " url: " + url);
            bitmapLeft = null;
        } catch (IOException ex) {
            Log.d(TAG, "Error: " + ex.getMessage() + " url: " + url);
            bitmapLeft = null;
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getMessage() + " url: " + url);
            bitmapLeft = null;
        } finally {
            if (page != null) {
                page.close();
            }
            // The descriptor is closed here only when no renderer was created.
            if (pdfRenderer != null) {
                pdfRenderer.close();
            } else if (mFileDescriptor != null) {
                try {
                    mFileDescriptor.close();
                } catch (IOException ex) {
                    Log.d(TAG, "Error: " + ex.getMessage() + " url: " + url);
                }
            }
            rl.unlock();
        }

        return bitmapLeft;
    }

    @NonNull
    private Bitmap getLandscapeBitmap(Bitmap bitmapLeft, boolean isLeft, float xTransaction, float yTransaction, PdfRenderer.Page page) {
        Matrix m = new Matrix();
        Rect sourceRect;
        float pageWidth = page.getWidth();
        float pageHeight = page.getHeight();
        float deviceHeight1 = deviceHeight * yTransaction;
        float deviceWidth1 = deviceWidth * xTransaction;
        if(bitmapLeft == null) {
            bitmapLeft = Bitmap.createBitmap((int) deviceWidth1, (int) deviceHeight1, Bitmap.Config.ARGB_8888);
            bitmapLeft.eraseColor(Color.WHITE);
        }
        // Each page takes half of the bitmap width
        float pvPDFHalfDeviceWidth = deviceWidth1 / 2;
        if(deviceHeight1 / pvPDFHalfDeviceWidth > pageHeight / pageWidth) {
            // For a 2000x1200 target and an 800x600 page: 1200/1000 > 0.75, so diff = (1200 - 750)
            // / 2 = 225, and the clip is rows 225 to 975.
            int diff = (int) ((deviceHeight1 - pvPDFHalfDeviceWidth / pageWidth * pageHeight) / 2);
            if(isLeft) {
                sourceRect = new Rect(0, diff, (int) pvPDFHalfDeviceWidth, (int) deviceHeight1 - diff);
            } else {
                sourceRect = new Rect((int) pvPDFHalfDeviceWidth, diff, (int) deviceWidth1, (int) deviceHeight1 - diff);
            }
        } else {
            // For a 2000x1200 target and a 600x800 page: 1.2 < 1.333, so diff = 1000 - 900 = 100.
            // The left clip is 100 to 1000 and the right clip is 1000 to 1900.
            int diff = (int) (pvPDFHalfDeviceWidth - deviceHeight1 / pageHeight * pageWidth);
            if(isLeft) {
                sourceRect = new Rect(diff, 0, (int) pvPDFHalfDeviceWidth, (int) deviceHeight1);
            } else {
                sourceRect = new Rect((int) pvPDFHalfDeviceWidth, 0, (int) deviceWidth1 - diff, (int) deviceHeight1);
            }

        }

        // sourceRect is passed as the destination clip, the area of the bitmap that this page
        // draws into.
        page.render(bitmapLeft, sourceRect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return bitmapLeft;
    }

    @NonNull
    private Bitmap getPortraitBitmap(float xTransaction, float yTransaction, PdfRenderer.Page page) {
        Matrix m;
        float aspectRatio = ((float) page.getWidth() / (float) page.getHeight());
        Bitmap bitmapLeft = Bitmap.createBitmap((int) (aspectRatio * deviceHeight * xTransaction), (int) (deviceHeight * yTransaction), Bitmap.Config.ARGB_8888);
        bitmapLeft.eraseColor(Color.WHITE);
        m = new Matrix();
        page.render(bitmapLeft, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return bitmapLeft;
    }

}
