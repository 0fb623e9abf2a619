package com.bramelin.reader.lib.model;

// Variables
public final class VarsBase {
	private static String rootFeedUrl;
	private static String tagsFeedUrl;
	/**
	 * Override for getSubscriptionAuthURL, assigned through setSubscriptionAuthURL. While it is
	 * null, the getter builds the URL from domain and container instead.
	 */
	private static String subscriptionAuthURL;
	
	public static Boolean scaled = false; 
	public static int smallScreenSizeBoundary = 700;
	public static double phoneMaximumScreenSizeInInches = 5.0;
	public static String appSupportContactEmail = "";
	/**
	 * Path segment placed right after the service name in every built URL.
	 */
	public static String container ;
	/**
	 * Host used by most URL getters. getConfigUrl and getLoginWebUrl use a fixed host and do not
	 * read it.
	 */
	public static String  domain ;
	/**
	 * Last path segment appended by getRootFeedUrl, getTagsFeedUrl and getConfigUrl.
	 */
	public static String rootFeedUUID;
	public static String GCM_SENDER = "";
	public static boolean GCM_ENABLED = false;
	public static String C2DMReciever;
	public static String webFontHost;
	
	/**
	 * These two constants equal the HTTP status codes 200 (OK) and 401 (Unauthorized).
	 */
	public static final int Authentication_SUCCESS = 200;
	public static final int Authentication_INVALID_USERNAME_OR_PASSWORD = 401;
	
	public static boolean loginIsPermissionBased = false;
	
	public static String subscriptionServiceName = "";
	public static String subscriptionServicePasswordUrl = "";
	public static String subscriptionServiceSignupUrl = "";
	public static String consumerName = "";
 
 	public static boolean isTagsExist ;

	// Variables for multi account support
	 public static String firstContainer ;
	    /**
	     * The URL getters read only domain, container and rootFeedUUID, so these per-account
	     * values have no effect on built URLs until they are copied into those fields.
	     */
	    public static String secondContainer;
	    public static String firstDomain;
	    public static String secondDomain;
	    public static String firstRootFeedUUID;
	    public static String secondRootFeedUUID;
	    public static String firstGoogleAnalyticsID;
	    public static String secondGoogleAnalyticsID;
	    public static String firstsubscriptionServiceName ; 
	    public static String secondsubscriptionServiceName ;
		
		// Pages view related variables
		public static boolean enableGallery = false;
		public static boolean enableWebVideo = false;
		public static boolean enableMp4Video = false;
		public static boolean enableAudio = false;
		public static boolean socialMedia_Enabled = false;
		public static String socialMedia_PostCommentUrl="";
		public static String socialMedia_ArticleUrlTemplate ="";
		public static String socialMedia_PublisherName ="";
		public static String socialMedia_PublisherWebPage ="";
		public static String socialMedia_FacebookAppId ="";
		public static boolean socialMedia_EnabledFacebook = true;
		public static String socialMedia_TwitterConsumerKey ="";
		public static String socialMedia_TwitterConsumerSecret ="";
		public static String socialMedia_LinkedInConsumerKey ="";
		public static String socialMedia_LinkedInConsumerSecret ="";
		public static boolean isArticleListVisibleOnPPVC = false;
		public static Integer commentsCountOnArticleListView = 0;
		public static boolean showHeaderOfArticleListOnPPVC = true;
		public static boolean showArticleGalleryButtonOnArticleListView = false;
		public static boolean showArticleShareButtonOnArticleListView = false;
		
		
		public static String getFeedURL(){
			return "http://" + domain + "/Feed/" + container + "/";
		}

		public static String getSearchURL(){
			return "http://" + domain + "/Search/" + container;
		}

		public static String getSearchHighlightsUrl(){
			return "http://" + domain + "/Search/" + container + "/GetHighlightsPosition";
		}

		public static String getArticleURL(){
			return "http://" + domain + "/Article/" + container + "/";
		}

		public static String getImageURL(){
			return "http://" + domain + "/Image/" + container + "/";
		}
		
