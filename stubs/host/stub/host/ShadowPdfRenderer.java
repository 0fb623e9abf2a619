// Stand-in for Android's PdfRenderer (native PDFium, which Robolectric lacks): a shadow that renders with Apache PDFBox
// in plain Java. Registered in robolectric.properties (shadows=), so tests and the start command use it alike.
package stub.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // the descriptor stays the caller's to close, as with the real renderer
        doc = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
    }

    @Implementation
    protected void close() throws IOException {
        doc.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        ShadowPdfRenderer renderer;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
            this.renderer = Shadow.extract(owner);
            this.index = index;
        }

        PDRectangle box() {
            return renderer.doc.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /** Renders into the clip (whole bitmap without one), the page fitted to the clip (the app passes no transform). */
        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) throws IOException {
            Rect r = clip != null ? clip : new Rect(0, 0, dest.getWidth(), dest.getHeight());
            BufferedImage image = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_ARGB);
            int[] pixels = new int[r.width() * r.height()];
            dest.getPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height());
            image.setRGB(0, 0, r.width(), r.height(), pixels, 0, r.width());
            Graphics2D g = image.createGraphics();
            g.setBackground(Color.WHITE); // PDFBox clears the page area with it
            new PDFRenderer(renderer.doc).renderPageToGraphics(index, g, r.width() / box().getWidth(), r.height() / box().getHeight());
            g.dispose();
            image.getRGB(0, 0, r.width(), r.height(), pixels, 0, r.width());
            dest.setPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height());
        }

        @Implementation
        protected void close() {
        }
    }
}
