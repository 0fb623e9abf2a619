/*
 * Turns a feed document string into content objects. Parse walks the XML with a pull parser. Start
 * tags with known names either fill per-entry fields on this instance, or directly create and link
 * content through the feed's content set managers: page previews, boxes, adverts, stylesheets,
 * templates, groups and multimedia. When an entry closes, saveContentFeed or saveContentArticle
 * turns the collected fields into a child feed or article and records it on the parent feed.
 * Everything runs under the lock of the ContentFeed passed in, and only when that feed says it
 * needs parsing.
 */
package com.bramelin.reader.lib.repository;

import android.os.Build;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentCssStyleSheet;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentListTemplate;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for an Atom feed with bramelin: extension tags. It writes entries, pages, boxes,
 * adverts and stylesheets into the given ContentFeed and its managers. The per-entry state lives
 * in instance fields, so one instance must not parse two feeds at the same time.
 */
public class FeedParser {
    // Needs to be accessed from the outside.
    public static final String MULTIMEDIA_ITEMS = "multimediaItems";

    // XML Node Tags
    // XML node keys
    static final String REQUIRED_PERMISSIONS = "bramelin:requiredPermissions";
    static final String IMG = "img";
    // namespace
    static final String NS = "http://www.w3.org/2005/Atom";
    static final String IMP_NS = "http://www.publisher.example";
    /**
     * Names without a bramelin: prefix are compared with getName() alone, ignoring case, so any
     * prefix or none is accepted. Names with the prefix are compared with the prefix as written
     * plus ':' plus the local name.
     */
    static final String FEED = "feed";
    static final String ENTRY = "entry";
    static final String LINK = "link";
    static final String TITLE = "title";
    static final String SUMMARY = "summary";
    static final String UPDATED = "updated";
    /**
     * Matched as prefix:name, so the element must carry the literal bramelin prefix; being in the
     * right namespace under another prefix does not match.
     */
    static final String ITUNES_PRODUCT_ID = "bramelin:androidProductID";
    static final String PAGE_PREVIEW = "pagePreview";
    static final String DEVICE_CSS_STYLE = "deviceCssStyle";
    static final String MM_ITEM = "mmItem";
    static final String ISSUE_CSS_STYLE = "issueCssStyle";
    static final String ISSUE_TEMPLATE = "template";
    static final String BOX = "box";
    static final String BOX2 = "box2";
    static final String BOX3 = "box3";
    static final String TYPE = "type";
    static final String ITEM = "item";
    static final String CATEGORY = "category";
    static final String TEST_DEVICE_UUID = "testDeviceUuid";
    static final String DATA = "bramelin:data";
    static final String ISSUE_TYPE = "issueType";
    static final String USE_PDF_PRINT_PAGE = "usePdfPrintPages";
    static final String CATEGORIES = "bramelin:categories";
    static final String ISSUE_GROUP = "bramelin:group";
    static final String ADVERT_GROUP_DEFINITIONS = "advertGroupDefinitions";
    static final String ADVERT_GROUP_DEFINITION = "advertGroupDefinition";
    static final String ADVERT_DEFINITION = "advertDefinition";
    static final String MULTIMEDIA = "bramelin:multimedia";
    static final String PADI_ITEMS = "bramelin:paidItems";
    static final String PADI_ITEM = "bramelin:paidItem";
    static final String PREVIEW_ITEMS = "bramelin:previewItems";
    static final String PREVIEW_ITEM = "bramelin:previewItem";
    static final String MM_ARTICLE = "mmArticle";
    static final String ADVERT_GROUPS = "advertGroups";
    /**
     * Used both as an element name inside entries and as an attribute name on pagePreview tags.
     */
    static final String PAIDONLY = "paidonly";

    /**
     * Values collected while inside an entry, then read by saveContentFeed or saveContentArticle
     * when the entry's end tag arrives.
     */
    private String parentUrl, currentText, parsingTitle, parsingSummary, parsingUpdated, parsingEntryUrl, parsingId, parsingAdvertGroups;
    private String parsingMultimedia;
    private String parsingImgUrl, parsingIssueType, parsingProduct;
    /**
     * Neither the PDF print flag nor the image size is cleared between entries. An entry without
     * usePdfPrintPages or an img tag therefore saves the previous entry's values.
     */
    private boolean parsingUsePDFPrintPage;
    private int parsingImgWidth, parsingImgHeight;
    private String parsingRequiredPermissions;
    private String currentElementName;
    /**
     * Set only from a category term and never reset per entry. An entry with no recognised
     * category keeps the previous entry's type. Before any category it is null, which neither save
     * path accepts.
     */
    private ContentType parsingContentType;
    private String parsingContentTypeString;
    private String parsingCategories;
    private Boolean parsingPaidOnly;

    /**
     * Advert group open between advertGroupDefinition start and end tags; each advertDefinition
     * inside adds its image to this group.
     */
    ContentAdvertGroup parsingAdvertGroupDefinition;

    /**
     * Created at the advertGroupDefinitions start tag and filled at each advertGroupDefinition end
     * tag. It is handed to the application instance at the advertGroupDefinitions end tag.
     */
    private ArrayList<ContentAdvertGroup> parsingAdvertGroupDefinitions;