		public static String getRootFeedUrl() {
			return "http://" + domain + "/Content/Feed/" + container + "/" + rootFeedUUID;
		}
		

		public static String getTagsFeedUrl() {
			return "http://" + domain + "/Content/TagsFeed/" + container + "/" + rootFeedUUID;
		}

		public static String getWebServiceRegisterDevice() {
			return "http://" + domain + "/Notification/" + container + "/RegisterDevice";
		}
		
		public static String getWebServiceIsDeviceLogged() {
			return "http://" + domain + "/external/" + container + "/IsDeviceLogged";
		}

		public static String getWebServiceSetPerrmisionUrl() {
			return "http://" + domain + "/external/" + container + "/SetPermission";
		}

		/**
		 * The host is fixed, so only container and rootFeedUUID change the result.
		 */
		public static String getConfigUrl() {
			return "http://cms.publisher.example/DeviceConfig/" + container + "/" + rootFeedUUID;
		}	

		/**
		 * Returns the value stored by setSubscriptionAuthURL when one has been set, and otherwise
		 * builds the URL from domain and container. Passing null to the setter brings back the
		 * built URL.
		 */
		public static String getSubscriptionAuthURL() {
			if (subscriptionAuthURL==null){
				return "http://" + domain + "/external/authenticate/" + container;
			} else {
				return subscriptionAuthURL;
			}
		}

		public static void setSubscriptionAuthURL(String url) {
			subscriptionAuthURL = url;
		}
		
		public static Boolean googleAnalyticsEnabled = false;
		
		public static String googleAnalyticsID = null;
		public static Integer googleAnalyticsDispatchPeriod = 0;
		public static Boolean googleAnalyticsDryRun = false;
		
		//in App billing section
		public static Boolean isInAppBillingEnabled = false;
		public static String inAppBilling_SignatureValidationUrl = "";
		public static String inAppBilling_CheckProductsPurchaseStatesUrl = "";
		public static String inAppBillingPublicKey = "";
		public static Boolean shadowEnabledInIssueListView = false;
		public static Boolean articleListViewAlignedToTopOfPage = false;
		public static float singleIssuePrice  = 2.49f;
		public static float annualSubscriptionPrice = 9.99f;
		
		
		/**
		 * The host is fixed, so only container changes the result.
		 */
		public static String getLoginWebUrl() {
			return "http://api.publisher.example/login/"+container;
		}
		
		
		public static String getWebFontHost() {
			if (webFontHost == null) {
				return "http://" + domain;
			} else {
				return webFontHost;
			}
		}
		
		// Do and advert be enabled?
		public static boolean enableAdverts = false;
		
		// Do cyclic swipe be enabled?
		public static boolean enableCyclicSwipe = true;
		
		
		// Do top and bottom bar be enabled on start?
		public static boolean enableTopBottomBarOnStart = true;

		// Do pdf mode enabled
		public static boolean usePDFControlIfCan = true;

		// Is navigation drawer enabled
		public static boolean useNavigationDrawer = false;

		// Is tags enabled
		public static boolean useTags = false;

		// Use top margin for the pdf view
		public static boolean useTopMarginForOldApp = true;

		// use only portrait mode
		public static boolean useOnlyPortrait = false;

		public static boolean PageView_ThumbnailBar_ShowBar =false ;
		public static int PageView_ThumbnailBar_ImageWidth = 70 ;
		public static int PageView_ThumbnailBar_ImageHeight = 100 ;
		public static int PageView_ThumbnailBar_NoOfFramesLandscape = 3;
		public static int PageView_ThumbnailBar_NoOfFramesPortrait = 5;
		public static float  PageView_ThumbnailBar_SmallThumbScale = 0.7f;
		public static boolean useFullScreenMode = true;

	    public static float percentWidthShadowToCover = 0;
		public static float percentHeightOfShadowToCover= 0;
		public static boolean isPreviewModeEnabled = false;

		//Can run dev mode
		public static boolean isInDevMode = false;

		// Dynamic configuration file
		public static boolean useDynamicConfigFile = false;
}
