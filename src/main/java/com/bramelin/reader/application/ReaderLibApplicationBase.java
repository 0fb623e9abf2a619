/*
 * Holds process-wide state for a reader app as an Application subclass whose single instance is
 * published statically in onCreate, so the static helpers that call getInstance work only after
 * that point. It caches portrait and landscape display sizes in shared preferences, derives and
 * persists a device UUID, builds the HTTP headers and login JSON that carry that id and the app
 * version, and answers issue access and billing questions through ProductsManager and VarsBase
 * flags. Downloads are scheduled through ten priority sets plus a downloadingNow set:
 * queueDownloadForContent adds to a level, seeWhatWeCanDownloadNow starts items from the first
 * non-empty level while that level's concurrency limit allows, and contentDownloadComplete frees
 * the slot and schedules again, all under the instance lock. onCreate must create downloadingNow
 * before makeSets, which iterates it.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings.Secure;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.fcm.FCMMessaging;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.bramelin.reader.billing.APIv3.util.Inventory;
import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.DrawerListAdapter;
import com.bramelin.reader.lib.drawer.ListViewDrawer;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.SearchClickHolder;
import com.bramelin.reader.lib.model.SearchResult;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.socialMedia.FacebookActivityBase;
import com.bramelin.reader.socialMedia.LinkedInActivityBase;
import com.bramelin.reader.socialMedia.ShareActivityBase;
import com.bramelin.reader.socialMedia.TwitterCommentsActivityBase;
import com.bramelin.reader.ui.parts.AudioPlayerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the app's Application class; every get...Class method returns a base activity
 * class and is not final, so a subclass can return its own screen classes instead.
 */
public abstract class ReaderLibApplicationBase extends Application {
    /**
     * Preference keys for the four stored display dimensions in the APP_SETTINGS file;
     * LoadAppDisplaySizes applies them only when all four stored values are positive.
     */
    private static final String AppDisplaySize_PortraitWidth = "AppDisplaySize_PortraitWidth";
    private static final String AppDisplaySize_PortraitHeight = "AppDisplaySize_PortraitHeight";
    private static final String AppDisplaySize_LandscapeWidth = "AppDisplaySize_LandscapeWidth";
    private static final String AppDisplaySize_LandscapeHeight = "AppDisplaySize_LandscapeHeight";

    private static final String AppDisplayNavigationBarOnTheSide = "AppDisplayNavigationBarOnTheSide";
    /**
     * Loaded from preferences by LoadAppDisplaySizes; SaveAppDisplayNavigationBarOnTheSide writes
     * only the preference, so this static changes on the next load, not on save.
     */
    public static boolean AppDisplayWithNavigationBarOnTheSide = false;

    /**
     * Both stay null until LoadAppDisplaySizes finds all four stored dimensions;
     * getLandscapeSizeOpposite and getPortraitSizeOpposite dereference them, so those calls need
     * the sizes saved and loaded first.
     */
    public static Size AppDisplaySize_Portrait = null;
    public static Size AppDisplaySize_Landscape = null;

    /**
     * Preferences file shared by getAppSharedPreferences, loadSettings and saveSettings; it holds
     * the display sizes, the side navigation bar flag and the cache-issues flag.
     */
    public static final String APP_SETTINGS = "APP_SETTINGS_CACHE";
    private static final String APP_SETTINGS_CACHE_ISSUES = "APP_SETTINGS_CACHE_ISSUES";
    public static int bmpCounter = 0;

    /**
     * Fixed UUID that getDeviceUuid assigns whenever a debugger is attached, overwriting the id
     * stored in preferences.
     */
    private static final String DEBUG_DEVICE_ID = "c638dcfb-a6ed-3fb2-b11c-a1c4a8ab4f9a";
    /**
     * Used both as the SharedPreferences file name for the device id and as the file name of the
     * copy written under getSdAppDirectory.
     */
    protected static final String PREFS_FILE = "deviceid";
    protected static final String PREFS_DEVICE_ID = "device_id";
    /**
     * Assigned in onCreate and returned by getInstance; null before onCreate reaches that
     * assignment.
     */
    private static ReaderLibApplicationBase instance;
    public static long dbOperationsTime = 0;
    static final String TAG = ReaderLibApplicationBase.class.getSimpleName();
    public AudioPlayerView sharedAudioPlayerView;

    public IContent currentSelectedFeed;
    public ContentFeed currentSelectedIssue;
    public int currentSelectedIssueId = 0;
    public View drawer;


    public AnalyticsManager analyticsManager;
    public DynamicConfigFile dynamicConfigFile;
    /**
     * Passed to Util.getStatusBarHeight by getSizeScreen and the ...SizeOpposite methods, so size
     * results depend on setCurrentActivity having been called.
     */
    private Activity currentActivity;
    /**
     * Persisted under APP_SETTINGS_CACHE_ISSUES; loadSettings reads it, setCacheIssues writes it
     * back only when the value changes.
     */
    private boolean cacheIssues;
    /**
     * Created at the end of onCreate as a one-thread pool; getExecutor returns null before that.
     */
    private ThreadPoolExecutor executor;

    public boolean isTestDevice = false;
    public CacheIssueManager cacheIssueManager;
	public boolean updatePrintPageCurrentPage = false;
	private boolean isCacheCleared = true;

	public ArrayList<ContentAdvertGroup> advertGroupDefinitions;

    private boolean phoneCallLinkSupported = false;

    public boolean clearCacheBySettings = false;

    /**
     * Created lazily by getProductIdsToInvalidate, so callers go through the getter rather than
     * the field.
     */
    private ArrayList<String> productIdsToInvalidate;

