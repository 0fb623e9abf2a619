/*
 * Represents one downloaded image variant. Download fetches the URL through HttpConnection, and
 * consumeEntity writes the response to the local file. On both success and error the listener is
 * notified through sendContentLoadedNotification, so waiting views always get a callback. Tiles
 * are not written to the database. Bitmaps are decoded from the local file, either directly or on
 * an AsyncTask that can fill an LRU cache.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContentImageTile extends Content{
	
	/**
	 * Recomputed on every needsDownload call from whether the file exists.
	 */
	private boolean needsDownload = true;
	public String tileId = null;
	public Size imageSize;
	public Rect tileRect;
	
	private static final String TAG = "ContentImageTile";
	
	public ContentImageTile(DownloadedContentSetManager dcsm, String url) {
		super(dcsm, url);
		this.contentType = ContentType.imageTile;
	}

    @Override
    protected void Download() {
        super.Download();
        new HttpConnection(downloadHandler,this).bitmap(url);
    }

    @Override
    public void connectionDidError(Message m) {
        // An error still reports completion and notifies, but the tile is not marked downloaded,
        // so needsDownload rechecks the file next time.
        this.getReaderLibApplication().contentDownloadComplete(this);
        Log.d(TAG, "Error: " + m);
        this.readCachedContent();
    }

    @Override
    public void connectionDidSucceed(Message m) {
        this.getReaderLibApplication().contentDownloadComplete(this);
        // The "yes" value is set before marking, so the recorded state carries a non-null updated
        // value.
        this.updated = "yes";
        this.markContentAsDownloaded();
        this.readCachedContent();
    }

    @Override
    public void startDownloadNow(){
        this.Download();
    }
	
	@Override
	public void syncContentObjectWithDatabase(){
		//no need to write each individual tile to the database
	}
	
	@Override
	public void readCachedContent() {
		// A missing listener is only logged; the notification is still sent.
		if(this.toNotify == null)
    		Log.e("DownloadThread", "Shouldn't be null in here");
    	this.sendContentLoadedNotification();
	}

	@Override
	public void consumeEntity(InputStream is) {
		// The directory is created before saving. Save errors are logged and not passed on, so
		// connectionDidSucceed still runs afterwards.
		String contentPath = this.getLocalDirPath();
		File contentDir = new File(contentPath);
		if (!contentDir.exists())
			contentDir.mkdirs();

		try {
            String contentPath2 = this.getLocalFilePath();
			Content.saveEntityContentToLocalFile(new BufferedInputStream(is), contentPath2);
		} catch (Exception e) {
			e.printStackTrace();
            Log.e(TAG,"Error: " + e.getMessage());
        }
	}

	public Bitmap getBitmap() throws OutOfMemoryError{
        File localFile = new File(this.getLocalFilePath());

        Bitmap bitmap = null;
        FileInputStream filein = null;
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Purgeable decoding is requested only from API 4 up to, but not including, Lollipop.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.DONUT && Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP)
                options.inPurgeable = true;
            filein = new FileInputStream(localFile);
            bitmap = BitmapFactory.decodeStream(filein, null, options);
            // The counter grows even when decoding returns null.
            ReaderLibApplicationBase.bmpCounter++;
            ReaderLibApplicationBase.LogMemory();
        }catch(FileNotFoundException e){
            e.printStackTrace();
            Log.d(TAG,"Error: " + e.getMessage());
        }catch(OutOfMemoryError ex){
            ex.printStackTrace();
            Log.d(TAG,"Error: " + ex.getMessage());
            throw ex;
        }
        finally{
            if(filein!=null){
                try{
                    filein.close();
                }catch(IOException ex){
                    Log.d(TAG,"Error: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public Uri getImageURI(){
        return Uri.parse(getLocalFilePath());
    }
	
	/**
	 * Builds the given content's path for its title and cacheDir, then appends "/" and the key.
	 */
	public String contentPath(String key, String cacheDir, Content content){
		return content.contentPath(content.title, cacheDir) + "/" + key;
	}
	
	@Override
	public Boolean needsDownload(){
		this.needsDownload = !(new File(this.getLocalFilePath()).exists());
		return this.needsDownload;
	}
	
	@Override
	public ContentImage getContentImage(){
		if(this.contentImage == null)
			this.contentImage = this.dcsm.getContentImage(this.url);
		return this.contentImage;
	}

    @Override
    public String getLocalFilePath(){
        // Falls back to the feed file name for the url when initLocalFilePath set nothing.
        if(this.localFilePath == null)
            this.localFilePath = this.dcsm.getFeedFilename(super.url);

        return this.localFilePath;
    }

    /**
     * Decodes on a background thread, where out-of-memory becomes null. On the main thread it
     * caches a non-null bitmap keyed by this tile and then always calls the loader, even with
     * null.
     */
    public void loadBitmapAsync(final BitmapLoader bitmapLoader, final LruCache<ContentImageTile, Bitmap> cache) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = null;
                try {
                    bmp = getBitmap();
                } catch (OutOfMemoryError e) {
                    Log.d(TAG, "Load bitmap error:" + e);
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                if (cache != null && bmp != null) {
                    cache.put(ContentImageTile.this, bmp);
                }
                bitmapLoader.bitmapLoaded(bmp);
            }
        }.execute();
    }

    public static interface BitmapLoader {
        void bitmapLoaded(Bitmap bmp);
    }
}
