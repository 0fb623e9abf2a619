/*
 * Turns a JSON config file in a local directory into typed app settings, lookup maps and asset
 * files, and reports the outcome to registered listeners. download() either hands the local file
 * path to HttpConnection.getConfig on a background task, whose success triggers parse(), or, when
 * offline, parses the copy already on disk. parse() reads the whole file and passes each top-level
 * section to its own parser in a fixed order. It moves parseStatus through PENDING to FINISHED or
 * INVALID, firing each waiting ConfigListener once and then dropping it. Several parsers also
 * write process-wide values in VarsBase and set up billing and push notifications through
 * ReaderLibApplicationBase, so parsing has effects beyond this object.
 */
package com.bramelin.reader.lib.model;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.helper.HexColorValidator;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicConfigFile {

    public static final String TEMPLATE_LOADING_INDICATOR = "templateLoadingIndicator";

    public static final String TEMPLATE_BACKGROUND = "templateBackground";
    public static final String TOOLBAR_BREADCRUMB_TEXT_COLOR_UNSELECTED = "toolbarBreadcrumbTextColorUnselected";

    public static final String TOOLBAR_BREADCRUMB_TEXT_COLOR_SELECTED = "toolbarBreadcrumbTextColorSelected";
    public static final String LEFT_SIDE_MENU_ITEM_BACKGROUND_SELECTED = "leftSideMenuItemBackgroundSelected";
    public static final String LEFT_SIDE_MENU_ITEM_TEXT_COLOR_UNSELECTED = "leftSideMenuItemTextColorUnselected";

    public static final String LEFT_SIDE_MENU_HEADER_BACKGROUND = "leftSideMenuHeaderBackground";
    public static final String LEFT_SIDE_MENU_BOTTOM_BACKGROUND = "leftSideMenuBottomBackground";
    public static final String LEFT_SIDE_MENU_ITEM_BACKGROUND_UNSELECTED = "leftSideMenuItemBackgroundUnselected";

    public static final String LEFT_SIDE_MENU_ITEM_TEXT_COLOR_SELECTED = "leftSideMenuItemTextColorSelected";
    public static final String LEFT_SIDE_MENU_GROUP_BACKGROUND_SELECTED = "leftSideMenuGroupBackgroundSelected";

    public static final String LEFT_SIDE_MENU_GROUP_BACKGROUND_UNSELECTED = "leftSideMenuGroupBackgroundUnselected";
    public static final String LEFT_SIDE_MENU_GROUP_TEXT_COLOR_SELECTED = "leftSideMenuGroupTextColorSelected";

    public static final String LEFT_SIDE_MENU_GROUP_TEXT_COLOR_UNSELECTED = "leftSideMenuGroupTextColorUnselected";
    public static final String ISSUE_TABLE_ITEM_TEXT_COLOR = "issueTableItemTextColor";

    public static final String WEBSITE_BUTTONS_BACKGROUND = "websiteButtonsBackground";
    public static final String OVERLAY_RGBA_COLOR = "overlayRGBA";

    public static final String MENU_RIGHT_BORDER_COLOR = "menuRightBorder";
    public static final String TOOLBAR_BACKGROUND = "toolbarBackground";
    public static final String REQUEST_FAILED_MESSAGES = "requestFailedMessages";

    public static final String LIST_VIEW_ARTICLE_BACKGROUND = "listViewArticleBackground";
    public static final String LIST_VIEW_ARTICLE_TEXT_COLOR = "listViewArticleTextColor";

    public static final String LIST_VIEW_AUDIO_BACKGROUND = "listViewAudioBackground";
    public static final String LIST_VIEW_AUDIO_TEXT_COLOR = "listViewAudioTextColor";

    public static final String LIST_VIEW_VIDEO_BACKGROUND = "listViewVideoBackground";
    public static final String LIST_VIEW_VIDEO_TEXT_COLOR = "listViewVideoTextColor";

    public static final String LIST_VIEW_GALERY_BACKGROUND = "listViewGaleryBacground";
    public static final String LIST_VIEW_GALERY_TEXT_COLOR = "listViewGaleryTextColor";

    public static final String LIST_VIEW_SHARE_BACKGROUND = "listViewShareBackground";
    public static final String LIST_VIEW_SHARE_TEXT_COLOR = "listViewShareTextColor";

    public static final String MY_TAGS_IN_BREADCRUMB = "myTagsInBreadcrumb";
    public static final String MANAGE_MY_TAGS = "manageMyTags";
    public static final String MANAGE_MY_TAGS_SELECT_TOPICS_EXPLANATION = "manageMyTagsSelectTopicsExplanation";
    public static final String MANAGE_MY_TAGS_REMOVE_TOPICS_EXPLANATION = "manageMyTagsRemoveTopicsExplanation";

    /**
     * Private key names read from the JSON by the parse methods below; each must match the file's
     * spelling exactly, since lookups go through JSONObject.has and get with these literal
     * strings.
     */
    private static final String ADDITIONAL_CONFIG = "additionalConfig";
    private static final String WEBSITE_BUTTONS = "websiteButtons";
    private static final String TITLE = "title";
    private static final String IMAGE = "image";
    private static final String URL = "url";
    private static final String LABEL_COLOR = "labelColor";
    private static final String IS_DRAWER_OPENED_ON_APPLICATION_START = "isDrawerOpenedOnApplicationStart";
    private static final String IS_FREE_ISSUE_BADGES_SHOWN = "isFreeIssueBadgesShown";
    private static final String MENU_VISIBLE_ON_STARTUP_TABLET = "menuVisibleOnStartupTablet";
    private static final String MENU_VISIBLE_ON_STARTUP_PHONE = "menuVisibleOnStartupPhone";
    private static final String HIDE_MENU_AFTER_ISSUE_SELECTION_TABLET = "hideMenuAfterIssueSelectionTablet";
    private static final String HIDE_MENU_AFTER_ISSUES_SELECTION_PHONE = "hideMenuAfterIssueSelectionPhone";
    private static final String HIDE_MENU_AFTER_GROUP_SELECTION_TABLET = "hideMenuAfterGroupSelectionTablet";
    private static final String HIDE_MENU_AFTER_GROUP_SELECTION_PHONE = "hideMenuAfterGroupSelectionPhone";
    private static final String UNDERLINE_BREADCRUMBS_TABLET = "underlineBreadcrumbsTablet";
    private static final String UNDERLINE_BREADCRUMBS_PHONE = "underlineBreadcrumbsPhone";
    private static final String SHOW_PATH_HEADER_TABLET = "showPathHeaderTablet";
    private static final String CLOSE_GROUP_ON_SECOND_TAP_TABLET = "closeGroupOnSecondTapTablet";
    private static final String CLOSE_GROUP_ON_SECOND_TAP_PHONE = "closeGroupOnSecondTapPhone";
    private static final String SHOW_ISSUE_THUMBNAILS_TABLET = "showIssueThumbnailsTablet";
    private static final String SHOW_ISSUE_THUMBNAILS_PHONE = "showIssueThumbnailsPhone";
    private static final String DEFAULT_TO_PRINTPAGE_VIEW_TABLET = "defaulttoPrintPageViewTablet";
    private static final String DEFAULT_TO_PRINTPAGE_VIEW_PHONE = "defaulttoPrintPageViewPhone";
    private static final String SHOW_PATH_HEADER_PHONE = "showPathHeaderPhone";
    private static final String SHOW_GROUP_IN_ISSUE_TOP_BAR_TABLET = "showGroupInIssueTopBarTablet";
    private static final String SHOW_GROUP_IN_ISSUE_TOP_BAR_PHONE = "showGroupInIssueTopBarPhone";
    private static final String APP_ORIENTATION_TABLET = "appOrientationTablet";
    private static final String APP_ORIENTATION_PHONE = "appOrientationPhone";
    public static final String DEFAULT_GROUP = "defaultGroup";
    private static final String SUPPORT_EMAIL = "supportEmail";
    private static final String HELP_URL = "helpUrl";
    private static final String FONTS = "fonts";
    private static final String STRINGS = "strings";
    private static final String COLORS = "colors";
    private static final String IMAGES = "images";
    private static final String CUSTOM_FONTS_URIS = "customFontsURIs";
    /**
     * Name of the optional platform sub-object inside the "fonts" section; parseFonts lets its
     * entries take priority over the same keys at the section's top level.
     */
    private static final String ANDROID_PLATFORM = "android";
    private static final String ANDROID_BILLING_PUBLIC_KEY = "androidBillingPublicKey";
    private static final String OPEN_SINGLE_ISSUE_GROUP_AS_ISSUE = "openSingleIssueGroupAsIssue";
    private static final String OPEN_SINGLE_TAG_GROUP_AS_ISSUE = "openSingleTagGroupAsIssue";
    private static final String SHOW_LOGIN_SCREEN_ON_START = "showLoginScreenOnStart";
    private static final String SOCIAL_MEDIA_FACEBOOK_APP_ID = "socialMediaFacebookAppId";
    private static final String SOCIAL_MEDIA_FACEBOOK_ENABLE = "socialMediaFacebookEnabled";
    private static final String SOCIAL_MEDIA_TWITTER_CONSUMER_KEY = "socialMediaTwitterConsumerKey";
    private static final String SOCIAL_MEDIA_TWITTER_CONSUMER_SECRET = "socialMediaTwitterConsumerSecret";
    private static final String SOCIAL_MEDIA_TWITTER_ENABLE = "socialMediaTwitterEnabled";
    private static final String SOCIAL_MEDIA_LINKEDIN_CONSUMER_KEY = "socialMediaLinkedInConsumerKey";
    private static final String SOCIAL_MEDIA_LINKEDIN_CONSUMER_SECRET = "socialMediaLinkedInConsumerSecret";
    private static final String SOCIAL_MEDIA_SHOW_COMMENTS = "socialMediaShowComments";
    private static final String SOCIAL_MEDIA_LINKEDIN_ENABLE = "socialMediaLinkedinEnabled";
    private static final String LOGIN_PAGE_URL = "loginPageUrl";
    private static final String LOGIN_DURATION_SECONDS = "loginDurationSeconds";
    private static final String GOOGLE_ANALYTICS_DISPATCH_PERIOD = "googleAnalyticsDispatchPeriod";
    private static final String GOOGLE_ANALYTICS_ENABLED = "googleAnalyticsEnabled";
    private static final String GOOGLE_ANALYTICS_ID = "googleAnalyticsID";
    /**
     * Push notifications are switched on only when this key is present, so a config that omits it
     * turns them off in parsePushNotification.
     */
    private static final String PUSH_NOTIFICATION_ENABLED = "androidPushNotification";
    private static final String STARTUP = "startup";

    private static final String USE_LARGE_ISSUE_COVERS_PHONE_PORTRAIT = "useLargeIssueCoversPhonePortrait";

    private static final String LEFT_SIDE_USE_CMS_GROUP_COLOURS = "leftSideUseCMSGroupColours";
    private static final String HIDE_SEARCH_BUTTON = "hideSearchButton";
    private static final String LOGIN_EXISTS = "loginExists";
    private static final String ENABLE_LIST_VIEW_ON_PRINT_PAGE = "enableListViewOnPrintPage";

    private static final String ENABLE_MULTIMEDIA_ON_LIST_VIEW = "enableMultimediaOnListView";
    private static final String COMMENTS_COUNT_ON_LIST_VIEW = "commentsCountOnListView";
    private static final String ENABLE_GALLERY_ON_LIST_VIEW = "enableGalleryOnListView";

    private static final String ENABLE_SHARE_ON_LIST_VIEW = "enableShareOnListView";
    private static final String DEFAULT_GROUP_EXPANDABLE = "defaultGroupExpandable";
    private static final String SHOW_ORIGINAL_ISSUE_BUTTON_IN_HEADER = "showOriginalIssueButtonInHeader";
    private static final String ALWAYS_SHOW_DEFAULT_GROUP = "alwaysShowDefaultGroup";
    private static final String SHOW_TAGS = "showTags";
    private static final String BLOCK_SWIPE_ON_FIRST_TEMPLATE_PAGE = "blockSwipeOnFirstTemplatePage";

    private static final String TAG = "DynamicConfigFile";

    /**
     * Listeners waiting for the next parse outcome. Being a HashSet, registering the same object
     * twice still yields one callback, and the set is emptied after every success or failure
     * notification, so each registration fires at most once.
     */
    private Set<ConfigListener> configListener = new HashSet<>();
    /**
     * Package-private parse state: UNSET until a parse begins, PENDING once non-empty content has
     * been read, then FINISHED or INVALID; clearEverything resets it to UNSET. initConfigListener
     * consults it to replay the last outcome to late listeners.
     */
    ParseStatus parseStatus = ParseStatus.UNSET;
    private String directoryPath;
    /**
     * Built once in the constructor from directoryPath; later changes to directoryPath do not
     * update it.
     */
    private String filePath;
    private List<WebsiteButton> websiteButtons = new ArrayList<WebsiteButton>();
    /**
     * Maps each key of the "images" section to a DynamicImage whose file is fetched into
     * directoryPath as soon as parseImages creates it.
     */
    private HashMap<String, DynamicImage> images = new HashMap<String, DynamicImage>();
    /**
     * Only holds color values that were non-empty and passed HexColorValidator in parseColors.
     */
    private HashMap<String, String> colorsList = new HashMap<String, String>();

    private List<SupportEmail> suppportEmailList = new ArrayList<SupportEmail>();

    private HashMap<String, String> stringList = new HashMap<String, String>();

    /**
     * fontsFiles holds downloaded font assets keyed by their name in "customFontsURIs"; fonts maps
     * up to three UI text slots to the font name given in the "fonts" section.
     */
    private HashMap<String, DynamicFont> fontsFiles = new HashMap<String, DynamicFont>();
    private HashMap<String, String> fonts = new HashMap<String, String>();
    /**
     * The scalar fields below start with the values used when the config omits a key; each parse
     * only overwrites the keys it finds, so an omitted key keeps whatever an earlier parse set.
     */
    private Boolean isDrawerOpenedOnAppStart = false;
    private Boolean isFreeIssueBadgesShown = false;
    private Boolean isMenuVisibleOnStartup = false;

    private Boolean hideMenuAfterIssueSelection = true;
    private Boolean hideMenuAfterGroupSelection = true;
    private Boolean openSingleIssueGroupAsIssue = true;
    private Boolean openSingleTagGroupAsIssue = false;
    private Boolean showLoginScreenOnStart = false;
    private Boolean showSplashScree = false;

    /**
     * Can become null when the "startup" value is not one StartupType.get(String) recognizes,
     * since the setter stores whatever it is given.
     */
    private StartupType startupType = StartupType.issueList;
    private String defaultGroup = "";
    private String helpUrl = "";
    private String loginPageUrl = "";
    private Boolean socialMediaFacebookEnable = false;
    private Boolean socialMediaTwitterEnable = false;
    private Boolean socialMediaLinkedinEnable = false;
    private String socialMediaFacebookAppId;
    private String socialMediaTwitterConsumerKey;
    private String socialMediaTwitterConsumerSecret;
    private String socialMediaLinkedinConsumerKey;
    private String socialMediaLinkedinConsumerSecret;
    private String loginDurationSeconds;
    private Boolean socialMediaShowComments = false;
    private Boolean underlineBreadcrumbs = false;
    private Boolean closeGroupOnSecondTap = false;
    private Boolean showGroupInIssueTopBar = true;
    private Boolean showIssueThumbnails = true;
    /**
     * -1 marks a period never supplied by the config; setGoogleAnalyticsDispatchPeriod replaces it
     * only with an Integer.
     */
    private int googleAnalyticsDispatchPeriod = -1;
    private Boolean defaultToPrintPageView = false;
    /**
     * Either orientation can become null when the config holds a value OrientationType.get(String)
     * does not recognize.
     */
    private OrientationType appOrientationTablet = OrientationType.both;
    private OrientationType appOrientationPhone = OrientationType.both;
    private String supportEmail = "";
    /**
     * Starts true, so before any parse it reports valid; parse sets it false on empty content or
     * any caught failure.
     */
    private Boolean isValid = true;
    private Boolean googleAnalyticsEnabled = false;
    private String googleAnalyticsID = "";
    private String pushNotificationID = "";
    private String androidBillingPublicKey = "";
    private Boolean takeGroupColorFromCMS = false;
    private Boolean hideSearchButton = false;
    private Boolean loginExists = false;
    private Boolean enableListViewOnPrintPage = false;

    private Boolean enableMultimediaOnListView = false;
    private int commentsCountOnListView = 0;
    private Boolean enableGalleryOnListView = false;
    private Boolean enableShareOnListView = false;


    private Boolean showPathHeader = true;
    private Boolean defaultGroupExpandable = true;

    private Boolean showOriginalIssueButtonInHeader = true;
    private Boolean alwaysShowDefaultGroup = false;
    private Boolean showTags = true;
    private Boolean blockSwipeOnFirstTemplatePage = false;
    private Boolean useLargeIssueCoversPhonePortrait = false;

    /**
     * Chooses whether parseAdditionalConfig reads the "...Tablet" or the "...Phone" variant of
     * each device-specific key; fixed for the object's life.
     */
    private boolean isTabletDevice = false;



    /**
     * Constructor for the config.json file in:
     *
     * @param directoryPath
     * @param isTabletDevice
     */
    public DynamicConfigFile(String directoryPath, boolean isTabletDevice) {
        // directoryPath is concatenated with the file name without adding a separator, so it must
        // end with one: "/data/files/cfg/" gives "/data/files/cfg/config.json". Images and font
        // files are also placed relative to this directory.
        this.directoryPath = directoryPath;
        this.filePath = this.directoryPath + "config.json";
        this.isTabletDevice = isTabletDevice;
        Log.e(TAG, "isTabletDevice: " + isTabletDevice);
    }

    /**
     * Tells every waiting listener the parse failed, then empties the set so none of them is
     * called again for a later outcome.
     */
    private void downloadFailed() {
        if (configListener.isEmpty())
            return;
        for (ConfigListener config : configListener) {
            config.onDownloadFailed();
        }
        configListener.clear();
    }

    /**
     * Tells every waiting listener the parse succeeded, then empties the set; a listener wanting a
     * later result must register again through initConfigListener.
     */
    private void downloadSuccess() {
        if (configListener.isEmpty())
            return;
        for (ConfigListener config : configListener) {
            config.onDownloaded();
        }
        configListener.clear();
    }

    /**
     * Parse file with method parseStrings(), parseColors(), parseImages(), parseFonts()
     */
    private void parse() {
        // Runs on whichever thread calls it: the main thread when reached from
        // GetConfigAsyncTask.onPostExecute, or the caller of download() when offline.
        try {
            JSONObject json;
            // A missing file makes FileReader throw inside getLocalFileContentString, which lands
            // in the IOException branch: status INVALID and failure callbacks.
            String contentFile = this.getLocalFileContentString(getFilePath());

            // Empty content only sets isValid to false; parseStatus keeps its previous value and
            // no listener is notified, so listeners stay registered and wait for a later parse.
            if (contentFile != null && !contentFile.equals("")) {
                parseStatus = ParseStatus.PENDING;
                // Content that is not one JSON object throws JSONException here, which marks the
                // parse INVALID before any section is read.
                json = new JSONObject(contentFile);

                // additionalConfig goes first. Each section parser catches its own errors, but
                // getJSONObject in this method throws when a section exists and is not an object,
                // which aborts all later sections and marks the whole parse INVALID.
                if (json.has(ADDITIONAL_CONFIG)) {
                    parseAdditionalConfig(json.getJSONObject(ADDITIONAL_CONFIG));
                }

                // Image downloads are started from inside parseImages, so they begin before the
                // remaining sections are parsed.
                if (json.has(IMAGES)) {
                    parseImages(json.getJSONObject(IMAGES));
                }

                if (json.has(COLORS)) {

                    parseColors(json.getJSONObject(COLORS));

                }


                if (json.has(STRINGS)) {

                    parseStrings(json.getJSONObject(STRINGS));

                }


                // Font files from "customFontsURIs" are handled before the "fonts" section that
                // names which font each UI slot uses.
                if (json.has(CUSTOM_FONTS_URIS)) {

                    parseURIFonts(json.getJSONObject(CUSTOM_FONTS_URIS));

                }


                if (json.has(FONTS)) {

                    parseFonts(json.getJSONObject(FONTS));

                }


                // Listeners are called before parseStatus becomes FINISHED, so during their
                // callbacks the status still reads PENDING.
                isValid = true;
                downloadSuccess();
                parseStatus = ParseStatus.FINISHED;
            } else {

                isValid = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            isValid = false;
            downloadFailed();
            parseStatus = ParseStatus.INVALID;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            isValid = false;
            downloadFailed();
            parseStatus = ParseStatus.INVALID;
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
            isValid = false;
            downloadFailed();
            parseStatus = ParseStatus.INVALID;
        }
    }

    /**
     * Reads the flat settings under "additionalConfig". The whole body shares one try, so the
     * first JSONException (for example a key holding a value of the wrong type) skips every later
     * key, including the four calls at the end. Keys that are absent leave their fields unchanged.
     */
    private void parseAdditionalConfig(JSONObject json) {
        try {
            if (json == null) {
                return;
            }

            if (json.has(WEBSITE_BUTTONS)) {
                parseWebsiteButtons(json.getJSONArray(WEBSITE_BUTTONS));
            }
            if (json.has(IS_DRAWER_OPENED_ON_APPLICATION_START)) {
                setIsDrawerOpenedOnAppStart(json.getBoolean(IS_DRAWER_OPENED_ON_APPLICATION_START));
            }
            if (json.has(IS_FREE_ISSUE_BADGES_SHOWN)) {
                setIsFreeIssueBadgesShown(json.getBoolean(IS_FREE_ISSUE_BADGES_SHOWN));
            }
            // Only one of the two key sets is read: a tablet ignores every "...Phone" key below
            // and a phone ignores every "...Tablet" key, with both writing the same fields.
            if (isTabletDevice) {
                if (json.has(MENU_VISIBLE_ON_STARTUP_TABLET)) {
                    setIsMenuVisibleOnStartup(json.getBoolean(MENU_VISIBLE_ON_STARTUP_TABLET));
                }
                if (json.has(HIDE_MENU_AFTER_ISSUE_SELECTION_TABLET)) {
                    setHideMenuAfterIssueSelection(json.getBoolean(HIDE_MENU_AFTER_ISSUE_SELECTION_TABLET));
                }

                if (json.has(HIDE_MENU_AFTER_GROUP_SELECTION_TABLET)) {
                    setHideMenuAfterGroupSelection(json.getBoolean(HIDE_MENU_AFTER_GROUP_SELECTION_TABLET));
                }
                if (json.has(SHOW_GROUP_IN_ISSUE_TOP_BAR_TABLET)) {
                    setShowGroupInIssueTopBar(json.getBoolean(SHOW_GROUP_IN_ISSUE_TOP_BAR_TABLET));
                }
                if (json.has(UNDERLINE_BREADCRUMBS_TABLET)) {
                    setUnderlineBreadcrumbs(json.getBoolean(UNDERLINE_BREADCRUMBS_TABLET));
                }
                if (json.has(CLOSE_GROUP_ON_SECOND_TAP_TABLET)) {
                    setCloseGroupOnSecondTap(json.getBoolean(CLOSE_GROUP_ON_SECOND_TAP_TABLET));
                }
                if (json.has(SHOW_ISSUE_THUMBNAILS_TABLET)) {
                    setShowIssueThumbnails(json.getBoolean(SHOW_ISSUE_THUMBNAILS_TABLET));
                }
                if (json.has(DEFAULT_TO_PRINTPAGE_VIEW_TABLET)) {
                    setDefaultToPrintPageView(json.getBoolean(DEFAULT_TO_PRINTPAGE_VIEW_TABLET));
                }

                if (json.has(SHOW_PATH_HEADER_TABLET)) {
                    setShowPathHeader(json.getBoolean(SHOW_PATH_HEADER_TABLET));
                }
            } else {
                if (json.has(MENU_VISIBLE_ON_STARTUP_PHONE)) {
                    setIsMenuVisibleOnStartup(json.getBoolean(MENU_VISIBLE_ON_STARTUP_PHONE));
                }
                if (json.has(HIDE_MENU_AFTER_ISSUES_SELECTION_PHONE)) {
                    setHideMenuAfterIssueSelection(json.getBoolean(HIDE_MENU_AFTER_ISSUES_SELECTION_PHONE));
                }

                if (json.has(HIDE_MENU_AFTER_GROUP_SELECTION_PHONE)) {
                    setHideMenuAfterGroupSelection(json.getBoolean(HIDE_MENU_AFTER_GROUP_SELECTION_PHONE));
                }
                if (json.has(SHOW_GROUP_IN_ISSUE_TOP_BAR_PHONE)) {
                    setShowGroupInIssueTopBar(json.getBoolean(SHOW_GROUP_IN_ISSUE_TOP_BAR_PHONE));
                }
                if (json.has(UNDERLINE_BREADCRUMBS_PHONE)) {
                    setUnderlineBreadcrumbs(json.getBoolean(UNDERLINE_BREADCRUMBS_PHONE));
                }
                if (json.has(CLOSE_GROUP_ON_SECOND_TAP_PHONE)) {
                    setCloseGroupOnSecondTap(json.getBoolean(CLOSE_GROUP_ON_SECOND_TAP_PHONE));
                }
                if (json.has(SHOW_ISSUE_THUMBNAILS_PHONE)) {
                    setShowIssueThumbnails(json.getBoolean(SHOW_ISSUE_THUMBNAILS_PHONE));
                }
                if (json.has(DEFAULT_TO_PRINTPAGE_VIEW_PHONE)) {
                    setDefaultToPrintPageView(json.getBoolean(DEFAULT_TO_PRINTPAGE_VIEW_PHONE));
                }
                if (json.has(SHOW_PATH_HEADER_PHONE)) {
                    setShowPathHeader(json.getBoolean(SHOW_PATH_HEADER_PHONE));
                }

            }


            // Both orientation keys are read on every device, unlike the block above, because
            // separate fields hold the tablet and phone values.
            if (json.has(APP_ORIENTATION_TABLET)) {
                setAppOrientationTablet(OrientationType.get(json.getString(APP_ORIENTATION_TABLET)));
            }

            if (json.has(APP_ORIENTATION_PHONE)) {
                setAppOrientationPhone(OrientationType.get(json.getString(APP_ORIENTATION_PHONE)));
            }


            if (json.has(OPEN_SINGLE_ISSUE_GROUP_AS_ISSUE)) {
                setOpenSingleIssueGroupAsIssue(json.getBoolean(OPEN_SINGLE_ISSUE_GROUP_AS_ISSUE));
            }

            // The string goes through StartupType.get(String), so matching ignores case and an
            // unknown value stores null.
            if (json.has(STARTUP)) {
                setStartupType(StartupType.get(json.getString(STARTUP)));
            }

            if (json.has(SUPPORT_EMAIL)) {
                setSupportEmail(json.getString(SUPPORT_EMAIL));
            }


            if (json.has(HELP_URL)) {
                setHelpUrl(json.getString(HELP_URL));
            }
            if (json.has(SHOW_LOGIN_SCREEN_ON_START)) {
                setShowLoginScreenOnStart(json.getBoolean(SHOW_LOGIN_SCREEN_ON_START));
            }
            // getInt returns an int that is boxed to Integer when passed as Object, so the
            // instanceof check in the setter accepts it.
            if (json.has(DynamicConfigFile.GOOGLE_ANALYTICS_DISPATCH_PERIOD)) {
                setGoogleAnalyticsDispatchPeriod(json.getInt(DynamicConfigFile.GOOGLE_ANALYTICS_DISPATCH_PERIOD));
            }
            // "supportConfigOptions" must be an array of objects with optional "label" and "email"
            // members; see parseSupportEmail.
            if (json.has("supportConfigOptions")) {
                parseSupportEmail(json.getJSONArray("supportConfigOptions"));
            }

            if (json.has(LOGIN_PAGE_URL)) {
                setLoginPageUrl(json.getString(LOGIN_PAGE_URL));
            }
            if (json.has(LOGIN_DURATION_SECONDS)) {
                setLoginDurationSeconds(json.getString(LOGIN_DURATION_SECONDS));

            }
            if (json.has(LEFT_SIDE_USE_CMS_GROUP_COLOURS)) {
                setTakeGroupColorFromCMS(json.getBoolean(LEFT_SIDE_USE_CMS_GROUP_COLOURS));
            }
            if (json.has(HIDE_SEARCH_BUTTON)) {
                setHideSearchButton(json.getBoolean(HIDE_SEARCH_BUTTON));
            }

            if (json.has(LOGIN_EXISTS)) {
                setLoginExists(json.getBoolean(LOGIN_EXISTS));
            }
            if (json.has(ENABLE_LIST_VIEW_ON_PRINT_PAGE)) {
                setEnableListViewOnPrintPage(json.getBoolean(ENABLE_LIST_VIEW_ON_PRINT_PAGE));
            }
            if (json.has(ENABLE_MULTIMEDIA_ON_LIST_VIEW)) {
                setEnableMultimediaOnListView(json.getBoolean(ENABLE_MULTIMEDIA_ON_LIST_VIEW));
            }
            if (json.has(COMMENTS_COUNT_ON_LIST_VIEW)) {
                setCommentsCountOnListView(json.getInt(COMMENTS_COUNT_ON_LIST_VIEW));
            }

            if (json.has(ENABLE_GALLERY_ON_LIST_VIEW)) {
                setEnableGalleryOnListView(json.getBoolean(ENABLE_GALLERY_ON_LIST_VIEW));
            }
            if (json.has(ENABLE_SHARE_ON_LIST_VIEW)) {
                setEnableShareOnListView(json.getBoolean(ENABLE_SHARE_ON_LIST_VIEW));
            }
            if (json.has(DEFAULT_GROUP_EXPANDABLE)) {
                setDefaultGroupExpandable(json.getBoolean(DEFAULT_GROUP_EXPANDABLE));
            }
            if (json.has(SHOW_ORIGINAL_ISSUE_BUTTON_IN_HEADER)) {
                setShowOriginalIssueButtonInHeader(json.getBoolean(SHOW_ORIGINAL_ISSUE_BUTTON_IN_HEADER));
            }
            if (json.has(ALWAYS_SHOW_DEFAULT_GROUP)) {
                setAlwaysShowDefaultGroup(json.getBoolean(ALWAYS_SHOW_DEFAULT_GROUP));
            }

            if (json.has(SHOW_TAGS)) {
                setShowTags(json.getBoolean(SHOW_TAGS));
            }

            if (json.has(BLOCK_SWIPE_ON_FIRST_TEMPLATE_PAGE)) {
                setBlockSwipeOnFirstTemplatePage(json.getBoolean(BLOCK_SWIPE_ON_FIRST_TEMPLATE_PAGE));
            }

            if (json.has(OPEN_SINGLE_TAG_GROUP_AS_ISSUE)) {
                setOpenSingleTagGroupAsIssue(json.getBoolean(OPEN_SINGLE_TAG_GROUP_AS_ISSUE));
            }

            if (json.has(USE_LARGE_ISSUE_COVERS_PHONE_PORTRAIT)) {
                setUseLargeIssueCoversPhonePortrait(json.getBoolean(USE_LARGE_ISSUE_COVERS_PHONE_PORTRAIT));
            }

            // These four run only when no earlier key in this method threw. parseSocialMedia
            // declares JSONException and parsePushNotification has no try of its own, so their
            // failures end up in the catch blocks below.
            parseGoogleAnalytics(json);
            parsePushNotification(json);
            parseBilling(json);
            parseSocialMedia(json);

        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Acts only when "androidBillingPublicKey" is present; an empty value is stored but starts
     * nothing, and VarsBase.isInAppBillingEnabled is then left as it was.
     */
    private void parseBilling(JSONObject json) {
        try {

            if (json.has(ANDROID_BILLING_PUBLIC_KEY)) {
                setAndroidBillingPublicKey(json.getString(ANDROID_BILLING_PUBLIC_KEY));

                if (!TextUtils.isEmpty(getAndroidBillingPublicKey())) {
                    // In-app billing is enabled for every manufacturer except one reported exactly
                    // as "Amazon"; the comparison is case-sensitive.
                    VarsBase.isInAppBillingEnabled = !Build.MANUFACTURER.equals("Amazon");
                    // The first time a key arrives a ProductsManager is created on the
                    // application; on later parses the existing one is asked to run initBilling
                    // again.
                    if (ReaderLibApplicationBase.getInstance().productsManager == null) {
                        ReaderLibApplicationBase.getInstance().productsManager = new ProductsManager(ReaderLibApplicationBase.getInstance());
                    } else {
                        ReaderLibApplicationBase.getInstance().productsManager.initBilling();
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }


    /**
     * Rebuilds colorsList from the "colors" object. Each entry has its own try, so one unreadable
     * value is logged and skipped while the rest are still kept.
     */
    private void parseColors(JSONObject json) {
        if (json == null) {
            return;
        }

        HexColorValidator hexColorValidator = new HexColorValidator();
        // Cleared before filling, so a color dropped from the config disappears instead of keeping
        // its previous value.
        colorsList.clear();

        String colorName = "";
        Iterator<?> keys = json.keys();

        while (keys.hasNext()) {
            colorName = (String) keys.next();

            try {

                String color = json.getString(colorName);

                // Entries with an empty value or one that HexColorValidator rejects are skipped,
                // so lookups for them find no key.
                if (!TextUtils.isEmpty(color) && hexColorValidator.validate(color)) {
                    colorsList.put(colorName, json.getString(colorName));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }

        }
    }

    /**
     * Rebuilds the font-slot map from the "fonts" section. Only three slot names are read:
     * toolbarBreadcrumbTextFont, leftSideMenuGroupText and leftSideMenuItemText.
     */
    private void parseFonts(JSONObject json) {
        try {
            if (json == null) {
                return;
            }

            getFonts().clear();

            JSONObject androidJson;
            // With an "android" sub-object, each slot takes its value from there and falls back to
            // the top level. Example:
            // {"android":{"leftSideMenuItemText":"A"},"leftSideMenuItemText":"B","leftSideMenuGroupText":"C"}
            // yields item "A" and group "C".
            if (json.has(ANDROID_PLATFORM)) {
                androidJson = json.getJSONObject(ANDROID_PLATFORM);
                if (androidJson.has("toolbarBreadcrumbTextFont")) {
                    getFonts().put("toolbarBreadcrumbTextFont", androidJson.getString("toolbarBreadcrumbTextFont"));
                } else if (json.has("toolbarBreadcrumbTextFont")) {
                    getFonts().put("toolbarBreadcrumbTextFont", json.getString("toolbarBreadcrumbTextFont"));
                }
                if (androidJson.has("leftSideMenuGroupText")) {
                    getFonts().put("leftSideMenuGroupText", androidJson.getString("leftSideMenuGroupText"));
                } else if (json.has("leftSideMenuGroupText")) {
                    getFonts().put("leftSideMenuGroupText", json.getString("leftSideMenuGroupText"));
                }
                if (androidJson.has("leftSideMenuItemText")) {
                    getFonts().put("leftSideMenuItemText", androidJson.getString("leftSideMenuItemText"));
                } else if (json.has("leftSideMenuItemText")) {
                    getFonts().put("leftSideMenuItemText", json.getString("leftSideMenuItemText"));
                }
            } else {
                if (json.has("toolbarBreadcrumbTextFont")) {
                    getFonts().put("toolbarBreadcrumbTextFont", json.getString("toolbarBreadcrumbTextFont"));
                }
                if (json.has("leftSideMenuGroupText")) {
                    getFonts().put("leftSideMenuGroupText", json.getString("leftSideMenuGroupText"));
                }
                if (json.has("leftSideMenuItemText")) {
                    getFonts().put("leftSideMenuItemText", json.getString("leftSideMenuItemText"));
                }
            }


        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

    }

    /**
     * Publishes the analytics ID through VarsBase rather than only through this object.
     */
    private void parseGoogleAnalytics(JSONObject json) {
        try {

            // The ID counts only when the key is present and non-empty; otherwise the global flag
            // is switched off.
            if (json.has(DynamicConfigFile.GOOGLE_ANALYTICS_ID) && !TextUtils.isEmpty(json.getString(DynamicConfigFile.GOOGLE_ANALYTICS_ID))) {
                setGoogleAnalyticsID(json.getString(DynamicConfigFile.GOOGLE_ANALYTICS_ID));
                VarsBase.googleAnalyticsEnabled = true;
                VarsBase.googleAnalyticsID = getGoogleAnalyticsID();
                // firstGoogleAnalyticsID is written alongside googleAnalyticsID each time a
                // non-empty ID is parsed.
                VarsBase.firstGoogleAnalyticsID = getGoogleAnalyticsID();
            } else {
                // The previously stored googleAnalyticsID field is not cleared here; only the
                // global enabled flag changes.
                VarsBase.googleAnalyticsEnabled = false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the image map from the "images" object, keeping only values that URLUtil accepts as
     * URLs. Each entry has its own try, so one bad value does not stop the others.
     */
    private void parseImages(JSONObject json) {
        if (json == null) {
            return;
        }
        // Clearing here only empties the map; unlike clearImages it does not call delete() on the
        // previous DynamicImage entries.
        getImages().clear();

        String name = "";
        Iterator<?> keys = json.keys();

        while (keys.hasNext()) {
            name = (String) keys.next();

            try {

                String value = json.getString(name);

                if (!TextUtils.isEmpty(value) && URLUtil.isValidUrl(value)) {

                    getImages().put(name, new DynamicImage(getDirectoryPath(), name, value));
                    // Download is started per entry as soon as it is stored, using the name as the
                    // map key and passing directoryPath to the DynamicImage.
                    getImages().get(name).download();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }

        }
    }

    /**
     * Sets VarsBase.GCM_ENABLED and, when enabling, asks the application to initialise push
     * notifications on every parse that enables them.
     */
    private void parsePushNotification(JSONObject json) {
        // The key must exist; with it present, optBoolean's fallback of true applies only when the
        // value cannot be read as a boolean, so only an explicit false disables.
        if (json.has(PUSH_NOTIFICATION_ENABLED) && json.optBoolean(PUSH_NOTIFICATION_ENABLED, true)) {
            VarsBase.GCM_ENABLED = true;
            ReaderLibApplicationBase.getInstance().initPushNotification();
        } else {
            VarsBase.GCM_ENABLED = false;
        }
    }

    /**
     * Stores social network credentials both on this object and in VarsBase. The enable flags are
     * only ever set to true here, never back to false.
     */
    private void parseSocialMedia(JSONObject json) throws JSONException {

        boolean controlTwConsumerKey = false, controlTwSecret = false, controlLinConsumerKey = false, controlLinConsumerSecret = false;
        // Facebook is enabled by the presence of the app id alone, even if its value is empty.
        if (json.has(SOCIAL_MEDIA_FACEBOOK_APP_ID)) {
            setSocialMediaFacebookAppId(json.getString(SOCIAL_MEDIA_FACEBOOK_APP_ID));
            VarsBase.socialMedia_FacebookAppId = json.getString(SOCIAL_MEDIA_FACEBOOK_APP_ID);
            setSocialMediaFacebookEnable(true);
        }
        if (json.has(SOCIAL_MEDIA_LINKEDIN_CONSUMER_KEY)) {
            setSocialMediaLinkedinConsumerKey(json.getString(SOCIAL_MEDIA_LINKEDIN_CONSUMER_KEY));
            VarsBase.socialMedia_LinkedInConsumerKey = json.getString(SOCIAL_MEDIA_LINKEDIN_CONSUMER_KEY);
            controlLinConsumerKey = true;
        }
        if (json.has(SOCIAL_MEDIA_LINKEDIN_CONSUMER_SECRET)) {
            setSocialMediaLinkedinConsumerSecret(json.getString(SOCIAL_MEDIA_LINKEDIN_CONSUMER_SECRET));
            VarsBase.socialMedia_LinkedInConsumerSecret = json.getString(SOCIAL_MEDIA_LINKEDIN_CONSUMER_SECRET);
            controlLinConsumerSecret = true;
        }
        // LinkedIn is enabled only when both the consumer key and the consumer secret are present
        // in the same config.
        if (controlLinConsumerKey && controlLinConsumerSecret) {
            setSocialMediaLinkedinEnable(true);
        }

        if (json.has(SOCIAL_MEDIA_TWITTER_CONSUMER_KEY)) {
            setSocialMediaTwitterConsumerKey(json.getString(SOCIAL_MEDIA_TWITTER_CONSUMER_KEY));
            VarsBase.socialMedia_TwitterConsumerKey = json.getString(SOCIAL_MEDIA_TWITTER_CONSUMER_KEY);
            controlTwConsumerKey = true;
        }
        if (json.has(SOCIAL_MEDIA_TWITTER_CONSUMER_SECRET)) {
            setSocialMediaTwitterConsumerSecret(json.getString(SOCIAL_MEDIA_TWITTER_CONSUMER_SECRET));
            VarsBase.socialMedia_TwitterConsumerSecret = json.getString(SOCIAL_MEDIA_TWITTER_CONSUMER_SECRET);
            controlTwSecret = true;
        }

        // Twitter follows the same rule: both consumer key and secret must be present.
        if (controlTwConsumerKey && controlTwSecret) {
            setSocialMediaTwitterEnable(true);
        }

        if (json.has(SOCIAL_MEDIA_SHOW_COMMENTS)) {
            setSocialMediaShowComments(json.getBoolean(SOCIAL_MEDIA_SHOW_COMMENTS));
        }
    }

    /**
     * Rebuilds the string map from the "strings" object; empty values are skipped, so a lookup
     * finds no key rather than an empty text.
     */
    private void parseStrings(JSONObject json) {
        if (json == null) {
            return;
        }
        getStringList().clear();

        String name = "";
        Iterator<?> keys = json.keys();

        while (keys.hasNext()) {
            name = (String) keys.next();

            try {

                String value = json.getString(name);

                if (!TextUtils.isEmpty(value)) {
                    getStringList().put(name, value);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }

        }
    }

    /**
     * Replaces the support contact list with one entry per array element.
     */
    private void parseSupportEmail(JSONArray array) {
        if (array == null) {
            return;
        }
        clearSupportEmailList();
        // One try covers the whole loop, so an element that is not an object stops processing
        // there; entries added before it are kept.
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject supportEmail = array.getJSONObject(i);
                String label = "";
                String email = "";
                if (supportEmail.has("label")) {
                    label = supportEmail.getString("label");
                }
                if (supportEmail.has("email")) {
                    email = supportEmail.getString("email");
                }

                // A missing "label" or "email" becomes an empty string rather than skipping the
                // entry.
                getSuppportEmailList().add(new SupportEmail(label, email));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as parseImages, for font files from "customFontsURIs": non-empty URLs only, one
     * DynamicFont per key, download started immediately, and old entries dropped without deleting
     * their files.
     */
    private void parseURIFonts(JSONObject json) {
        if (json == null) {
            return;
        }
        getFontsFiles().clear();

        String name = "";
        Iterator<?> keys = json.keys();

        while (keys.hasNext()) {
            name = (String) keys.next();

            try {

                String value = json.getString(name);

                if (!TextUtils.isEmpty(value) && URLUtil.isValidUrl(value)) {

                    getFontsFiles().put(name, new DynamicFont(getDirectoryPath(), name, value));
                    getFontsFiles().get(name).download();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }

        }
    }

    /**
     * Replaces the button list from the "websiteButtons" array.
     */
    private void parseWebsiteButtons(JSONArray json) {
        if (json == null) {
            return;
        }
        getWebsiteButtons().clear();
        for (int i = 0; i < json.length(); i++) {
            // Each element has its own try; "title", "image", "url" and "labelColor" are all
            // required, so an element missing any of them throws before add() and is left out
            // while the loop continues.
            try {

                WebsiteButton button = new WebsiteButton();
                button.setTitle(json.getJSONObject(i).getString(TITLE));
                button.setImage(json.getJSONObject(i).getString(IMAGE));
                button.setUrl(json.getJSONObject(i).getString(URL));
                button.setLabelColor(json.getJSONObject(i).getString(LABEL_COLOR));

                getWebsiteButtons().add(button);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage());
            }

        }

    }

    /**
     * Only empties the map; colors come back on the next parse.
     */
    public void clearColorList() {
        getColorsList().clear();
    }


    /**
     * Resets the status, removes the local config file and empties the color, string, font and
     * support-email collections; image and font-file entries also delete their files. Scalar
     * settings and website buttons are not reset here, so they keep their values until a later
     * config sets those keys again.
     */
    public void clearEverything() {
        parseStatus = ParseStatus.UNSET;
        delete();
        clearColorList();
        clearStrings();
        clearImages();
        clearFonts();
        clearFontsFiles();
        clearSupportEmailList();
    }

    public void clearFonts() {
        getFonts().clear();
    }


    /**
     * Calls delete() on each DynamicFont before dropping the map, unlike the clear() inside
     * parseURIFonts.
     */
    public void clearFontsFiles() {
        for (Map.Entry<String, DynamicFont> font : getFontsFiles().entrySet()) {
            font.getValue().delete();
        }
        getFontsFiles().clear();
    }

    public void clearImages() {
        for (Map.Entry<String, DynamicImage> image : getImages().entrySet()) {
            image.getValue().delete();
        }
        getImages().clear();
    }

    public void clearStrings() {
        getStringList().clear();
    }

    public void clearSupportEmailList() {
        getSuppportEmailList().clear();
    }

    /**
     * Delete the local config file
     */
    public void delete() {
        // Return values of renameTo and delete are ignored, so a failure leaves no trace.
        File file = new File(getFilePath());

        if (file.exists()) {
            // When the rename succeeds, the original path no longer exists, file.delete() does
            // nothing and rename.delete() removes the data; when it fails, file.delete() removes
            // the original and the renamed path does not exist.
            File rename = new File(getFilePath() + "toDelete");
            file.renameTo(rename);
            file.delete();
            rename.delete();
        }
    }

    /**
     * Download the config file, or parse the local copy when offline
     */
    public void download() {

        // Online, an existing copy is wiped via clearEverything before the new fetch starts; when
        // the task reports failure nothing is parsed and no listener is called.
        if (ReaderLibApplicationBase.getInstance().isNetworkAvailable()) {
            if (isDownloaded()) {
                clearEverything();
            }
            File dir = new File(directoryPath);
            // mkdir creates only the last directory level, so the parent of directoryPath must
            // already exist; otherwise only the error is logged and no task runs.
            if (dir.mkdir() || dir.isDirectory()) {
                Log.e(TAG, "Download file path exist!!");
                // The fetch runs on an AsyncTask worker; parse() follows in onPostExecute.
                new GetConfigAsyncTask().execute(getFilePath());
            } else {
                Log.e(TAG, "Path not exist directoryL " + directoryPath + " get files directory: " + ReaderLibApplicationBase.getInstance().getBaseContext().getFilesDir());
            }
        } else {
            // Offline with no local copy, nothing happens and waiting listeners are not notified.
            if (isDownloaded()) {
                parse();
            }
        }
    }

    public Boolean getAlwaysShowDefaultGroup() {
        return alwaysShowDefaultGroup;
    }

    public String getAndroidBillingPublicKey() {
        return androidBillingPublicKey;
    }

    public OrientationType getAppOrientationPhone() {
        return appOrientationPhone;
    }

    public OrientationType getAppOrientationTablet() {
        return appOrientationTablet;
    }

    public Boolean getBlockSwipeOnFirstTemplatePage() {
        return blockSwipeOnFirstTemplatePage;
    }

    public Boolean getCloseGroupOnSecondTap() {
        return closeGroupOnSecondTap;
    }

    /**
     * @return the colorsList
     */
    public HashMap<String, String> getColorsList() {
        // Returns the live map, so callers see later parses and clears, and changes they make
        // affect this object.
        return colorsList;
    }

    public int getCommentsCountOnListView() {
        return commentsCountOnListView;
    }

    public Boolean getDefaultGroupExpandable() {
        return defaultGroupExpandable;
    }

    public Boolean getDefaultToPrintPageView() {
        return defaultToPrintPageView;
    }

    /**
     * @return the directoryPath
     */
    public String getDirectoryPath() {
        return directoryPath;
    }

    public Boolean getEnableGalleryOnListView() {
        return enableGalleryOnListView;
    }

    public Boolean getEnableListViewOnPrintPage() {
        return enableListViewOnPrintPage;
    }

    public Boolean getEnableMultimediaOnListView() {
        return enableMultimediaOnListView;
    }

    public Boolean getEnableShareOnListView() {
        return enableShareOnListView;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return the fonts
     */
    public HashMap<String, String> getFonts() {
        return fonts;
    }

    /**
     * @return the fonts files
     */
    public HashMap<String, DynamicFont> getFontsFiles() {
        return fontsFiles;
    }

    public int getGoogleAnalyticsDispatchPeriod() {
        return googleAnalyticsDispatchPeriod;
    }

    public Boolean getGoogleAnalyticsEnabled() {
        return googleAnalyticsEnabled;
    }

    public String getGoogleAnalyticsID() {
        return googleAnalyticsID;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public Boolean getHideMenuAfterGroupSelection() {
        return hideMenuAfterGroupSelection;
    }

    public Boolean getHideMenuAfterIssueSelection() {
        return hideMenuAfterIssueSelection;
    }

    public Boolean getHideSearchButton() {
        return hideSearchButton;
    }

    /**
     * @return the images
     */
    public HashMap<String, DynamicImage> getImages() {
        return images;
    }

    public Boolean getIsDrawerOpenedOnAppStart() {
        return isDrawerOpenedOnAppStart;
    }

    /**
     * @return the isFreeIssueBadgesShown
     */
    public Boolean getIsFreeIssueBadgesShown() {
        return isFreeIssueBadgesShown;
    }

    public Boolean getIsMenuVisibleOnStartup() {
        return isMenuVisibleOnStartup;
    }

    /**
     * Reads the file at the given path into one string, without line breaks.
     */
    public String getLocalFileContentString(String path) throws IOException {
        File file = new File(path);
        StringBuilder stringBuilder = new StringBuilder();

        FileReader fileReader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line = null;

        try {
            // readLine drops line terminators, so a file holding "{", "\"a\":1" and "}" on three
            // lines yields "{\"a\":1}"; this is harmless for JSON, whose string values cannot
            // contain raw line breaks.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error get_local_file_content_string: " + e.getMessage());
        } finally {

            // Both readers are closed even after an error; closing the BufferedReader also closes
            // the FileReader it wraps.
            fileReader.close();
            bufferedReader.close();
        }
        return stringBuilder.toString();
    }

    public String getLoginDurationSeconds() {
        return loginDurationSeconds;
    }

    public Boolean getLoginExists() {
        return loginExists;
    }

    public String getLoginPageUrl() {
        return loginPageUrl;
    }

    public Boolean getOpenSingleIssueGroupAsIssue() {
        return openSingleIssueGroupAsIssue;
    }

    public Boolean getOpenSingleTagGroupAsIssue() {
        return openSingleTagGroupAsIssue;
    }

    public String getPushNotificationID() {
        return pushNotificationID;
    }

    public Boolean getShowGroupInIssueTopBar() {
        return showGroupInIssueTopBar;
    }

    public Boolean getShowIssueThumbnails() {
        return showIssueThumbnails;
    }

    public Boolean getShowLoginScreenOnStart() {
        return showLoginScreenOnStart;
    }

    public Boolean getShowOriginalIssueButtonInHeader() {
        return showOriginalIssueButtonInHeader;
    }

    public Boolean getShowPathHeader() {
        return showPathHeader;
    }

    public Boolean getShowTags() {
        return showTags;
    }

    public String getSocialMediaFacebookAppId() {
        return socialMediaFacebookAppId;
    }

    public Boolean getSocialMediaFacebookEnable() {
        return socialMediaFacebookEnable;
    }

    public String getSocialMediaLinkedinConsumerKey() {
        return socialMediaLinkedinConsumerKey;
    }

    public String getSocialMediaLinkedinConsumerSecret() {
        return socialMediaLinkedinConsumerSecret;
    }

    public Boolean getSocialMediaLinkedinEnable() {
        return socialMediaLinkedinEnable;
    }

    public Boolean getSocialMediaShowComments() {
        return socialMediaShowComments;
    }

    public String getSocialMediaTwitterConsumerKey() {
        return socialMediaTwitterConsumerKey;
    }

    public String getSocialMediaTwitterConsumerSecret() {
        return socialMediaTwitterConsumerSecret;
    }

    public Boolean getSocialMediaTwitterEnable() {
        return socialMediaTwitterEnable;
    }

    public StartupType getStartupType() {
        return startupType;
    }

    /**
     * @return the stringList
     */
    public HashMap<String, String> getStringList() {
        return stringList;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    /**
     * @return the suppportEmailList
     */
    public List<SupportEmail> getSuppportEmailList() {
        return suppportEmailList;
    }

    public Boolean getUnderlineBreadcrumbs() {
        return underlineBreadcrumbs;
    }

    public Boolean getUseLargeIssueCoversPhonePortrait() {
        return useLargeIssueCoversPhonePortrait;
    }

    /**
     * @return the websiteButtons
     */
    public List<WebsiteButton> getWebsiteButtons() {
        return websiteButtons;
    }

    /**
     * Registers a one-shot listener. If a local file exists and the last parse already finished or
     * failed, that outcome is replayed at once to every listener in the set, including this one.
     * With status PENDING or UNSET, or no file on disk, it waits for the next parse.
     */
    public void initConfigListener(ConfigListener listener) {
        if (listener == null)
            return;
        configListener.add(listener);
        if (isDownloaded()) {
            switch (parseStatus) {
                case FINISHED:
                    downloadSuccess();
                    break;

                case INVALID:
                    downloadFailed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @return true if local file exists, false otherwise
     */
    public boolean isDownloaded() {
        // Checks only that the file exists, not that it parsed successfully; see parseStatus and
        // isValid for that.
        return new File(getFilePath()).exists();
    }

    /**
     * @return the isValid
     */
    public Boolean isValid() {
        // True until a parse fails or reads empty content, including before any parse has run.
        return isValid;
    }

    public void setAlwaysShowDefaultGroup(Boolean alwaysShowDefaultGroup) {
        this.alwaysShowDefaultGroup = alwaysShowDefaultGroup;
    }

    public void setAndroidBillingPublicKey(String androidBillingPublicKey) {
        this.androidBillingPublicKey = androidBillingPublicKey;
    }

    public void setAppOrientationPhone(OrientationType appOrientationPhone) {
        this.appOrientationPhone = appOrientationPhone;
    }

    public void setAppOrientationTablet(OrientationType appOrientationTablet) {
        this.appOrientationTablet = appOrientationTablet;
    }

    public void setBlockSwipeOnFirstTemplatePage(Boolean blockSwipeOnFirstTemplatePage) {
        this.blockSwipeOnFirstTemplatePage = blockSwipeOnFirstTemplatePage;
    }

    public void setCloseGroupOnSecondTap(Boolean closeGroupOnSecondTap) {
        this.closeGroupOnSecondTap = closeGroupOnSecondTap;
    }

    public void setCommentsCountOnListView(int commentsCountOnListView) {
        this.commentsCountOnListView = commentsCountOnListView;
    }

    public void setDefaultGroupExpandable(Boolean defaultGroupExpandable) {
        this.defaultGroupExpandable = defaultGroupExpandable;
    }

    public void setDefaultToPrintPageView(Boolean defaultToPrintPageView) {
        this.defaultToPrintPageView = defaultToPrintPageView;
    }

    /**
     * @param directoryPath the directoryPath to set
     */
    public void setDirectoryPath(String directoryPath) {
        // filePath is not recomputed, so after this call getFilePath still points into the old
        // directory while new images and font files go to the new one.
        this.directoryPath = directoryPath;
    }

    public void setEnableGalleryOnListView(Boolean enableGalleryOnListView) {
        this.enableGalleryOnListView = enableGalleryOnListView;
    }

    public void setEnableListViewOnPrintPage(Boolean enableListViewOnPrintPage) {
        this.enableListViewOnPrintPage = enableListViewOnPrintPage;
    }

    public void setEnableMultimediaOnListView(Boolean enableMultimediaOnListView) {
        this.enableMultimediaOnListView = enableMultimediaOnListView;
    }

    public void setEnableShareOnListView(Boolean enableShareOnListView) {
        this.enableShareOnListView = enableShareOnListView;
    }

    /**
     * @param filePath the filePath to set
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Only an Integer replaces the stored period; any other type, such as a Long or a String, is
     * ignored and the previous value, initially -1, stays.
     */
    public void setGoogleAnalyticsDispatchPeriod(Object googleAnalyticsDispatchPeriod) {
        if (googleAnalyticsDispatchPeriod instanceof Integer) {
            this.googleAnalyticsDispatchPeriod = (Integer) googleAnalyticsDispatchPeriod;
        }
    }

    public void setGoogleAnalyticsEnabled(Boolean googleAnalyticsEnabled) {
        this.googleAnalyticsEnabled = googleAnalyticsEnabled;
    }

    public void setGoogleAnalyticsID(String googleAnalyticsID) {
        this.googleAnalyticsID = googleAnalyticsID;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public void setHideMenuAfterGroupSelection(Boolean hideMenuAfterGroupSelection) {
        this.hideMenuAfterGroupSelection = hideMenuAfterGroupSelection;
    }

    public void setHideMenuAfterIssueSelection(Boolean hideMenuAfterIssueSelection) {
        this.hideMenuAfterIssueSelection = hideMenuAfterIssueSelection;
    }

    public void setHideSearchButton(Boolean hideSearchButton) {
        this.hideSearchButton = hideSearchButton;
    }

    /**
     * @param images the images to set
     */
    public void setImages(HashMap<String, DynamicImage> images) {
        // Replaces the map reference; the parse and clear methods reach the map through getImages,
        // so they work on whatever map was set here.
        this.images = images;
    }

    public void setIsDrawerOpenedOnAppStart(Boolean isDrawerOpenedOnAppStart) {
        this.isDrawerOpenedOnAppStart = isDrawerOpenedOnAppStart;
    }

    /**
     * @param isFreeIssueBadgesShown the isFreeIssueBadgesShown to set
     */
    public void setIsFreeIssueBadgesShown(Boolean isFreeIssueBadgesShown) {
        this.isFreeIssueBadgesShown = isFreeIssueBadgesShown;
    }

    public void setIsMenuVisibleOnStartup(Boolean isMenuVisibleOnStartup) {
        this.isMenuVisibleOnStartup = isMenuVisibleOnStartup;
    }

    /**
     * @param loginDurationSeconds the loginDurationSeconds to set
     */
    public void setLoginDurationSeconds(String loginDurationSeconds) {
        this.loginDurationSeconds = loginDurationSeconds;
    }

    /**
     * @param loginExists the loginExists to set
     */
    public void setLoginExists(Boolean loginExists) {
        this.loginExists = loginExists;
    }

    public void setLoginPageUrl(String loginPageUrl) {
        this.loginPageUrl = loginPageUrl;
    }

    public void setOpenSingleIssueGroupAsIssue(Boolean openSingleIssueGroupAsIssue) {
        this.openSingleIssueGroupAsIssue = openSingleIssueGroupAsIssue;
    }

    public void setOpenSingleTagGroupAsIssue(Boolean openSingleTagGroupAsIssue) {
        this.openSingleTagGroupAsIssue = openSingleTagGroupAsIssue;
    }

    public void setPushNotificationID(String pushNotificationID) {
        this.pushNotificationID = pushNotificationID;
    }

    public void setShowGroupInIssueTopBar(Boolean showGroupInIssueTopBar) {
        this.showGroupInIssueTopBar = showGroupInIssueTopBar;
    }

    public void setShowIssueThumbnails(Boolean showIssueThumbnails) {
        this.showIssueThumbnails = showIssueThumbnails;
    }

    public void setShowLoginScreenOnStart(Boolean showLoginScreenOnStart) {
        this.showLoginScreenOnStart = showLoginScreenOnStart;
    }

    public void setShowOriginalIssueButtonInHeader(Boolean showOriginalIssueButtonInHeader) {
        this.showOriginalIssueButtonInHeader = showOriginalIssueButtonInHeader;
    }

    public void setShowPathHeader(Boolean showPathHeader) {
        this.showPathHeader = showPathHeader;
    }

    public void setShowTags(Boolean showTags) {
        this.showTags = showTags;
    }

    public void setSocialMediaFacebookAppId(String socialMediaFacebookAppId) {
        this.socialMediaFacebookAppId = socialMediaFacebookAppId;
    }

    public void setSocialMediaFacebookEnable(Boolean socialMediaFacebookEnable) {
        this.socialMediaFacebookEnable = socialMediaFacebookEnable;
    }

    public void setSocialMediaLinkedinConsumerKey(String socialMediaLinkedinConsumerKey) {
        this.socialMediaLinkedinConsumerKey = socialMediaLinkedinConsumerKey;
    }

    public void setSocialMediaLinkedinConsumerSecret(String socialMediaLinkedinConsumerSecret) {
        this.socialMediaLinkedinConsumerSecret = socialMediaLinkedinConsumerSecret;
    }

    public void setSocialMediaLinkedinEnable(Boolean socialMediaLinkedinEnable) {
        this.socialMediaLinkedinEnable = socialMediaLinkedinEnable;
    }

    public void setSocialMediaShowComments(Boolean socialMediaShowComments) {
        this.socialMediaShowComments = socialMediaShowComments;
    }

    public void setSocialMediaTwitterConsumerKey(String socialMediaTwitterConsumerKey) {
        this.socialMediaTwitterConsumerKey = socialMediaTwitterConsumerKey;
    }

    public void setSocialMediaTwitterConsumerSecret(String socialMediaTwitterConsumerSecret) {
        this.socialMediaTwitterConsumerSecret = socialMediaTwitterConsumerSecret;
    }

    public void setSocialMediaTwitterEnable(Boolean socialMediaTwitterEnable) {
        this.socialMediaTwitterEnable = socialMediaTwitterEnable;
    }

    public void setStartupType(StartupType startupType) {
        this.startupType = startupType;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public void setTakeGroupColorFromCMS(Boolean takeGroupColorFromCMS) {
        this.takeGroupColorFromCMS = takeGroupColorFromCMS;
    }

    public void setUnderlineBreadcrumbs(Boolean underlineBreadcrumbs) {
        this.underlineBreadcrumbs = underlineBreadcrumbs;
    }

    public void setUseLargeIssueCoversPhonePortrait(Boolean useLargeIssueCoversPhonePortrait) {
        this.useLargeIssueCoversPhonePortrait = useLargeIssueCoversPhonePortrait;
    }

    /**
     * @param websiteButtons the websiteButtons to set
     */
    public void setWebsiteButtons(List<WebsiteButton> websiteButtons) {
        this.websiteButtons = websiteButtons;
    }

    /**
     * Getter for the "leftSideUseCMSGroupColours" setting, named without the usual "get" prefix.
     */
    public Boolean takeGroupColorFromCMS() {
        return takeGroupColorFromCMS;
    }

    /**
     * Orientation choices from "appOrientationTablet" and "appOrientationPhone", each with a
     * numeric id for lookup by number.
     */
    public enum OrientationType {
        landscape(0),
        portrait(1),
        both(2);

        /**
         * Returns null for any id other than 0, 1 or 2.
         */
        public static OrientationType get(int id) {
            for (OrientationType orientation : OrientationType.values()) {
                if (orientation.id == id) {
                    return orientation;
                }
            }
            return null;
        }

        /**
         * Matching ignores case: "Portrait" lowercases to "portrait" and returns portrait; an
         * empty or unknown name, such as "auto", returns null.
         */
        public static OrientationType get(String name) {
            if (!TextUtils.isEmpty(name)) {

                switch (name.toLowerCase()) {
                    case "portrait":
                        return portrait;
                    case "landscape":
                        return landscape;
                    case "both":
                        return both;
                }
            }
            return null;
        }

        private int id;

        OrientationType(int id) {
            this.id = id;
        }
    }


    /**
     * Start screen choice read from "startup"; the parsed default is issueList.
     */
    public enum StartupType {
        issue(0),
        issueList(1);

        public static StartupType get(int id) {
            for (StartupType startup : StartupType.values()) {
                if (startup.id == id) {
                    return startup;
                }
            }
            return null;
        }

        /**
         * The input is lowercased before matching, so "IssueList" becomes "issuelist" and returns
         * issueList; unknown or empty names return null.
         */
        public static StartupType get(String name) {
            if (!TextUtils.isEmpty(name)) {
                switch (name.toLowerCase()) {
                    case "issue":
                        return StartupType.issue;
                    case "issuelist":
                        return issueList;
                }
            }
            return null;
        }

        private int id;

        StartupType(int id) {
            this.id = id;
        }
    }

    /**
     * Lifecycle of a parse, as tracked in parseStatus; only FINISHED and INVALID trigger replay in
     * initConfigListener.
     */
    public enum ParseStatus {PENDING, FINISHED, INVALID, UNSET}

    /**
     * Inner class so onPostExecute can call this object's parse(); the task keeps a reference to
     * the outer object until it completes.
     */
    public class GetConfigAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on the AsyncTask worker thread; params[0] is the local file path supplied by
            // download().
            return HttpConnection.getConfig(params[0]);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread, so parse() and every listener callback it triggers run
            // there too; on a false result nothing is parsed and listeners keep waiting.
            if (success) {
                parse();
            }
        }
    }

    /**
     * Callbacks for the outcome of a parse; each registered listener receives exactly one of them
     * and is then removed.
     */
    public static interface ConfigListener {

        public void onDownloadFailed();

        public void onDownloaded();
    }
}