    /**
     * getSizeOpposite compares this with Configuration.ORIENTATION_LANDSCAPE; any other value,
     * including the default 0, selects the portrait branch.
     */
    public int CurrentOrientation;
    public ClickHolder clickHolder;
    public SearchClickHolder clickHolderSearch;
    public int currentIndexForBox;
    public int currentPage;
    public ContentArticle currentSelectedArticle;
    public int landscapeImageWidth;
    public ContentArticle lastOpenArticle;
    public ContentFeed rootFeed;
    public ProductsManager productsManager = null;
    public int switchActivity = 0;
    public boolean stopParsing = false;
    public int contentsPageImageWidth = 80;
    public int contentsPageImageHeight = 80;
    public int htmlPageMargin = 10;
    public boolean drawerIsOpenAtLeastOnce = false;
    public boolean shouldStartCachingIssue = false;
    public FontSize webViewFontSize = FontSize.FontSizeMedium;
    public Calendar lastCheckTime = null;
    /**
     * Ten sets indexed by priority level, 0 being scanned first by seeWhatWeCanDownloadNow;
     * makeSets replaces the whole list, and all access goes through synchronized(this).
     */
    public ArrayList<HashSet<IContent>> needingDownloadSets = null;
    /**
     * Content whose download has been started and not yet reported through
     * contentDownloadComplete; its size is compared against each level's concurrency limit.
     */
    public HashSet<IContent> downloadingNow = null;
    public DrawerLayout mDrawerLayout = null;
    public SliderLayout mSliderLayout = null;
    public ListViewDrawer listViewDrawer = null;
    public View smallListViewFooter = null;
    public DrawerListAdapter slideLayoutAdapter = null;
    public SearchDrawerBase.SearchResultsAdapter searchAdapter = null;
    public ArrayList<SearchResult> searchResults = null;
    public HashMap<String, String> searchIssueList = null;
    public ActionBarDrawerToggle mDrawerToggle = null;
    public LinearLayout fullLayout = null;
    public FrameLayout actContent = null;
    public Toolbar toolBar = null;
    public List<GroupItem> items = new ArrayList<GroupItem>();
    public int groupID = 0;
    public String searchText = "";
    public int searchItemPosition = 0;
    public boolean isSearchOpen = false;
    public View btnSettings = null;
    public View btnHelp = null;
    public boolean isSettings = false;
    public boolean isSocialMedia = false;
    public boolean isExtendedWebView = false;
    public boolean isTagsManager = false;
    public boolean isArticle = false;
    public boolean isIssueList = false;
    public boolean isHelp = false;
    public boolean isPrintPage = false;
    public boolean isTextOnly = false;
    public boolean isGallery = false;
    public boolean isShareActivity = false;
    public boolean hHeaderSum = false;
    public int heightHeader = 0;
    public BoxLink currentBox = null;
    public boolean isPlay = false;
    public boolean isFullscreen = false;
    public long currentVideoPosition = 0L;
    public boolean clearDataBeforeStart = false;
    public boolean clearWebHistory = false;
    public TransitionHelper transitionHelper = null;

    /**
     * Decodes a bitmap from the APK assets through the singleton's AssetManager; a missing asset
     * is logged and yields null, while other IOExceptions propagate. The stream is closed in the
     * finally block even when decoding fails.
     */
    public static Bitmap BitmapFromAsset(String name) throws IOException {
        Bitmap b = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            AssetManager assetManager = ReaderLibApplicationBase.getInstance().getAssets();
            InputStream istr = assetManager.open(name);
            try {
                b = BitmapFactory.decodeStream(istr, null, options);
            } finally {
                istr.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error bitmap_from_asset: " + e.getMessage());
        }
        return b;
    }

    /**
     * Thin wrapper over BitmapFactory.decodeResource; it returns whatever that call returns,
     * including null for undecodable data.
     */
    public static Bitmap BitmapFromResources(Resources r, int res) throws IOException {
        return BitmapFactory.decodeResource(r, res);
    }

    /**
     * Scales the image so its height equals the screen height and the width keeps the aspect
     * ratio; both branches set the same scale. Example: image 2000x3000 on screen 1280x800 gives
     * scale 3000/800 = 3.75 and result 533x800.
     */
    public static Size CalcLandscapeImageSize(Size img, Size screen, Context context) {
        double imgScale;
        int sb = screen.height;
        boolean showSnavigationBar = VarsBase.useNavigationDrawer;

        imgScale = (double) img.height / (double) sb;

        if (((double) img.height / sb) > ((img.width * 2.0) / screen.width)) {
            imgScale = (double) img.height / (double) sb;
        }

        Size result = new Size(
                Math.round((double)img.width / imgScale ),
                Math.round((double)img.height / imgScale )
        );
        return result;
    }

    /**
     * Fits the image inside the screen keeping its aspect ratio by dividing by the larger of the
     * width and height ratios. Example: image 2000x3000 on screen 800x1280 gives width ratio 2.5
     * and height ratio 2.34, so scale 2.5 and result 800x1200.
     */
    public static Size CalcPortraitImageSize(Size img, Size screen) {
        double imgScale;
        imgScale = (double) img.width / (double) screen.width;
        if (((double) img.height / screen.height) > ((double) img.width / screen.width)) {
            imgScale = (double) img.height / (double) screen.height;
        }

		Size result = new Size(
			Math.round((double)img.width / imgScale ),
			Math.round((double)img.height / imgScale )
		);
        return result;
    }

    /**
     * The non-greedy pattern removes each tag from the first < to the nearest >; entities stay as
     * written, and because . does not match line breaks a tag split across lines is left in place.
     */
    public static String Html2Text(String html) {
        return html.replaceAll("\\<.*?>", "");
    }

    /**
     * Reads the four stored dimensions with default 0 and the side navigation bar flag; only when
     * all four are positive are the static sizes and landscapeImageWidth set, otherwise the
     * statics keep their previous values, null on a fresh process.
     */
    private void LoadAppDisplaySizes(){
        SharedPreferences pref = getAppSharedPreferences();

        int AppDisplaySize_PortraitWidth_Value = pref.getInt(AppDisplaySize_PortraitWidth, 0);
        int AppDisplaySize_PortraitHeight_Value = pref.getInt(AppDisplaySize_PortraitHeight, 0);
        int AppDisplaySize_LandscapeWidth_Value = pref.getInt(AppDisplaySize_LandscapeWidth, 0);
        int AppDisplaySize_LandscapeHeight_Value = pref.getInt(AppDisplaySize_LandscapeHeight, 0);

        AppDisplayWithNavigationBarOnTheSide = pref.getBoolean(AppDisplayNavigationBarOnTheSide, false);

        if(
                AppDisplaySize_PortraitWidth_Value > 0 &&
                        AppDisplaySize_PortraitHeight_Value > 0 &&
                        AppDisplaySize_LandscapeWidth_Value > 0 &&
                        AppDisplaySize_LandscapeHeight_Value > 0
                ) {
            AppDisplaySize_Portrait = new Size(AppDisplaySize_PortraitWidth_Value,AppDisplaySize_PortraitHeight_Value);
            AppDisplaySize_Landscape = new Size(AppDisplaySize_LandscapeWidth_Value,AppDisplaySize_LandscapeHeight_Value);
            landscapeImageWidth = AppDisplaySize_LandscapeWidth_Value;
            Log.e("AppDisplaySize Loaded","Portrait : "+AppDisplaySize_PortraitWidth_Value +" "+AppDisplaySize_PortraitHeight_Value);
            Log.e("AppDisplaySize Loaded","Landscape : "+AppDisplaySize_LandscapeWidth_Value +" "+AppDisplaySize_LandscapeHeight_Value);

        }

    }

    /**
     * Reads an asset line by line and joins the lines with no separator, so "a" newline "b"
     * becomes "ab"; a missing asset throws from open, and the reader is closed in finally.
     */
    public static String LoadSrtingFromAsset(String name) throws IOException {
        AssetManager assetManager = ReaderLibApplicationBase.getInstance().getAssets();
        InputStream istr = assetManager.open(name);
        BufferedReader in = new BufferedReader(new InputStreamReader(istr));
        StringBuilder buf = new StringBuilder();
        String str;
        try {
            while ((str = in.readLine()) != null)
                buf.append(str);
        } finally {
            in.close();
        }
        return buf.toString();
    }

