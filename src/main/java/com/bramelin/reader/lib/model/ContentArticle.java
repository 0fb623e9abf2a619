package com.bramelin.reader.lib.model;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.ArticleParser;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a HTML article and issue preview.
 * 
 *
 */
public class ContentArticle extends Content implements IContent {
	
	public static final String UPSELL_GOOGLE_PLAY 	= "Upsell_GooglePlay";
	public static final String UPSELL_AMAZON 		= "Upsell_Amazon";
	public static final String UPSELL_ITUNES 		= "Upsell_Itunes";
							
	public ContentTemplate contentTemplate;
	public ContentCssStyleSheet articleCssStyleSheet;
	
	public enum ArticleHtmlLinkType {
		//will call a specified number
		ArticleHtmlLinkTypeCall, 
		//will open an email dialog
		ArticleHtmlLinkTypeEmail, 
		//will open an embedded browser
		ArticleHtmlLinkTypeHttpSelf, 
		//will open a full browser
		ArticleHtmlLinkTypeHttpBlank, 
		//will open the requested article
		ArticleHtmlLinkTypeIssueArticle, 
		//will open the requested page preview
		ArticleHtmlLinkTypeIssuePagePreview,
		//will load an image in the gallery view
		ArticleHtmlLinkTypeGalleryImage, 
		//will load an audio in the audio view
		ArticleHtmlLinkTypeAudio
	}
	
	public class ArticleHtmlLink {
		public ArticleHtmlLinkType Type;
		//content type link such as audio or image id
		public String Url;
		
		public String IssueUrl;
		//used mostly for the issue viewer
		public String InfoData;
		public ArticleHtmlLink(ArticleHtmlLinkType type, String url, String issueRequestedUrl)
		{
			this.Type = type;
			this.Url = url;
			this.IssueUrl = issueRequestedUrl;
			this.InfoData = "";
		}
		
	}


	public class SocialMediaComment
	{
		public String SocialMediaName;
		public String UserName;
		public String CommentText;
	}
	
	
	public Boolean hasAudioMultimedia = false;
	public Boolean hasGalleryMultimedia = false;
	public Boolean hasVideoMultimedia = false;
	protected ArrayList<Content> multimediaItems = null;
	private ArrayList<SocialMediaComment> mSocialMediaComments;
	//whether to force parsing of the content string
	private boolean forceParsing = false;
	public Hashtable<String, ArticleHtmlLink> ArticleLinks = new Hashtable<>();
	
	// Random number generator used to select the advert to display
	Random random = new Random();
	
	private Gallery mGallery = new Gallery();
	
	public ContentArticle(DownloadedContentSetManager downloadedcontentsetmanager,
			String url) {
		super(downloadedcontentsetmanager, url);
		contentType = ContentType.article;
	}
	
	/**
	 * Returns a set containing the advert group id's associated with this article.
	 * The definition of which groups apply to this article cascades down from the hierarchy root,
	 * each level being able to turn a group on or off for the levels below it.
	 */
	private HashSet<String> getAllAdvertGroupIDs()
	{
		//only operate if the advert controls are enabled
		if (VarsBase.enableAdverts)
		{
			// Groups cascade from the root down. A deeper level may re-enable or drop a group set
			// by a level above it. Any value other than "1" removes the group, and the last level
			// that mentions a group decides.
			HashSet<String> advertGroups = new HashSet<String>();
			//get all advert group ids from the application hierarchy root down to this content object
			for (Content hierarchyItem : getEnclosingContentPathFromRoot())
			{
				Hashtable<String, String> advertSettings = hierarchyItem.getActualAdvertGroups();
				for(String groupID : advertSettings.keySet())
				{
					//add the group if it is enabled at this level otherwise remove it
					if(advertSettings.get(groupID).equals("1"))
					{
						advertGroups.add(groupID);
					}
					else
					{
						advertGroups.remove(groupID);
					}
				}
			}
			
			return advertGroups;
		}
		else
		{
			// Null rather than an empty set, so callers must check for null. getAllBannerAdverts
			// does this before using the result.
			return null;
		}
	}
	
	/**
	 * Returns an array of all enclosing contents starting with the root content item
	 */
	private ArrayList<Content> getEnclosingContentPathFromRoot()
	{
		// This article is added first and each parent is inserted at index 0, so the list ends up
		// ordered root first and this article last.
		ArrayList<Content> pathFromRootContentToThis = new ArrayList<Content>();
		pathFromRootContentToThis.add(this);
		Content parent = getEnclosingSectionFeed(); 
		while (parent != null)
		{
			pathFromRootContentToThis.add(0, parent);
			// A parent with no parent URL is treated as the root, so the walk stops there even if
			// getEnclosingSectionFeed would return more.
			if(parent.getParentUrl() == null)
				break;
			
			parent = parent.getEnclosingSectionFeed();	
		}

		return pathFromRootContentToThis;
	}
	
