/*
 * Converts an article's XHTML into the HTML shown in the app's web view, and registers the media
 * the article refers to. Parse walks the pull-parser events once. It rewrites the custom bramelin:
 * elements (video, audio, gallery, comments, assets) and the img, a, head, table, link and script
 * elements into output markup. Each link is stored in the article's ArticleLinks map under a
 * generated internal href, so a tap on that href can be resolved later. Images, templates,
 * stylesheets and user photos are queued for download on the article, and the two sizing helpers
 * choose the image tile sizes requested. Three maps carry per-tag markup from a start tag to its
 * end tag, and at END_DOCUMENT the HTML and comment markup are stored on the article.
 */
package com.bramelin.reader.lib.repository;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentCssStyleSheet;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentOther;
import com.bramelin.reader.lib.model.ContentTemplate;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.GalleryElementImage;
import com.bramelin.reader.lib.model.ImageStyleFromCSSNamingConvention;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.webview.HtmlBoxesFinderHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ArticleParser {
    static final String TAG = "ArticleParser";

    /**
     * Sizes an image whose class gives no size, in the same units as availableWidth. With the
     * first flag set, the width is 22% of a screen width: the real screen size's height when
     * isLandscape, else the portrait app width, so 1080 gives 237. Otherwise a wide image (wider
     * than availableWidth with an aspect ratio above 1.5) takes the full width and any other image
     * takes half: 1200x600 in 360 gives 360x180, and 800x800 gives 180x180. The height keeps the
     * aspect ratio with integer division.
     */
    static private Size calculateWidthAndHeightForNotCssClass(boolean forDownloadedPdf, int scaledWidth, int scaledHeight, int availableWidth, boolean isLandscape)
    {
        int tempNewWidth;
        int tempNewHeight;
        if (forDownloadedPdf)
        {
            Size screenSize = Util.getRealScreenSize(ReaderLibApplicationBase.getInstance());
            float screenWidth;
            if (isLandscape)
            {
                screenWidth = screenSize.height;
            }
            else
            {
                screenWidth = ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait().width;
            }
            tempNewWidth = (int) (screenWidth * 0.22);
            // Guards the division below. An unknown source dimension leaves the height 0, and
            // Parse then writes only a width into the style.
            if (scaledHeight == 0 || scaledWidth == 0)
            {
                tempNewHeight = 0;
            }
            else
            {
                tempNewHeight = scaledHeight * tempNewWidth / scaledWidth;
            }
        }
        else
        {
            // With no usable source size the image still gets half the available width, so it
            // stays visible at a known width.
            if (scaledHeight == 0 || scaledWidth == 0)
            {
                tempNewWidth = availableWidth / 2;
                tempNewHeight = 0;
            }
            else
            {
                if ( scaledWidth > availableWidth && scaledWidth/(float)scaledHeight > 1.5)
                {
                    tempNewWidth = availableWidth;
                }
                else
                {
                    tempNewWidth = availableWidth/2;
                }
                tempNewHeight = scaledHeight * tempNewWidth / scaledWidth;
            }
        }return new Size(tempNewWidth, tempNewHeight);
    }

    /**
     * Reads the size a CSS class name implies, using the class's opposite dimensions when inTable
     * is true. When both are given they are used as they are. When only one is given, the other
     * follows the source aspect ratio: width 300 with a 1200x800 source gives height 200, and a
     * zero source dimension gives 0. When neither is given the result is 0x0. Parse treats the
     * result as pixels and divides it by the display density for the CSS width.
     */
    static private Size calculateWidthAndHeightFromCssClass(ImageStyleFromCSSNamingConvention styleFromClassName, int scaledWidth, int scaledHeight, boolean inTable){

        int outputWidth = 0;
        int outputHeight = 0;

        Integer partialCssWidth = inTable ? styleFromClassName.getOppositeWidth() : styleFromClassName.getWidth();
        Integer partialCssHeight = inTable ? styleFromClassName.getOppositeHeight() : styleFromClassName.getHeight();

        if (partialCssWidth != null && partialCssHeight != null)
        {   // CSS implies both width and height
            outputWidth = partialCssWidth;
            outputHeight = partialCssHeight;
        }
        else if (partialCssWidth != null && partialCssHeight == null)
        {   // CSS implies only width - determine height
            outputWidth = partialCssWidth;
            outputHeight = scaledWidth != 0 ? (scaledHeight * outputWidth / scaledWidth) : 0;
        }
        else if (partialCssWidth == null && partialCssHeight != null)
        {   // CSS implies height - determine width
            outputHeight = partialCssHeight;
            outputWidth = scaledHeight != 0 ? (scaledWidth * outputHeight / scaledHeight) : 0;
        }

        return new Size(outputWidth, outputHeight);
    }

    /**
     * Turns HTML4 entities in a caption attribute back into characters, so &amp; becomes &, before
     * the caption is placed into the generated markup.
     */
    private String decodeCaptionHTML(String captionHTML)
    {
        return StringEscapeUtils.unescapeHtml4(captionHTML);

    }

    /**
     * Gets the tile of contentImage for the given size. The first time the article sees that tile,
     * it is queued on the article, recorded in childItemsToDownload and started loading with the
     * article as its display target. The contains check keeps a tile from being queued twice when
     * the same image and size occur again in the article. Priority is 1 while the article loads
     * for cache, else 0. The tile is returned in both cases so its local file path can go into the
     * markup.
     */
    private ContentImageTile getContentImageTile(ContentArticle contentArticle, Size size, ContentImage contentImage)
    {
        ContentImageTile tile = contentImage.getContentImageTileSize(size);
        int priority = 0;
        if (contentArticle.IsLoadingForCache() == true)
        {
            priority = 1;
        }
        if(!contentArticle.childItemsToDownload.contains(tile)) {
            contentArticle.addObjectToQueue(tile);
            contentArticle.childItemsToDownload.add(tile);
            tile.startLoadingWithDisplayTarget(contentArticle,false,priority);
        }
        return tile;
    }

    /**
     * Comment template read from socialMediaCommentTemplate.html at the first rendered comment and
     * reused by later comments and later Parse calls on this instance.
     */
    private String socialMediaCommentTemplate;

    /**
     * Decides whether bramelin:comment elements are rendered. When dynamic config is in use and
     * valid it returns the config's show-comments setting; otherwise it returns the static
     * socialMedia_Enabled flag.
     */
    private Boolean isCommentsEnabled(){
        ReaderLibApplicationBase application = ReaderLibApplicationBase.getInstance();

        Boolean isCommentsEnabled = false;

        if (VarsBase.useDynamicConfigFile
                && application.dynamicConfigFile != null
                && application.dynamicConfigFile.isValid())
        {
            isCommentsEnabled = application.dynamicConfigFile.getSocialMediaShowComments();
        } else {
            isCommentsEnabled = VarsBase.socialMedia_Enabled;
        }

        return isCommentsEnabled;
    }

    /**
     * Decides whether the social section asset is appended at the end of body. With a valid
     * dynamic config in use the result is always false; otherwise it follows socialMedia_Enabled.
     */
    private boolean isSocialEnabledInBranding(){
        boolean socialEnabled = true;
        ReaderLibApplicationBase application = ReaderLibApplicationBase.getInstance();

        if (VarsBase.useDynamicConfigFile && application.dynamicConfigFile != null && application.dynamicConfigFile.isValid())
        {
            socialEnabled = false;
        }else
        {
            socialEnabled = VarsBase.socialMedia_Enabled;
        }

        return socialEnabled;
    }

    /**
     * Values of the mediatype attribute on bramelin:video that Parse recognises. Most comparisons
     * against them ignore case, but the iframe and Brightcove checks use exact equals.
     */
    public static final String BramelinVideoUploadedMp4 = "uploadmp4";
    public static final String BramelinVideoYouTube = "youtube";
    public static final String BramelinVideoBrightcove = "brightcove";
    public static final String BramelinVideoGeneric = "generic";
    /**
     * Value of a script element's type attribute that marks the element as a template reference;
     * its data-src attribute names the template to download.
     */
    public static final String TEMPLATE_TYPE = "X-ZineGenie/Template";
    public static final String BRAMELIN_GALLERY_IMAGE_LINK = "impleregalleryimage";

    /**
     * Rewrites the markup in test for the article. As side effects it fills the article's gallery,
     * links, multimedia list, cacheable children and social comments. Handlers run in a fixed
     * order on each start tag, and a later handler may overwrite attrs or skipTag as set by an
     * earlier one. Any exception, including a malformed document, is logged and ends parsing
     * before setContentString is called.
     */
    public void Parse(ContentArticle contentArticle, String test )
    {
        try {

            // The gallery is emptied first because img handling looks images up in it, and it must
            // hold only this article's entries.
            contentArticle.getGallery().clear();

            String tagName = null;
            // replaceTags maps a source tag name to the tag written in its place; an empty string
            // means no tag is written. The entry is removed at the first matching end tag.
            // beginTags holds markup written right after a start tag, and endTags holds markup
            // written just before an end tag; each entry is used once and then removed.
            HashMap<String, String> replaceTags = new HashMap<String, String>();
            HashMap<String, String> beginTags = new HashMap<String, String>();
            HashMap<String, String> endTags = new HashMap<String, String>();
            Size currentMetrics = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplaySize();
            Size currentPortraitMetrics = ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait();
            // Scratch buffer for generated markup, reset at every start tag. Its content reaches
            // the output only through beginTags or endTags.
            StringBuilder imgTag = new StringBuilder();
            ReaderLibApplicationBase application = contentArticle.getReaderLibApplication();

            float gestorDensity = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplayMetrics().density;

            float padding = ReaderLibApplicationBase.getInstance().htmlPageMargin;
            // visibleWidth is the portrait width in density-independent units, less a margin on
            // each side. A 1080 px portrait width at density 3 gives 360, and a margin of 10
            // leaves 340. Video and image widths below are based on it.
            float realWidth = currentPortraitMetrics.width / gestorDensity;
            int visibleWidth = (int) (realWidth - padding * 2);

            contentArticle.getGallery().getItems().clear();
            contentArticle.ArticleLinks.clear();

            final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            final XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            // Namespace processing is off, so getName returns prefixed names such as
            // bramelin:video, which the handlers compare against.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(test));

            int eventType = xmlPullParser.getEventType();
            StringBuilder strBuilder = new StringBuilder();
            StringBuilder strBuilderComments = new StringBuilder();
            DownloadedContentSetManager dcsm = contentArticle.getDcsm();
            // Attributes of the current start tag, rebuilt for each tag; handlers may replace or
            // add values before they are written. Hashtable iteration order is unspecified, so the
            // written attribute order can differ from the source, and a repeated attribute name
            // keeps its last value.
            Hashtable<String, String> attrs = new Hashtable<String, String>();

            // mediaType, isVideo and the video sizes are set at a bramelin:video start tag and
            // read by the handlers for its child tags. isVideo is cleared at the video's end tag,
            // while mediaType keeps its last value until the next video.
            String mediaType = "";
            String socialMediaName = null;
            String socialMediaTime = null;
            String socialMediaLocation = null;
            String socialMediaComment = null;
            String socialMediaUser = null;
            String socialMediaUserPhoto = null;
            boolean isVideo = false;
            // socialMediaSectionAdded limits the social section to one body end.
            // socialMediaCommentsCount numbers the rendered comments so that the first one gets
            // the top divider and a hidden separator.
            boolean socialMediaSectionAdded = false;
            int socialMediaCommentsCount = 0;
            int videoWidth = 0;
            int videoHeight = 0;
            // Flags for being between the start and end of bramelin:gallery and of table. Nesting
            // is not counted, so the first closing tag clears the flag.
            boolean isInsideGalleryTag = false;
            boolean isInsideTableGridTag = false;

            // The loop is left only through the return at END_DOCUMENT or through an exception.
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        // Both buffers are cleared per start tag, so markup and attributes from
                        // the previous tag do not leak into this one.
                        imgTag.setLength(0);
                        attrs.clear();

                        for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                            attrs.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
                        }

                        tagName = xmlPullParser.getName();

                        boolean skipTag = false;

                        // A bramelin:video becomes a div whose player markup is written just
                        // before its closing tag. Its height is scaled from the videoWidth and
                        // videoHeight attributes to visibleWidth: 640x360 at width 340 gives 191.
                        // A missing or non-numeric size leaves 0 after the logged exception, which
                        // selects the 16:9 default, also 191 at width 340.
                        if (tagName.toLowerCase().equals("bramelin:video")) {
                            if (!replaceTags.containsKey("bramelin:video")) {
                                replaceTags.put("bramelin:video", "div");
                            }

                            int parsedVideoWidth = 0;
                            int parsedVideoHeight = 0;

                            try {
                                parsedVideoWidth = Integer.valueOf(attrs.get("videoWidth"));
                            } catch (Exception ex) {
                                Log.e(TAG, "Error parse: " + ex.getMessage());
                            }

                            try {
                                parsedVideoHeight = Integer.valueOf(attrs.get("videoHeight"));
                            } catch (Exception ex) {
                                Log.e(TAG, "Error parse: " + ex.getMessage());
                            }

                            if (parsedVideoWidth > 0 && parsedVideoHeight > 0) {
                                videoHeight = (int) (visibleWidth * ((float) parsedVideoHeight / parsedVideoWidth));
                            } else {
                                // no size information about the video: default to 16:9
                                videoHeight = (int) (visibleWidth / (16f / 9));
                            }

                            // When the mediatype attribute is absent, the equalsIgnoreCase calls
                            // below throw, and parsing ends through the outer catch.
                            mediaType = xmlPullParser.getAttributeValue("", "mediatype");
                            String videoCaption = xmlPullParser.getAttributeValue("", "name");
                            if (videoCaption != null)
                            {
                                videoCaption = videoCaption.toLowerCase();
                            }

                            String videoUrl = xmlPullParser.getAttributeValue("", "videoSrc");
                            // A video is kept only if its media type is enabled: the three web
                            // types need enableWebVideo, and uploaded mp4 needs enableMp4Video.
                            // Otherwise the element is dropped through an empty replacement, but
                            // its children are still processed.
                            boolean validVideo = (mediaType.equalsIgnoreCase(BramelinVideoYouTube) && VarsBase.enableWebVideo)
                                    || (mediaType.equalsIgnoreCase(BramelinVideoBrightcove) && VarsBase.enableWebVideo)
                                    || (mediaType.equalsIgnoreCase(BramelinVideoGeneric) && VarsBase.enableWebVideo)
                                    || (mediaType.equalsIgnoreCase(BramelinVideoUploadedMp4) && VarsBase.enableMp4Video);

                            if (validVideo) {
                                if (videoUrl == null && mediaType.equals(BramelinVideoYouTube))
                                {
                                    Log.e("VIDEO", "no videoSrc attribute for bramelin:video youtube!!!!");
                                }
                                // The source attributes are replaced so that the div carries only
                                // the videoWithCaption class.
                                attrs.clear();
                                attrs.put("class", "videoWithCaption");

                                if (mediaType.equals(BramelinVideoYouTube))
                                {
                                    float width = visibleWidth;
                                    // The iframe width is visibleWidth, and its height works out
                                    // to videoHeight, for example 340 by 191.
                                    imgTag.append(String.format("<iframe class=\"youtube-player\" type=\"text/html\" width=\"%d\" height=\"%d\" src=\"%s\" frameborder=\"0\"></iframe>", visibleWidth, (int) (width * (videoHeight / width)), videoUrl));
                                }

                                // The caption was lowercased above and is escaped here, so it
                                // shows as plain text under the player.
                                if (videoCaption != null && !videoCaption.trim().equalsIgnoreCase("")) {
                                    imgTag.append ("<br /><span>" + StringEscapeUtils.escapeHtml4(videoCaption) + "</span>");

                                }
                                // the player and caption are written before the closing tag
                                endTags.put(tagName, imgTag.toString());
                            } else {
                                if (!replaceTags.containsKey(tagName)) {
                                    replaceTags.put(tagName, "");
                                }
                                skipTag = true;
                            }

                            // videoWidth is set to visibleWidth for every bramelin:video, enabled
                            // or not, so the child handlers below see a non-zero width whenever
                            // visibleWidth is positive.
                            videoWidth = visibleWidth;
                            isVideo = true;
                        }

                        // to remove embeded youtube inner html tags (e.g. <param>)
                        if (isVideo && mediaType.equalsIgnoreCase(BramelinVideoYouTube) && !tagName.equalsIgnoreCase("bramelin:video")) {
                            // Every descendant tag of a BramelinVideoYouTube video is dropped
                            // together with its attributes; its text is skipped in the TEXT case.
                            if (!replaceTags.containsKey(tagName)) {
                                replaceTags.put(tagName, "");
                            }
                            skipTag = true;
                        }

                        // start:  for brightcove
                        if (isVideo && mediaType.equals(BramelinVideoBrightcove)) {

                            if (VarsBase.enableWebVideo) {
                                if (tagName.toLowerCase().equals("param")) {
                                    if (attrs.containsKey("name") && attrs.get("name").equalsIgnoreCase("width")) {
                                        attrs.put("value", Integer.toString(videoWidth == 0 ? visibleWidth : videoWidth));
                                    }
                                    if (attrs.containsKey("name") && attrs.get("name").equalsIgnoreCase("height")) {
                                        attrs.put("value", Integer.toString(videoWidth != 0 && videoHeight != 0 ? videoHeight : (int) (visibleWidth / (16f / 9))));
                                    }
                                }
                            } else {
                                if (!replaceTags.containsKey(tagName)) {
                                    replaceTags.put(tagName, "");
                                }
                                skipTag = true;
                            }
                        }

                        // start:  for uploadmp4
                        if (isVideo && mediaType.equalsIgnoreCase(BramelinVideoUploadedMp4) && tagName.equalsIgnoreCase("bramelin:video")) {

                            if (VarsBase.enableMp4Video) {
                                attrs.put("onclick", "this.play();");
                                attrs.put("style", "background-color:#333333; background-image: url(file:///android_asset/PlayVideoIcon2.png); background-repeat: no-repeat; background-position:center;");

                                int setVideoWidth = 0;
                                int setVideoHeight = 0;

                                if (videoWidth > 0 && videoHeight > 0) {
                                    setVideoWidth = videoWidth;
                                    setVideoHeight = videoHeight;
                                } else {
                                    try {
                                        setVideoWidth = Integer.valueOf(attrs.get("width"));
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Error parse: " + ex.getMessage());
                                        setVideoWidth = videoWidth;
                                    }
                                    try {
                                        setVideoHeight = Integer.valueOf(attrs.get("height"));
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Error parse: " + ex.getMessage());
                                        setVideoHeight = videoHeight;
                                    }
                                    if (setVideoWidth == 0) {
                                        setVideoWidth = visibleWidth;
                                    }
                                    if (setVideoHeight == 0) {
                                        setVideoHeight = (int) (0.75 * (float) setVideoWidth);
                                    }
                                }

                                // Rescaling keeps the ratio: a 640x480 size at visibleWidth 340
                                // becomes 340x255.
                                float scaleFactor = (float) setVideoHeight / (float) setVideoWidth;
                                setVideoHeight = (int) ((float) visibleWidth * scaleFactor);
                                setVideoWidth = visibleWidth;

                                attrs.put("width", Integer.toString(setVideoWidth));
                                attrs.put("height", Integer.toString(setVideoHeight));

                                attrs.put("preload", "none");
                            } else {
                                if (!replaceTags.containsKey(tagName)) {
                                    replaceTags.put(tagName, "");
                                }

                                skipTag = true;
                            }
                        }

                        // For a generic video, every tag other than bramelin:video gets a width
                        // and height scaled to visibleWidth by the same rules as the mp4 case. The
                        // check tests mediaType and not isVideo, so it also applies to tags after
                        // the video closes while mediaType still holds the generic value.
                        if (!mediaType.equalsIgnoreCase(BramelinVideoGeneric)
                                || tagName.equalsIgnoreCase("bramelin:video")) {
                            // don't do for bramelin:video tag property will be set for video itself
                        } else if (VarsBase.enableWebVideo)
                        {
                            int setVideoWidth = 0;
                            int setVideoHeight = 0;
                            if (videoWidth > 0 && videoHeight > 0) {
                                setVideoWidth = videoWidth;
                                setVideoHeight = videoHeight;
                            } else {
                                try {
                                    setVideoWidth = Integer.valueOf(attrs.get("width"));
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error parse: " + ex.getMessage());
                                    setVideoWidth = videoWidth;
                                }
                                try {
                                    setVideoHeight = Integer.valueOf(attrs.get("height"));
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error parse: " + ex.getMessage());
                                    setVideoHeight = videoHeight;
                                }
                                if (setVideoWidth == 0) {
                                    setVideoWidth = visibleWidth;
                                }
                                if (setVideoHeight == 0) {
                                    setVideoHeight = (int) (0.75 * (float) setVideoWidth);
                                }
                            }

                            float scaleFactor = (float) setVideoHeight / (float) setVideoWidth;
                            setVideoHeight = (int) ((float) visibleWidth * scaleFactor);
                            setVideoWidth = visibleWidth;

                            attrs.put("width", Integer.toString(setVideoWidth));
                            attrs.put("height", Integer.toString(setVideoHeight));
                        }

                        // replace the audio tag with an audio player
                        if (tagName.toLowerCase().equals("bramelin:audio")) {
                            if (VarsBase.enableAudio) {
                                if (!replaceTags.containsKey("bramelin:audio")) {
                                    replaceTags.put("bramelin:audio", "div");
                                }

                                attrs.clear();
                                attrs.put("class", "audioWithCaption");

                                // A leading dot is stripped, so .mp3 becomes mp3. An absent
                                // mediatype attribute throws here and ends parsing through the
                                // outer catch.
                                String audioType = xmlPullParser.getAttributeValue("", "mediatype").toLowerCase().trim();
                                String audioCaption = xmlPullParser.getAttributeValue("", "name");
                                if (audioCaption == null)
                                {
                                    audioCaption = "";
                                }
                                String audioUrl = xmlPullParser.getAttributeValue("", "url");

                                if (audioType.startsWith("."))
                                {
                                    audioType = audioType.substring(1);
                                }

                                String guidInternalLink = "implereguidlink:" + UUID.randomUUID().toString();
                                ContentArticle.ArticleHtmlLink audioLink = contentArticle.new ArticleHtmlLink(ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeAudio,
                                                                                                                            audioUrl,
                                                                                                                            "");
                                audioLink.InfoData = audioCaption;
                                ContentAudio newAudioContent =  dcsm.getContentExternalAudio(audioUrl);
                                newAudioContent.setTitle(audioCaption);
                                newAudioContent.syncContentObjectWithDatabase();

                                contentArticle.getCacheableContentChildItems().add(newAudioContent);
                                contentArticle.ArticleLinks.put(guidInternalLink.toLowerCase(), audioLink);

                                // The caption is trimmed and escaped before it replaces the
                                // placeholder in the cell.
                                imgTag.append(("<div id='jsAudioPlayer<contentId>'><table cellpadding='1' cellspacing='1' style='width:100%;' name='audioPlayerOnContentWebPageView' ><tr style='font-size:smaller; margin-left:5px; font-style:italic; text-align:left;'><td width='40' height='40' name=\"hyperlink\" onclick=\"window.location='" + guidInternalLink + "'\" style='background: url(file:///android_asset/PlayAudioHtmlIcon.png) no-repeat center; background-size: contain;'" + "></td><td class='audioCaption'>##audioCaption##</td></tr></table></div> ")
                                        .replace("##audioCaption##", StringEscapeUtils.escapeHtml4(audioCaption.trim())));

                                beginTags.put(tagName, imgTag.toString());
                            } else {
                                if (!replaceTags.containsKey(tagName)) {
                                    replaceTags.put(tagName, "");
                                }
                                skipTag = true;
                            }
                        }

                        // A bramelin:multimedia start tag empties the article's multimedia list,
                        // so the multimediaitem entries that follow rebuild it.
                        if (tagName.toLowerCase().equals("bramelin:multimedia")) {
                            if (contentArticle.hasMultimediaItems()) {
                                contentArticle.getMultimediaItems().clear();
                            }
                        }

                        // Each multimediaitem of type video or audio becomes external content
                        // titled from its title attribute. It is added to the multimedia list and
                        // to the cacheable children, once each. Other types are ignored, and an
                        // absent type attribute throws into the outer catch.
                        if (tagName.toLowerCase().equals("multimediaitem")) {

                            String itemType = attrs.get("type");
                            String mediaUrl = attrs.get("url");
                            String mediaTitle = attrs.get("title");
                            Content content = null;

                            if (itemType.equalsIgnoreCase("video")) {
                                content = dcsm.getContentExternalVideo(mediaUrl);
                            } else if (itemType.equalsIgnoreCase("audio")) {
                                content = dcsm.getContentExternalAudio(mediaUrl);
                            }

                            if (content != null) {
                                content.setTitle(mediaTitle);
                                if (!contentArticle.getMultimediaItems().contains(content)) {
                                    contentArticle.getMultimediaItems().add(content);
                                }

                                if (!contentArticle.getCacheableContentChildItems().contains(content)) {
                                    contentArticle.getCacheableContentChildItems().add(content);
                                }
                            }
                        }

                        // The gallery element is removed from the output and the gallery is
                        // emptied, so only the last bramelin:gallery's images remain. Its
                        // bramelin:image children fill the gallery, which later img tags consult
                        // for tap-through; an img placed before the gallery finds no entry.
                        if (tagName.toLowerCase().equals("bramelin:gallery")) {
                            contentArticle.getGallery().clear();
                            skipTag = true;
                            if (!replaceTags.containsKey(tagName)) {
                                replaceTags.put(tagName, "");
                            }
                            isInsideGalleryTag = true;
                        }

                        if (tagName.equals("bramelin:image") && isInsideGalleryTag) {
                            skipTag = true;
                            if (!replaceTags.containsKey(tagName)) {
                                replaceTags.put(tagName, "");
                            }

                            GalleryElementImage galleryImage = new GalleryElementImage();

                            String url = xmlPullParser.getAttributeValue("", "src");
                            String galleryItemImageName = xmlPullParser.getAttributeValue("", "name");
                            // The caption is taken from data-caption, falls back to caption, and
                            // is entity-decoded.
                            String galleryItemImageCaption = xmlPullParser.getAttributeValue("", "data-caption");
                            if (galleryItemImageCaption == null)
                            {
                                galleryItemImageCaption = xmlPullParser.getAttributeValue("", "caption");

                            }
                            if (galleryItemImageCaption != null)
                            {
                                galleryItemImageCaption = decodeCaptionHTML(galleryItemImageCaption);
                            }
                            int widthByPixel = 0;
                            int heightByPixel = 0;

                            // A missing attribute makes Integer.valueOf throw
                            // NumberFormatException, which leaves the size at 0.
                            try {
                                widthByPixel = Integer.valueOf(xmlPullParser.getAttributeValue("", "width"));
                            } catch (NumberFormatException ex) {
                                Log.e(TAG, "Error parse: " + ex.getMessage());
                                widthByPixel = 0;
                            }
                            try {
                                heightByPixel = Integer.valueOf(xmlPullParser.getAttributeValue("", "height"));
                            } catch (NumberFormatException ex) {
                                Log.e(TAG, "Error parse: " + ex.getMessage());
                                heightByPixel = 0;
                            }

                            galleryImage.setCaption(galleryItemImageCaption);
                            galleryImage.setName(galleryItemImageName);

                            float imageWidth = widthByPixel;
                            float imageHeight = heightByPixel;

                            // scale down to fit the screen, using the smaller of the portrait and landscape scales
                            float scale = imageWidth / currentMetrics.width;
                            float scaleHeight = imageHeight / currentMetrics.height;
                            if (!(scale > scaleHeight)) {
                                scale = scaleHeight;
                            }
                            // Images that already fit the display are not enlarged by the direct
                            // scale.
                            if (scale < 1.0f) {
                                scale = 1.0f;
                            }
                            // Take a 1080x1920 display and a 2000x1500 image. The direct scale is
                            // max(1.85, 0.78) = 1.85, the rotated one is max(1.04, 1.39) = 1.39,
                            // and the smaller 1.39 wins, so the tile requested is about 1440x1080.
                            // The floor of 1 applies only to the direct scale, so a smaller
                            // rotated scale still replaces it.
                            float rotatedScale = imageWidth / currentMetrics.height;
                            float rotatedScaleHeight = imageHeight / currentMetrics.width;
                            if (!(rotatedScale > rotatedScaleHeight)) {
                                rotatedScale = rotatedScaleHeight;
                            }
                            if (rotatedScale < scale) {
                                scale = rotatedScale;
                            }

                            // The source size is stored on the shared ContentImage before a tile
                            // is chosen. The tile is only attached to the gallery element here; it
                            // is not queued for download.
                            ContentImage galleryContentImage = contentArticle.getDcsm().getContentImage(url);
                            galleryContentImage.setImageHeight(heightByPixel);
                            galleryContentImage.setImageWidth(widthByPixel);

                            ContentImageTile tile = galleryContentImage.getContentImageTileSize(new Size(imageWidth / scale, imageHeight / scale));
                            galleryImage.setContentItem(tile);
                            contentArticle.getGallery().getItems().add(galleryImage);
                        }

                        // br is written in self-closing form directly, and its own start and end
                        // output is suppressed, so the result stays well-formed.
                        if (tagName.equals("br"))
                        {
                            if (!replaceTags.containsKey("br")) {
                                replaceTags.put("br", "");
                            }
                            skipTag = true;

                            strBuilder.append("<br />");
                        }

                        // An img is replaced entirely by generated markup placed in beginTags; its
                        // own tag and attributes are suppressed.
                        if (tagName.equals("img")) {
                            if (!replaceTags.containsKey("img")) {
                                replaceTags.put("img", "");
                            }
                            skipTag = true;

                            String url = xmlPullParser.getAttributeValue("", "src");
                            // The caption falls back to the name attribute and is entity-decoded.
                            // It is later inserted without escaping, so any markup in it renders.
                            String contentImageCaption = xmlPullParser.getAttributeValue("", "data-caption");
                            if (contentImageCaption == null) {
                                contentImageCaption = xmlPullParser.getAttributeValue("", "name");
                            }
                            if (contentImageCaption != null) {
                                contentImageCaption = decodeCaptionHTML(contentImageCaption);
                            }
                            String id = xmlPullParser.getAttributeValue("", "id");
                            if (id == null)
                            {
                                id = "";
                            }

                            int widthByPixel = 0;
                            int heightByPixel = 0;

                            try {
                                widthByPixel = Integer.valueOf(xmlPullParser.getAttributeValue("", "width"));
                            } catch (NumberFormatException ex) {
                                Log.e(TAG, "Error parse: " + ex.getMessage());
                                widthByPixel = 0;
                            }
                            try {
                                heightByPixel = Integer.valueOf(xmlPullParser.getAttributeValue("", "height"));
                            } catch (NumberFormatException ex) {
                                Log.e(TAG, "Error parse: " + ex.getMessage());
                                heightByPixel = 0;
                            }

                            String className = xmlPullParser.getAttributeValue("", "class");
                            // A class name the resolver recognises gives the size from CSS;
                            // otherwise the size comes from the image's pixel attributes and
                            // visibleWidth.
                            ImageStyleFromCSSNamingConvention classDetails = CSSNameResolver.resolveStyleFromCSSClassNamed(className);

                            Size sizeForImages = new Size();
                            Size sizeForImagesPortrain;
                            int imageDisplayWidth;
                            int imageDisplayHeight;

                            if(classDetails != null){
                                // CSS branch: the sizes are pixels, and the displayed CSS width is
                                // the size over the density, so 600 at density 3 shows as 200. The
                                // second size uses the class's opposite dimensions.
                                sizeForImages = calculateWidthAndHeightFromCssClass(classDetails,widthByPixel,heightByPixel,false);
                                sizeForImagesPortrain = calculateWidthAndHeightFromCssClass(classDetails,widthByPixel,heightByPixel,true);
                                imageDisplayWidth = (int) (sizeForImages.width / gestorDensity);
                                imageDisplayHeight = (int) (sizeForImages.height / gestorDensity);
                            }else {
                                // Non-CSS branch: the first call, with isLandscape false, gives a
                                // size in density-independent units. That size becomes the display
                                // width and height and is multiplied by the density for the
                                // requested tile, so 180 at density 3 asks for a tile 540 wide.
                                // The second call, with isLandscape true, is left unconverted.
                                // isInsideTableGridTag is passed as the first flag, so images in
                                // tables use the 22% screen-width rule.
                                sizeForImages = calculateWidthAndHeightForNotCssClass(isInsideTableGridTag,widthByPixel,heightByPixel,visibleWidth,false);
                                sizeForImagesPortrain = calculateWidthAndHeightForNotCssClass(isInsideTableGridTag,widthByPixel,heightByPixel,visibleWidth,true);
                                imageDisplayWidth = sizeForImages.width;
                                imageDisplayHeight = sizeForImages.height;
                                sizeForImages.width = (int) (imageDisplayWidth * gestorDensity);
                                sizeForImages.height = (int) (imageDisplayHeight * gestorDensity);
                            }

                            // Two tiles are queued for each image. Only the first tile's local
                            // path appears in the markup; the second is only queued for download.
                            ContentImage contentImage = contentArticle.getDcsm().getContentImage(url);
                            ContentImageTile contentImageTileSize = getContentImageTile(contentArticle,sizeForImages,contentImage);

                            getContentImageTile(contentArticle,sizeForImagesPortrain,contentImage);

                            // Without a template, the image is wrapped in a span that carries its
                            // width and caption. Without a class, an image narrower than
                            // visibleWidth floats right and gets the rightimage class. A class
                            // with a download style leaves sizing to the stylesheet, so the style
                            // attribute is left empty.
                            if(contentArticle.contentTemplate == null){
                                imgTag.append("<span ");
                                if (className != null) {
                                    imgTag.append(" class=\"" + className + "\"");
                                    if (classDetails != null && classDetails.isDownloadStyle()) {
                                        imgTag.append(" style=\"");
                                    } else {
                                        imgTag.append(" style=\"width:" + imageDisplayWidth + "px; ");
                                    }
                                } else {
                                    imgTag.append("style=\"width:" + imageDisplayWidth + "px; ");
                                    if(imageDisplayWidth < visibleWidth){
                                        imgTag.append("float:right;");
                                    }
                                    imgTag.append("\" class=\"imageWithCaption");
                                    if(imageDisplayWidth < visibleWidth){
                                        imgTag.append(" rightimage");
                                    }

                                }

                                imgTag.append("\" > ");
                                // A random internal href identifies this image's gallery link in
                                // ArticleLinks; it is used only if a gallery entry matches the
                                // image.
                                String guidInternalLink = "implereguidlink:" + UUID.randomUUID().toString();
                                // When the image's url is in the gallery, an overlay icon that
                                // links to the gallery is placed over the image. The icon comes
                                // from the dynamic config's articleGalleryIcon when that entry
                                // exists, else from a bundled asset.
                                if(VarsBase.enableGallery
                                        && contentArticle.getGallery().getElementWithContentUrl(url) != null)
                                {

                                    String strGalleryFilePath = "android_asset/galleryOverlay.png";
                                    if (VarsBase.useDynamicConfigFile
                                            && (application.dynamicConfigFile != null && application.dynamicConfigFile.isValid())
                                            && application.dynamicConfigFile.getImages().containsKey("articleGalleryIcon"))
                                    {
                                        strGalleryFilePath = application.dynamicConfigFile.getImages().get("articleGalleryIcon").getAbsolutePath();
                                    }
                                    // A thumbnail links to its matching full-resolution gallery
                                    // entry, or to the first gallery item when none matches, and
                                    // url is replaced with that entry's url. If the gallery has no
                                    // non-thumb elements, a thumbnail gets neither a link nor an
                                    // overlay.
                                    if (contentArticle.getGallery().galleryElementWithIdIsThumb(id))
                                    {
                                        if (contentArticle.getGallery().getGalleryElementsWithoutThumbs().size() >= 1)
                                        {
                                            // a thumb links to the full resolution gallery image
                                            GalleryElement galleryWithoutThumbForId = contentArticle.getGallery().matchingGalleryElementForThumbId(id);
                                            if (galleryWithoutThumbForId != null)
                                            {
                                                url = galleryWithoutThumbForId.getContentItem().getContentImage().getUrl();
                                            }
                                            else
                                            {
                                                url = contentArticle.getGallery().getItems().get(0).getContentItem().getContentImage().getUrl();
                                            }
                                            ContentArticle.ArticleHtmlLink articleHyperlink = contentArticle.new ArticleHtmlLink(ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeGalleryImage, url, "");
                                            contentArticle.ArticleLinks.put(guidInternalLink.toLowerCase(), articleHyperlink);
                                            imgTag.append(String.format("<img onclick=\"window.location='%s';\" style=\"position:absolute; z-index:1; width: initial;\" src='file:///" + strGalleryFilePath + "' />",guidInternalLink));

                                        }
                                    }
                                    else {
                                        ContentArticle.ArticleHtmlLink articleHyperlink = contentArticle.new ArticleHtmlLink(ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeGalleryImage, url, "");
                                        contentArticle.ArticleLinks.put(guidInternalLink.toLowerCase(), articleHyperlink);
                                        imgTag.append(String.format("<img onclick=\"window.location='%s';\" style=\"position:absolute; z-index:1; width: initial;\" src='file:///" + strGalleryFilePath + "' />",guidInternalLink));
                                    }
                                }
                                imgTag.append("<img ");
                                if (className != null) {
                                    imgTag.append(" class=\"" + className + "\"");
                                }

                                // This lookup uses url after the thumbnail replacement above, so a
                                // thumbnail whose link was built also becomes tappable.
                                if (contentArticle.getGallery().getItems().size() > 0 && VarsBase.enableGallery
                                        && contentArticle.getGallery().getElementWithContentUrl(url) != null) {
                                    imgTag.append(" onclick=\"window.location='" + guidInternalLink + "'\" ");
                                }
                                imgTag.append(String.format(" src=\"%s\" ",contentImageTileSize.getLocalFilePath()));
                                imgTag.append(" name=\"hyperlink\" ");
                                // An inline size is written unless a download-style class sizes
                                // the image. A zero height, from an unknown source size, writes
                                // only the width, so the web view keeps the aspect ratio.
                                if (classDetails == null || !classDetails.isDownloadStyle()) {
                                    if (imageDisplayHeight != 0) {
                                        imgTag.append(String.format(" style=\"width:%dpx;height:%dpx; \" ", imageDisplayWidth, imageDisplayHeight));
                                    } else {
                                        imgTag.append(String.format(" style=\"width:%dpx; \" ", imageDisplayWidth));
                                    }
                                }
                                imgTag.append(" />");

                                if(contentImageCaption != null && !contentImageCaption.trim().equalsIgnoreCase("")){
                                    if(classDetails != null && classDetails.isDownloadStyle()){
                                        imgTag.append ("<br /><span class=\"" + classDetails.getClassName() + "_caption\">" + contentImageCaption + "</span>");
                                    }else {
                                        imgTag.append ("<br /><span style=\"width:" + imageDisplayWidth + "px;\">" + contentImageCaption + "</span>");
                                    }
                                }
                                imgTag.append("</span>");
                            }else{
                                // With a template, a bare img is written with the source width,
                                // height and class and every attribute whose name starts with
                                // data, and layout is left to the template. A gallery link goes
                                // into a data-gallery attribute instead of an overlay.
                                imgTag.append ("<img src=\"");
                                imgTag.append(contentImageTileSize.getLocalFilePath());
                                imgTag.append("\" ");


                                String widthFromHTMLTag = xmlPullParser.getAttributeValue("", "width");
                                if (widthFromHTMLTag != null) {
                                    imgTag.append("width=\"");
                                    imgTag.append(widthFromHTMLTag);
                                    imgTag.append("\" ");
                                }

                                String heightFromhTMLTag = xmlPullParser.getAttributeValue("", "height");
                                if (heightFromhTMLTag != null) {
                                    imgTag.append("height=\"");
                                    imgTag.append(heightFromhTMLTag);
                                    imgTag.append("\" ");
                                }

                                if (className != null) {
                                    imgTag.append(" class=\"");
                                    imgTag.append(className);
                                    imgTag.append("\" ");
                                }


                                // Attribute names that start with data, such as data-caption, are
                                // copied verbatim together with their values.
                                for (int i=0;i< xmlPullParser.getAttributeCount();i++){
                                    String attributeName = xmlPullParser.getAttributeName(i);
                                    if(attributeName.startsWith("data")) {
                                        imgTag.append(attributeName);
                                        imgTag.append("=\"");
                                        imgTag.append(xmlPullParser.getAttributeValue(i));
                                        imgTag.append("\" ");
                                    }

                                }


                                String guidInternalLink = "implereguidlink:" + UUID.randomUUID().toString();


                                // Same gallery rules as the branch without a template, except that
                                // the full-resolution url goes into fullResUrl and url itself is
                                // left unchanged.
                                if (VarsBase.enableGallery
                                        && contentArticle.getGallery().getElementWithContentUrl(url) != null)
                                {
                                    if (contentArticle.getGallery().galleryElementWithIdIsThumb(id))
                                    {
                                        if (contentArticle.getGallery().getGalleryElementsWithoutThumbs().size() >= 1)
                                        {
                                            String fullResUrl;
                                            GalleryElement galleryWithoutThumbForId = contentArticle.getGallery().matchingGalleryElementForThumbId(id);
                                            if (galleryWithoutThumbForId != null)
                                            {
                                                fullResUrl = galleryWithoutThumbForId.getContentItem().getContentImage().getUrl();
                                            }
                                            else
                                            {
                                                fullResUrl = contentArticle.getGallery().getItems().get(0).getContentItem().getContentImage().getUrl();
                                            }
                                            ContentArticle.ArticleHtmlLink articleHyperlink = contentArticle.new ArticleHtmlLink(ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeGalleryImage, fullResUrl, "");
                                            contentArticle.ArticleLinks.put(guidInternalLink.toLowerCase(), articleHyperlink);
                                            imgTag.append(" data-gallery='" + guidInternalLink + "'");

                                        }
                                    }
                                    else {
                                        ContentArticle.ArticleHtmlLink articleHyperlink = contentArticle.new ArticleHtmlLink(ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeGalleryImage, url, "");
                                        contentArticle.ArticleLinks.put(guidInternalLink.toLowerCase(), articleHyperlink);
                                        imgTag.append(" data-gallery='" + guidInternalLink + "'");
                                    }
                                }
                                imgTag.append("/>");
                            }

                            beginTags.put(tagName, imgTag.toString());
                        }

                        // With useTopMarginForOldApp set, body gets top and bottom padding,
                        // replacing any style it had.
                        if (tagName.equalsIgnoreCase("body") && VarsBase.useTopMarginForOldApp) {
                            attrs.put("style", "padding-top:40px; padding-bottom:40px;");
                        }

                        // Each non-empty href is replaced with a random internal href, and the
                        // real target is stored in ArticleLinks with a link type chosen from its
                        // prefix. http links open blank unless target is _self, and tel and mailto
                        // map to call and email. bramelinAlink and bramelinPlink also carry the
                        // bramelinIssueUrl attribute.
                        if (tagName.equals("a"))
                        {
                            String hyperlink = xmlPullParser.getAttributeValue("", "href");
                            if (hyperlink != null && hyperlink.length() > 0)
                            {
                                ContentArticle.ArticleHtmlLinkType linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeHttpBlank;
                                String targetFrame = "";
                                String linkData = xmlPullParser.getAttributeValue("", "href");
                                String strGuidURL = null;

                                if (hyperlink.startsWith("bramelinAlink:") || hyperlink.startsWith("bramelinPlink:"))
                                {
                                    // Both prefixes are 14 characters long, so substring(14)
                                    // strips the prefix: bramelinAlink:abc gives abc.
                                    linkData = hyperlink.substring(14);
                                }

                                if (hyperlink.startsWith("http"))
                                {
                                    targetFrame = xmlPullParser.getAttributeValue("", "target");
                                    if (targetFrame != null && targetFrame.equalsIgnoreCase("_self"))
                                    {
                                        linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeHttpSelf;
                                    }
                                    else
                                    {
                                        linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeHttpBlank;
                                    }
                                }
                                else if (hyperlink.startsWith("tel"))
                                {
                                    linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeCall;
                                }
                                else if (hyperlink.startsWith("mailto"))
                                {
                                    linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeEmail;
                                }
                                else if (hyperlink.startsWith("bramelinAlink"))
                                {
                                    linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeIssueArticle;
                                    strGuidURL = xmlPullParser.getAttributeValue("", "bramelinIssueUrl");
                                }
                                else if (hyperlink.startsWith("bramelinPlink"))
                                {
                                    linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeIssuePagePreview;
                                    strGuidURL = xmlPullParser.getAttributeValue("", "bramelinIssueUrl");
                                }
                                else
                                {
                                    // an e-mail address without "mailto": contains '@' and no '/'
                                    if (hyperlink.indexOf('@') > 0 && hyperlink.indexOf('/') == -1)
                                    {
                                        linkData = "mailto:" + linkData;
                                        linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeEmail;
                                    }
                                    else if (!hyperlink.startsWith("bramelin:")) // app actions such as the upsell's bramelin:buyissue keep their scheme
                                    {
                                        linkData = "http://" + linkData;
                                        targetFrame = xmlPullParser.getAttributeValue("", "target");
                                        if (targetFrame != null && targetFrame.equalsIgnoreCase("_self"))
                                        {
                                            linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeHttpSelf;
                                        }
                                        else
                                        {
                                            linkAction = ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeHttpBlank;
                                        }
                                    }
                                }

                                // The map key is lowercased. The prefix is already lowercase and a
                                // UUID's string form uses lowercase hex, so the key equals the
                                // href written into the page.
                                String strGuidInternalLink = "implereguidlink:" + UUID.randomUUID().toString();
                                attrs.put("href", strGuidInternalLink);
                                ContentArticle.ArticleHtmlLink articleHyperlink = contentArticle.new ArticleHtmlLink(linkAction, linkData, strGuidURL);
                                contentArticle.ArticleLinks.put(strGuidInternalLink.toLowerCase(), articleHyperlink);
                            }
                        }

                        // Tables get full width and fixed spacing, overriding the source
                        // attributes. skipTag is reset so these attributes are written even if an
                        // earlier handler set it. Images inside use the first-flag sizing rule
                        // until the table closes.
                        if (tagName.equalsIgnoreCase("table")) {
                            attrs.put("style", "width: 100%");
                            attrs.put("border", "0");
                            attrs.put("cellpadding", "10");
                            attrs.put("cellspacing", "0");

                            skipTag = false;
                            isInsideTableGridTag = true;
                        }

                        // head is written without its attributes. It is followed by a style
                        // element holding the stylesheet for the article's font size, read line by
                        // line from the app assets, and by a viewport that fixes the scale at 1. A
                        // failed read is logged, and whatever was read so far is kept.
                        if (tagName.equalsIgnoreCase("head")) {
                            skipTag = true;
                            imgTag.append("<STYLE TYPE=\"text/css\">");

                            BufferedReader in = null;
                            try {
                                in = new BufferedReader(new InputStreamReader(dcsm.getContext().getAssets().open(ContentManager.getCSSReference(dcsm.getContext(), contentArticle.getFontSize()))));
                                String str;
                                while ((str = in.readLine()) != null) {
                                    imgTag.append(str);
                                }

                            } catch (IOException e) {
                                Log.e(TAG, "Error parse: " + e.getMessage());
                                e.printStackTrace();
                            } finally {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Error parse: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            imgTag.append("</STYLE>");

                            imgTag.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0'>");

                            beginTags.put(tagName, imgTag.toString());
                        }

                        // bramelin:assets is removed from the output, but its children still pass
                        // through the handlers.
                        if (tagName.equalsIgnoreCase("bramelin:assets")) {
                            skipTag = true;
                            if (!replaceTags.containsKey(tagName)) {
                                replaceTags.put(tagName, "");
                            }
                        }

                        // A template script is written as a bare script tag without attributes.
                        // The template it names is set on the article and queued once, with the
                        // true flag. img tags after it therefore use the template branch. The
                        // regex takes the last two path segments, so a/b/abc/main.js sets updated
                        // to abc; a path of another shape leaves it unset.
                        if (tagName.equalsIgnoreCase("script") && TEMPLATE_TYPE.equalsIgnoreCase(xmlPullParser.getAttributeValue("", "type"))) {
                            skipTag = true;
                            String templatePath = xmlPullParser.getAttributeValue("", "data-src");

                            ContentTemplate contentTemplate = contentArticle.getDcsm().getContentTemplate(templatePath);
                            contentTemplate.initLocalFilePath(contentArticle.getDcsm().getTemplateFilename(templatePath));
                            Pattern pattern = Pattern.compile("\\/([^\\/]+)\\/([^\\/]+)$");
                            Matcher matcher = pattern.matcher(templatePath);
                            if (matcher.find()) {
                                contentTemplate.setUpdated(matcher.group(1));
                            }

                            contentArticle.contentTemplate = contentTemplate;

                            if(!contentArticle.childItemsToDownload.contains(contentTemplate)) {
                                contentArticle.addObjectToQueue(contentTemplate);
                                contentArticle.childItemsToDownload.add(contentTemplate);
                                contentTemplate.startLoadingWithDisplayTarget(contentArticle,true,0);
                            }

                        }

                        // bramelin:social keeps its tag name but loses its attributes.
                        if (tagName.equalsIgnoreCase("bramelin:social")) {
                            skipTag = true;
                        }

                        // The comment's metadata is kept for the end tag, which renders the
                        // comment. The tag itself is dropped, and socialMediaComment is reset so
                        // that an empty element does not reuse the previous comment's text.
                        if (tagName.equalsIgnoreCase("bramelin:comment")) {
                            socialMediaUser = xmlPullParser.getAttributeValue("", "username");
                            socialMediaName = xmlPullParser.getAttributeValue("", "source");
                            socialMediaTime = xmlPullParser.getAttributeValue("", "time");
                            socialMediaLocation = xmlPullParser.getAttributeValue("", "location");
                            socialMediaUserPhoto = xmlPullParser.getAttributeValue("", "userphoto");
                            if (!replaceTags.containsKey(tagName)) {
                                replaceTags.put(tagName, "");
                            }
                            skipTag = true;
                            socialMediaComment = null;
                        }

                        // A stylesheet link is removed. When its href is a valid URL, the
                        // stylesheet is set as the article's stylesheet through the root feed's
                        // manager and queued, and its local path is linked when head closes. Other
                        // link elements pass through unchanged.
                        if (tagName.equalsIgnoreCase("link")) {
                            if (attrs.containsKey("rel") && attrs.get("rel").equalsIgnoreCase("stylesheet")) {
                                skipTag = true;
                                replaceTags.put("link", "");
                                String cssFilePath = null;
                                if (attrs.containsKey("href")) {
                                    cssFilePath = attrs.get("href");
                                }

                                if (cssFilePath != null && URLUtil.isValidUrl(cssFilePath)) {
                                    ContentCssStyleSheet styleSheet = application.rootFeed.getDcsm().getContentCssStyleSheet(cssFilePath);
                                    styleSheet.setUpdated("YES");
                                    styleSheet.initLocalFilePath("");
                                    contentArticle.articleCssStyleSheet = styleSheet;
                                    contentArticle.childItemsToDownload.add(styleSheet);
                                    contentArticle.addObjectToQueue(styleSheet);
                                    styleSheet.startLoadingWithDisplayTarget(contentArticle, false, 0);
                                }
                            }
                        }

                        // Common output for every start tag: the replacement name, then the
                        // attributes unless skipTag is set, then any beginTags markup, which is
                        // consumed. With an empty replacement no angle brackets are written.
                        String tagReplacedWith = tagName;
                        if (replaceTags.containsKey(tagName)) {
                            tagReplacedWith = replaceTags.get(tagName);
                        }

                        if(!tagReplacedWith.equalsIgnoreCase("")){
                            strBuilder.append("<");
                            strBuilder.append(tagReplacedWith);
                        }

                        if (!skipTag) {
                            for(String attrName : attrs.keySet()){
                                String attrValue = attrs.get(attrName);
                                strBuilder.append(" ");
                                strBuilder.append(attrName);
                                strBuilder.append("=\"");
                                strBuilder.append(attrValue);
                                strBuilder.append("\"");
                            }
                        }

                        if(!tagReplacedWith.equalsIgnoreCase("")){
                            strBuilder.append(">");
                        }

                        if (beginTags.containsKey(tagName)) {
                            strBuilder.append(beginTags.get(tagName));
                            beginTags.remove(tagName);
                        }

                        break;
                    }
                    // CDATA text is read but not written to the output.
                    case XmlPullParser.CDSECT:
                        xmlPullParser.getText();
                        break;

                    case XmlPullParser.TEXT: {
                        boolean skipText = false;
                        // Text inside a BramelinVideoYouTube video, or inside an mp4 video's child
                        // tags, is dropped. tagName here holds the most recent start or end tag
                        // name.
                        if ((isVideo && mediaType.equalsIgnoreCase(BramelinVideoYouTube))
                                || (isVideo && mediaType.equalsIgnoreCase(BramelinVideoUploadedMp4) && !tagName.equalsIgnoreCase("bramelin:video"))) {
                            skipText = true;
                        }

                        // Comment text is kept for the end tag, where it is escaped into the
                        // template, instead of being written directly.
                        if (tagName.equalsIgnoreCase("bramelin:comment")) {
                            skipText = true;
                            socialMediaComment = xmlPullParser.getText();
                            if (TextUtils.isEmpty(socialMediaComment))
                            {
                                socialMediaComment = "";
                            }
                        }

                        if (!skipText){
                            strBuilder.append(xmlPullParser.getText());
                        }
                    }
                    // falls through: the tag name is read again, which is null for text
                    case XmlPullParser.END_TAG: {
                        // For a TEXT event that fell through, getName returns null, so the end-tag
                        // work is skipped.
                        tagName = xmlPullParser.getName();
                        if (tagName == null) {
                            break;
                        }

                        // At the first body end of an article that is of type article and not an
                        // upsell, the social section from socialMedia.html is written just before
                        // the closing body tag. A missing or empty asset writes nothing, but the
                        // section still counts as added.
                        boolean socialEnabledInBranding = isSocialEnabledInBranding();
                        if (tagName.toLowerCase().equals("body") && socialEnabledInBranding
                                && !contentArticle.isUpsellArticle() && !socialMediaSectionAdded
                                && contentArticle.getContentType() == ContentType.article) {
                            String socialMediaHtml = ReaderLibApplicationBase.LoadSrtingFromAsset("socialMedia.html");
                            if (socialMediaHtml != null && socialMediaHtml.length() > 0) {
                                endTags.put(tagName, socialMediaHtml);
                            }
                            socialMediaSectionAdded = true;
                        }

                        // At the head end, the template's base href, the stylesheet links of both
                        // root feeds and of the article, the template's css and script, and the
                        // box-finder script are appended before the closing head tag. Only the two
                        // root-feed links also go into the comments markup.
                        if (tagName.equalsIgnoreCase("head")) {
                            if (contentArticle.contentTemplate != null) {
                                strBuilder.append("<base href=\"");
                                strBuilder.append(contentArticle.contentTemplate.getTemplateDirectoryUrl());
                                strBuilder.append("/\">");
                            }

                            ContentOther rootStyleSheet = ReaderLibApplicationBase.getInstance().rootFeed.contentCssStyleSheet;
                            if (rootStyleSheet != null) {
                                String styleSheetLink = String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" charset=\"utf-8\"/>", rootStyleSheet.getLocalFilePath());
                                strBuilder.append(styleSheetLink);
                                strBuilderComments.append(styleSheetLink);
                            }

                            if (contentArticle.getDcsm().getRootFeed() != null) {
                                ContentCssStyleSheet feedStyleSheet = contentArticle.getDcsm().getRootFeed().contentCssStyleSheet;
                                if (feedStyleSheet != null) {
                                    String styleSheetLink = String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" charset=\"utf-8\"/>", feedStyleSheet.getLocalFilePath());
                                    strBuilder.append(styleSheetLink);
                                    strBuilderComments.append(styleSheetLink);
                                }
                            }

                            ContentCssStyleSheet articleStyleSheet = contentArticle.articleCssStyleSheet;
                            if (articleStyleSheet != null) {
                                strBuilder.append(String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" charset=\"utf-8\"/>", articleStyleSheet.getLocalFilePath()));
                            }

                            if (contentArticle.contentTemplate != null) {
                                strBuilder.append(String.format("<link type=\"text/css\" rel=\"stylesheet\" href=\"%s\" />", contentArticle.contentTemplate.getTemplateCssUrl()));
                                strBuilder.append(String.format("<script id=\"zg-template-script\" type=\"text/javascript\" src=\"%s\" data-base=\"%s\" data-external-controls=\"true\"></script>",
                                        contentArticle.contentTemplate.getTemplateUrl(),
                                        contentArticle.contentTemplate.getTemplateDirectoryUrl()));
                            }

                            strBuilder.append(HtmlBoxesFinderHelper.getJavaScriptMethodCode());
                        }

                        if (tagName.toLowerCase().equals("bramelin:gallery")) {
                            isInsideGalleryTag = false;
                        }

                        if (tagName.toLowerCase().equals("bramelin:video")) {
                            isVideo = false;
                        }

                        if (tagName.equalsIgnoreCase("table")) {
                            isInsideTableGridTag = false;
                        }

                        // A comment is rendered only when comments are enabled. With a valid
                        // dynamic config whose list-view count is positive, it is also added to
                        // the article's comment list. The first comment adds the commenttop div,
                        // and the count drives hrExtraStyle so that the first comment's separator
                        // is hidden.
                        if (tagName.equalsIgnoreCase("bramelin:comment") && isCommentsEnabled()) {
                            if (application.dynamicConfigFile != null
                                    && application.dynamicConfigFile.isValid()
                                    && application.dynamicConfigFile.getCommentsCountOnListView() > 0) {
                                if (contentArticle.getSocialMediaComments() != null) {
                                    ContentArticle.SocialMediaComment listComment = contentArticle.new SocialMediaComment();
                                    listComment.CommentText = socialMediaComment;
                                    listComment.SocialMediaName = socialMediaName;
                                    listComment.UserName = socialMediaUser;
                                    contentArticle.getSocialMediaComments().add(listComment);
                                }
                            }

                            if (socialMediaCommentsCount == 0) {
                                strBuilder.append("<div class=\"commenttop\"></div>");
                            }
                            socialMediaCommentsCount++;

                            if (socialMediaCommentTemplate == null) {
                                socialMediaCommentTemplate = ReaderLibApplicationBase.LoadSrtingFromAsset("socialMediaCommentTemplate.html");
                            }

                            String socialMediaLogoUrl = "";
                            // The logo is chosen from three known source names compared ignoring
                            // case; any other source gets an empty logo url. An absent source
                            // attribute throws into the outer catch.
                            if (socialMediaName.equalsIgnoreCase("Twitter")) {
                                socialMediaLogoUrl = "file:///android_asset/TwitterLogoSmall2x.png";
                            } else if (socialMediaName.equalsIgnoreCase("Facebook")) {
                                socialMediaLogoUrl = "file:///android_asset/FacebookLogoSmall2x.png";
                            } else if (socialMediaName.equalsIgnoreCase("LinkedIn")) {
                                socialMediaLogoUrl = "file:///android_asset/LinkedInLogoSmall2x.png";
                            }

                            ContentOther userPhotoContentOther = null;
                            // A user photo is fetched as other content with a social-photo file
                            // name and queued once, at priority 5 while loading for cache, else 0.
                            if (!TextUtils.isEmpty(socialMediaUserPhoto)) {
                                userPhotoContentOther = contentArticle.getDcsm().getContentOther(socialMediaUserPhoto);
                                userPhotoContentOther.syncContentObjectWithDatabase();
                                userPhotoContentOther.initLocalFileNameForSocialMediaUserPhoto();

                                if (!contentArticle.childItemsToDownload.contains(userPhotoContentOther)) {
                                    contentArticle.addObjectToQueue(userPhotoContentOther);
                                    contentArticle.childItemsToDownload.add(userPhotoContentOther);
                                    int priority = 0;
                                    if (contentArticle.IsLoadingForCache() == true) {
                                        priority = 5;
                                    }
                                    userPhotoContentOther.startLoadingWithDisplayTarget(contentArticle, false, priority);
                                }
                            }

                            // A time ending in Z has every Z removed and is trimmed. It is then
                            // parsed as yyyy-MM-dd HH:mm:ss in GMT and reformatted in the device's
                            // default date-time style and time zone. If parsing fails, the string
                            // is used as it stands after the Z removal.
                            try {
                                if (socialMediaTime.endsWith("Z")) {
                                    socialMediaTime = socialMediaTime.replace("Z", "").trim();
                                }
                                SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                srcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                                Date resultDate = srcFormat.parse(socialMediaTime);

                                DateFormat df = DateFormat.getDateTimeInstance();
                                socialMediaTime = df.format(resultDate);
                            } catch (Exception ex)
                            {
                                Log.e(TAG, "Error: " + ex.getMessage());
                            }

                            String localFilePath = userPhotoContentOther != null ? userPhotoContentOther.getLocalFilePath() : null;
                            // The comment is written only when it has text and the photo has a
                            // local path; the same markup goes into the content and into the
                            // separate comments string. The user fields and the text are escaped,
                            // but the photo path and the logo url are not.
                            if (!TextUtils.isEmpty(socialMediaComment) && !TextUtils.isEmpty(localFilePath)) {
                                String socialMediaCommentFinal = socialMediaCommentTemplate.replace("##userphoto##", localFilePath)
                                        .replace("##username##", StringEscapeUtils.escapeHtml4(socialMediaUser))
                                        .replace("##time##", StringEscapeUtils.escapeHtml4(socialMediaTime))
                                        .replace("##location##", StringEscapeUtils.escapeHtml4(socialMediaLocation))
                                        .replace("##commentText##", StringEscapeUtils.escapeHtml4(socialMediaComment))
                                        .replace("##socialMediaLogoUrl##", socialMediaLogoUrl)
                                        .replace("##hrExtraStyle##", socialMediaCommentsCount == 1 ? "display:none;" : "")
                                        .replace("##socialMediaLogoExtraStyle##", "");

                                strBuilder.append(socialMediaCommentFinal);
                                strBuilderComments.append(socialMediaCommentFinal);
                            }
                        }

                        // The replacement entry is removed here, so an outer element of the same
                        // name closes with its own name. Any endTags markup is written before the
                        // closing tag, and an empty replacement writes no closing tag.
                        String tagReplacedWith = tagName;
                        if (replaceTags.containsKey(tagName)) {
                            tagReplacedWith = replaceTags.get(tagName);
                            replaceTags.remove(tagName);
                        }

                        if(endTags.containsKey(tagName)){
                            strBuilder.append(endTags.get(tagName));
                            endTags.remove(tagName);
                        }

                        if(!tagReplacedWith.equalsIgnoreCase("")){
                            strBuilder.append("</");
                            strBuilder.append(tagReplacedWith);
                            strBuilder.append(">");
                        }
                        break;
                    }

                    default:
                        break;

                }

                // The parser advances after each event is handled, so END_DOCUMENT is checked here
                // rather than in the switch.
                eventType = xmlPullParser.next();

                if (eventType == XmlPullParser.END_DOCUMENT) {
                    // Stores the built HTML and comment markup on the article, marks it downloaded
                    // and lets it add banner adverts before returning.
                    contentArticle.markContentAsDownloaded();
                    contentArticle.setContentString(strBuilder.toString());
                    contentArticle.setCommentsString(strBuilderComments.toString());

                    contentArticle.addBannerAdvertsIfNeeded();

                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Log.d(TAG, "Error: " + ex.getMessage());
        }
    }

    /**
     * Returns whether any element of stackTags equals tagName exactly. The whole stack is scanned,
     * and an empty stack gives false.
     */
    public boolean isInsideTag(String tagName, Stack<String> stackTags){
        Boolean result=false;
        for (String s : stackTags) {
            if (tagName.equals(s)){
                result=true;
            }
        }
        return result;
    }


}
