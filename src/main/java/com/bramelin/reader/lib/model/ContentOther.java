/*
 * Generic downloadable item fetched through HttpConnection.bitmap, with the streamed result saved
 * to a ".dat" file chosen by DownloadedContentSetManager. initLocalFileNameForSocialMediaUserPhoto
 * switches that target to a ".jpg" file. Success and error both mark the item downloaded with
 * updated set to "yes". After a download, or after the first failure's message has been shown,
 * readCachedContent just drops the item from the queue and sends the loaded notification without
 * reading the file.
 */
package com.bramelin.reader.lib.model;

import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;
import java.io.InputStream;

public class ContentOther extends Content {
	
	  
	public ContentOther (DownloadedContentSetManager dcsm,
		String url) {
		
		super(dcsm, url);
				
		contentType = ContentType.other;
		
	}
	

	@Override
	protected void Download() {
		
		super.Download();
	
		HttpConnection curConnection = new HttpConnection(downloadHandler, this);
		curConnection.bitmap(url); 

	}

	@Override
   	public DialogInterface.OnClickListener cancelListener() { 
		// Dismissing the failure dialog counts as the error having been shown, clears the
		// application's dialog reference and finishes the item as loaded.
		return new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int which) {
	    		errorMessageShown = true;
	    		readerLibApplication.missingInternetConectionDialog = null;
	    		readCachedContent();
	    	}
       };
	}

	   @Override
		public void connectionDidError(Message msg) {
			
			Log.e(TAG, "Error: " + msg);
			getReaderLibApplication().contentDownloadComplete(this);
			updated = "yes";
			markContentAsDownloaded();
			
			if(isErrorMessageShown()){
				readCachedContent();	
			} else {
				showFailedDownloadMessage();
			}
	   }

	 

	   @Override
		public void connectionDidSucceed(Message msg) {
			getReaderLibApplication().contentDownloadComplete(this);
			updated = "yes";
					
			
			markContentAsDownloaded();

			readCachedContent();
			
		
	   }
 
	/**
	 * Creates the target directory if needed, then streams the HTTP body into the file from
	 * getLocalFilePath.
	 */
	public void consumeEntity(InputStream result) {
		
		String dirName = getLocalDirPath(); 
        File dir = new File(dirName);
        
		if (!dir.exists()) dir.mkdirs();

        saveEntityContentToLocalFile(result, getLocalFilePath());

	}	
	
	  @Override
		public String getLocalFilePath() {
		  // Computed once from the URL with a "dat" extension unless a name has already been set.
		  if (localFilePath == null) {
			  localFilePath = dcsm.getGenericContentFilename(url, "dat");
		}
		  return localFilePath;
		}
	  
	  /**
	   * Replaces any earlier name unconditionally. It must run before consumeEntity for the photo
	   * to be saved under the ".jpg" name.
	   */
	  public void initLocalFileNameForSocialMediaUserPhoto()  {
		  
		   localFilePath = dcsm.getGenericContentFilename("socialMediaUserPhoto", url, "jpg");

	  }
	  
	  @Override
	    public void readCachedContent() {
	    	   

			if(toNotify==null){
	    		Log.e("DownloadThread", "Shouldn't be null in here");
	    	}
	    	
			removeContentFromQueue(this);
			sendContentLoadedNotification();
	    	
	    }
	  
	  @Override
	public void syncContentObjectWithDatabase() {
		super.syncContentObjectWithDatabase();
		
	}
}
