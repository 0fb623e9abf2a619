package com.bramelin.reader.lib.model;

import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.ArrayList;

/**
 * This class represents a HTML article and issue preview.
 *
 */
public class ContentArticleWithTemplate extends ContentFeed {
	/**
	 * This extends ContentFeed, not ContentArticle. Its ArticleHtmlLinkType and ArticleHtmlLink
	 * are separate types from those in ContentArticle and cannot be used in their place.
	 */
	static final String TAG = "ContentArticleWithTemplate";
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

	
	public Boolean hasAudioMultimedia = false;
	public Boolean hasGalleryMultimedia = false;
	public Boolean hasVideoMultimedia = false;
	protected ArrayList<Content> multimediaItems = null;
	
	public ContentArticleWithTemplate(
			DownloadedContentSetManager downloadedcontentsetmanager, String url) {
		super(downloadedcontentsetmanager, url);
	}
	
	/**
	 * Handles a connection failure
	 */
	@Override
	public void connectionDidError(Message revMsg) {
		if (revMsg != null)
		{
			Log.e(TAG,"Error:"+revMsg);
		}
		// The exact class check means subclasses skip this completion reporting and notification.
		if (this.getClass() == ContentArticleWithTemplate.class) 
		{
			getReaderLibApplication().contentDownloadComplete(this);
			// Listeners are notified only if no queued objects remain.
			if(this.getSizeQueue() == 0)
				this.sendContentLoadedNotification();
		}
	}
	
	/**
	 * Handles a connection success.
	 */
	@Override
	public void connectionDidSucceed(Message revMsg) {
		super.connectionDidSucceed(revMsg);
		
	}
	
	public ArrayList<Content> getMultimediaItems() {
		if (multimediaItems == null)
			multimediaItems = new ArrayList<Content>();
		return multimediaItems;
	}

	public Boolean hasMultimediaItems() {
		return multimediaItems != null && !multimediaItems.isEmpty();
	}

	@Override
	public void onDownloadError(IContent contentObjectFailed, Exception e) {
		if (e != null) {
			Log.e(TAG,"Error:"+e.getMessage());
		}
		if (contentObjectFailed == null)
			return;
		// Only a failure of this exact class counts. It is handled as loaded, so the viewer still
		// proceeds.
		if (contentObjectFailed.getClass() == ContentArticleWithTemplate.class) 
		{
			getReaderLibApplication().contentDownloadComplete(this);
			onContentLoaded(contentObjectFailed);
		}
	}
	
}
