/*
 * Robolectric tests for the media boxes on the sample issue's second print page. They reuse
 * PrintPageTest's helpers to open the PDF view, find a rendered page and tap a box at its mapped
 * centre. Each test opens the second page first, taps an image, audio or video box, and checks the
 * screen, player or view it leads to. The audio test also sets the static analytics flag and
 * drives pause and resume through the activity's Instrumentation. The video test relies on turning
 * the page away and back to show that autoplay happens only once.
 */
package com.bramelin.reader;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bramelin.reader.application.GalleryActivityBase;
import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GalleryElementImage;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.ui.parts.GalleryView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.bramelin.reader.PrintPageTest.openPdfView;
import static com.bramelin.reader.PrintPageTest.page;
import static com.bramelin.reader.PrintPageTest.tapBox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gallery, audio, video, from the boxes of the sample issue's second print page. */
public class MediaTest extends AppTest {

    /**
     * Index 1 is the second page. The next button turns the pager, and waitFor blocks until
     * page(pdf, 1) returns a view with a rendered drawable. The method takes an AppTest so other
     * test classes can reuse it with their own instance.
     */
    static PDFViewBase openSecondPage(AppTest test) throws Exception {
        PDFViewBase pdf = openPdfView(test);
        pdf.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        waitFor(() -> page(pdf, 1) != null);
        return pdf;
    }

    /** Taps the image box of the second print page and starts the gallery it opens. */
    private GalleryActivityBase openGallery() throws Exception {
        PDFViewBase pdf = openSecondPage(this);
        // The last argument is the tap count, so 2 sends a double tap on the image box.
        tapBox(pdf, 1, ContentType.image, 2);
        GalleryActivityBase gallery = next(pdf, GalleryActivityBase.class);
        return gallery;
    }

    @Test
    public void imageBoxOpensTheArticleGalleryWithCaptions() throws Exception {
        GalleryActivityBase gallery = openGallery();
        // The caption and name views are looked up by R.string constants, which this screen uses
        // as view ids.
        WebView caption = gallery.findViewById(R.string.galleryCaptionView_ItemCaptionId);
        // The caption WebView gets its data only after the screen appears, so the test waits for
        // it. Checking endsWith tolerates any markup placed before the caption text.
        waitFor(() -> shadowOf(caption).getLastLoadData() != null);
        assertEquals("Desk", ((TextView) gallery.findViewById(R.string.galleryCaptionView_ItemNameId)).getText().toString());
        assertTrue(shadowOf(caption).getLastLoadData().data.endsWith("The newsroom desk"));
    }

    @Test
    public void galleryWithAThumbnailNamesTheImageShown() throws Exception {
        GalleryActivityBase gallery = openGallery();
        GalleryView view = gallery.findViewById(R.string.galleryViewId);
        // mGallery is filled in after the view exists, so the test waits before editing its item
        // list.
        waitFor(() -> view.mGallery != null);
        GalleryElementImage thumb = new GalleryElementImage();
        thumb.setName("thumb_Desk");
        thumb.setCaption("");
        // A thumb_-named item with an empty caption is put at the front, and only then is index 1
        // selected. The name that appears must be "Press".
        view.mGallery.getItems().add(0, thumb);
        view.setCurrentPageIndex(1);
        assertEquals("Press", ((TextView) gallery.findViewById(R.string.galleryCaptionView_ItemNameId)).getText().toString());
    }

    @Test
    public void audioBoxPlaysTheAudio() throws Exception {
        // Every data source reports a 3000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can prepare and play whatever file the box points to.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the device plays any mp3
        PDFViewBase pdf = openSecondPage(this);
        waitFor(() -> app.dynamicConfigFile.isDownloaded());
        // Analytics is switched on before the tap so the Link_Audio event is logged under
        // ANALYTICS_TAG.
        VarsBase.googleAnalyticsEnabled = true;
        tapBox(pdf, 1, ContentType.externalAudio, 1);
        AudioPlayerView player = app.sharedAudioPlayerView;
        waitFor(player::isPlaying);
        assertEquals("Gulls", ((TextView) player.findViewById(R.id.audioPlayer_Title)).getText().toString());
        waitFor(() -> ShadowLog.getLogsForTag("ANALYTICS_TAG").stream().anyMatch(l -> l.msg.contains("action: Link_Audio")));
        // Activity's private mInstrumentation field is read by reflection so onPause and onResume
        // can be called directly on the running screen.
        Instrumentation instrumentation = ReflectionHelpers.getField(pdf, "mInstrumentation");
        instrumentation.callActivityOnPause(pdf);
        assertFalse("the audio pauses with the screen", player.isPlaying());
        instrumentation.callActivityOnResume(pdf);
        assertTrue("and plays on when it resumes", player.isPlaying());
    }

    @Test
    public void videoBoxAutoplaysOnceAndPlaysTheMp4InItsBoxWhenTapped() throws Exception {
        PDFViewBase pdf = openSecondPage(this);
        List<VideoPlayer> players = pdf.getPdfHelper().sharedVideoPlayers;
        // Right after the turn, only the autoplay video is present, so the shared list holds
        // exactly one player.
        waitFor(() -> players.size() == 1);
        VideoView video = (VideoView) players.get(0).surfaceView;
        assertEquals("http://localhost:8765/media/demo/harbour.mp4", shadowOf(video).getVideoURIString());
        // The player's container is the third child (index 2) of the window's content root, above
        // the page.
        assertEquals(players.get(0).containerLayout, ((ViewGroup) pdf.findViewById(android.R.id.content)).getChildAt(2));
        // boxCenter gives the box's centre in page-view pixels, the same space as the video's
        // margins, so the containment check compares like with like.
        float[] box = PrintPageTest.boxCenter(pdf, 1, ContentType.externalVideo);
        ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) video.getLayoutParams();
        assertTrue("after the page turn the autoplay video stands on its box", at.leftMargin < box[0] && box[0] < at.leftMargin + at.width
                && at.topMargin < box[1] && box[1] < at.topMargin + at.height);
        // Turning back and then forward shows the page again. The shared player list is then
        // empty, which shows that autoplay did not run a second time.
        pdf.findViewById(R.string.pageViewTopBar_ButtonPrevId).performClick();
        pdf.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        waitFor(() -> page(pdf, 1) != null);
        assertEquals("autoplay runs once", 0, players.size());
        // The page is drawn into a 320x470 bitmap, and the shadow records each matrix-transformed
        // draw in its description. Splitting on "transformed by Matrix" gives one more piece than
        // there are draws, so 3 pieces mean two icons, one per media box.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        page(pdf, 1).draw(new Canvas(screen));
        assertEquals("audio and video icons drawn on their boxes", 3, shadowOf(screen).getDescription().split("transformed by Matrix").length);
        tapBox(pdf, 1, ContentType.externalVideo, 1);
        video = (VideoView) players.get(0).surfaceView;
        assertEquals("http://localhost:8765/media/demo/harbour.mp4", shadowOf(video).getVideoURIString());
        // Two taps at (10, 10) in the video's own coordinates, 100 ms apart, make up the double
        // tap.
        PrintPageTest.tap(video, 10, 10, 2);
        assertTrue("a double tap plays it full screen", app.isFullscreen && players.get(0).isFullscreen());
        // Back only leaves full screen here; the activity is not finishing.
        pdf.onBackPressed();
        assertTrue("back leaves full screen only", !app.isFullscreen && !pdf.isFinishing());
    }
}
