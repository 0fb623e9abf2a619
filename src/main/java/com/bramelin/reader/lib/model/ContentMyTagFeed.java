/*
 * Feed of issues filtered by the user's saved tags. Download builds a comma-separated "tags=" POST
 * body from the tags stored for the current drawer group and posts it through HttpConnection,
 * whose reply comes back to a Handler on the calling thread. On success the response is written to
 * a cache file and parsed with FeedJsonParser, then read back from that file and parsed again. The
 * content-loaded notification goes out only when the shared queue is empty. Parsed children are
 * sorted by recordChild into tag feeds and other items. Tag groups are kept unique by id, and a
 * latest-issue JSON map can be loaded and re-serialised with Jackson.
 */
package com.bramelin.reader.lib.model;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.FeedJsonParser;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentMyTagFeed extends ContentFeed{

	private GroupItem groupItem = null;
	/**
	 * Holds only the ContentTagFeed children handed to recordChild; every other child type goes to
	 * atomArrayWithPaidOnly.
	 */
	protected ArrayList<IContent> atomArrayWithTags;
	// A tag group parsed again replaces the one with the same id instead of being listed twice.
	private ArrayList<GroupTag> tags = new ArrayList<GroupTag>() {
		// A replaced group keeps its index. A stored group with a null id is never matched, and a
		// new group with a null id is always appended.
		@Override
		public boolean add(GroupTag gt) {
			for (int i = 0; i < size(); i++)
				if (get(i).getId() != null && get(i).getId().equals(gt.getId())) { set(i, gt); return true; }
			return super.add(gt);
		}
	};
	private HashMap<String, Object> latestIssueJSON;
	
	/**
	 * Built once on first request and then reused, so a later change to url does not change it.
	 */
	private String lastPathComponentFromURL;
	
	public ContentMyTagFeed(DownloadedContentSetManager mDcsm, String url) {
		super(mDcsm, url);
		
		// Marked as an issue-type content, not as a feed type.
		contentType = ContentType.issue;
		
		atomArrayWithTags = new ArrayList<IContent>();
		
	}
	
	/**
	 * A new handler is made on every Download. what DID_ERROR is routed to the error path and DID_SUCCEED to the
	 * success path. The no-argument Handler binds to the calling thread's Looper.
	 */
	private void initHandler() {
		downloadHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		
        		switch (msg.what) {
        		 case HttpConnection.DID_ERROR:
                 	connectionDidError(msg);
                     break;
                	 
                 case HttpConnection.DID_SUCCEED:
                 	connectionDidSucceed(msg);
                     break;
        		}
        		
        	}
        };
	}
	
	
	/* (non-Javadoc)
	 * @see com.bramelin.reader.lib.model.Content#Download()
	 */
	@Override
	protected void Download() {
		
		SharedPreferencesManager spManager = SharedPreferencesManager.getSharedInstance();
		
		// Stays an empty string when there is no click holder or it carries no group id, and that
		// empty id is what is passed to getTagsList.
		String groupId = "";
		
		if (this.readerLibApplication.clickHolder != null && ! TextUtils.isEmpty(this.readerLibApplication.clickHolder.getGroupId()) ) {
			groupId = this.readerLibApplication.clickHolder.getGroupId(); 
		} 
		
		String curUrlToPost = getUrl();
		
		CopyOnWriteArrayList<Tag> tagList = spManager.getTagsList(groupId);
		
		Tag curTag; 
		
		String postString = "";
		
		// Builds "tags=" followed by the first id, then each remaining id after a comma. For
		// example, tags A, B, C give "tags=A,B,C". The first element is removed from the returned
		// list itself before the loop, so the loop sees only the rest.
		if ( tagList != null && tagList.size() > 0) {
			curTag = tagList.get(0);
			
			 postString = "tags=" + curTag.getId().toString();

			 tagList.remove(0);
			 
			 for ( Tag tag : tagList) {
				 postString += ("," + tag.getId());
			 }
			 
		}
		else {
			
     		// With no saved tags, one fixed id is posted, so the body always carries a tags
     		// parameter.
     		postString = "tags=" + "00000000-0000-0000-0000-000000000000";

		}
		
		// A fresh handler is created before each connection, so replies are delivered to the
		// thread that called Download.
		initHandler();
		
		HttpConnection curConnection = new HttpConnection(downloadHandler, this);
		curConnection.post(curUrlToPost, postString);

	}

	@Override
	public void connectionDidSucceed(Message msg) {
		
		String specificTags = getReaderLibApplication().getResources().getString(R.string.my_tags);
		
		if(VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getStringList().containsKey("myTagsInBreadcrumb")){
			specificTags = readerLibApplication.dynamicConfigFile.getStringList().get("myTagsInBreadcrumb");
		}
		
		getReaderLibApplication().contentDownloadComplete(this);
		String response = (String) msg.obj;
		// Only this exact meta tag text is stripped before caching. Any other spelling of it stays
		// in the saved file.
		response = response.replace("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">", "");
		String dirName = getLocalDirPath(); 

        File dir = new File(dirName);
        
		// Creates the cache directory on first use; the file write below would fail without it.
		if (!dir.exists()) dir.mkdirs();

		
		 // A failed write is logged and the cache file removed. readCachedContent then finds no
		 // file, and that case is caught below.
		 BufferedWriter out = null;
		 try {
        	 out = new BufferedWriter(new OutputStreamWriter(
             new FileOutputStream(getLocalFilePath()), "utf8"), 8192);
             out.write(response);
             out.flush();
             out.close();
        } catch (Exception e)
        {
             e.printStackTrace();
             new File(getLocalFilePath()).delete();
        } finally {
             if (out != null) try { out.close(); } catch (IOException ce) { ce.printStackTrace(); }
        }
        
        needsParsing = true;
        // Parses the unmodified message text. The stripped version is the one that was written to
        // disk and is parsed again by readCachedContent.
        startParsingJsonTweets((String) msg.obj);
	 
        // If the write failed, the file was deleted and this throws. readCachedContent has already
        // removed its own queue entry by then, so the notification is sent here only when nothing
        // else is queued.
        try {
			readCachedContent();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "Error: " + e.getMessage());
			if(getSizeQueue() == 0){
				sendContentLoadedNotification();
			}
		}
	    // The updated stamp is taken from the downloaded value.
	    setUpdated(getDownloaded());
		
		getReaderLibApplication().contentDownloadComplete(this);

	}
	
	public ArrayList<IContent> getAtomArrayWithTags() {
		return atomArrayWithTags;
	}
	
	  
    public GroupItem getGroupItem() { return groupItem; }

	/**
	 * Tag groups of this feed's drawer group, added by FeedJsonParser.saveTagGroups.
	 */
	public ArrayList<GroupTag> getTags() { return tags; }
    
	
	@Override
	public String getLastPathComponentFromURL() {
		
		if (lastPathComponentFromURL == null) {
			// Prefixed so tag feeds get names distinct from other feeds; a URL ending in /mytags
			// gives "TagsFeed:mytags".
			lastPathComponentFromURL = "TagsFeed:" + Uri.parse(url).getLastPathSegment();
		}
		
		return lastPathComponentFromURL;
		
	}
	

	/**
	 * Serialises the map loaded by loadLatestIssue back to JSON text. Returns null when nothing
	 * was loaded or when serialisation fails.
	 */
	public String getLatestIssue() {
		
		if (latestIssueJSON != null) {
			
			JsonFactory jsonFactory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper(jsonFactory);

			try {
				return mapper.writeValueAsString(latestIssueJSON);
			} catch (JsonProcessingException e) {
				
				e.printStackTrace();
			}
			
		}
		
		return null;
	}
	
	@Override
	public String getLocalFilePath() {
		if (localFilePath == null || localFilePath.endsWith("_preview") != loadForPreview()) {
		
			// Computed again when loadForPreview changes. The "_preview" suffix keeps preview and
			// full caches in separate files.
			localFilePath = this.dcsm.getTagsFeedFilename(url) + (loadForPreview()? "_preview" : "");
		}
		return localFilePath;
	}
	
	
	/**
	 * Null or empty input is ignored. A parse failure is only logged and leaves any earlier map in
	 * place.
	 */
	public void loadLatestIssue(String jsonString) {
		
		if (jsonString != null && ! TextUtils.isEmpty(jsonString)) {
			JsonFactory jsonFactory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper(jsonFactory);


			TypeReference<HashMap<String,Object>> typeReference = new TypeReference<HashMap<String,Object>>() {};
			try {
				latestIssueJSON = (HashMap<String, Object>) mapper.readValue(jsonString, typeReference);
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
		}
	}
	
	
	@Override
	public Boolean needsDownload() {
		return super.needsDownload();
	}
	
	@Override
	public void readCachedContent() throws FileNotFoundException {
		
		// Keeps the queue non-empty while parsing, so the notification below fires only when no
		// other parse is pending. On FileNotFoundException this entry is removed and no
		// notification is sent.
		addObjectToQueue(this);
		 String tweetTagsJson = null;
		try {
			// Errors other than a missing file, such as a failed parse, are only logged and fall
			// through to the normal queue removal and notification below.
			tweetTagsJson = getLocalFileContentString(getLocalFilePath());
	        startParsingJsonTweets(tweetTagsJson);
		
		} catch (FileNotFoundException fne) {
			fne.printStackTrace();
			removeContentFromQueue(this);
			throw (fne);
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
	
		removeContentFromQueue(this);
		if(getSizeQueue() == 0){
			sendContentLoadedNotification();
		}
	}
	
	@Override
	public void recordChild(IContent child){
		
		if(child instanceof ContentTagFeed){
			
			if(!atomArrayWithTags.contains(child)){
				atomArrayWithTags.add(child);
			}else{
				Log.e(TAG, "Child is in tags array: " + child.getUrl());
			}
		}
		else {
			if(!atomArrayWithPaidOnly.contains(child)){
				atomArrayWithPaidOnly.add(child);
			}else{
				Log.d(TAG, "Child is in array: " + child.getUrl());
			}
			
		}
	}
	
	  public void setGroupItem(GroupItem curGroupItem) { this.groupItem = curGroupItem; }
	
	
	@Override
	public void startParsingJsonTweets(String json) {

		// Adding to the queue, parsing and removing all happen under one lock, so concurrent parses
		// cannot interleave their queue entries.
		synchronized (this) {
			addObjectToQueue(this);
			FeedJsonParser parser = new FeedJsonParser(this, json);
			parser.run(false);
			removeContentFromQueue(this);
		}
	}
	
	
}
