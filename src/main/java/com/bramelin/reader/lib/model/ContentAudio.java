package com.bramelin.reader.lib.model;

import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;
import java.io.InputStream;

/**
 * This class represents an MP3 media item
 * 
 *
 */
public class ContentAudio extends Content {
	
	public ContentAudio(DownloadedContentSetManager downloadedcontentsetmanager,
			String url) {
		super(downloadedcontentsetmanager, url);
		this.contentType = ContentType.externalAudio;
	}
	
	/**
	 * Start the download thread for the audio content
	 */
	@Override
	protected void Download() {
		super.Download();
		
		new HttpConnection(this.downloadHandler, this).bitmap(url);
	}
	
	/**
	 * Handle successful download completion.
	 * Send the content loaded notification to the caller through readCachedContent.
	 */
	@Override
	public void connectionDidSucceed(Message revMsg) {

		// notify application of downloading process completion
		getReaderLibApplication().contentDownloadComplete(this);
		// The content is marked updated and downloaded before readCachedContent sends the loaded
		// notification.
		this.updated = "yes";
		markContentAsDownloaded();

		this.readCachedContent();
		
	}
	
	/**
	 * Saves the audio file to the specified path. Will create the necessary folder when needed (if not already existing)
	 */
	@Override
	public void consumeEntity(InputStream is) {
		String pathToLoadSave = this.getLocalDirPath();
		File f = new File(pathToLoadSave);
		// The directory must exist before the file can be saved into it.
		if(!f.exists())
			f.mkdirs();
		Content.saveEntityContentToLocalFile(is,this.getLocalFilePath());
	}
	
	@Override
	public String getLocalFilePath() {
		if(this.localFilePath == null)
			this.localFilePath = dcsm.getGenericContentFilename(url, "mp3");
		return localFilePath;
	}


	/**
	 * If this content object already exists, notify the caller with a callback.
	 */
	@Override
	public void readCachedContent() {
		// A null toNotify is only logged, and the notification is still sent.
		if (toNotify == null) {
			Log.e("DownloadThread", "Shouldn't be null in here");
		}
		
		this.sendContentLoadedNotification();
	}

	@Override
	public void syncContentObjectWithDatabase() {
		super.syncContentObjectWithDatabase();
		
		// make sure the local file path is initialised
		getLocalFilePath();
	}

}
