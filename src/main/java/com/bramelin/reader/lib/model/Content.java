/*
 * Base content item that ties a URL to a DownloadedContentSetManager and the application, and runs
 * the load cycle for it. Callers register as listeners through startLoadingWithDisplayTarget,
 * which syncs with the database and then either queues a download at a priority or reads the
 * cached copy. Download only builds a Handler that routes HttpConnection results to
 * connectionDidError and connectionDidSucceed. The toNotify list is shared by every listener
 * method: notification copies it and clears it under its own lock, so each registration is served
 * once. A stored "downloaded" marker is compared with "updated" to decide whether to fetch again.
 */
package com.bramelin.reader.lib.model;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content extends ContentModel implements IContent, IDownloadedContentLoader, HttpConnection.HttpEntityConsumer
{
	static final String TAG = Content.class.getSimpleName();

	public boolean skipCaptiveNetworkChecking = false;

	/**
	 * Key in getExtraData whose value getActualAdvertGroups parses as a JSON object string.
	 */
	public static String EXTRA_DATA_ADVERT_GROUPS = "actualAdvertGroups";
	public static String EXTRA_DATA_LINK_MAP = "linkMap";
	
	private String associatedTags;
	private String id;
	protected String tagId;
	private String contentLoadedUniqueString;

	protected String contentTypeString;
	/**
	 * Created lazily by getCacheableContentChildItems; null is what hasCacheableContentChildItems
	 * treats as having no items.
	 */
	protected HashSet<IContent> cacheableContentChildItems;

	/**
	 * Cached result of getLastPathComponentFromURL, computed from url on first use only.
	 */
	private String lastPathComponentFromURL;
	
	/**
	 * Loaders waiting for this item to load or fail; every access in this class synchronizes on
	 * the list itself.
	 */
	ArrayList<IDownloadedContentLoader> toNotify = new ArrayList<IDownloadedContentLoader>();
	public String publishDate = null;

	/**
	 * Set to true when the user presses cancel in a failed-download dialog.
	 */
	public boolean errorMessageShown = false;

	/**
	 * mdcsm must not be null, since the application is read from it.
	 */
	public Content(DownloadedContentSetManager mdcsm, String murl)
	{
		super();
		imageWidth = 0;
		imageHeight = 0;
		setDcsm(mdcsm);
		setUrl(murl);
		setReaderLibApplication(mdcsm.getReaderLibApplication());
	}

	/**
	 * Replaces downloadHandler on each call; nothing in this method sends a request.
	 */
	protected void Download()
	{
		// HttpConnection.DID_ERROR carries an Exception in msg.obj and reports failure; DID_SUCCEED reports
		// success. Other codes are ignored.
		this.downloadHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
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
	
	/**
	 * Tells the application the download is finished before anything else. If msg.obj is not an
	 * Exception, the cast fails and the generic catch only logs it.
	 */
	public void connectionDidError(Message error) {
		Log.e(TAG, "Error: " + error);
		getReaderLibApplication().contentDownloadComplete(this);
		Exception e = null;
		try
		{
			e = (Exception)error.obj;
			e.printStackTrace();			
			
			
			// check if we have cached content to display
			if(!TextUtils.isEmpty(downloaded)) {				
				readCachedContent();
			} else {
				if(toNotify.size() > 0)
					sendContentErrorNotification(e);	
			}
		}
		catch(OutOfMemoryError ex) {
			Log.e(TAG, "Error: " + ex.getMessage());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.d(TAG, "Error: " + ex.getMessage());
		}
	}

	/**
	 * Cancelling on the root feed closes the current activity; for any other item it calls
	 * onContentLoaded, which does nothing in this class.
	 */
	public DialogInterface.OnClickListener cancelListener() 
	{
		final Content content = this;
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				errorMessageShown = true;
				readerLibApplication.missingInternetConectionDialog = null;
				if(content != null && content.getContentType() == ContentType.rootfeed) {
					readerLibApplication.getCurrentActivity().finish();
				} else {
					onContentLoaded(content);
				}
			}
		};
	}
	
	/**
	 * Clearing the held dialog lets showFailedDownloadMessage create a new one if the retry also
	 * fails offline.
	 */
	public DialogInterface.OnClickListener retryListener() 
	{
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{

				readerLibApplication.missingInternetConectionDialog = null;
				startDownloadNow();
			}
		};
	}	
	

	/**
	 * Only reports completion to the application; listeners are not notified here.
	 */
	public void connectionDidSucceed(Message succeed) {
		getReaderLibApplication().contentDownloadComplete(this);
	}

	
	/**
	 * Listeners are copied and removed under the lock, then called outside it. A
	 * NullPointerException from one listener is logged and the loop goes on to the next.
	 */
	public void sendContentLoadedNotification()
	{
		ArrayList<IDownloadedContentLoader> toNotifyCopy = null;
		synchronized (toNotify)
		{
			toNotifyCopy = new ArrayList<IDownloadedContentLoader>(toNotify);
			toNotify.clear();
		}
		
		for (IDownloadedContentLoader oneToNotify : toNotifyCopy)
		{
			try
			{
				oneToNotify.onContentLoaded(this);
			}
			catch (NullPointerException npe)
			{
				npe.printStackTrace();
				Log.d(TAG, "Error: " + npe.getMessage());
			}
		}
	}
	
	/**
	 * Unlike the loaded path, an exception thrown by one listener stops the loop, and the
	 * remaining listeners have already been removed from the list.
	 */
	public void sendContentErrorNotification(Exception ex)
	{
		ArrayList<IDownloadedContentLoader> toNotifyCopy = null;
		synchronized (toNotify) {
			toNotifyCopy = new ArrayList<IDownloadedContentLoader>(toNotify);
			toNotify.clear();
		}
		
		for (IDownloadedContentLoader oneToNotify : toNotifyCopy)
		{
			oneToNotify.onDownloadError(this, ex);
		}
	}


	/**
	 * Hook that does nothing here; callers treat FileNotFoundException as a signal to download.
	 */
	public void readCachedContent() throws FileNotFoundException {}

	public void onContentLoaded(IContent oneLoaded) {}

	@Override
	public void onDownloadError(IContent content, Exception e)
	{
		if (e != null && content != null)
		{
			Log.e(TAG, "Content error url: " + content.getUrl() + " Error: " + e.getMessage());
		}
	}
	

	
	/**
	 * Copies in 8048-byte chunks until read returns 0 or less. The output is nulled after a normal
	 * close so the finally block closes it only on failure, and the input stream is closed in
	 * every case. Errors are logged, not thrown.
	 */
	public static void saveEntityContentToLocalFile(InputStream entityContent, String localFilePath)
	{
		try
		{
			OutputStream os = null;
			try
			{
				os = new FileOutputStream(localFilePath); 
				byte[] readBuffer = new byte[8048]; 
				int bytesRead;
				while((bytesRead = entityContent.read(readBuffer)) > 0)
				{
					os.write(readBuffer, 0, bytesRead);
				}
				os.close();
				os = null;
			}
			catch(FileNotFoundException fnfe)
			{
				fnfe.printStackTrace();
				Log.e(TAG, "Error: " + fnfe.getMessage());
			}
			finally
			{
				try
				{
					if (os != null) os.close();
				}
				finally
				{
					entityContent.close();
				}
			}
		}
		catch(IOException ie)
		{
			ie.printStackTrace();
			Log.e(TAG, "Error: " + ie.getMessage());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}
	
	/**
	 * Writes the string as UTF-8 through an 8192-char buffer; as above, nulling out after close
	 * limits the finally close to the failure path.
	 */
	public static void saveStringToFile(String theString, String localFilePath)
	{
		BufferedWriter out = null;
		try
		{
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localFilePath), "utf8"), 8192);
			out.write(theString);
			out.close();
			out = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "Error: " + ioe.getMessage());
				}
			}
		}
	}
	@Override
	public void consumeEntity(InputStream entityContent)
	{
	}
	
	/**
	 * Cache loads report to the application's cacheIssueManager and are never forced.
	 */
	public void startLoadingForCacheWithPriority(int priority)
	{
		startLoadingWithDisplayTarget(readerLibApplication.cacheIssueManager, false, priority);
	}

	/**
	 * Priority by type: issue or feed 5, article 6, pdf 0, anything else 7. An article therefore
	 * loads with loadingForCache true, while a pdf at 0 does not.
	 */
	public void startLoadingWithDisplayTarget(IDownloadedContentLoader downloadedContentLoader)
	{	
		int priority = 7;
		if (this.contentType == ContentType.issue || this.contentType == ContentType.feed)
		{
			priority = 5;
		}
		else if (this.contentType == ContentType.article)
		{
			priority = 6;
		}
		else if (this.contentType == ContentType.pdf)
		{
			priority = 0;
		}
		startLoadingWithDisplayTarget(downloadedContentLoader, false, priority);
	}
	
	/**
	 * A loader that is already registered is not added twice. If needsDownload or forceDownload
	 * holds, the item is queued. Otherwise the cached copy is read, and a missing file queues a
	 * download at the same priority.
	 */
	public void startLoadingWithDisplayTarget(IDownloadedContentLoader downloadedContentLoader, Boolean forceDownload, int priority)
	{
		synchronized (toNotify)
		{
			if( !toNotify.contains(downloadedContentLoader)) toNotify.add( downloadedContentLoader);
			// Any priority of 5 or more counts as a cache load, for example 7 for an unlisted
			// type.
			loadingForCache = (priority >= 5);
		}
		
		syncContentObjectWithDatabase();

		if(needsDownload() || forceDownload)
		{
			getReaderLibApplication().queueDownloadForContent(this, priority);
		}
		else
		{
			try
			{
				readCachedContent();
			} catch(FileNotFoundException fnfe)
			{
				getReaderLibApplication().queueDownloadForContent(this, priority);				
			}
		}
	}

	/**
	 * Copies updated into downloaded so that needsDownload later compares them as equal. When
	 * updated is null or empty, a placeholder marker is stored instead and updated becomes "".
	 * Since "" never equals the placeholder, needsDownload keeps returning true for such items.
	 * The status is then saved through dcsm.
	 */
	public void markContentAsDownloaded()
	{
		if (updated == null)
		{
			updated = "";
			downloaded = "yes updated null";
		} else if (updated.length() == 0) {
			downloaded = "yes updated null";
		} else {
			downloaded = updated;
		}
		dcsm.putDownloadedEntryStatusForContent(this);
	}
	
	public String contentPath()
	{
		return contentPath(title, "Text");
	}
	
	/**
	 * Walks up the enclosing feeds, prepending each title, until a root feed (adds /extension) or
	 * an issue (adds /issueTitle/extension). Example: file "A" in section "S" of issue "I" gives
	 * /I/Text/S/A.
	 */
	public String contentPath(String fileName, String extension)
	{
		String path = "/" + fileName;
		
		IContent iCont = getEnclosingSectionFeed();
		
		while(iCont != null)
		{
			if(iCont.getContentType() == ContentType.rootfeed)
			{
				path = "/" + extension + path;
				break;
			}else if(iCont.getContentType() == ContentType.issue)
			{
				path = "/" + iCont.getTitle() + "/" + extension + path;
				break;
			}
			else
			{
				path = "/" + iCont.getTitle() + path;
			}
			
			iCont = iCont.getEnclosingSectionFeed();
		}
		return path;
	}

	public void checkParentRelationshipExists()
	{
	}
	
	public void deleteChildRelationships()
	{
	}
	
	// Flushes that file and the db.
	public void deleteContentLocalFile()
	{
		try
		{
			// The marker is cleared and saved before touching the file, so needsDownload reports
			// true even if the file step fails.
			downloaded = "";
			dcsm.putDownloadedEntryStatusForContent(this);

			File fileToDelete = new File(getLocalFilePath());
			if(fileToDelete.exists())
			{
				// The file is renamed to a timestamp-suffixed name first, then the renamed file is
				// deleted.
				File fileToRename = new File(fileToDelete.getAbsolutePath()+System.currentTimeMillis());
				fileToDelete.renameTo(fileToRename);
				fileToRename.delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}	
	
	public boolean isInPreviewMode() {
		return dcsm.isInPreviewMode();
	}

	/**
	 * Adds the common headers, then a product-id taken from the root feed, or from this item's own
	 * product when it is an issue. The header is sent only when the value is non-empty.
	 */
	public void prepareHttpRequest(HttpURLConnection request)
	{
		ReaderLibApplicationBase.setRequestHeaders(request);
				
		String productId = "";
		DownloadedContentSetManager dcsm = getDcsm();
		if(dcsm.getRootFeed() != null) {
			productId = dcsm.getRootFeed().getProduct();
		} 
		
		if(getContentType() == ContentType.issue) {
			productId = getProduct();
		}
		
		if (productId != null &&  productId.length() > 0) {
			request.setRequestProperty("product-id", productId);
		}
	}

	/**
	 * The marker is loaded from dcsm only on first use. A download is needed when the marker is
	 * empty, updated is null, or they differ ignoring case; "v2" against "V2" needs none.
	 */
	public Boolean needsDownload()
	{
		if(downloaded == null) {
			downloaded = dcsm.getDownloadedEntryStatusForContent(this);
		}
		if((downloaded == null || downloaded.length() == 0) || (updated == null || !downloaded.equalsIgnoreCase(updated)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getLocalDirPath()
	{
		String localFilepath = getLocalFilePath();
		if(localFilepath == null)
		{
			return null;
		}
		// The search starts before the last character, so a trailing slash is skipped.
		// "/a/b/f.txt" gives "/a/b/" and "/a/b/" gives "/a/". With no slash the result is "".
		int secondSlashIndex = localFilepath.lastIndexOf('/', localFilepath.length()-2);
		return localFilepath.substring(0, secondSlashIndex + 1);
	}
	
	// This file should be a text file that is read in line by line
	public String getLocalFileContentString(String fileName) throws IOException
	{
		File file = new File(fileName);
		StringBuilder text = new StringBuilder();
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);

		try
		{
			String line;
			// readLine drops the line breaks and nothing is appended between lines, so the
			// returned text has no newlines.
			while ((line = br.readLine()) != null)
			{
				text.append(line);
			}
		}
		catch (IOException ex)
		{
			Log.e(TAG, "Error get_local_file_content_string: " + ex.getMessage());
			throw ex;
		}finally
		{
			fr.close();
			br.close();
		}
		
		return text.toString();
	}	


	public String getAssociatedTags() {
		return associatedTags;
	}
	public HashSet<IContent> getCacheableContentChildItems()
	{
		// Calling this creates the set, after which hasCacheableContentChildItems returns true
		// even while it is empty.
		if(this.cacheableContentChildItems == null) this.cacheableContentChildItems = new HashSet<IContent>();
		return this.cacheableContentChildItems;
	}
	public String getContentLoadedUniqueString()
	{
		return contentLoadedUniqueString;
	}
	
	/**
	 * Base items have no local file; callers must handle null.
	 */
	public String getLocalFilePath()
	{
		return null;
	}

	public String getLastPathComponentFromURL()
	{
		if (lastPathComponentFromURL == null)
		{
			lastPathComponentFromURL = Uri.parse(url).getLastPathSegment();
		}
		return lastPathComponentFromURL;
	}
	
	public String getID() {
		return this.id;
	}
	
	public String getTagID() {
		return tagId;
	}

	
	/**
	 * Falls back to the root feed when parentUrl is empty or dcsm has no feed for it.
	 */
	public ContentFeed getEnclosingSectionFeed()
	{
		ContentFeed cf = null;
		if (this.parentUrl != null && this.parentUrl.length() > 0)
		{
			cf = dcsm.getContentFeed(this.parentUrl);
		}
		
		if( cf == null) 
		{
			cf = dcsm.getRootFeed();
		}
		
		return cf;
	}



	
	public Content getFirstChild()
	{
		Log.e("Content", "getFirstChild - shouldn't be called! See overridden method");
		return null;
	}
	
	public Content getLastChild()
	{
		Log.e("Content", "getLastChild - shouldn't be called! See overridden method");
		return null;
	}

	/**
	 * Returns null when adverts are disabled. Otherwise the stored string is read as a JSON object
	 * of string values, for example {"top":"g1"} gives top=g1. A parse error is logged and returns
	 * whatever was put before it.
	 */
	protected Hashtable<String, String> getActualAdvertGroups()
	{
		if(VarsBase.enableAdverts == false) return null;
		Hashtable<String, String>  advertGroups = new Hashtable<String, String>();
		try {
			if(getExtraData().has(EXTRA_DATA_ADVERT_GROUPS)) {
				String agroups = (String) getExtraData().get(EXTRA_DATA_ADVERT_GROUPS);
							
				if(agroups != null && agroups.length() > 0) {
					JSONObject jsonObject = new JSONObject(agroups);
					JSONArray keys = jsonObject.names();
					if(keys != null) {
						for (int j = 0; j < keys.length(); ++j) {
						    String key = keys.getString(j); // Here's your key
						    String value = jsonObject.getString(key); // Here's your value
						    advertGroups.put(key, value);
						}	
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error get_actual_advert_groups: " + e.getMessage());
			e.printStackTrace();
		}		
		
		return advertGroups;
			
	}
	
	public boolean isErrorMessageShown()
	{
		return errorMessageShown;
	}	
	
	/**
	 * An item is unlocked when billing is off, when it is an interstitial advert, or outside
	 * preview mode; only preview mode defers to isLockedInPreviewMode.
	 */
	@Override
	public boolean isLocked()
	{
		if (!VarsBase.isInAppBillingEnabled)
		{
			return false;
		}
		
		if (contentType == ContentType.interstitialAdvert)
		{
			return false;
		}
		
		if (isInPreviewMode())
		{
			return isLockedInPreviewMode();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Locked only when the URL is in the root feed's paid list and is not also in its preview
	 * list; no manager or root feed means unlocked.
	 */
	public boolean isLockedInPreviewMode()
	{
		DownloadedContentSetManager dcsm = getDcsm();
		if ((dcsm == null) || (getDcsm().getRootFeed() == null))
		{
			return false;
		}
		else
		{
			ArrayList<String> paidItemUrls = getDcsm().getRootFeed().paidOnlyItemUrls;
			ArrayList<String> previewItemUrls = getDcsm().getRootFeed().previewOnlyItemUrls;
			if (paidItemUrls != null && paidItemUrls.contains(getUrl()) && (previewItemUrls == null || !previewItemUrls.contains(getUrl())))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public HashMap<String, Object> mapRepresentation()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", Util.safeString(this.contentTypeString));
		return map;
	}
	
	public Boolean hasCacheableContentChildItems()
	{
		if(this.cacheableContentChildItems == null) return Boolean.valueOf(false);
		return Boolean.valueOf(true);
	}

	public void initLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}
	
	/**
	 * Each tag object is read into a map with Jackson and written back, and the results are joined
	 * into a JSON array string. An empty array fails at index 0 and leaves associatedTags
	 * unchanged. A failure partway leaves a partial string without the closing bracket.
	 */
	public void setAssociatedTags(JSONArray tags) {
		
		if (tags != null) {			
			try
			{
				JsonFactory jsonFactory = new JsonFactory();
				ObjectMapper mapper = new ObjectMapper(jsonFactory);
				
				TypeReference<HashMap<String, Object>> typeRef; 
				typeRef = new TypeReference<HashMap<String, Object>>() {};
				associatedTags = "[" + mapper.writeValueAsString(mapper.readValue(tags.getJSONObject(0).toString(), typeRef));
				for(int i = 1; i < tags.length(); i++)
				{
					
					associatedTags += "," + mapper.writeValueAsString(mapper.readValue(tags.getJSONObject(i).toString(), typeRef));
				}
				associatedTags += "]";


			}
			catch(IOException ie)
			{
				ie.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setContentLoadedUniqueString(String theStr)
	{
		contentLoadedUniqueString = theStr;
	}
	
	public void setContentTypeString(String string)
	{
		this.contentTypeString = string;		
	}
	
	
	public void setID(String id) {
		this.id = id;
	}
	
	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}
	
	public void setTagID(String tagId) {
		this.tagId = tagId;
	}

	public void showFailedDownloadMessage() 
	{
		// With a network, the generic failed dialog is shown each time. Offline, a connection
		// dialog is created only when none is held, and the retry and cancel listeners clear that
		// field.
		if(readerLibApplication.isNetworkAvailable()) {
			Util.showDialogMessage((ReaderActivityBase) getReaderLibApplication().getCurrentActivity(),
					"Download Failed",
					 getReaderLibApplication().getCurrentActivity().getResources().getString(R.string.downloadFailedAlertTextView_Text), 
						retryListener(), 
						cancelListener());
		} else {
		if(readerLibApplication.missingInternetConectionDialog == null) {
				readerLibApplication.missingInternetConectionDialog = Util.missingInternetConnectionDialog((ReaderActivityBase)getReaderLibApplication().getCurrentActivity(), 											
											retryListener(),
						 					cancelListener());
			}
		}
	}
	
	
	public void startDownloadNow() {
		Download();
	}

	public void cancelNotification(IDownloadedContentLoader downloadedContentLoader)
	{
		synchronized (toNotify) // same lock as every other access to the listener list
		{
			toNotify.remove(downloadedContentLoader);
		}
	}
	
	public void cancelNotificationAll()
	{
		synchronized (toNotify)
		{
			toNotify.clear();
		}
	}

	/**
	 * Hook that does nothing here; it is called before deciding whether to download.
	 */
	public void syncContentObjectWithDatabase() {}

}