	private String highlightText(String textToHighlight)
	{
		String highlightedText = textToHighlight;
		
		if (readerLibApplication.clickHolderSearch != null)
		{
			String highlightTextString = readerLibApplication.clickHolderSearch.getKeyword();
			if (textToHighlight != null && highlightTextString != null && !highlightTextString.equals(""))
			{
				String[] highlightTextArray = highlightTextString.split(" ");
	    		//Loop through each word that needs to be highlighted
	    		for (String word : highlightTextArray)
	    		{
	    			//Replace the string but just with brackets arround every group
	    			highlightedText = highlightedText.replaceAll(String.format("(?i)(>[^<]*?)(%1$s)", Pattern.quote(word)), "$1<span style='background-color:rgba(0,0,0, 0.15);'>$2</span>");
	    		}
			}
		}
		
		return highlightedText;
	}
	
	@Override
	protected void Download() {
		// start downloading the article object
		super.Download();
		// The response comes back through downloadHandler to connectionDidSucceed or
		// connectionDidError.
		new HttpConnection(this.downloadHandler, this).get(url);
	
	}
	
	public void addBannerAdvertsIfNeeded()
	{
		if(VarsBase.enableAdverts && this.getContentType() == ContentType.article)
		{
			HashSet<ContentImage> allBannerAdverts = getAllBannerAdverts();
			int bannerCount = allBannerAdverts.size();
			if(bannerCount > 0)
			{
				// select an image object to download
				ArrayList<ContentImage> contentBannerArray = new ArrayList<ContentImage>(allBannerAdverts);
				// The HashSet has no order, so the index picks an arbitrary banner. nextInt needs
				// a positive bound, which bannerCount > 0 guarantees.
				ContentImage advertBanner = contentBannerArray.get(bannerCount > 1 ? random.nextInt(bannerCount) : 0);
				
				// download the file for this object
				ContentImageTile advertBannerTile = advertBanner.getAdvertBannerTileSize();
				// The tile is queued so the html is pushed to the view when the banner finished downloading.
				// This article is the display target, so the tile finishing calls onContentLoaded,
				// which takes the tile out of the queue.
				this.addObjectToQueue(advertBannerTile);
				advertBannerTile.startLoadingWithDisplayTarget(this, false, 0);
				
				// get the advert link info to link each banner
				String bannerLink = "";
				try
				{
					String jsonLinkData = advertBanner.getExtraData().getString(EXTRA_DATA_LINK_MAP);
					if ((jsonLinkData != null) && (!jsonLinkData.equalsIgnoreCase("")))
					{
						JSONArray jsonLinks = new JSONArray(jsonLinkData);
						// Only the first entry of the link map is used for a banner.
						JSONObject jsonObject = ((JSONObject)jsonLinks.get(0));
						if (jsonObject != null)
							bannerLink = jsonObject.getString("url");
					}
					// The node and issue ids are appended with '&', and the opening anchor is only
					// built when a link URL was found.
					if (!TextUtils.isEmpty(bannerLink))
					{
						//Add nodeId and issueId
						bannerLink += "&nodeId="+this.getUrl()+"&issId="+this.getDcsm().getRootFeed().getID();
						bannerLink = "<a href=\"REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:" + bannerLink + "\">";
					}
				}
				catch (JSONException parseExc)
				{
					parseExc.printStackTrace();						
				}
				
				String bannerHtml = "<div name=\"hyperlink\" style=\"width:100%; text-align:center;\">"
							+bannerLink+"<img style=\"width:100%;\" src=\"" + advertBannerTile.getLocalFilePath() +"\"/>"
							+(TextUtils.isEmpty(bannerLink) ? "" : "</a>")+"</div>";
				
				// The banner is placed right after the first "</head>", ahead of the body. Without
				// that tag the content string stays unchanged.
				this.setContentString(this.getContentString().replaceFirst("</head>", "</head>" + Matcher.quoteReplacement(bannerHtml)));
			}
		}
	}
	
