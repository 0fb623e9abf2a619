/*
 * Declares the contract for a content item: its id, URLs and parent URL, title, summary and body
 * string, image URL and dimensions, issue groups, tag id, product, extra JSON data and font size,
 * plus its download lifecycle. Loading starts in one of three ways: for display with an
 * IDownloadedContentLoader to be notified, for caching with a priority, or immediately through
 * startDownloadNow. Notifications can be cancelled for one loader or for all of them. An item can
 * also report child items to cache, a required object count, its enclosing section feed and a map
 * representation, and holds the DownloadedContentSetManager it works with.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public interface IContent {

	public void cancelNotification(IDownloadedContentLoader targetLoader);

	public void cancelNotificationAll();

	public void deleteContentLocalFile();

	public HashSet<IContent> getCacheableContentChildItems();

	public int getChildNumber();

	public ContentImage getContentImage();

	public String getContentLoadedUniqueString();

	public String getContentString();

	public ContentType getContentType();

	public DownloadedContentSetManager getDcsm();

	public String getDownloaded();

	public IContent getEnclosingSectionFeed();

	public JSONObject getExtraData();

	public FontSize getFontSize();

	public int getHeight();

	public String getID();

	public int getImageHeight();

	public String getImageUrl();

	public int getImageWidth();
	
	public String getIssueGroups();

	public HashSet<String> getIssueGroupsParsed();

	public String getParentUrl();

	public String getProduct();

	public int getRequiredObjectCount();

	public String getSummary();

	public String getTagID();

	public String getTitle();

	public String getUpdated();

	public String getUrl();

	public Boolean hasCacheableContentChildItems();

	public boolean isLocked();

	public HashMap<String, Object> mapRepresentation();

	public void setChildNumber(int childNumber);

	public void setContentImage(ContentImage aContentImage);

	public void setContentLoadedUniqueString(String contentUniqueString);

	public void setContentString(String contentString);

	public void setContentType(ContentType aContentType);

	public void setDcsm(DownloadedContentSetManager aDcsm);

	public void setDownloaded(String downloaded);

	public void setExtraData(JSONObject extraData);

	public void setHeight(int height);

	public void setID(String issueId);

	public void setImageHeight(int imageHeight);

	public void setImageUrl(String aImageUrl);

	public void setImageWidth(int imageWidth);

	public void setIssueGroups(String issueGroups);

	public void setParentUrl(String iParentUrl);

	public void setProduct(String product);

	public void setRequiredObjectCount(int aRequiredObjectCount);

	public void setSummary(String summary);

	public void setTagID(String tagID);

	public void setTitle(String title);

	public void setUpdated(String updated);

	public void setUrl(String aUrl);

	public void startDownloadNow();

	public void startLoadingForCacheWithPriority(int aPriority);

	/**
	 * The target receives onContentLoaded or onDownloadError as declared in
	 * IDownloadedContentLoader.
	 */
	public void startLoadingWithDisplayTarget(IDownloadedContentLoader aDisplayTarget);

	void FontSize(FontSize fontSize);

}