    public static void LogMemory() {
        double nativemax = Debug.getNativeHeapSize();
        double natived = Debug.getNativeHeapAllocatedSize();
        double nativef = Debug.getNativeHeapFreeSize();
        new Double(natived / 1048576);
        new Double(nativemax / 1048576);
        new Double(nativef / 1048576);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
    }

    /**
     * Joins lines with no separator like LoadSrtingFromAsset; an IOException is logged and the
     * text read so far is returned. The stream is not closed here, so the caller keeps ownership
     * of it.
     */
    public static String ReadInputStreamToString(InputStream inputStream) {
        StringBuilder result = new StringBuilder();
        String line;
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while ((line = streamReader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Error read_input_stream_toString_method: " + e.getMessage());
        }
        return result.toString();
    }

    /**
     * Passes false to Util.setCurrentEndpoint only when the stored endpoint equals
     * "scotland_endpoint"; any other stored value passes true.
     */
    private void checkCurrentEndpoint() {
        SharedPreferencesManager spManager = SharedPreferencesManager.getSharedInstance();
        String currentEnpoint = spManager.getCurrentEndpoint();
        if (currentEnpoint.equals("scotland_endpoint")) {
            Util.setCurrentEndpoint(false);
        } else {
            Util.setCurrentEndpoint(true);
        }
    }

    /**
     * Fills a DisplayMetrics from the default display at call time, so the values follow the
     * current orientation.
     */
    public DisplayMetrics GetAppCurrentDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        return displayMetrics;
    }

    /**
     * Raw current display size in pixels; unlike getSizeScreen it never subtracts the toolbar or
     * status bar.
     */
    public Size GetAppCurrentDisplaySize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        int heightPixels = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;