	/**
	 * Initialises all objects created during the parsing of the content article string.
	 * Make sure to not reset subclass objects of ContentArticle here.
	 */
	protected void clearContentArticleBeforeParsing()
	{
		//initialise the social media comment objects
		if(readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getCommentsCountOnListView()>0)
		{
			// The list is only created when the dynamic config asks for comments. Otherwise
			// getSocialMediaComments can return null.
			if(mSocialMediaComments == null)
			{
				mSocialMediaComments = new ArrayList<SocialMediaComment>();
			}
			else
			{
				mSocialMediaComments.clear();
			}
		}
	}
	
	/**
	 * Handles a connection failure
	 */
	@Override
	public void connectionDidError(Message revMsg) {
		// Completion is reported in both branches. When an error message is already showing,
		// listeners are told loading ended instead of showing a second failure message.
		getReaderLibApplication().contentDownloadComplete(this);
		if(this.isErrorMessageShown()){
			this.sendContentLoadedNotification();
		}
		else{
			super.connectionDidError(revMsg);
			this.showFailedDownloadMessage();
		}
	}
	
	/**
	 * Handles a connection success.
	 * Stores the HTML file and parses it again from the local cache
	 */
	@Override
	public void connectionDidSucceed(Message revMsg) {
		getReaderLibApplication().contentDownloadComplete(this);

		String articleHTML = (String)revMsg.obj;
		String pathToLoadSave = this.getLocalFilePath();
		String dirToLoadSave = this.getLocalDirPath();
		File f = new File(dirToLoadSave);
		// The directory must exist before FileOutputStream can create the file.
		if(!f.exists())
			f.mkdirs();
			
		BufferedWriter page = null;
		try {
			// Write errors are reported as a load error, and the file on disk is not parsed.
			page = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToLoadSave),
	                "utf8"), 8192);
			page.write(articleHTML);
			page.flush();
		} catch (Exception e) {
			e.printStackTrace();
			this.sendContentErrorNotification(e);
			return;
		} finally {
			if (page != null) {
				try {
					page.close();
				} catch (Exception closeExc) {
					closeExc.printStackTrace();
				}
			}
		}
		//force parsing due to the fact the local cached file
		//doesn't contain the latest data from the server
		this.forceParsing = true;
		// forceParsing makes readCachedContent parse the newly written file again.
		try {
			readCachedContent();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
			this.sendContentErrorNotification(e);
		}
	}
	
	public HashMap<String, Object> containsMapRepresentation() {
		HashMap<String, Object> map = new HashMap<String, Object>() ;
		map.put("gallery", hasGalleryMultimedia);
		map.put("video", hasVideoMultimedia);
		map.put("audio",hasAudioMultimedia);
		return map;
	}
	
	public HashSet<ContentImage> getAllBannerAdverts()
	{
		if (VarsBase.enableAdverts)
		{
			HashSet<ContentImage> bannerAdverts = new HashSet<ContentImage>();
		
			// Get a list of the advert groups applicable to this content item
			ArrayList<ContentAdvertGroup> advertGroupDefinitions = readerLibApplication.advertGroupDefinitions;
			HashSet<String> advertGroupIDs = getAllAdvertGroupIDs();
			
			// Get a list of any valid advert groups
			ArrayList<ContentAdvertGroup> validAdvertGroups = new ArrayList<ContentAdvertGroup>();
			if ((advertGroupDefinitions != null) && (advertGroupIDs != null) && (advertGroupIDs.size() > 0))
			{
				for (ContentAdvertGroup advertGroup : advertGroupDefinitions)
				{
					for (String advertGroupID : advertGroupIDs)
					{
						if (advertGroup.url.equalsIgnoreCase(advertGroupID))
						{
							validAdvertGroups.add(advertGroup);
						}
					}
				}
			}
			//get banner image objects from each advert group
			for (ContentAdvertGroup advertGroupWithContent : validAdvertGroups)
			{
				for(ContentImage image : advertGroupWithContent.adverts){
					// this check only adds image objects that are advert banners
					if(image.contentType == ContentType.bannerAdvert){
						bannerAdverts.add(image);
					}
				}
			}
			return bannerAdverts;
		}
		return null;
	}
	
	public Gallery getGallery() {
		return this.mGallery;
	}

	@Override
	public String getLocalFilePath() {
		if(this.localFilePath==null)
			this.localFilePath = dcsm.getArticleFilename(this.url);
		return localFilePath;
	}
	
	public ArrayList<Content> getMultimediaItems() {
		if (multimediaItems == null)
			multimediaItems = new ArrayList<Content>();
		return multimediaItems;
	}
	
	/**
	 * Returns the list of social media comment objects associated with this article
	 */
	public ArrayList<SocialMediaComment> getSocialMediaComments()
	{
		return mSocialMediaComments;
	}

	public Boolean hasMultimediaItems() {
		// This is true once getMultimediaItems has been called, even if the list is still empty.
		return multimediaItems != null;
	}

	public HashMap<String, Object> imageMapRepresentation() {
		HashMap<String, Object> map = new HashMap<String, Object>() ;
		map.put("src",Util.safeString(imageUrl));
		return map;
	}
	
	/**
	 * Allows checking if this article is a "fake" upsell article or not.
	 */
	public Boolean isUpsellArticle() {
		// Upsell articles are recognised only by title, trimmed and compared ignoring case.
		return ((this.title != null) && 
				(this.title.trim().equalsIgnoreCase(UPSELL_GOOGLE_PLAY) || 
				this.title.trim().equalsIgnoreCase(UPSELL_AMAZON) || 
				this.title.trim().equalsIgnoreCase(UPSELL_ITUNES)));
	}
	
	@Override
	public HashMap<String, Object> mapRepresentation() {
		HashMap<String, Object> map = new HashMap<String, Object>() ;
		map.put("type",Util.safeString(contentTypeString));
		map.put("link",Util.safeString(url));
		map.put("title",Util.safeString(title));
		map.put("summary",Util.safeString(summary));
		map.put("published",Util.safeString(publishDate));
		map.put("image",imageMapRepresentation());
		map.put("contains", containsMapRepresentation());
		map.put("associatedTags", getAssociatedTags());

		return map;
	}
	
	@Override
	public void onContentLoaded(IContent contentObjectLoaded) {
		this.removeContentFromQueue(contentObjectLoaded);
		// Listeners are told only when every queued object, including this article itself, has
		// finished.
		if (this.getSizeQueue() <= 0) {
			this.sendContentLoadedNotification();
		}
	}
	
	@Override
	public void onDownloadError(IContent contentObjectFailed, Exception e) {
		this.sendContentErrorNotification(e);
	}
	
	/**
	 * This method attaches a callback to execute once this content object has completed "loading".
	 * Loading, in this instance, means that all of the underlying content objects specified in the html
	 * have downloaded and are available locally.
	 */
	@Override
	public void readCachedContent() throws FileNotFoundException {
		// Because contentString is emptied here, the parse branch below always runs.
		this.contentString = "";
		this.childItemsToDownload = new ArrayList<IContent>(); 
		// The queue is reset to hold only this article. The self entry keeps the queue non-empty
		// while parsing, so child objects that finish early cannot trigger the loaded notification
		// before parsing ends.
		if(this.getSizeQueue() > 0){
			this.clearQueue();
			this.addObjectToQueue(this);
		}
		else{
			this.addObjectToQueue(this);
		}
		if(TextUtils.isEmpty(this.getContentString()) || this.forceParsing){
			this.forceParsing = false;
			//file MUST exist in cache
			String articleHTML;
			try{				
				articleHTML = this.getLocalFileContentString(this.getLocalFilePath());

				//clear the children from some of our arrays
				clearContentArticleBeforeParsing();
				
				ArticleParser parser = new ArticleParser();
				
				if (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_SEARCH_CONTENT)
				{
					//Highlight search words
					//If a body tag exists set those to be highlighted (this is important for parsing issue files)
		    		Pattern p = Pattern.compile("<body[^>]*>((.|[\\n\\r])*)<\\/body>");
		    		Matcher m = p.matcher(articleHTML);
		    		String highlightedHTML = articleHTML;
		    		while (m.find()) 
		    		{
		    		    String originalString = m.group();
		    		    highlightedHTML = articleHTML.replace(originalString, "<body></body>");
		    		    
		    		    String highlightedText = highlightText(originalString); 
		    		    
		    		    highlightedHTML = highlightedHTML.replace("<body></body>", highlightedText);
		    		}
		    		articleHTML = highlightedHTML;
			 	}
				parser.Parse(this, articleHTML);
			}catch(FileNotFoundException e2){
				//throw the error back to the viewer
				Log.e(TAG, "Error read_cached_content: "+ e2.getMessage());
				// The self entry stays in the queue and no loaded notification is sent. Any other
				// exception is only logged, and loading completes with whatever was parsed.
				throw e2;
			}
			catch (Exception e) {
				Log.e(TAG, "Error read_cached_content: "+ e.getMessage());
				e.printStackTrace();
			}
		}
		// This removes the entry added at the start, and notifies only if no child downloads are
		// still pending.
		this.removeContentFromQueue(this);
		if(this.getSizeQueue() <= 0){
			this.sendContentLoadedNotification();
		}
	}
}
