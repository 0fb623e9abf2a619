/*
 * Abstract base for every content item, holding its metadata: URLs, issue and product ids, title,
 * summary, image size, font size, issue groups, permissions and a lazily created JSON bag of extra
 * data. Subclasses must supply getLocalFilePath. The image record is looked up through the
 * DownloadedContentSetManager set with setDcsm. A FIFO queue of IContent objects is shared through
 * add, remove, poll, size and clear methods, and subclasses use it to track pending work. When it
 * drains, they send their loaded notification.
 */
package com.bramelin.reader.lib.model;

import android.os.Handler;
import android.text.TextUtils;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public abstract class ContentModel 
{	
	public ReaderLibApplicationBase readerLibApplication;

	protected Handler downloadHandler;
	protected int imageWidth;
	protected int imageHeight;
	protected String imageUrl;
	protected ContentType contentType;
    protected String url;
    protected String downloaded;
    
    protected String product;
    protected String issueId;
    protected int issueContentId;
    
    protected String title;
   
    protected String summary;
    protected String updated;
    protected int height;
    protected FontSize fontSize;
    protected String localFilePath;
    protected Boolean loadingForCache = false;
    protected JSONObject extraData;
    protected boolean						usePdfPrintPages;
    protected String parentUrl;
    protected String issueGroups;
    

    /**
     * Defaults to true until setIsTestDevice is called.
     */
    protected Boolean isTestDevice = true;

    protected String requiredPermissions;
    
    /**
     * Public and also reachable through getRequiredObjectCount and setRequiredObjectCount, so
     * writes from either path land in the same value.
     */
    public int requiredObjectCount;
    public int childNumber;
    protected String contentString = "";
    protected String commentsString = "";
    
    /**
     * Not initialised here, so it stays null until some caller assigns a list.
     */
    public ArrayList<IContent> childItemsToDownload;

    
    /**
     * A plain LinkedList with no locking of its own. Callers that touch it from several threads
     * must synchronise themselves, as ContentMyTagFeed.startParsingJsonTweets does.
     */
    private Queue<IContent> queue = new LinkedList<IContent>();

    protected ContentImage contentImage;
    protected DownloadedContentSetManager dcsm;
    
    public void FontSize(FontSize size) { fontSize = size; }
    
	public boolean IsLoadingForCache() { return loadingForCache; }
	public void addObjectToQueue(IContent content){queue.add(content); }
	public void clearQueue(){queue.clear();}
	public int getChildNumber() { return childNumber; }
	public String getCommentsString(){return commentsString;}
	/**
	 * Lazy lookup through dcsm by imageUrl, so dcsm must be set first. On the first hit, the
	 * model's imageWidth and imageHeight are copied onto the image. If the lookup returns null,
	 * the field stays null and the next call looks it up again.
	 */
	public ContentImage getContentImage(){
		if(contentImage == null){
			contentImage = dcsm.getContentImage(this.getImageUrl());
			if(contentImage != null){
				contentImage.imageWidth = this.imageWidth;
				contentImage.imageHeight = this.imageHeight;
			}
		}
	
		return contentImage;
	}
	public String getContentString(){return contentString;}
	public ContentType getContentType() { return contentType; }
	public DownloadedContentSetManager getDcsm(){return dcsm;}
	public String getDownloaded() { return downloaded; }
	
	/**
	 * Never returns null. The first call creates an empty object, and setExtraData(null) makes the
	 * next call create a fresh one.
	 */
	public JSONObject getExtraData() {
		if ( extraData == null) {
			extraData = new JSONObject();
		}
		return extraData;
	}
	
	public FontSize getFontSize() { return fontSize;}
	public int 	getHeight() { return height; }
	public int getImageHeight() { return imageHeight; }
	public String getImageUrl() { return imageUrl; }
	public int getImageWidth() { return imageWidth; }


	  public Boolean getIsTestDevice() { return isTestDevice; }
	public String getIssueGroups() { return issueGroups; }
	
	
	/**
	 * Splits on ";", trims each part, drops empty parts, and lets the set collapse duplicates. For
	 * example, " a; b;;a " gives {a, b}. With null issueGroups the result is an empty set.
	 */
	public HashSet<String> getIssueGroupsParsed() {
		
		HashSet<String>	result = new HashSet<String>();
		
		if ( issueGroups != null) {
			String[] groups = TextUtils.split(issueGroups, ";");
			
			for ( String group : groups) {
				String curGroup = group.trim();
				if ( curGroup.length() > 0) {
					result.add(curGroup);
				}
			}
		}
		return result;
	}
	
	public String getIssueId() { return issueId; }
	
	  /**
	   * Each subclass decides where its cached file lives, often computing the path once and
	   * keeping it in localFilePath.
	   */
	  public abstract String getLocalFilePath();

	
	public String getParentUrl() { return parentUrl; }
	
	public String getProduct() { return product; }
	
	/**
	 * Returns the live queue, not a copy, so changes made through it affect getSizeQueue and the
	 * other queue methods.
	 */
	public Queue<IContent> getQueue(){ return queue; }
	public ReaderLibApplicationBase getReaderLibApplication(){ return readerLibApplication; }
	public int getRequiredObjectCount() { return requiredObjectCount; }
	  public String getRequiredPermissions() { return requiredPermissions; }
	public int getSizeQueue(){return queue.size();}
	
	public String getSummary() { return summary; }
	public String getTitle() { return title; }
	
	public String getUpdated() { return updated; }
	public String getUrl() { return url; }
	public boolean isUsePdfPrintPages() { return usePdfPrintPages; }
	/**
	 * Removes only the first element equal to content and does nothing if there is none.
	 * removeHeadFromQueue likewise does nothing on an empty queue, because poll returns null
	 * there.
	 */
	public void removeContentFromQueue(IContent content){ queue.remove(content); }
	public void removeHeadFromQueue(){queue.poll();}
	public void setChildNumber(int num){ childNumber = num; }
	public void setCommentsString(String cs){commentsString = cs;}
	public void setContentImage(ContentImage contentImage) { this.contentImage = contentImage; }
	public void setContentString(String cs){contentString = cs;}
    public void setContentType(ContentType contentType) { this.contentType = contentType; }
	public void setDcsm(DownloadedContentSetManager dcsm){this.dcsm=dcsm;}
    public void setDownloaded(String downloaded) { this.downloaded = downloaded; }
    
    public void setExtraData(JSONObject extraDat) {
    	this.extraData = extraDat;
    }
	
	public void setHeight(int height) { this.height = height; }
	public void setImageHeight(int imageHeight) {this.imageHeight = imageHeight; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public void setImageWidth(int imageWidth) {this.imageWidth = imageWidth; }
    

	public void setIsTestDevice(Boolean isTestDevice) { this.isTestDevice = isTestDevice; }

    public void setIssueGroups(String issueGroups) { this.issueGroups = issueGroups;
    }

    
    public void setIssueId(String issueId) { this.issueId = issueId; }

	public void setParentUrl(String url) { this.parentUrl = url; }

	public void setProduct(String product) { this.product = product; }
	public void setReaderLibApplication(ReaderLibApplicationBase readerLibApplication){ this.readerLibApplication = readerLibApplication; }
	public void setRequiredObjectCount(int num){ requiredObjectCount = num; }
	public void setRequiredPermissions(String perms) { requiredPermissions = perms; }
    public void setSummary(String summary) { this.summary = summary; }
	public void setTitle(String title){this.title = title; }
	public void setUpdated(String updated) { this.updated = updated; }
	public void setUrl(String url) { this.url = url; }
	public void setUsePdfPrintPages(boolean usePdfPrintPages) { this.usePdfPrintPages = usePdfPrintPages; }
}