        return new Size(widthPixels, heightPixels);
    }

    /**
     * Both this and GetAppDisplaySizePortrait return the same getSizeScreen result, so the size
     * reflects the orientation the display is in at call time, not the one the name gives.
     */
    public Size GetAppDisplaySizeLandscape() {
        return getSizeScreen();
    }

    public Size GetAppDisplaySizePortrait() {
        return getSizeScreen();
    }

    /**
     * Converts pixels to dp by dividing by density, then dp to inches by dividing by 160, and
     * returns the diagonal. Example: 1080x1920 at density 3 gives 360x640 dp, 2.25x4.0 inches,
     * diagonal about 4.59.
     */
    public double GetDeviceScreenSizeInInches() {
        DisplayMetrics dm = GetAppCurrentDisplayMetrics();

        float scaleFactor = dm.density;

        float widthDp = dm.widthPixels / scaleFactor;
        float heightDp = dm.heightPixels / scaleFactor;

        float widthSizeFactor = widthDp / 160f;
        float heightSizeFactor = heightDp / 160f;
        double screenInches = Math.sqrt(Math.pow(widthSizeFactor, 2.0) + Math.pow(heightSizeFactor, 2.0));

        return screenInches;
    }

    /**
     * commit writes synchronously; the static AppDisplayWithNavigationBarOnTheSide is refreshed
     * only by the next LoadAppDisplaySizes.
     */
    public void SaveAppDisplayNavigationBarOnTheSide(boolean onTheSide) {
        SharedPreferences.Editor editor = getAppSharedPreferences().edit();
        editor.putBoolean(AppDisplayNavigationBarOnTheSide, onTheSide);
        editor.commit();
    }

    /**
     * Stores the landscape dimensions and updates landscapeImageWidth at once;
     * AppDisplaySize_Landscape itself is refreshed only on the next LoadAppDisplaySizes.
     */
    public void SaveAppDisplaySizeLandscape(Size size) {
        SharedPreferences.Editor editor = getAppSharedPreferences().edit();
        editor.putInt(AppDisplaySize_LandscapeWidth, size.width);
        editor.putInt(AppDisplaySize_LandscapeHeight, size.height);
        editor.commit();
        landscapeImageWidth = size.width;
    }

    /**
     * Stores only the preferences; AppDisplaySize_Portrait is refreshed on the next
     * LoadAppDisplaySizes.
     */
    public void SaveAppDisplaySizePortrait(Size size) {
        SharedPreferences.Editor editor = getAppSharedPreferences().edit();
        editor.putInt(AppDisplaySize_PortraitWidth, size.width);
        editor.putInt(AppDisplaySize_PortraitHeight, size.height);
        editor.commit();
    }

    /**
     * Builds the same consumer and device fields that setRequestHeaders sends, as a JSON object,
     * with permission_list set to "true" unconditionally; device-id is "" until getDeviceUuid has
     * run, and a JSONException is logged and the fields added so far are returned.
     */
    public static JSONObject getLoginHeaders() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("consumer-type", "android");
            jsonObject.put("consumer-name", VarsBase.consumerName);
            jsonObject.put("consumer-version", ReaderLibApplicationBase.getInstance().getAppVersionName());
            jsonObject.put("permission_list", "true");
            jsonObject.put("auth-service-name", VarsBase.subscriptionServiceName);
            jsonObject.put("device-id", String.valueOf(getDeviceID()));
            jsonObject.put("device-hardware", android.os.Build.MODEL);
            jsonObject.put("device-os", "Android " + android.os.Build.VERSION.RELEASE + " SDK_INT " + android.os.Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
        }

        return jsonObject;
    }
    /**
     * Returns "" while deviceUuid is still null, that is before getDeviceUuid has run in onCreate.
     */
    public static String getDeviceID() {
        if (ReaderLibApplicationBase.deviceUuid != null) {
            return ReaderLibApplicationBase.deviceUuid.toString();
        }

        return "";
    }

    public static ReaderLibApplicationBase getInstance() {
        return ReaderLibApplicationBase.instance;
    }

    private int getNavigationBarSize() {
        Resources resources = getResources();

        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Starts two Looper threads whose Handlers are created inside run after Looper.prepare,
     * because the no-argument Handler binds to the calling thread's looper; the handler fields
     * stay null until each thread gets that far, and posted Runnables run on those threads. The
     * download thread runs one priority step above normal, the pre-download thread one below.
     */
    private void initDownloadThread() {
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("downloadThread");
                Looper.prepare();
                downloadThreadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                    }
                };
                Looper.loop();
            }
        });
        downloadThread.setPriority(Thread.NORM_PRIORITY + 1);
        downloadThread.start();

        preDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("preDownloadThread");
                Looper.prepare();
                preDownloadThreadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                    }
                };
                Looper.loop();
            }
        });
        preDownloadThread.setPriority(Thread.NORM_PRIORITY - 1);
        preDownloadThread.start();
    }

    /**
     * Does nothing when VarsBase.useDynamicConfigFile is false, leaving dynamicConfigFile null;
     * otherwise starts the download, and a successful download triggers validateUserLoginTime.
     */
    private void initDynamicConfig() {
        if (!VarsBase.useDynamicConfigFile)
            return;

        dynamicConfigFile = new DynamicConfigFile(getDataDirectory(), isTabletDevice());
        dynamicConfigFile.download();

        dynamicConfigFile.initConfigListener(new DynamicConfigFile.ConfigListener() {
            @Override
            public void onDownloadFailed() {

            }

            @Override
            public void onDownloaded() {
				validateUserLoginTime(ReaderLibApplicationBase.this);
            }
        });
    }

    /**
     * Applies a 200 s read and 210 s connect timeout and the consumer and device headers;
     * HttpURLConnection accepts request properties only before it connects, so this must run
     * first. A non-empty FCM token is added as gcm-registration-id and also marked as sent to the
     * server.
     */
    public static void setRequestHeaders(HttpURLConnection urlc) {
        urlc.setReadTimeout(200000);
        urlc.setConnectTimeout(210000);

        urlc.setRequestProperty("consumer-type", "android");
        urlc.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
        urlc.setRequestProperty("consumer-name", VarsBase.consumerName);
        urlc.setRequestProperty("consumer-version", ReaderLibApplicationBase.getInstance().getAppVersionName());
        urlc.setRequestProperty("device-id", String.valueOf(getDeviceID()));
        urlc.setRequestProperty("device-hardware", android.os.Build.MODEL);
        urlc.setRequestProperty("device-os", "Android " + android.os.Build.VERSION.RELEASE + " SDK_INT " + android.os.Build.VERSION.SDK_INT);


        String gcmToken = FCMMessaging.getRegistrationId(getInstance());

        if (gcmToken != null && !gcmToken.equalsIgnoreCase("")) {
            FCMMessaging.setSentTokenToServer(getInstance(), true);
            urlc.setRequestProperty("gcm-registration-id", gcmToken);
        }
    }

    /**
     * Adds credential headers on top of the common ones; auth-service-name is set again with the
     * same value, and permission_list is added only in permission-based login mode.
     */
    public static void setRequestHeaders(HttpURLConnection urlc, String username, String password) {
        setRequestHeaders(urlc);
        urlc.setRequestProperty("username", username);
        urlc.setRequestProperty("password", password);
        urlc.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
        if (VarsBase.loginIsPermissionBased) {
            urlc.setRequestProperty("permission_list", "true");
        }

    }

    /**
     * The free-text fields account name, location and comment are URL-encoded as UTF-8 so any
     * character fits in a header value; social media, account id and profile image go unencoded,
     * and publish true becomes "1", false "0". A null Boolean or null text throws
     * NullPointerException.
     */
    public static void setRequestHeaders(HttpURLConnection urlc, String comment_title, String social_media, String account_name, String account_id, String location, String comment_text, Boolean publish, String profile_image) throws UnsupportedEncodingException {
        setRequestHeaders(urlc);
        String publish_value = Integer.toString(publish ? 1 : 0);

        urlc.setRequestProperty("social-media", social_media);
        urlc.setRequestProperty("account-name", URLEncoder.encode(account_name, "UTF-8"));
        urlc.setRequestProperty("account-id", account_id);
        urlc.setRequestProperty("location", URLEncoder.encode(location, "UTF-8"));
        urlc.setRequestProperty("comment-text", URLEncoder.encode(comment_text, "UTF-8"));
        urlc.setRequestProperty("publish-with-cms", publish_value);
        urlc.setRequestProperty("profile-image", profile_image);
    }

    /**
     * The context is cast to Activity, so passing a non-Activity context throws
     * ClassCastException; the chooser lets the user pick which browser handles the URL.
     */
    public static void showBrowserActivityWithURL(String url, Context ctx) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Activity act = (Activity) ctx;
        act.startActivity(Intent.createChooser(intent, "Select browser"));
    }

	/**
	 * Clears login data once the configured duration has passed since the stored login time; an
	 * empty duration or a login date of 0 means no check. Example: duration "3600" is 3,600,000
	 * ms, login at T and now T+4,000,000 give timeLeft -400,000, so clearLoginData runs. A
	 * non-numeric duration throws NumberFormatException.
	 */
	private static void validateUserLoginTime(ReaderLibApplicationBase context) {
		String loginDuration = context.dynamicConfigFile.getLoginDurationSeconds();
		if (loginDuration == null || loginDuration.isEmpty()) {
			return;
		}
		SharedPreferencesManager sharedManager = SharedPreferencesManager.getSharedInstance();
		if (sharedManager.getUserLoginDate() == 0) {
			return;
		}
		
		Long duration = Long.valueOf(loginDuration) * 1000;
		Long loginDate = sharedManager.getUserLoginDate();
		Long currentTime = System.currentTimeMillis();
		
		Long timeSinceLogin = currentTime - loginDate;
		Long timeLeft = duration - timeSinceLogin;
		
		if (timeLeft > 0) {
			return;
		} else {
			SettingsBase.clearLoginData(context);
		}
	}

    /**
     * With touch zoom, scales so the longer side is at most 3900 px by taking the smaller of
     * 3900/width and 3900/height; example 5000x3000 gives 0.78 and 1.3, so 0.78 and a 3900x2340
     * page. Without touch zoom, pages wider than 1100 px get 0.6, others 1.
     */
    public float getPageScale(ContentImage img, boolean touchZoom) {
        if (touchZoom) {
            float scaleRatio = 1f;
            if (img.getImageHeight() > 3900 || img.getImageWidth() > 3900) {
                float scaleRatioBySidePoint9 = 3900f / img.getImageWidth();
                float scaleRatioBySidePoint10 = 3900f / img.getImageHeight();
                if (scaleRatioBySidePoint9 < scaleRatioBySidePoint10) {
                    scaleRatio = scaleRatioBySidePoint9;
                } else {
                    scaleRatio = scaleRatioBySidePoint10;
                }
            }

            return scaleRatio;
        } else {
            if (img.getImageWidth() > 1100) {
                return 0.6f;
            }
            return 1;
        }
    }

	/**
	 * Shared list of cache-status listeners; the reference is final, but the list itself is not
	 * synchronized here.
	 */
	public final ArrayList<IssueListBase.CacheIssueStatusListener> cacheIssueStatusListeners = new ArrayList<IssueListBase.CacheIssueStatusListener>();

    /**
     * Exact complement of the tablet check, so a diagonal equal to
     * VarsBase.phoneMaximumScreenSizeInInches counts as a phone.
     */
    public boolean IsDevicePhoneBasingOnScreenSize() {
        return !IsDeviceTabletBasingOnScreenSize();
    }

    public boolean IsDeviceTabletBasingOnScreenSize() {
        return GetDeviceScreenSizeInInches() > VarsBase.phoneMaximumScreenSizeInInches;
    }

    /**
     * Width is the current screen height from getSizeScreen and height is 0.
     */
    public Size getIntersitialAdvertSize() {
        return new Size(this.GetAppDisplaySizePortrait().height, 0);
    }

    public AlertDialog missingInternetConectionDialog = null;
    /**
     * Builds and shows the dialog through runOnUiThread, because dialogs must be created on the UI
     * thread; each call shows a new dialog.
     */
    public void showInternetDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Information");
                alertDialog.setMessage("You do not have an Internet connection!");
                alertDialog.setButton(
                        AlertDialog.BUTTON_NEUTRAL,
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
                alertDialog.show();
            }
        });
    }

    public boolean alreadyInitializeExecuted = false;

    public String getAppName() {
        return getString(R.string.app_name);
    }

    /**
     * Mode 0 is MODE_PRIVATE; this is the same APP_SETTINGS file loadSettings reads.
     */
    public SharedPreferences getAppSharedPreferences() {
        return getBaseContext().getApplicationContext().getSharedPreferences(APP_SETTINGS, 0);
    }

    /**
     * Falls back to "0.1" when the package lookup fails; the result is sent as consumer-version in
     * every request header.
     */
    public String getAppVersionName() {
        String versionName = "0.1";
        try {
            String packageName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error get_app_version_name: " + e.getMessage());
        }
        return versionName;
    }

    public Class<?> getArticleListClass() {
        return ContentWebViewBase.class;
    }

    public Class<?> getArticleWebViewClass() {
        return ArticleWebViewBase.class;
    }

    public boolean getCacheIssues() {
        return this.cacheIssues;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    /**
     * Subdirectory "data/" of getSdAppDirectory; initDataDirectory creates it, and
     * DynamicConfigFile is given it as its location.
     */
    public String getDataDirectory() {
        return getSdAppDirectory() + "data/";
    }

    protected static UUID deviceUuid = null;

    /**
     * Order matters: an attached debugger forces the fixed debug UUID first; otherwise a null
     * deviceUuid is filled under a double-checked lock from preferences, then from ANDROID_ID
     * hashed by UUID.nameUUIDFromBytes unless that id is null or the excluded value, then from the
     * file copy, and last a random UUID. A newly derived id is written to preferences, and the
     * file copy is rewritten whenever the locked branch runs.
     */
    public String getDeviceUuid(Context context) {
        if (Debug.isDebuggerConnected()) {
            deviceUuid = UUID.fromString(DEBUG_DEVICE_ID);
            context.getSharedPreferences(PREFS_FILE, 0).edit().putString(PREFS_DEVICE_ID, deviceUuid.toString()).commit();
        }

        if (deviceUuid == null) {
            synchronized (this) {
                if (deviceUuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);

                    if (id != null) {
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
                        try {
                            // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always
                            // maps to the same UUID; a malformed stored or file id makes
                            // UUID.fromString throw IllegalArgumentException.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                String deviceId = readDeviceUuidFromFile();
                                if (deviceId != null) {
                                    deviceUuid = UUID.fromString(deviceId);
                                } else {
                                    deviceUuid = UUID.randomUUID();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "Error get_device_uuid: " + e.getMessage());
                            throw new RuntimeException(e);
                        }
                        prefs.edit().putString(PREFS_DEVICE_ID, deviceUuid.toString()).commit();
                    }

                    saveDeviceUuidToFile();
                }
            }
        }
        Log.i("DEVICE_ID", "#############################################################################################");
        Log.i("DEVICE_ID", deviceUuid.toString());
        Log.i("DEVICE_ID", "#############################################################################################");

        return deviceUuid.toString();
    }

    /**
     * Returns false when in-app billing is off or no ProductsManager was created, so callers treat
     * such issues as having no products.
     */
    public boolean hasContentFeedAnyProducts(ContentFeed contentFeed) {
        if (VarsBase.isInAppBillingEnabled && productsManager != null) {
            return productsManager.hasContentFeedAnyProducts(contentFeed);
        } else {
            return false;
        }
    }

    public ContentMyTagFeed tagsFeed;

    public Class<?> getDrawerIssueListClass() {
        return IssueListTableBase.class;
    }

    public String getEmailChooserTitle() {
        return "Email client";
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public Class<?> getFacebookCommentsClass() {
        return FacebookActivityBase.class;
    }

    public Class<?> getGalleryClass() {
        return GalleryActivityBase.class;
    }

    public Class<?> getHelpActivityClass() {
        return HelpActivityBase.class;
    }

    public Inventory getInventoryBilling() {
        return inventoryBilling;
    }

    public Class<?> getIssueListClass() {
		return IssueListSwipeBase.class;
	}

    /**
     * Portrait stored size minus the toolbar dimension and the status bar height; example
     * 1080x1920 with a 168 px toolbar and 72 px status bar gives 1080x1680. Needs
     * AppDisplaySize_Portrait loaded.
     */
    public Size getLandscapeSizeOpposite() {
        int toolBarHeight = Util.getStatusBarHeight(currentActivity);
        int height = (int) (AppDisplaySize_Portrait.height -getResources().getDimension(R.dimen.drawer_toolbar_height) - toolBarHeight);
        int width = AppDisplaySize_Portrait.width;
        return new Size(width, height);
    }

    public Class<?> getLinkedInCommentsClass() {
        return LinkedInActivityBase.class;
    }

    public Class<?> getPDFViewClass() {
		return PDFViewBase.class;
	}

    public Class<?> getPageViewClass() {
        return PageViewBase.class;
    }

    /**
     * Same calculation as getLandscapeSizeOpposite applied to the stored landscape size, so
     * AppDisplaySize_Landscape must be loaded.
     */
    public Size getPortraitSizeOpposite() {
        int toolBarHeight = Util.getStatusBarHeight(currentActivity);
        int height = (int) (AppDisplaySize_Landscape.height -getResources().getDimension(R.dimen.drawer_toolbar_height) - toolBarHeight);
        int width = AppDisplaySize_Landscape.width;
        return new Size(width, height);
    }

    public ArrayList<String> getProductIdsToInvalidate() {
        if (this.productIdsToInvalidate == null) {
            this.productIdsToInvalidate = new ArrayList<String>();
        }
        return productIdsToInvalidate;
    }

    /**
     * Above API 21 the path is inside the internal files directory, otherwise on external storage;
     * both end in "/Android/data/<package>/" with a trailing slash, which getDataDirectory and the
     * device id file rely on when appending names.
     */
    public String getSdAppDirectory() {
        String appDirectory;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            appDirectory = getApplicationContext().getFilesDir().getAbsolutePath() + "/Android/data/" + this.getPackageName() + "/";
        } else {
            appDirectory = Environment.getExternalStorageDirectory() + "/Android/data/" + this.getPackageName() + "/";
        }
        return appDirectory;
    }

    public Class<?> getSearchClass() {
		return SearchActivityBase.class;
	}

	public Class<?> getSettingsClass() {
		return SettingsBase.class;
	}

    public Class<?> getShareClass() {
        return ShareActivityBase.class;
    }

    /**
     * Returns the size for the other orientation: landscape yields the portrait-derived size,
     * anything else the landscape-derived one.
     */
    public Size getSizeOpposite() {
        if(CurrentOrientation== Configuration.ORIENTATION_LANDSCAPE){
            return getLandscapeSizeOpposite();
        }else {
            return getPortraitSizeOpposite();
        }

    }

    /**
     * With the navigation drawer enabled, the height loses the toolbar dimension and the status
     * bar height, while the width stays the full display width; example 1080x1920 with 168 and 72
     * px gives 1080x1680.
     */
    @NonNull
    public Size getSizeScreen() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        int heightPixels = displayMetrics.heightPixels;

        if(VarsBase.useNavigationDrawer) {
            int toolBarHeight = Util.getStatusBarHeight(currentActivity);
            heightPixels = (int) (displayMetrics.heightPixels - getResources().getDimension(R.dimen.drawer_toolbar_height)  - toolBarHeight);
        }

        int widthPixels = displayMetrics.widthPixels;

        return new Size(widthPixels, heightPixels);
    }

    public Class<?> getTagsManagerClass() {
        return TagsManagerBase.class;
    }

    public Class<?> getTagsManagerScreenClass() {
        return TagsManageScreenBase.class;
    }

    public Class<?> getTwitterCommentsClass() {
        return TwitterCommentsActivityBase.class;
    }


    public Class<?> getUpSellClass() {
        return SelectProductToBuyActivityBase.class;
    }

    public Class<?> getUserAccountClass() {
        return UserAccountBase.class;
    }

    public Boolean isDrawerOpened = false;

    /**
     * Without a ProductsManager the answer is false even on a test device; with one, a test device
     * always gets true regardless of the purchase check.
     */
    public boolean hasUserBoughtIssueFeed(ContentFeed uoIssueFeed) {
        boolean userCanAccessProductForIssueFeed = false;

        if (productsManager != null) {
            userCanAccessProductForIssueFeed = productsManager.canUserAccessIssueFeed(uoIssueFeed);

        } else {
            return false;
        }

        if (isTestDevice) {
            userCanAccessProductForIssueFeed = true;
        }

        return userCanAccessProductForIssueFeed;
    }

	/**
	 * Non-issue content and null are always accessible. In permission-based mode with products, an
	 * issue without permissions opens for any user with a non-empty stored username or a purchase,
	 * otherwise purchase, account permission or test device decide; without products only the
	 * account permission decides. In billing-only mode access needs no products or a purchase;
	 * with neither mode the result stays true.
	 */
	public boolean hasUserAccessToIssue(ContentFeed contentFeed) {
		if (contentFeed == null || contentFeed.getContentType() != ContentType.issue)
			return true;
		boolean result = true;

		if (VarsBase.loginIsPermissionBased) {
			boolean contentHasAnyProducts = hasContentFeedAnyProducts(contentFeed);
			if (contentHasAnyProducts) {
                if (contentFeed.hasNoPermissions()) {
                    boolean userLoggedIn = !TextUtils.isEmpty(SharedPreferencesManager.getSharedInstance().getUsername());
                    if (userLoggedIn) {
                        return true;
                    }
                    result = hasUserBoughtIssueFeed(contentFeed);
                } else {
				    result = hasUserBoughtIssueFeed(contentFeed) || contentFeed.isIssueAccessibleForCurrentUser() || isTestDevice;
                }
			} else {
				result = contentFeed.isIssueAccessibleForCurrentUser();
			}
		} else if (VarsBase.isInAppBillingEnabled) {
			boolean userBoughtContentFeed = hasUserBoughtIssueFeed(contentFeed);
			result = !hasContentFeedAnyProducts(contentFeed) || userBoughtContentFeed;
		}

		return result;
	}

    public boolean hasContentFeedNonSubscriptionProduct(ContentFeed contentFeed) {

        if (VarsBase.isInAppBillingEnabled && productsManager != null) {
            return productsManager.hasContentFeedProduct(contentFeed);
        } else {
            return false;
        }
    }

    public boolean hasContentFeedSubscriptionProduct(ContentFeed contentFeed) {
        if (VarsBase.isInAppBillingEnabled && productsManager != null) {
            return productsManager.hasContentFeedSubscriptionProduct(contentFeed);
        } else {
            return false;
        }
    }

    /**
     * mkdirs also creates missing parents; its result is not checked, so a failure shows up later
     * when files are written.
     */
    public void initDataDirectory() {
        File dirData = new File(getDataDirectory());
        if (!dirData.exists()) {
            dirData.mkdirs();
        }
    }

    /**
     * Skipped when push messaging is off; the token arrives asynchronously, and the success
     * listener runs on the main thread, so the registration request is sent from a new thread.
     */
    public void initPushNotification() {
        if (!VarsBase.GCM_ENABLED)
            return;

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        final String mToken = instanceIdResult.getToken();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HttpConnection.sendRegistrationToServer(ReaderLibApplicationBase.getInstance(), mToken);
                            }
                        }).start();
                    }
                });
    }

    public void invalidateIssuesWithInvalidProductIds() {
        if (rootFeed != null) {
            ArrayList<IContent> issues = new ArrayList<IContent>(rootFeed.getAtomArrayWithPaidOnly());

            for (IContent it : issues) {
                ContentFeed issue = (ContentFeed) it;
                for (String productId : getProductIdsToInvalidate()) {
                    issue.getIssueProducts().contains(productId);
                }
            }

            // The pending id list is emptied under its own lock; when rootFeed is null nothing is
            // cleared and the ids stay queued.
            synchronized (getProductIdsToInvalidate()) {
                getProductIdsToInvalidate().clear();
            }
        }
    }

    public boolean isCacheCleared() {
        return isCacheCleared;
    }

    public boolean isClearCacheBySettings() {
        return clearCacheBySettings;
    }

    /**
     * Permission-based mode needs the issue flagged free and without products, billing-only mode
     * needs no products, and otherwise only the free flag counts; non-issue content and null count
     * as free.
     */
    public boolean isIssueFreeForCurrentUser(ContentFeed contentFeed) {
        if (contentFeed == null || contentFeed.getContentType() != ContentType.issue)
            return true;
        boolean result = true;
        if (VarsBase.loginIsPermissionBased) {
            boolean isFree = contentFeed.isIssueFree();
            result =  isFree && !hasContentFeedAnyProducts(contentFeed);
        } else if (VarsBase.isInAppBillingEnabled) {
            result = !hasContentFeedAnyProducts(contentFeed);
        } else {
            result = contentFeed.isIssueFree();
        }

        return result;
    }

    /**
     * Both storage flags stay false until checkExternalStorage runs, which onCreate does once.
     */
    boolean mExternalStorageAvailable = false;

    public boolean isExternalStorageAvailable() {
        return mExternalStorageAvailable;
    }

    boolean mExternalStorageWriteable = false;

    public boolean isExternalStorageCorrect() {
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    public boolean isExternalStorageWriteable() {
        return mExternalStorageWriteable;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // networkInfo is null when no network is available
        return networkInfo != null;
    }

    public boolean isPhoneCallLinkSupported() {
        return phoneCallLinkSupported;
    }

    /**
     * Read from a resource qualifier, so it can disagree with IsDeviceTabletBasingOnScreenSize,
     * which measures the screen diagonal.
     */
    public boolean isTabletDevice() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Reads the same APP_SETTINGS file as getAppSharedPreferences; a missing key yields false.
     */
    public void loadSettings() {
        SharedPreferences settings = getBaseContext().getApplicationContext()
                .getSharedPreferences(APP_SETTINGS, 0);

        this.cacheIssues = settings.getBoolean(APP_SETTINGS_CACHE_ISSUES,
                false);
    }

    /**
     * Cancels notifications for everything queued and for everything in downloadingNow, then
     * replaces both with empty structures of ten sets and one set. downloadingNow must already be
     * non-null, which is why onCreate creates it before calling this.
     */
    public void makeSets() {
        synchronized (this) {
            if (needingDownloadSets != null) {
                Iterator<HashSet<IContent>> iterator1 = needingDownloadSets.iterator();
                while (iterator1.hasNext()) {
                    Iterator<IContent> iterator2 = iterator1.next().iterator();
                    while (iterator2.hasNext()) {
                        IContent next = iterator2.next();
                        next.cancelNotificationAll();
                    }
                }
            }


            Iterator<IContent> iterator = downloadingNow.iterator();
            while (iterator.hasNext()) {
                IContent next = iterator.next();
                next.cancelNotificationAll();
            }

            needingDownloadSets = new ArrayList<HashSet<IContent>>();
            for (int i = 0; i < 10; i++) {
                needingDownloadSets.add(new HashSet<IContent>());
            }

            downloadingNow = new HashSet<IContent>();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded from then on.
        MultiDex.install(this);
    }

    public boolean canUseTemplates() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Reads the storage state once per call; the flags are not updated automatically when media is
     * mounted or removed.
     */
    public void checkExternalStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
    }

    /**
     * Demotes every level 0 item that is not in needSet to level 4, using the iterator's remove to
     * avoid a ConcurrentModificationException. Example: level 0 holds A, B, C and needSet holds B,
     * so A and C move to level 4.
     */
    public void cleanNeededNow(HashSet<IContent> needSet) {
        synchronized (this) {
            Iterator<IContent> iterator1 = needingDownloadSets.get(0).iterator();
            while (iterator1.hasNext()) {
                IContent next = iterator1.next();

                if (!needSet.contains(next)) {
                    iterator1.remove();
                    needingDownloadSets.get(4).add(next);
                }
            }
        }
    }

    /**
     * Forgets everything in downloadingNow and clears levels 0 to level-1; this frees slots for
     * seeWhatWeCanDownloadNow without calling anything on downloads already started. A level above
     * 10 throws IndexOutOfBoundsException.
     */
    public void cleanPendingLevels(int level) {
        synchronized (this) {
            downloadingNow.clear();

            for (int l = 0; l < level; l++) {
                needingDownloadSets.get(l).clear();
            }
        }
    }

    public void clearAll() {
        // 10 covers every level created by makeSets.
        cleanPendingLevels(10);
    }

    /**
     * Removes the given items from levels 0 to level-1 only; downloadingNow is left untouched.
     */
    public void clearPendingLevels(int level, AbstractCollection<IContent> toRemove) {
        synchronized (this) {
            for (int l = 0; l < level; l++) {
                needingDownloadSets.get(l).removeAll(toRemove);
            }
        }
    }

    /**
     * Clears levelFrom through levelTo inclusive, skipping indexes beyond the list and doing
     * nothing while the sets are null.
     */
    public void clearPendingLevelsFromLevel(int levelFrom, int levelTo) {

        synchronized (this) {
            for (int l = levelFrom; l <= levelTo; l++) {
                try {
                    if (needingDownloadSets != null && needingDownloadSets.size()>l) {
                        needingDownloadSets.get(l).clear();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error clear_pending_levels_from_level: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Drops the finished content from downloadingNow and from every level, so a copy queued again
     * is not restarted, then schedules the next downloads after leaving the lock.
     */
    public void contentDownloadComplete(IContent content) {
        synchronized (this) {
            downloadingNow.remove(content);

            for (int l = 0; l < 10; l++) {
                needingDownloadSets.get(l).remove(content);
            }
        }
        seeWhatWeCanDownloadNow();
    }

    public Intent createEmailChooserIntent(Intent emailIntent) {
        return Intent.createChooser(emailIntent, "Email client");
    }

    /**
     * ACTION_SEND with a generic binary type; callers add the extras and pass it to
     * createEmailChooserIntent.
     */
    public Intent createEmailIntent() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        return emailIntent;
    }

    /**
     * Order: stored sizes, dev-mode timer, data directory, singleton, endpoint, dynamic config,
     * download state and threads, settings, storage, phone support, analytics, device id, billing,
     * WebView debugging, executor. Code that calls getInstance must not run before the singleton
     * is assigned.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LoadAppDisplaySizes();
        if (VarsBase.isInDevMode) {
            // In dev mode LogMemory runs every second, starting after one second, on a non-daemon
            // timer thread.
            timerMemoryLog = new Timer(false);

            timerMemoryLog.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    LogMemory();
                }
            }, 1000, 1000);
        }

        initDataDirectory();

        ReaderLibApplicationBase.instance = this;

        checkCurrentEndpoint();
        initDynamicConfig();

        // Created before makeSets, which iterates downloadingNow and would otherwise throw
        // NullPointerException.
        downloadingNow = new HashSet<IContent>();
        cacheIssueManager = new CacheIssueManager(this);
        initDownloadThread();
        loadSettings();
        checkExternalStorage();
        makeSets();

        // Phone links are enabled only when the CALL_PHONE permission is granted and the device
        // reports telephony.
        PackageManager pm = getPackageManager();
        if (pm
                .checkPermission(
                        android.Manifest.permission.CALL_PHONE,
                        getInstance().getPackageName()) == PackageManager.PERMISSION_GRANTED
                && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            phoneCallLinkSupported = true;
        }

        analyticsManager = new AnalyticsManager(this);
        getDeviceUuid(this);


        if (VarsBase.isInAppBillingEnabled) {
            productsManager = new ProductsManager(this);
        }

        // WebView remote debugging is turned on only for debuggable builds on API 19 and above,
        // where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // One worker thread, so submitted tasks run one at a time in submission order.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        executor.setKeepAliveTime(10, TimeUnit.SECONDS);
    }

    @Override
    public void onTerminate() {
        if (sharedAudioPlayerView != null) {
            sharedAudioPlayerView.Clear();
        }
        currentSelectedIssue = null;
        clickHolder = null;

        super.onTerminate();
    }

    /**
     * Creates the sets if needed, adds the content to the given level (0 to 9; other values throw
     * IndexOutOfBoundsException), and schedules after releasing the lock; HashSet keeps one entry
     * per content even when queued twice.
     */
    public void queueDownloadForContent(IContent content, int level) {
        synchronized (this) {
            if (needingDownloadSets == null) {
                makeSets();
            }

            HashSet<IContent> needingDownloadNow = needingDownloadSets.get(level);

            if (!needingDownloadNow.contains(content))
                needingDownloadNow.add(content);
        }
        seeWhatWeCanDownloadNow();
    }

    /**
     * Returns the first line of the id file under getSdAppDirectory, or null when the file is
     * missing or reading fails.
     */
    public String readDeviceUuidFromFile() {
        String deviceId = null;
        try {
            BufferedReader br;
            File file = new File(getSdAppDirectory() + PREFS_FILE);
            br = new BufferedReader(new FileReader(file));
            try {
                deviceId = br.readLine();
            } finally {
                br.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error read_device_uuid_from_file: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error read_device_uuid_from_file: " + e.getMessage());
        }
        return deviceId;
    }

    /**
     * Overwrites the id file with the UUID string and no line break, which readDeviceUuidFromFile
     * reads back with readLine; any failure, including a missing directory, is only logged.
     */
    public void saveDeviceUuidToFile() {
        try {
            BufferedWriter writer;
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getSdAppDirectory() + PREFS_FILE), "utf8"), 8192);
            try {
                writer.write(deviceUuid.toString());
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error save_device_uuid_to_file: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Writes only the cache-issues flag; commit blocks until the preference file is written.
     */
    public void saveSettings() {
        SharedPreferences settings = getAppSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(APP_SETTINGS_CACHE_ISSUES, this.cacheIssues);
        editor.commit();
    }

    /**
     * Each level has a concurrency limit: level 0 allows 8 downloads, level 1 allows 6, levels 2
     * to 8 allow 4, level 9 allows 6. Only the first non-empty level is examined; an arbitrary
     * item from it is moved to downloadingNow, removed from all levels and started, and the method
     * recurses to fill more slots. Example: level 0 holds 3 items with 6 downloading, so two start
     * and the third waits at 8.
     */
    public void seeWhatWeCanDownloadNow() {
        synchronized (this) {
            IContent downloadNow = null;

            for (int l = 0; l < 10; l++) {
                int dlNow = 4;

                if (l == 0)
                    dlNow = 8;
                else if (l == 1)
                    dlNow = 6;
                else if (l >= 5 && l < 9)
                    dlNow = 4;
                else if (l >= 9)
                    dlNow = 6;

                // Only the first non-empty level is considered
                if (needingDownloadSets.get(l).size() > 0) {
                    if (downloadingNow.size() < dlNow) {
                        try {
                            downloadNow = needingDownloadSets.get(l).iterator().next();
                        } catch (NoSuchElementException e) {
                            Log.e(TAG, "Error see_what_we_can_download_now: " + e.getMessage());
                        }
                    }
                    break;
                }
            }

            if (downloadNow != null) {
                boolean startDownloading;

                if (!downloadingNow.contains(downloadNow)) {
                    downloadingNow.add(downloadNow);
                    startDownloading = true;
                } else {
                    // An item already downloading is still removed from the queues below, but not
                    // started a second time.
                    startDownloading = false;
                }

                for (int l = 0; l < 10; l++) {
                    needingDownloadSets.get(l).remove(downloadNow);
                }

                if (startDownloading) {
                    Log.d(TAG, "Start download: " + downloadNow.getUrl());
                    downloadNow.startDownloadNow();
                }
                // The monitor is re-entrant, so this recursive call under the lock works; it stops
                // once no level yields a candidate.
                seeWhatWeCanDownloadNow();
            }

        }
    }

    public void setCacheCleared(boolean cacheCleared) {
        isCacheCleared = cacheCleared;
    }

    /**
     * Persists only on an actual change, avoiding a synchronous preference write when the value is
     * unchanged.
     */
    public void setCacheIssues(boolean cacheIssues) {
        if (this.cacheIssues != cacheIssues) {
            this.cacheIssues = cacheIssues;
            saveSettings();
        }
    }

    public void setClearCacheBySettings(boolean clearCacheBySettings) {
        this.clearCacheBySettings = clearCacheBySettings;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setInventoryBilling(Inventory inventoryBilling) {
        this.inventoryBilling = inventoryBilling;
    }

    /**
     * makeSets first cancels notifications and resets all queues, then the root feed and the tags
     * feed are loaded and the root feed is registered with the set manager.
     */
    public void setupRootFeed() {
        makeSets();

        DownloadedContentSetManager dm = new DownloadedContentSetManager(this, null);
        rootFeed = dm.getContentFeed(VarsBase.getRootFeedUrl());
        rootFeed.setContentType(ContentType.rootfeed);
        String tags = getResources().getString(R.string.my_tags);
        tagsFeed = dm.getContentTagsFeed(tags);
        tagsFeed.setTitle(tags);
        dm.setRootFeed(rootFeed);

    }

    /**
     * True only for issues flagged free that have no products; with billing off the product check
     * returns false, so then only the free flag decides.
     */
    public boolean showIssueBadges(ContentFeed uoIssueFeed) {
        if (uoIssueFeed == null || uoIssueFeed.getContentType() != ContentType.issue)
            return false;

        boolean isFreeForCurrentUser = uoIssueFeed.isIssueFree() && !hasContentFeedAnyProducts(uoIssueFeed);
        return isFreeForCurrentUser;
    }

    /**
     * Looper threads started by initDownloadThread; their handler fields stay null until each
     * thread has prepared its looper.
     */
    Thread downloadThread;

	public Handler downloadThreadHandler = null;

    Thread preDownloadThread = null;
    public Handler preDownloadThreadHandler = null;
    Timer timerMemoryLog;
    private Inventory inventoryBilling;
    /**
     * Returns false only when the current issue is in preview mode and in-app billing is on;
     * currentSelectedIssue must be non-null.
     */
    public Boolean userHasAccessToCurrentIssue() {
        if (currentSelectedIssue.getIssueDcsm().isInPreviewMode()
                && VarsBase.isInAppBillingEnabled
                ) {
            return false;
        }
        return true;
    }
}
