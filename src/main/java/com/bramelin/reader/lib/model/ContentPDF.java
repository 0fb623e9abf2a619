/*
 * One PDF page of an issue. Download marks the page unavailable and fetches the PDF, and
 * consumeEntity saves it and marks it available again. Image tiles of the page are cached in
 * childImages, keyed by a URL built from imageSrc, the requested size, an optional crop rectangle
 * and an optional type flag. Box links are stored per page and kept unique by rectangle. A page
 * needs downloading only while its downloaded value is null or empty.
 */
package com.bramelin.reader.lib.model;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentPDF extends Content implements IContent
{
	/**
	 * The copy-on-write list lets getContentImageTileSize iterate a snapshot, so tiles added from
	 * other threads during a lookup raise no ConcurrentModificationException.
	 */
	public CopyOnWriteArrayList<ContentImageTile> childImages;
	
	/**
	 * The chosen constant's name is appended to tile URLs as a query flag. For example, type a
	 * adds "&a=1".
	 */
	public enum imageType
	{
		ai,
		o,
		a,
		b
	};
	
	
	/**
	 * Stays null until recordBoxChild first runs, so getBoxLinks can return null.
	 */
	private ArrayList<BoxLink> boxLinks;
	
	private Boolean leftPage = false;
	private Boolean available = true;
	private String imageSrc;
	public imageType type = null;
	
	public ContentPDF( DownloadedContentSetManager dcsm, String url ) 
	{
		super(dcsm, url);
		
		contentType = ContentType.pdf;
		
		childImages = new CopyOnWriteArrayList<ContentImageTile>();
		
		boxLinks = null;
		
	}
	  
	  public void CheckBoxesLoaded() {
	    }
	  
	
	@Override
	protected void Download() {
		
		// The page reports unavailable from here until consumeEntity has saved the file. If saving
		// fails, it stays unavailable.
		setAvailable(false);
		
		super.Download();
	
		HttpConnection curConnection = new HttpConnection(downloadHandler, this);
		curConnection.pdf(url); 

	}

	@Override
   	public DialogInterface.OnClickListener cancelListener() { 
		return new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int which) {
	    		errorMessageShown = true;
	    		readerLibApplication.missingInternetConectionDialog = null;
	    		sendContentErrorNotification(new Exception("Download error"));
	    	}
       };
	}

	   @Override
		public void connectionDidError(Message msg) {
			
			Log.e(TAG, "Error: " + msg);
			getReaderLibApplication().contentDownloadComplete(this);
			
			if(isErrorMessageShown()){
				sendContentErrorNotification((Exception)msg.obj);	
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
 
	public void consumeEntity(InputStream result) {
		
		String dirName = getLocalDirPath(); 
        File dir = new File(dirName);
           
		if (!dir.exists()) dir.mkdirs();

		 // Any failure while saving is logged and leaves available false.
		 try {
			
			InputStream fis = new BufferedInputStream(result);
			saveEntityContentToLocalFile(fis, getLocalFilePath());

	        setAvailable(true);
			
		 } catch (Exception e) {
			 e.printStackTrace();
       		 Log.e(TAG, "Error: " + e.getMessage());
		 }
	}	
	
	public ArrayList<BoxLink> getBoxLinks() {
	    if (boxLinks == null) {
	    	CheckBoxesLoaded();
	    }
	    
	    return boxLinks;
	  }
	
	public ContentImageTile getContentImageTileSize( Size actualSize ){
		
		return getContentImageTileSize(actualSize, null);
	}
	
	/**
	 * Builds the tile key and reuses a tile whose URL matches it, ignoring case. For example,
	 * imageSrc p1.jpg at 200x300 with rect (10,20,110,220) gives
	 * "p1.jpg?w=200&h=300&tx=10&ty=20&tw=100&th=200". With no match, a new tile is created, given
	 * a local JPEG path from the same inputs, and added to childImages.
	 */
	public ContentImageTile getContentImageTileSize( Size actualSize , Rect tileRect)
	{
		String postFix;
		
		if(tileRect == null){
			//w = scale width, h = scale height, tx = top left x offset, ty = top left y offset, tw = width of crop, th = height of crop
			postFix = getImageSrc() + String.format("?w=%d&h=%d", actualSize.width, actualSize.height);
		}else{
			postFix = getImageSrc() + String.format("?w=%d&h=%d&tx=%d&ty=%d&tw=%d&th=%d", actualSize.width, actualSize.height,tileRect.left,tileRect.top,tileRect.width(),tileRect.height());
		}
		
		if(type != null){
			postFix += "&"+type+"=1";
		}
		
		ContentImageTile currentImageTile;
		
		Iterator<ContentImageTile> iter = childImages.iterator();
		while ( iter.hasNext() ) {
			currentImageTile = iter.next();
	        if ( postFix.equalsIgnoreCase(currentImageTile.getUrl()) ) 
	        	return currentImageTile;
		}
		
		currentImageTile = new ContentImageTile( dcsm, postFix);
		syncContentObjectWithDatabase();
		currentImageTile.initLocalFilePath(dcsm.getJpgFilename(getImageSrc(), actualSize, tileRect));
		currentImageTile.imageSize = actualSize;
		currentImageTile.tileRect = tileRect;
		childImages.add(currentImageTile);
		return currentImageTile;
	}
	
	public String getImageSrc() {
		return imageSrc;
	}

    
    @Override
	public String getLocalFilePath() {
		if (localFilePath == null) {
			// Computed once from the URL and this page's id.
			localFilePath = dcsm.getPDFFileName(this.url, getID()); 
		
		}
		
		return localFilePath;
	}
    
    public Size getOriginalPageSize(){
    	// Built from the stored image width and height, so it is 0x0 until those are set.
    	return new Size(this.imageWidth,this.imageHeight);
    }

	public Boolean isAvailable() {
		return available;
	}

	public Boolean isLeftPage() {
			return leftPage;
	}

	@Override
	public Boolean needsDownload() {
	
		// Any non-empty downloaded value, whatever its text, counts as already downloaded.
		if (downloaded == null || downloaded.equals("")) {
			return true;
		}
		
		
		return false;
	}

	@Override
	public void onDownloadError(IContent content, Exception exception) {
		
		if (exception != null) {
			Log.e(TAG, "Error: " + exception.getMessage());
		}
	}
    
    @Override
    public void readCachedContent() {
			if(toNotify==null){
	    		Log.e("DownloadThread", "Shouldn't be null in here");
	    	}
			
			sendContentLoadedNotification();
    	
    }
    
	/**
	 * A null rectangle is ignored, though the list is still created. A rectangle equal to one
	 * already stored is skipped, so each area keeps its first link.
	 */
	public void recordBoxChild(Content contentBox, DownloadedContentSetManager dcsm, Rect httpCoords, int aligment, int autoplay) {
	    
    	if ( this.boxLinks == null ) {
	    	      this.boxLinks = new ArrayList<BoxLink>(10);
	    	    }
	    	    
		if ( httpCoords != null )
		{

	    	      for ( BoxLink link : this.boxLinks ) {
	    	      	if ( link.rect.equals(httpCoords) ) {
	    	    	  return;
	    	      	}
	    	      }
	    	      
	    	      BoxLink boxLink = new BoxLink();
	    	      
	    	      boxLink.url = contentBox.url;
	    	      boxLink.contentType = contentBox.contentType.getCode();
	    	      boxLink.rect = httpCoords;
	    	      boxLink.visibility = aligment;
	    	      boxLink.autoplay = autoplay;
	    	      this.boxLinks.add(boxLink);
		}      	    
		  }
	
	public void recordBoxChild(Content contentBox, DownloadedContentSetManager dcsm, String box, int aligment, int autoplay) {
	    
    	if ( this.boxLinks == null ) {
	    	      this.boxLinks = new ArrayList<BoxLink>(10);
	    	    }
	    	    
		if ( box != null )
		{
	    	      // Expects four whitespace-separated integers, left top right bottom. For
	    	      // example, "10 20 110 220" becomes Rect(10,20,110,220). Fewer tokens throw
	    	      // ArrayIndexOutOfBoundsException, and non-numeric ones throw
	    	      // NumberFormatException.
	    	      String[] httpCoordsStr = box.split("\\s+");
	    	      Rect httpCoords = new Rect(Integer.parseInt(httpCoordsStr[0]), Integer.parseInt(httpCoordsStr[1]), Integer.parseInt(httpCoordsStr[2]), Integer.parseInt(httpCoordsStr[3]));

	    	      for ( BoxLink link : this.boxLinks ) {
	    	      	if ( link.rect.equals(httpCoords) ) {
	    	    	  return;
	    	      	}
	    	      }
	    	      
	    	      BoxLink boxLink = new BoxLink();
	    	      
	    	      boxLink.url = contentBox.url;
	    	      boxLink.contentType = contentBox.contentType.getCode();
	    	      boxLink.rect = httpCoords;
	    	      boxLink.visibility = aligment;
	    	      boxLink.autoplay = autoplay;
	    	      this.boxLinks.add(boxLink);
		}      	    
		  }

    public void setAvailable(Boolean available) {
		this.available = available;
	}
    
    public void setImageSrc(String imageSrc) {
		this.imageSrc = imageSrc;
	}
	
	public void setLeftPage(Boolean leftPage) {
			this.leftPage = leftPage;
	}
	@Override
	public void startDownloadNow() {
		Download();
	}
	
	
}
