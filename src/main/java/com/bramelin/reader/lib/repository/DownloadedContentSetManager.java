/*
 * Keeps one content set's objects in a Hashtable, building and storing each object on first
 * request with a link back to this manager, and works out where each object's files live on disk.
 * Most lookups key by URL; some add a type prefix (for example "ContentPDF:" or
 * "ContentExternalUrl:") so the same URL can also hold another type. Files go under dataDirectory
 * plus the root feed's content set name, and per-entry download status lives in a
 * SharedPreferences file named after that set. The constructor seeds the dictionary with the root
 * feed, and the page-for-article searches walk that root feed's pages, so they need it to be
 * non-null. ClearData wipes the app's databases folder, except for excluded names, and then the
 * data directory.
 */
package com.bramelin.reader.lib.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentCssStyleSheet;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentListTemplate;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentOther;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentTagArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentTemplate;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.ContentVideo;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DownloadedContentSetManager {
    private static final String TAG = DownloadedContentSetManager.class.getSimpleName();
	private ReaderLibApplicationBase			readerLibApplication;
	private String								contentSetId;
	/**
	 * Maps a URL, or a type prefix plus URL, to its content object. A key must always hold one
	 * type, because the get-or-create methods cast what they find and a different type under the
	 * same key throws ClassCastException.
	 */
	private Hashtable<String, IContent>			contentDictionary;
	private String dataDirectory;
	private ContentFeed rootFeed;
	private SharedPreferences entriesStatus;
	/**
	 * Cached so that every status write goes through one editor, created lazily from
	 * getEntriesStatus.
	 */
	private SharedPreferences.Editor entriesStatusEditor;
    /**
     * Static, so it is shared by every manager; initExcludedFilesIfNeeded fills it on the first
     * ClearData call only if it is still null.
     */
    public static ArrayList<String> databaseFilenamesExcludedFromDeletingOnClearCache;

    /**
     * When rootFeed is null, contentSetId and the set name are empty, so the content directory is
     * dataDirectory itself. Otherwise the last URL path segment names the set, and the root feed
     * is stored under its own URL so getContentFeed returns the same object.
     */
    public DownloadedContentSetManager(ReaderLibApplicationBase readerLibApplication, ContentFeed rootFeed) {
        dataDirectory = readerLibApplication.getDataDirectory();
		contentDictionary=new Hashtable<String, IContent>();
		contentDictionary.clear();
		this.readerLibApplication = readerLibApplication;
		this.rootFeed = rootFeed;
		if (rootFeed==null) {       //rootFeed is null when this manager is the root of the other DCSMs
			this.contentSetId = "";
		}else {
			this.contentSetId = Uri.parse(rootFeed.getUrl()).getLastPathSegment();
			contentDictionary.put(rootFeed.getUrl(), rootFeed);
		}
        ReaderLibApplicationBase.getInstance().initDataDirectory();
        // ".nomedia" is joined with no separator, so it lands inside the directory only when
        // dataDirectory ends with one.
        File noMediaFile = new File(dataDirectory+".nomedia");
        try {
            if (!noMediaFile.exists()) noMediaFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The content directory is created only on API levels above ECLAIR_MR1 (7).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            File dirFile = new File(this.getContentDirectory());
            if (!dirFile.exists()) dirFile.mkdirs();
        }
	}
	
	/**
	 * The file is renamed to its path plus the current millisecond time and then deleted under
	 * that name. Both results are ignored, so if the rename fails the original file stays in
	 * place.
	 */
	private void deleteFile(File file) {
		File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(to);
		to.delete();
	}

	private void deleteFolderFiles(File folder)	{
        deleteFolderFiles(folder, null);
    }

	/**
	 * Each subfolder is emptied first through the one-argument overload and is then removed like a
	 * file. The exclude list is therefore matched only against names directly inside the folder
	 * given, never inside its subfolders.
	 */
	private void deleteFolderFiles(File folder, ArrayList<String> excludeList)	{
		if (null == folder) return;
		File[] list = folder.listFiles();
        if (null == list) return;
		for(File file : list) {
				// Remove folder contents.
				if (file.isDirectory()) deleteFolderFiles(file);
                if (excludeList == null || excludeList.indexOf(file.getName()) == -1)
                {
                    deleteFile(file);
                }
		}
		// Remove the folder itself if needed.
        if (!folder.isDirectory())deleteFile(folder);
	}

    /**
     * The databases path is derived from the files dir: "/data/data/pkg/files" is cut at its last
     * '/' to "/data/data/pkg", and "/databases/" is added. Every top-level file there except the
     * excluded names is deleted, and then everything under dataDirectory.
     */
    public void ClearData()	{
        initExcludedFilesIfNeeded();
        String databaseFolderPath = getContext().getFilesDir().getPath();
        databaseFolderPath = databaseFolderPath.substring(0, databaseFolderPath.lastIndexOf('/')) + "/databases/";
        File databaseFolder = new File(databaseFolderPath);
        deleteFolderFiles(databaseFolder, databaseFilenamesExcludedFromDeletingOnClearCache);

        File folder = new File(dataDirectory);
        deleteFolderFiles(folder);
    }


    /**
     * The "ContentAdvert:" prefix keeps an advert group apart from any other entry stored under
     * the bare URL.
     */
    public ContentAdvertGroup GetContentAdvertGroup(String url){
        String key="ContentAdvert:"+url;
        ContentAdvertGroup ca= (ContentAdvertGroup) contentDictionary.get(key);
        if(ca == null){
            ca=new ContentAdvertGroup(this, url);
            ca.setContentType(ContentType.advertGroup);
            ca.setDcsm(this);
            this.contentDictionary.put(key, ca);
        }
        return ca;
    }

    /**
     * Stored under the fixed tags feed URL from VarsBase, not under the content's own URL, so each
     * call replaces the previous tags feed.
     */
    public void addMyTagFeedContent(IContent content) {
        if (content != null)
            this.contentDictionary.put(VarsBase.getTagsFeedUrl(), content);
    }


	public void addNewTagArticleContent(ArrayList<IContent> content) {
		for (IContent con: content) {
			addTagArticleContent(con);
		}
	}

	public void addTagArticleContent(IContent content) {
		if (content != null)
			this.contentDictionary.put(content.getUrl(), content);
	}

	/**
	 * Removing through the values-view iterator deletes the whole Hashtable entry. The instanceof
	 * check also matches any subclass of ContentTagArticle.
	 */
	public void clearAllTagArticleContent() {
		Iterator<IContent> iterator = this.contentDictionary.values().iterator();
		while (iterator.hasNext()) {
			if (iterator.next() instanceof ContentTagArticle) {
				iterator.remove();
			}
		}
	}

	/**
	 * Clears every stored download status for this set; commit writes the change synchronously.
	 */
	public void clearEntriesStatus() {
		this.getEntriesStatusEditor().clear();
		getEntriesStatusEditor().commit();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public String getArticleFilename(String url) {
		return this.getContentDirectory() + String.format("%s.html", Uri.parse(url).getLastPathSegment());
	}

	/**
	 * Picks the first box that is a double-tap type and also an article. It returns null when no
	 * box qualifies, and otherwise the article is created in the dictionary if it is missing.
	 */
	public ContentArticle getArticleForPrintPage(ArrayList<BoxLink> boxes) {
		ContentArticle exArt = null;
		BoxLink link = null;
		for(BoxLink box: boxes){
			if (BoxLink.IsDoubleTapBoxType(box.getBoxContentType())) {
				if (box.getBoxContentType() == ContentType.article) {
					link = box;
					break;
				}
			}
		}

		if (link!=null) exArt = getContentArticle(link.url);
	    return exArt;
	}

	/**
	 * Get-or-create: it returns the stored object or builds one, gives it this manager and stores
	 * it under url. url must be non-null, since Hashtable rejects null keys.
	 */
	public ContentArticle getContentArticle(String url) {
		ContentArticle a=(ContentArticle) this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentArticle(this, url);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}

    /**
     * Returns the article under the first key that contains id as a substring, skipping other
     * content types. Hashtable order is unspecified, so with several matches any one may come back.
     */
    public ContentArticle getContentArticleById(String id){
        if (!TextUtils.isEmpty(id)) {
            for (String str : Collections.list(contentDictionary.keys())) {
                if (str.contains(id) && contentDictionary.get(str) instanceof ContentArticle)
                    return (ContentArticle)contentDictionary.get(str);
            }
        }
        return null;
    }

	public ContentCssStyleSheet getContentCssStyleSheet(String url) {
		ContentCssStyleSheet a=(ContentCssStyleSheet) this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentCssStyleSheet(this, url);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}	
	
	public Hashtable<String, IContent> getContentDictionary() {
		return contentDictionary;
	}

	/**
	 * Content paths always end with "/". For the root manager (null rootFeed) this is
	 * dataDirectory plus "/".
	 */
	public String getContentDirectory() {
		return this.dataDirectory  + getContentSetName() + "/";
	}
	
	public ContentAudio getContentExternalAudio(String url) {
		ContentAudio a=(ContentAudio) this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentAudio(this, url);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}
	
	/**
	 * Email, tel and URL entries all use the "ContentExternalUrl:" prefix. A later call for the
	 * same url returns whichever object was stored first, with the content type it was created
	 * with.
	 */
	public Content getContentExternalEmail(String url) {
		String key = "ContentExternalUrl:" + url;
		Content conVideo = (Content)this.contentDictionary.get(key);
		if (conVideo == null) {
			conVideo = new Content(this, url);
			conVideo.setContentType(ContentType.externalEmail);
			conVideo.setDcsm(this);
			this.contentDictionary.put(key, conVideo);
		}
		return conVideo;
	}

	public Content getContentExternalTel(String url) {
		String key = "ContentExternalUrl:" + url;
		Content conVideo = (Content)this.contentDictionary.get(key);
		if (conVideo == null) {
			conVideo = new Content(this, url);
			conVideo.setContentType(ContentType.externalTel);
			conVideo.setDcsm(this);
			this.contentDictionary.put(key, conVideo);
		}
		return conVideo;
	}

	public Content getContentExternalUrl(String url) {
		String key = "ContentExternalUrl:" + url;
		Content cont = (Content)this.contentDictionary.get(key);
		if (cont == null) {
			cont = new Content(this, url);
			cont.setContentType(ContentType.externalUrl);
			cont.setDcsm(this);
			this.contentDictionary.put(key, cont);
		}
		return cont;
	}

	public ContentVideo getContentExternalVideo(String url) {
		ContentVideo a=(ContentVideo) this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentVideo(this, url);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}

	/**
	 * A null url returns null instead of reaching Hashtable. A new feed gets this manager as both
	 * its dcsm and its issue dcsm.
	 */
	public ContentFeed getContentFeed(String url) {
		ContentFeed f = null;
		if (url != null) {
			f = (ContentFeed)this.contentDictionary.get(url);
			if ( f == null ) {
				f = new ContentFeed(this, url);
				f.setDcsm(this);
				f.setIssueDcsm(this);
				this.contentDictionary.put(url, f);
			}
		}
		return f;
	}

	/**
	 * The first key containing id wins whatever its type, and the value is cast to ContentFeed, so
	 * id must match only feed keys.
	 */
	public ContentFeed getContentFeedById(String id) {
		if (!TextUtils.isEmpty(id)) {
			for (String str : Collections.list(contentDictionary.keys())) {
				if (str.contains(id))
					return (ContentFeed)contentDictionary.get(str);
			}
		}
		return null;
	}

	public ContentImage getContentImage(String url) {
		ContentImage i = null;
		// Returns null for a null or empty url, and nothing is stored in that case.
		if (url != null && !url.equalsIgnoreCase("")) {
			i = (ContentImage)this.contentDictionary.get(url);
			if (i == null) {
				i = new ContentImage(this, url);
				i.setDcsm(this);
				this.contentDictionary.put(url, i);
			}
		}
		return i;
	}
	
	/**
	 * The type is written onto the shared cached object, so it changes the type seen by every
	 * holder of that image. url must be non-empty, or the null result makes the assignment throw.
	 */
	public ContentImage getContentImage(String url, ContentImage.imageType type) {
		ContentImage i = getContentImage(url);
		i.type = type;
		return i;
	}

	public ContentImagePage getContentImagePage(String url) {
		String key = "ContentImagePage:"+url;
		ContentImagePage img = (ContentImagePage) this.contentDictionary.get(key);
		if (img == null) {
			img = new ContentImagePage(this, url);
			img.setDcsm(this);
			this.contentDictionary.put(key, img);
		}
		return img;
	}
	
	/**
	 * Searches the paid-only issue pages in order and returns the first page with a box whose URL
	 * equals the article's URL, ignoring case. The cancel flag stops the outer loop once there is
	 * a match, and the result is null when nothing matches.
	 */
	public ContentImagePage getContentImagePageForArticle(ContentArticle article) {	 
		ContentImagePage res = null;
		Boolean cancel = false;

		//Cycle through all feed pages
		for (ContentImagePage image : this.getRootFeed().getIssuePagesArrayWithPaidOnly()) {
			ArrayList<BoxLink> boxes = image.getBoxLinks();
			
			// If page has boxes...
			if(boxes != null) {
				//Cycle through all boxes
				for (BoxLink box : boxes) {
					
					//Get box url and check if it leads to this article
					if(box.url.equalsIgnoreCase(article.getUrl())) {
						res = image;
						cancel = true;
						break;
					}
				}
				if (cancel) break;
			}
		}
		
		return res;
	}

	/**
	 * Returns a zero-based index that counts pages without boxes too: a match on the third page
	 * gives 2. It returns -1 when no page links to the article.
	 */
	public int getContentImagePageNumberForArticle(ContentArticle article) {
		int i = 0;
		for (ContentImagePage image : this.getRootFeed().getIssuePagesArrayWithPaidOnly()) {
			ArrayList<BoxLink> boxes = image.getBoxLinks();
			// If page has boxes...
			if(boxes != null)
				for (BoxLink box : boxes) {
					//Get box url and check if it leads to this article
					if(box.url.equalsIgnoreCase(article.getUrl())) return i;
				}
			i++;
		}
		
		return -1;
	}

	/**
	 * Stored under the bare url, not a prefixed key, so it shares keys with articles and other
	 * URL-keyed types.
	 */
	public ContentArticleIntersitialAdvert getContentIntersitialAdvert(String url) {
		ContentArticleIntersitialAdvert a=(ContentArticleIntersitialAdvert) this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentArticleIntersitialAdvert(this, url);
			a.setContentType(ContentType.interstitialAdvert);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}

	public ContentListTemplate getContentListTemplate(String url) {
		ContentListTemplate t = (ContentListTemplate)this.contentDictionary.get(url);
		if (t == null) {
			t = new ContentListTemplate(this, url);
			t.setDcsm(this);
			this.contentDictionary.put(url, t);
		}
		return t;		
	}
	
	public ContentOther getContentOther(String url) {
		ContentOther a=(ContentOther) this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentOther(this, url);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}

	public ContentPDF getContentPDF(String url) {
		String key = "ContentPDF:"+url;
		ContentPDF pdf = (ContentPDF) this.contentDictionary.get(key);
		if (pdf == null) {
			pdf = new ContentPDF(this, url);
			pdf.setDcsm(this);
			this.contentDictionary.put(key, pdf);
		}
		return pdf;
	}
	
	/**
	 * Same search as getContentImagePageForArticle, but over the paid-only PDF pages.
	 */
	public ContentPDF getContentPDFForArticle(ContentArticle article) {	 
		ContentPDF res = null;
		Boolean cancel = false;

		//Cycle through all feed pages
		for (ContentPDF image : this.getRootFeed().getIssuePDFPagesArrayWithPaidOnly()) {
			ArrayList<BoxLink> boxes = image.getBoxLinks();
			
			// If page has boxes...
			if(boxes != null) {
				//Cycle through all boxes
				for (BoxLink box : boxes) {
					
					//Get box url and check if it leads to this article
					if(box.url.equalsIgnoreCase(article.getUrl())) {
						res = image;
						cancel = true;
						break;
					}
				}
				if (cancel) break;
			}
		}
		
		return res;
	}
	/**
	 * Scans every key containing "ContentPDF", which includes the prefixed keys from
	 * getContentPDF, and returns the first one whose image src equals src. Hashtable order is
	 * unspecified.
	 */
	public ContentPDF getContentPDFFromImageSrc(String src) {
		for (String key : contentDictionary.keySet()){
			if (key.contains("ContentPDF")) {
				ContentPDF pdf = (ContentPDF) this.contentDictionary.get(key);
				if (pdf.getImageSrc().equals(src)) return pdf;
			}
		}
		
		return null;
	}
	
	public int getContentPDFNumberForArticle(ContentArticle article) {
		int i = 0;
		for (ContentPDF pdf : this.getRootFeed().getIssuePDFPagesArrayWithPaidOnly()) {
			ArrayList<BoxLink> boxes = pdf.getBoxLinks();
			// If page has boxes...
			if(boxes != null)
				for (BoxLink box : boxes) {
					//Get box url and check if it leads to this article
					if(box.url.equalsIgnoreCase(article.getUrl())) return i;
				}
			i++;
		}
		
		return -1;
	}

	/**
	 * Empty for the root manager. Otherwise it is taken from the root feed, so setRootFeed changes
	 * every path derived from it.
	 */
	public String getContentSetName() {
		if (rootFeed == null) return "";
		else return rootFeed.getLastPathComponentFromURL();
	}

	public ContentTagArticle getContentTagArticle(String url) {
		ContentTagArticle a = (ContentTagArticle) this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentTagArticle(this, url);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}

	public ContentTagFeed getContentTagFeed(String url) {
		ContentTagFeed f = null;
		if (url != null) {
			f = (ContentTagFeed) this.contentDictionary.get(url);
			if ( f == null ) {
				f = new ContentTagFeed(this, url);
				f.setDcsm(this);
				f.setIssueDcsm(this);
				this.contentDictionary.put(url, f);
			}
		}
		return f;
	}

	public ContentFeed getContentTagFeedById(String id) {
		if (!TextUtils.isEmpty(id)) {
			for (String str : Collections.list(contentDictionary.keys())) {
				if (str.contains(id))
					return (ContentFeed)contentDictionary.get(str);
			}
		}
		return null;
	}

	public ContentTagArticleIntersitialAdvert getContentTagIntersitialAdvert(String url) {
		ContentTagArticleIntersitialAdvert a=(ContentTagArticleIntersitialAdvert) this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentTagArticleIntersitialAdvert(this, url);
			a.setContentType(ContentType.interstitialAdvert);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}

	public ContentTagArticleWithTemplate getContentTagTocIndex(String url) {
		ContentTagArticleWithTemplate a = (ContentTagArticleWithTemplate)this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentTagArticleWithTemplate(this, url);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}

	/**
	 * The feed is stored under the url passed in but built with VarsBase's tags feed URL, so its
	 * own URL can differ from its key.
	 */
	public ContentMyTagFeed getContentTagsFeed(String url) {
		ContentMyTagFeed f = null;
		if (url != null) {
			f = (ContentMyTagFeed)this.contentDictionary.get(url);
			if ( f == null ) {
				f = new ContentMyTagFeed(this, VarsBase.getTagsFeedUrl());
				f.setDcsm(this);
				f.setIssueDcsm(this);
				this.contentDictionary.put(url, f);
			}
		}
		return f;
	}
    public ContentTemplate getContentTemplate(String templateGuid) {
        ContentTemplate t = (ContentTemplate)this.contentDictionary.get(templateGuid);
        if (t == null) {
            t = new ContentTemplate(this, templateGuid);
            t.setDcsm(this);
            this.contentDictionary.put(templateGuid, t);
        }
        return t;
    }
	
	public ContentArticleWithTemplate getContentTocIndex(String url) {
		ContentArticleWithTemplate a = (ContentArticleWithTemplate)this.contentDictionary.get(url);
		if ( a == null ) {
			a=new ContentArticleWithTemplate(this, url);
			a.setDcsm(this);
			this.contentDictionary.put(url, a);
		}
		return a;
	}

	public Context getContext() {
		return readerLibApplication.getBaseContext();
	}
	
	/**
	 * Keyed by the content's last path component, so two contents that share it also share a
	 * status entry. It returns null when nothing is stored.
	 */
	public String getDownloadedEntryStatusForContent(Content c) {
		SharedPreferences status = getEntriesStatus();
		return status.getString(c.getLastPathComponentFromURL(), null);
	}
	
	public String getFeedFilename(String url) {
		return this.getContentDirectory() + String.format("%s.json", Uri.parse(url).getLastPathSegment());
	}
	
	public String getGenericContentFilename(String url, String extension) {
		return this.getContentDirectory() + String.format("%s.%s", Uri.parse(url).getLastPathSegment(), extension);
	}

    public String getGenericContentFilename(String appendStr, String url, String extension) {
        List<String> segments = Uri.parse(url).getPathSegments();
        if (segments.size()>1)
            return this.getContentDirectory() + String.format("%s%s.%s", appendStr, segments.get(segments.size()-2), extension);
        else
        {
            Log.d(TAG, "Size segments are too small! url: " + url);
            return this.getContentDirectory() + String.format("%s%s.%s", appendStr, Uri.parse(url).getLastPathSegment(), extension);
       }
    }

    /**
     * Names the file after MiscHelpers.md5 of the whole url, so files stay apart even for URLs
     * whose last segments match.
     */
    public String getGenericContentFilenameWithUrlMd5Hash(String appendStr, String url, String extension) {
        return this.getContentDirectory() + String.format("%s%s.%s", appendStr, MiscHelpers.md5(url), extension);
    }

    /**
     * A null rect or one of zero width counts as no crop. For segment "123", size 300x200 and rect
     * (10,20,110,70) the name is "img123/w300h200tx10ty20tw100th50.jpg"; with no crop it is
     * "img123/w300h200.jpg".
     */
    public String getJpgFilename(String url, Size size, Rect txSourceRect) {
		String lastPathSegment = Uri.parse(url).getLastPathSegment();		
		if(txSourceRect == null || txSourceRect.width() ==0)
			return this.getContentDirectory() + String.format("img%s/w%dh%d.jpg", lastPathSegment, size.width, size.height);
		else
			return this.getContentDirectory() + String.format("img%s/w%dh%dtx%dty%dtw%dth%d.jpg", lastPathSegment, size.width, size.height, txSourceRect.left, txSourceRect.top, txSourceRect.width(), txSourceRect.height());
	}	
	
	public String getListTemplateFilename(String url) {
		return this.getListTemplateDirectory() + String.format("%s", Uri.parse(url).getLastPathSegment());
	}

	private String getListTemplateDirectory() {
		return this.getContentDirectory() + "templates/list/";
	}

    /**
     * The stored name comes only from pdfName. ".pdf" is appended only when url has more than
     * three path segments; otherwise pdfName is used as given.
     */
    public String getPDFFileName(String url, String pdfName) {
        List<String> segments = Uri.parse(url).getPathSegments();
        if (segments.size()>3)
        {
            String fname = segments.get(segments.size()-1) +  segments.get(segments.size()-2) + segments.get(segments.size()-3) + segments.get(segments.size()-4);
            return this.getContentDirectory() + String.format("pdf/%s.pdf", pdfName);
        }
        else
        {
            String fname = segments.get(segments.size()-1);
            return this.getContentDirectory() + String.format("pdf/%s", pdfName);
        }
    }

	public ReaderLibApplicationBase getReaderLibApplication() {
		return readerLibApplication;
	}

	public ContentFeed getRootFeed() {
		return rootFeed;
	}

	public String getTagsFeedFilename(String url) {
		return this.getContentDirectory() + String.format("%s.json", Uri.parse(url).getLastPathSegment()+"_tags_feed");
	}

	public String getTemplateFilename(String url) {
		return this.getTemplateDirectory() + String.format("%s", Uri.parse(url).getLastPathSegment());
	}

	private String getTemplateDirectory() {
		return this.getContentDirectory() + "templates/article/";
	}

	/**
	 * Mode 0 is MODE_PRIVATE. The file name uses the set name at the first call and is then
	 * cached, so a later setRootFeed does not switch files.
	 */
	private SharedPreferences getEntriesStatus() {
		if (this.entriesStatus == null) {
			this.entriesStatus = getContext().getSharedPreferences("EntriesStatus"+getContentSetName(), 0);
		}
		return this.entriesStatus;
	}
	
	private SharedPreferences.Editor getEntriesStatusEditor() {
		if (this.entriesStatusEditor==null) {
			this.entriesStatusEditor = getEntriesStatus().edit();
		}
		return this.entriesStatusEditor;
	}
	
	/**
	 * The url is ignored. The path is built from the application root feed's manager directory,
	 * not from this manager's.
	 */
	public String getWebFontLocalFilePath(String webFontName, String url) {
		return readerLibApplication.rootFeed.getDcsm().getContentDirectory() + "/fonts/" + webFontName;
	}

    /**
     * rootFeed must be non-null. After clearing the paid-only list it deletes the local files of
     * feed and issue entries. Holding the Hashtable's own monitor keeps its synchronized methods
     * from changing it during the loop.
     */
    public void invalidatePreviewFeeds() {
		if (this.rootFeed.paidOnlyItemUrls!=null) this.rootFeed.paidOnlyItemUrls.clear();
		synchronized (this.contentDictionary) {
			for(IContent con : this.contentDictionary.values()) {
				if (con.getContentType() == ContentType.feed || con.getContentType() == ContentType.issue) con.deleteContentLocalFile();				
			}
		}
    }	
    
    /**
     * The checks run in order. With preview mode off the result is false; with permission-based
     * login, lacking access to the issue means preview. After that, billing must be on and the
     * root must be an issue with products. Owning none of its products then gives true: products
     * [A,B] and owned [C] give true, while owned [B] gives false.
     */
    public boolean isInPreviewMode() {
    	if (!VarsBase.isPreviewModeEnabled) return false;
    	if (VarsBase.loginIsPermissionBased) return !this.readerLibApplication.hasUserAccessToIssue(this.rootFeed);
    	if (!VarsBase.isInAppBillingEnabled) return false;
    	if (this.rootFeed == null || this.rootFeed.getContentType() != ContentType.issue) return false;
    	if (this.rootFeed.getIssueProducts() == null || this.rootFeed.getIssueProducts().size() == 0) return false;
    	Boolean cancel = true;
		for (String product : this.readerLibApplication.productsManager.getOwnedProducts()) {
			if (this.rootFeed.getIssueProducts().contains(product)) cancel = false;
		}
	
		return cancel;
    }

	/**
	 * Stores getDownloaded under the same key that getDownloadedEntryStatusForContent reads, and
	 * commits straight away.
	 */
	public void putDownloadedEntryStatusForContent(Content c) {
		SharedPreferences.Editor edit = getEntriesStatusEditor();
		edit.putString(c.getLastPathComponentFromURL(), c.getDownloaded());
		edit.commit();
	}

	/**
	 * Empty or null URLs are ignored. Only the bare key is removed, so prefixed entries for the
	 * same URL stay.
	 */
	public void removeContent(String absUrl) {
		if (TextUtils.isEmpty(absUrl)) return;
		IContent content = this.contentDictionary.get(absUrl);
		if (content != null)
			this.contentDictionary.remove(absUrl);
	}

	public void removeContents() {
		// Copies the values first, so cancelNotificationAll runs over a fixed snapshot rather than
		// a live view of the dictionary.
		IContent[] contentSetValues = new ArrayList<IContent>(this.contentDictionary.values()).toArray(new IContent[0]);
		for (IContent cont : contentSetValues) {
			cont.cancelNotificationAll();
		}
		this.contentDictionary.clear();
		// Re-seeds the root feed so it remains reachable by its URL after the clear.
		if (rootFeed!=null) this.contentDictionary.put(rootFeed.getUrl(), rootFeed);
	}

	/**
	 * The new map replaces the old one as it is, and the root feed is not re-added to it.
	 */
	public void setContentDictionary(Hashtable<String, IContent> contentDictionary) {
		this.contentDictionary = contentDictionary;
	}

	public void setRootFeed(ContentFeed rootFeed) {
		this.rootFeed = rootFeed;
	}

    /**
     * Only "google_analytics.db" is added here, and only when the shared list is still null.
     */
    private void initExcludedFilesIfNeeded(){
        if (databaseFilenamesExcludedFromDeletingOnClearCache == null)
        {
            databaseFilenamesExcludedFromDeletingOnClearCache = new ArrayList<String>();
            databaseFilenamesExcludedFromDeletingOnClearCache.add("google_analytics.db");
        }

    }
}