    /**
     * Most recent image page and PDF page from pagePreview tags; the box tags that follow attach
     * to them. Parse does not reset them, so they carry across documents parsed by the same
     * instance. A PDF page stays a box target until another PDF page replaces it.
     */
    private IContent lastContentPageWritten;
    private IContent lastContentPDFWritten;

    /**
     * Starts string fields as "" so that the first entry saves empty strings for values it lacks.
     * parsingMultimedia, parsingId, parsingCategories and parsingPaidOnly are left null.
     */
    public FeedParser()
    {
        parsingImgUrl = "";
        parsingIssueType = "";
        parsingUsePDFPrintPage = false;
        parsingImgWidth  = 0;
        parsingImgHeight = 0;
        parsingProduct = "";
        parsingRequiredPermissions = "";
        currentElementName = "";
        parentUrl = "";
        currentText = "";
        parsingTitle = "";
        parsingSummary = "";
        parsingUpdated = "";
        parsingEntryUrl = "";
        parsingAdvertGroups = "";

        // While the type is null, an entry closed before any category tag is saved by neither save
        // method.
        parsingContentType = null;
        parsingContentTypeString = null;
    }

    /**
     * Gets the object for the entry that just closed from the issue content set manager. Articles
     * are looked up by the entry link, and interstitial adverts by the entry id. All fields are
     * set before syncContentObjectWithDatabase, and the advert groups go into extra data after it.
     * Called only from the entry end-tag branch of Parse.
     */
    private void saveContentArticle(ContentFeed parentFeed) {
        ContentArticle currentArticle;

        if (parsingContentType == ContentType.article) {
            currentArticle = parentFeed.getIssueDcsm().getContentArticle(parsingEntryUrl);
        } else {
            // advert
            currentArticle = parentFeed.getIssueDcsm().getContentIntersitialAdvert(parsingId);
        }

        currentArticle.setUsePdfPrintPages(parsingUsePDFPrintPage);
        currentArticle.setImageUrl(parsingImgUrl);
        currentArticle.setProduct(parsingProduct);
        currentArticle.setSummary(MiscHelpers.replaceRupeeSign(parsingSummary));
        currentArticle.setTitle(MiscHelpers.replaceRupeeSign(parsingTitle));
        currentArticle.setContentType(parsingContentType);
        currentArticle.setParentUrl(parentFeed.getUrl());
        currentArticle.setUpdated(parsingUpdated);
        currentArticle.setContentTypeString(parsingContentTypeString);
        currentArticle.syncContentObjectWithDatabase();

        // The advert group string is put into the object from the getter and then passed back
        // through setExtraData.
        JSONObject extraData = currentArticle.getExtraData();
        try {
            extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, parsingAdvertGroups);
            currentArticle.setExtraData(extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An entry whose trimmed title equals the fixed upsell marker, ignoring case, is stored in
        // the feed's upsell field instead of being recorded as a child.
        if (currentArticle.getTitle().trim().equalsIgnoreCase("Upsell_GooglePlay")){
            parentFeed.Upsell_GooglePlay = currentArticle;
        }
        else{
            parentFeed.recordChild(currentArticle);
        }
        // Example: "v_12;g_3" sets the video and gallery flags, and "x_1" sets none. This method
        // only ever sets the flags to true. After any entry start the value is "", which splits
        // into one empty part and sets nothing.
        if (parsingMultimedia!=null){
            String[] idParts = parsingMultimedia.split(";");
            for(String idPart : idParts){
                if (idPart.startsWith("v_")) {
                    currentArticle.hasVideoMultimedia = true;
                } else if (idPart.startsWith("a_")) {
                    currentArticle.hasAudioMultimedia = true;
                } else if (idPart.startsWith("g_")) {
                    currentArticle.hasGalleryMultimedia = true;
                }
            }
        }
    }

    /**
     * Turns the closed entry into a folder or issue feed keyed by its link. Unlike the article
     * path, sync runs first and the setters follow. Issue type and advert groups then go into
     * extra data, and the feed is recorded as a child of the parent.
     */
    private void saveContentFeed(ContentFeed parentFeed) {
        ContentFeed currentFeed;
        currentFeed = parentFeed.getIssueDcsm().getContentFeed(parsingEntryUrl);
        currentFeed.syncContentObjectWithDatabase();
        currentFeed.setImageUrl(parsingImgUrl);
        currentFeed.setImageWidth(parsingImgWidth);
        currentFeed.setImageHeight(parsingImgHeight);
        currentFeed.setProduct(parsingProduct);
        currentFeed.setUsePdfPrintPages(parsingUsePDFPrintPage);
        currentFeed.setRequiredPermissions(parsingRequiredPermissions);
        currentFeed.setSummary(MiscHelpers.replaceRupeeSign(parsingSummary));
        currentFeed.setTitle(MiscHelpers.replaceRupeeSign(parsingTitle));
        currentFeed.setContentType(parsingContentType);
        currentFeed.setParentUrl(parentFeed.getUrl());
        currentFeed.setUpdated(parsingUpdated);
        // parsingCategories is set only by a bramelin:categories tag and is never cleared. It may
        // therefore hold an earlier entry's value, or be null if no such tag has appeared.
        currentFeed.setIssueGroups(parsingCategories);
        currentFeed.setContentTypeString(parsingContentTypeString);
        JSONObject extraData = currentFeed.getExtraData();
        try {
            extraData.put(ISSUE_TYPE, parsingIssueType);
            extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, parsingAdvertGroups);
            currentFeed.setExtraData(extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parentFeed.recordChild(currentFeed);
        // An issue whose issue manager is the same object as its general manager gets its own
        // DownloadedContentSetManager. Later lookups through this issue's getIssueDcsm then go to
        // a separate set. The new manager is built with the parent manager's application.
        if (parsingContentType == ContentType.issue) {
            if (currentFeed.getDcsm() == currentFeed.getIssueDcsm()) {
                currentFeed.setIssueDcsm(new DownloadedContentSetManager(parentFeed.getDcsm().getReaderLibApplication(), currentFeed));
            }
        }
    }

    /**
     * Does nothing unless fl.needsParsing is set, and holds fl's lock for the whole parse, so
     * other code synchronising on the same feed waits. It resets the feed's child lists and
     * relationships, then loops over pull-parser events until end of document or the application's
     * stopParsing flag. After the loop it fills the free arrays, marks the feed downloaded and
     * clears needsParsing. Any exception, such as a missing numeric attribute, jumps to the catch
     * and skips that final block.
     */
    public void Parse(ContentFeed fl, String string) {
        synchronized (fl) {
            if ((fl.needsParsing)) {
                // Cleared first because the stylesheet and template tags append to it.
                // paidOnlyItemUrls is not reset here; it is replaced only when a paidItems tag
                // appears.
                fl.childItemsToDownload = new ArrayList<>();
                fl.Upsell_GooglePlay    = null;
                fl.previewOnlyItemUrls = null;


                fl.getAtomArray_AvailableOnly().clear();
                fl.getIssuePagesArray_AvailableOnly().clear();
                fl.getAtomArrayWithPaidOnly().clear();
                fl.getIssuePagesArrayWithPaidOnly().clear();

                fl.getPublicationGroups().clear();
                try {
                    // Child relationships are removed before the loop records children from this
                    // document.
                    fl.deleteChildRelationships();
                    // XML Pull parser setup
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // Namespace awareness makes getName() return the local name and getPrefix()
                    // return the prefix. The (pre + ":" + name) checks below depend on both. An
                    // unprefixed tag yields "null:name", which matches none of the bramelin: keys.
                    factory.setNamespaceAware(true);

                    // setup XML pull parser
                    XmlPullParser parser = factory.newPullParser();
                    // The whole feed text is read from memory.
                    parser.setInput(new StringReader(string));

                    // start parsing XML
                    int eventType = parser.getEventType();

// run through Feed parsing process
                    // Loop until the end of the document is reached or parsing is stopped.
                    while (true) {
                        // handles high level structure of the feed XML
                        switch (eventType) {
                            // start of document
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            // handle the main content of the XML doc - opening nodes
                            case XmlPullParser.START_TAG:
                                // With namespace awareness, name is the local part and pre is the
                                // prefix as written, or null when there is none.
                                String name = parser.getName();
                                String pre = parser.getPrefix();
                                if (name == null) {
                                    break;
                                }

                                // Clears per-entry fields when each entry starts. The link, image
                                // size, PDF print flag, category type and categories are cleared
                                // neither here nor at the entry end. The issue type is cleared
                                // only at the end.
                                if (name.equalsIgnoreCase(ENTRY)) {
                                    parsingImgUrl = "";
                                    parsingRequiredPermissions = "";
                                    parsingTitle = "";
                                    parsingSummary = "";
                                    parsingUpdated = "";
                                    parsingProduct = "";
                                    parsingPaidOnly = false;
                                    parsingId="";
                                    parsingAdvertGroups="";
                                    parsingMultimedia="";
                                } else if (name.equalsIgnoreCase(ADVERT_GROUP_DEFINITIONS)) {
                                    // Must come before any advertGroupDefinition end tag, because
                                    // that branch adds to this list.
                                    parsingAdvertGroupDefinitions = new ArrayList<ContentAdvertGroup>();
                                } else if (name.equalsIgnoreCase(ADVERT_GROUP_DEFINITION)) {
                                    String id = parser.getAttributeValue("", "id");
                                    // The id comes from the unqualified id attribute. The group is
                                    // fetched from the feed's general manager, not the issue
                                    // manager.
                                    parsingAdvertGroupDefinition = fl.getDcsm().GetContentAdvertGroup(id);
                                }else if (name.equalsIgnoreCase(ADVERT_DEFINITION)) {
                                    // Needs an open advertGroupDefinition, since the image is
                                    // added to its adverts. Height and width go through
                                    // Integer.parseInt, so a missing or non-numeric value throws
                                    // and ends the whole parse.
                                    String imgUrl = parser.getAttributeValue("", "imageUrl");
                                    ContentImage contentObject = fl.getDcsm().getContentImage(imgUrl);
                                    contentObject.setTitle(parser.getAttributeValue("", "name"));

                                    // "intersitial" (spelled as the feed sends it) or "banner"
                                    // picks the advert kind. Any other value leaves the content
                                    // type unset here, and a missing attribute throws.
                                    String s = parser.getAttributeValue("", "type");
                                    if (s.equalsIgnoreCase("intersitial")) {
                                        contentObject.setContentType(ContentType.interstitialAdvert);
                                    } else if (s.equalsIgnoreCase("banner")) {
                                        contentObject.setContentType(ContentType.bannerAdvert);
                                    }
                                    contentObject.setImageHeight(Integer.parseInt(parser.getAttributeValue("", "height")));
                                    contentObject.setImageWidth(Integer.parseInt(parser.getAttributeValue("", "width")));
                                    contentObject.setUpdated(parser.getAttributeValue("", "updated"));

                                    JSONObject extraData = contentObject.getExtraData();

                                    // The links attribute is stored as is under the link map key
                                    // in the extra data object returned by the getter;
                                    // setExtraData is not called here.
                                    extraData.put(Content.EXTRA_DATA_LINK_MAP,parser.getAttributeValue("", "links"));

                                    parsingAdvertGroupDefinition.adverts.add(contentObject);
                                } else if (name.equalsIgnoreCase(ADVERT_GROUPS)) {
                                    // nextText returns the element's text and leaves the parser on
                                    // its end tag, so the following next() moves past it. The
                                    // END_TAG branch therefore never sees elements read this way;
                                    // the same holds for every nextText branch below.
                                    parsingAdvertGroups = parser.nextText();
                                } else if (name.equalsIgnoreCase(TITLE)) {
                                    parsingTitle = parser.nextText();
                                } else if (name.equalsIgnoreCase(PAIDONLY)) {
                                    // Only "true", in any case, sets the flag; the flag is cleared
                                    // at both the start and end of each entry.
                                    String paidonly = parser.nextText();
                                    if ((paidonly != null) && (paidonly.equalsIgnoreCase("true"))) {
                                        parsingPaidOnly = true;
                                    }
                                } else if (name.equalsIgnoreCase(LINK)) {
                                    // Each link tag overwrites the entry URL, so the last link
                                    // inside an entry wins; a link without href gives null.
                                    parsingEntryUrl = parser.getAttributeValue("", "href");
                                } else if (name.equalsIgnoreCase(CATEGORY)) {
                                    // Maps the term: issue to issue, folder to feed, article and
                                    // javascriptapp to article, intersitialadvertarticle to
                                    // interstitialAdvert. Other terms store the string but keep
                                    // the previous type. A category without a term throws on the
                                    // comparison.
                                    parsingContentTypeString = parser.getAttributeValue("","term");
                                    if (parsingContentTypeString.equalsIgnoreCase("issue")) {
                                        parsingContentType = ContentType.issue;
                                    } else if (parsingContentTypeString.equalsIgnoreCase("folder")) {
                                        parsingContentType = ContentType.feed;
                                    } else if (parsingContentTypeString.equalsIgnoreCase("article")) {
                                        parsingContentType = ContentType.article;
                                    } else if (parsingContentTypeString.equalsIgnoreCase("javascriptapp")) {
                                        parsingContentType = ContentType.article;
                                    } else if (parsingContentTypeString.equalsIgnoreCase("intersitialadvertarticle")) {
                                        parsingContentType = ContentType.interstitialAdvert;
                                    }
                                }else if ((pre + ":" + name).equalsIgnoreCase(DATA)) {
                                    // The parentUrl of the document itself is set on fl, and then
                                    // fl's parent relationship check is run.
                                    parentUrl = parser.getAttributeValue("", "parentUrl");
                                    fl.setParentUrl(parentUrl);
                                    fl.checkParentRelationshipExists();
                                } else if (name.equalsIgnoreCase(SUMMARY)) {
                                    parsingSummary = parser.nextText();
                                } else if (name.equalsIgnoreCase(UPDATED)) {
                                    parsingUpdated = parser.nextText();
                                } else if (name.equalsIgnoreCase("id")) {
                                    // Matches an element named id under any prefix, including the
                                    // Atom entry id. saveContentArticle uses it as the key for
                                    // interstitial adverts.
                                    parsingId = parser.nextText();
                                } else if ((pre + ":" + name).equalsIgnoreCase(ITUNES_PRODUCT_ID)) {
                                    parsingProduct = parser.nextText();
                                } else if ((pre + ":" + name).equalsIgnoreCase(REQUIRED_PERMISSIONS)) {
                                    parsingRequiredPermissions = parser.nextText();
                                } else if (name.equalsIgnoreCase(TEST_DEVICE_UUID)) {
                                    String nt = parser.nextText();
                                    // Only a matching device ID sets the application-wide test
                                    // flag. fl is marked as a test-device feed whenever the tag is
                                    // present, whether or not it matches.
                                    if (ReaderLibApplicationBase.getDeviceID().equalsIgnoreCase(nt)) {
                                        ReaderLibApplicationBase.getInstance().isTestDevice = true;
                                    }
                                    fl.setIsTestDevice(true);
                                } else if (name.equalsIgnoreCase(ISSUE_TYPE)) {
                                    parsingIssueType = parser.nextText();
                                } else if (name.equalsIgnoreCase(USE_PDF_PRINT_PAGE)) {
                                    // Boolean.valueOf gives true only for "true" in any case; any
                                    // other text, including empty, gives false.
                                    parsingUsePDFPrintPage = Boolean.valueOf(parser.nextText());
                                } else if ((pre + ":" + name).equalsIgnoreCase(CATEGORIES)) {
                                    parsingCategories = parser.nextText();
                                } else if (name.equalsIgnoreCase(MULTIMEDIA_ITEMS)) {
                                    // Starts a fresh list on fl. mmArticle and mmItem tags read
                                    // this list, so it must exist before they appear.
                                    fl.multimediaItems = new ArrayList<ContentArticle>();
                                } else if (name.equalsIgnoreCase(MM_ARTICLE)) {
                                    // Articles come from the issue manager and are added once
                                    // each; contains guards against repeats, and a tag without src
                                    // is ignored.
                                    String articleUrl = parser.getAttributeValue("", "src");
                                    if (articleUrl != null) {
                                        ContentArticle artc = fl.getIssueDcsm().getContentArticle(articleUrl);
                                        if (!fl.multimediaItems.contains(artc)) {
                                            fl.multimediaItems.add(artc);
                                        }
                                    }
                                } else if (name.equalsIgnoreCase(MM_ITEM)) {
                                    // An mmItem belongs to the most recent mmArticle in the list;
                                    // while the list is empty the item is ignored.
                                    ContentArticle artc = null;
                                    if(fl.multimediaItems.size()>0){
                                        artc = fl.multimediaItems.get(fl.multimediaItems.size()-1);
                                    }
                                    if (artc != null) {
                                        Content itemCacheable = null;
                                        String type = parser.getAttributeValue("", TYPE);
                                        String url = parser.getAttributeValue("", "src");
                                        if (artc != null && type != null && url != null) {
                                            // Only Audio and Video types, in any case, are
                                            // recognised; other types, or a missing type or src,
                                            // add nothing. The item is added at most once to both
                                            // the article's multimedia list and its cacheable
                                            // children.
                                            if (type.equalsIgnoreCase("Audio")) {
                                                itemCacheable = fl.getIssueDcsm().getContentExternalAudio(url);
                                            } else if (type.equalsIgnoreCase("Video")) {
                                                itemCacheable = fl.getIssueDcsm().getContentExternalVideo(url);
                                            }
                                            if (itemCacheable != null){
                                                itemCacheable.setTitle(parser.getAttributeValue("", "name"));
                                                itemCacheable.setUpdated(parser.getAttributeValue("", UPDATED));
                                                if (!artc.getMultimediaItems().contains(itemCacheable)){
                                                    artc.getMultimediaItems().add(itemCacheable);
                                                }
                                                if (!artc.getCacheableContentChildItems().contains(itemCacheable)) {
                                                    artc.getCacheableContentChildItems().add(itemCacheable);
                                                }
                                            }
                                        }
                                    }
                                } else if ((pre + ":" + name).equalsIgnoreCase(MULTIMEDIA)) {
                                    // Semicolon-separated ids that saveContentArticle later scans
                                    // to set the video, audio and gallery flags.
                                    parsingMultimedia = parser.nextText();
                                } else if (name.equalsIgnoreCase(DEVICE_CSS_STYLE)) {
                                    // Only a root feed takes a device stylesheet. The sheet is
                                    // listed for download, queued, set as the feed's stylesheet
                                    // and started loading with fl as its display target.
                                    if (fl.getContentType() == ContentType.rootfeed) {
                                        ContentCssStyleSheet cssfile = fl.getIssueDcsm().getContentCssStyleSheet(parser.getAttributeValue("", "url"));
                                        cssfile.setUpdated(parser.getAttributeValue("", UPDATED));
                                        cssfile.initLocalFilePath("");
                                        fl.childItemsToDownload.add(cssfile);
                                        fl.addObjectToQueue(cssfile);
                                        fl.contentCssStyleSheet=cssfile;
                                        cssfile.startLoadingWithDisplayTarget(fl, false, 0);
                                    }
                                } else if (name.equalsIgnoreCase(ISSUE_CSS_STYLE)) {
                                    // Same steps as the device stylesheet, but only for an issue
                                    // feed.
                                    if (fl.getContentType() == ContentType.issue) {
                                        ContentCssStyleSheet cssfile = fl.getIssueDcsm().getContentCssStyleSheet(parser.getAttributeValue("", "url"));
                                        cssfile.setUpdated(parser.getAttributeValue("", UPDATED));
                                        cssfile.initLocalFilePath("");
                                        fl.childItemsToDownload.add(cssfile);
                                        fl.addObjectToQueue(cssfile);
                                        fl.contentCssStyleSheet=cssfile;
                                        cssfile.startLoadingWithDisplayTarget(fl, false, 0);
                                    }
                                } else if (name.equalsIgnoreCase(ISSUE_TEMPLATE) && fl.readerLibApplication.canUseTemplates()) {
                                    if (fl.getContentType() == ContentType.issue) {
                                        String url = parser.getAttributeValue("", "url");
                                        ContentListTemplate cachableContent = fl.getIssueDcsm().getContentListTemplate(url);
                                        cachableContent.initLocalFilePath(fl.getIssueDcsm().getListTemplateFilename(url));
                                        // Takes the second-last path segment as the updated value.
                                        // For a URL ending "/a/5/list.html", group(1) is "5". A
                                        // URL without two trailing segments leaves updated unset.
                                        Pattern pattern = Pattern.compile("\\/([^\\/]+)\\/([^\\/]+)$");
                                        Matcher matcher = pattern.matcher(url);
                                        if (matcher.find()) {
                                            cachableContent.setUpdated(matcher.group(1));
                                        }


                                        fl.childItemsToDownload.add(cachableContent);
                                        fl.addObjectToQueue(cachableContent);
                                        fl.contentListTemplate = cachableContent;
                                        // The element's text is passed to loadDataJson before the
                                        // template starts loading, and nextText leaves the parser
                                        // on the template's end tag.
                                        fl.loadDataJson(parser.nextText());
                                        cachableContent.startLoadingWithDisplayTarget(fl, false, 0);
                                    }
                                } else if ((pre + ":" + name).equalsIgnoreCase(ISSUE_GROUP)) {
                                    if (fl.getContentType() == ContentType.rootfeed) {
                                        // Groups are read only on a root feed. Example: sortOrder
                                        // "3" gives 3, while a missing value or "x" gives 0, since
                                        // parseInt throws NumberFormatException for both and it is
                                        // caught here.
                                        ContentFeed.PublicationGroup grp = fl.new PublicationGroup();
                                        grp.groupId = parser.getAttributeValue("", "id");
                                        grp.title = parser.getAttributeValue("", "title");
                                        grp.description = parser.getAttributeValue("", "desc");
                                        grp.colorString = parser.getAttributeValue("", "color");
                                        grp.sortOrder = 0;
                                        try {
                                            grp.sortOrder = Integer.parseInt(parser.getAttributeValue("", "sortOrder"));
                                        } catch (NumberFormatException ignored) {

                                        }
                                        fl.getPublicationGroups().add(grp);
                                    }
                                } else if (name.equalsIgnoreCase(IMG)) {
                                    // Example: imageWidth "640" gives 640, and a missing or empty
                                    // value gives 0; a non-numeric value throws and ends the
                                    // parse. Only saveContentFeed uses the size.
                                    parsingImgUrl = parser.getAttributeValue("", "src");
                                    String strWidthImg = parser.getAttributeValue("", "imageWidth");
                                    parsingImgWidth = ((strWidthImg != null) && (!strWidthImg.equalsIgnoreCase(""))) ? Integer.valueOf(strWidthImg).intValue() : 0;
                                    String strHeightImg = parser.getAttributeValue("", "imageHeight");
                                    parsingImgHeight = ((strHeightImg != null) && (!strHeightImg.equalsIgnoreCase(""))) ? Integer.valueOf(strHeightImg).intValue() : 0;
                                } else if (name.equalsIgnoreCase(PAGE_PREVIEW)) {
                                    // An image page is always created for src. A PDF page is added
                                    // as well when pdfUrl is non-empty, the device runs API level
                                    // 21 or later, and VarsBase.usePDFControlIfCan is set. Width
                                    // and height go through Integer.valueOf, so a missing value
                                    // throws and stops the parse.
                                    String title = parser.getAttributeValue("", "name");
                                    String src = parser.getAttributeValue("", "src");
                                    String pdfSrc = parser.getAttributeValue("", "pdfUrl");
                                    int width = Integer.valueOf(parser.getAttributeValue("", "width"));
                                    int height = Integer.valueOf(parser.getAttributeValue("", "height"));
                                    String isPaidOnlyString = "";
                                    Boolean isPaidOnly = false;

                                    // Handle the case when the pdf is available, the OS supports it and we need to display it.
                                    if (pdfSrc!=null && !pdfSrc.isEmpty()
                                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                            && VarsBase.usePDFControlIfCan) {
                                        ContentPDF pdfPage = fl.getIssueDcsm().getContentPDF(pdfSrc);

                                        pdfPage.setTitle(title);
                                        pdfPage.setUrl(pdfSrc);
                                        pdfPage.setImageWidth(width);
                                        pdfPage.setImageHeight(height);

                                        pdfPage.setImageSrc(src);
                                        // A PDF whose local file already exists on disk is marked
                                        // downloaded now; an empty path skips the file check.
                                        if (!pdfPage.getLocalFilePath().equals("") && new File(pdfPage.getLocalFilePath()).exists()) {
                                            pdfPage.markContentAsDownloaded();
                                        }
                                        fl.recordPDFChild(pdfPage);
                                        lastContentPDFWritten = pdfPage;
                                    }
                                    ContentImagePage imgPage = fl.getIssueDcsm().getContentImagePage(src);
                                    isPaidOnlyString = parser.getAttributeValue("", PAIDONLY);
                                    if ((isPaidOnlyString != null) && (isPaidOnlyString.equalsIgnoreCase("true"))) {
                                        isPaidOnly = true;
                                    }

                                    imgPage.setTitle(title);
                                    imgPage.setUrl(src);
                                    imgPage.setImageWidth(width);
                                    imgPage.setImageHeight(height);
                                    // The page's child relationships are deleted before the box
                                    // tags that follow record new ones.
                                    imgPage.deleteChildRelationships();

                                    fl.recordImageChild(imgPage);
                                    // Kept so that the following box tags attach to this page.
                                    lastContentPageWritten = imgPage;
                                } else if (name.equalsIgnoreCase(BOX) || name.equalsIgnoreCase(BOX2) || name.equalsIgnoreCase(BOX3)) {
                                    // box, box2 and box3 are handled alike. The type picks the
                                    // manager lookup. A missing type throws and ends the parse,
                                    // and an unknown or disabled type leaves linkedContent null,
                                    // so the box is skipped.
                                    String type = parser.getAttributeValue("", TYPE);
                                    String url = parser.getAttributeValue("", "url");

                                    Content linkedContent = null;

                                    DownloadedContentSetManager downloadedContentSetManager = fl.getIssueDcsm();

                                    if (type.equalsIgnoreCase("Article")) {
                                        linkedContent = downloadedContentSetManager.getContentArticle(url);
                                    }  else if (type.equalsIgnoreCase("Telephone")) {
                                        linkedContent = downloadedContentSetManager.getContentExternalTel(url);
                                    } else if (type.equalsIgnoreCase("Url")) {
                                        linkedContent = downloadedContentSetManager.getContentExternalUrl(url);
                                    } else if (type.equalsIgnoreCase("Email")) {
                                        linkedContent = downloadedContentSetManager.getContentExternalEmail(url);
                                    } else if (type.equalsIgnoreCase("PageImage")) {
                                        linkedContent = downloadedContentSetManager.getContentImagePage(url);

                                    } else if (type.equalsIgnoreCase("Folder")) {
                                        linkedContent = downloadedContentSetManager.getContentFeed(url);
                                    } else if (VarsBase.enableAudio && type.equalsIgnoreCase("Audio")) {
                                        linkedContent = downloadedContentSetManager.getContentExternalAudio(url);
                                    } else if (type.equalsIgnoreCase("Video")) {
                                        // force mp4 video to be used if available
                                        String whatToDownload = parser.getAttributeValue("", "additionalUrl");
                                        // Example: additionalUrl "clip.mp4" is used only if
                                        // enableMp4Video is set; otherwise nothing is linked.
                                        // Without an mp4 additionalUrl, url is used if
                                        // enableWebVideo is set.
                                        if ((whatToDownload != null) && (whatToDownload.endsWith(".mp4"))) {
                                            if (VarsBase.enableMp4Video) {
                                                linkedContent = downloadedContentSetManager.getContentExternalVideo(whatToDownload);
                                            }

                                        } else {
                                            if (VarsBase.enableWebVideo) {
                                                linkedContent = downloadedContentSetManager.getContentExternalVideo(url);
                                            }
                                        }
                                    } else if (VarsBase.enableGallery && type.equalsIgnoreCase("Image")) {
                                        // The gallery image stores additionalUrl, or "" when it is
                                        // missing, under articleUrl in its extra data; this needs
                                        // VarsBase.enableGallery.
                                        String whatToDownload = parser.getAttributeValue("", "additionalUrl");
                                        whatToDownload = whatToDownload == null ? "" : whatToDownload;
                                        linkedContent = downloadedContentSetManager.getContentImage(url);
                                        JSONObject extraData = linkedContent.getExtraData();
                                        extraData.put("articleUrl", whatToDownload);
                                        linkedContent.setExtraData(extraData);
                                    }
                                    // Example: autoplay "true" gives 1, while "yes" or a missing
                                    // attribute gives 0. visible works the same way, so a box
                                    // without visible is passed as 0.
                                    int autoplay = 0;
                                    String autoplayString = parser.getAttributeValue("", "autoplay");
                                    if (autoplayString != null) {
                                        autoplay = (Boolean.parseBoolean(parser.getAttributeValue("", "autoplay")) ? 1 : 0);
                                    }
                                    int visible = 0;
                                    String visibleString = parser.getAttributeValue("", "visible");
                                    if (visibleString != null) {
                                        visible = (Boolean.parseBoolean(parser.getAttributeValue("", "visible")) ? 1 : 0);
                                    }
                                    if (linkedContent != null) {
                                        // The box title is used only when the linked content has
                                        // no title yet.
                                        if (linkedContent.getTitle() == null || linkedContent.getTitle().length() == 0) {
                                            linkedContent.setTitle(parser.getAttributeValue("", "title"));
                                        }
                                        linkedContent.syncContentObjectWithDatabase();

                                        String loc = parser.getAttributeValue("", "loc");

                                        // The box is recorded on the last image page and also on
                                        // the last PDF page, when one exists. Before any
                                        // pagePreview, neither exists and the box is attached to
                                        // nothing.
                                        if (lastContentPageWritten != null) {
                                            ((ContentImagePage) lastContentPageWritten).recordBoxChild(
                                                    linkedContent,
                                                    lastContentPageWritten.getDcsm(),
                                                    loc,
                                                    visible,
                                                    autoplay);
                                        }
                                        if (lastContentPDFWritten != null) {
                                            ((ContentPDF) lastContentPDFWritten).recordBoxChild(
                                                    linkedContent,
                                                    lastContentPDFWritten.getDcsm(),
                                                    loc,
                                                    visible,
                                                    autoplay);
                                        }
                                    }
                                } else if (name.equalsIgnoreCase(MULTIMEDIA_ITEMS)) {
                                    String atoms = "<multimediaItems xmlns:bramelin=\"" + IMP_NS + "\" "+
                                            string.substring(string.indexOf("multimediaItems") + 15,string.lastIndexOf("multimediaItems")) + "multimediaItems>";
                                    JSONObject extraData = fl.getExtraData();
                                    extraData.put(MULTIMEDIA_ITEMS, atoms);
                                    fl.setExtraData(extraData);
                                } else if ((pre + ":" + name).equalsIgnoreCase(PADI_ITEMS)) {
                                    // Replaced at each paidItems start tag. paidItem tags add
                                    // their src to this list and need it to exist first.
                                    fl.paidOnlyItemUrls = new ArrayList<>();
                                } else if ((pre + ":" + name).equalsIgnoreCase(PADI_ITEM)) {
                                    String src = parser.getAttributeValue("", "src");
                                    fl.paidOnlyItemUrls.add(src);
                                } else if ((pre + ":" + name).equalsIgnoreCase(PREVIEW_ITEMS)) {
                                    // Replaced at each previewItems start tag and nulled at the
                                    // start of Parse. previewItem tags need this list to exist
                                    // first.
                                    fl.previewOnlyItemUrls = new ArrayList<>();
                                } else if ((pre + ":" + name).equalsIgnoreCase(PREVIEW_ITEM)) {
                                    String src = parser.getAttributeValue("", "src");
                                    fl.previewOnlyItemUrls.add(src);
                                }
                                break;
                            // Element text is read through nextText in the start-tag branches, so
                            // TEXT events need no handling.
                            case XmlPullParser.TEXT:
                                break;
                            // the main content of the XML string - closing nodes
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                if (name.equalsIgnoreCase(currentElementName)) {
                                    if (currentText == null) {
                                        currentText = "";
                                    }
                                } else if (name.equalsIgnoreCase(ADVERT_GROUP_DEFINITION)) {
                                    if (parsingAdvertGroupDefinition!=null){
                                        parsingAdvertGroupDefinitions.add(parsingAdvertGroupDefinition);
                                        parsingAdvertGroupDefinition = null;
                                    }
                                } else if (name.equalsIgnoreCase(ADVERT_GROUP_DEFINITIONS)) {
                                    // The list replaces the application-wide advert group
                                    // definitions when the container closes.
                                    ReaderLibApplicationBase.getInstance().advertGroupDefinitions = parsingAdvertGroupDefinitions;
                                } else if (name.equalsIgnoreCase(ENTRY)) {
                                    // Issues and folders become feeds. Articles always become
                                    // articles, and interstitial adverts only when
                                    // VarsBase.enableAdverts is set. Any other or null type is
                                    // dropped.
                                    if (parsingContentType == ContentType.issue || parsingContentType == ContentType.feed) {
                                        saveContentFeed(fl);
                                    } else {
                                        // Have to verify is we need to format the adverts separately.
                                        if ((parsingContentType == ContentType.article) || VarsBase.enableAdverts && (parsingContentType == ContentType.interstitialAdvert)) {
                                            saveContentArticle(fl);
                                        }
                                    }

                                    // Clears per-entry values after saving; parsingMultimedia is
                                    // cleared at the next entry start instead.
                                    parsingImgUrl = "";
                                    parsingId = "";
                                    parsingProduct = "";
                                    parsingRequiredPermissions = "";
                                    parsingTitle = "";
                                    parsingSummary = "";
                                    parsingUpdated = "";
                                    parsingIssueType = "";
                                    parsingPaidOnly = false;
                                    parsingAdvertGroups="";
                                }
                                break;
                        }
                        // The end check runs after next(), so the END_DOCUMENT event itself never
                        // enters the switch.
                        eventType = parser.next();

                        // A stop request from the application ends parsing early. It still fills
                        // the free arrays, marks the feed downloaded and clears needsParsing, the
                        // same as a complete document.
                        if (eventType == XmlPullParser.END_DOCUMENT
                                || fl.readerLibApplication.stopParsing) {
                            fl.fillFreeContentArrays();
                            fl.markContentAsDownloaded();
                            fl.needsParsing = false;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Failures are only printed; children recorded before the error stay, and
                    // needsParsing remains true.
                    e.printStackTrace();

                }
            }
        }
    }
}
