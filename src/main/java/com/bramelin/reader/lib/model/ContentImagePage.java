/*
 * Represents a print page image that records clickable boxes linking to child content, each with a
 * rectangle, visibility and autoplay value. Boxes are given either as a Rect or as an image-map
 * coordinate string. A box whose rectangle equals an existing one is ignored, so the first entry
 * for a rectangle wins. The list is created lazily on the first record call.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Rect;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.ArrayList;

public class ContentImagePage extends ContentImage implements IContent{

	public ContentImagePage(DownloadedContentSetManager dcsm, String url){
		super(dcsm, url);
		contentType = ContentType.printPage;
		boxLinks = null;
	}

	private ArrayList<BoxLink> boxLinks;

	
	/**
	 * The list is created even when rect is null, but nothing is added in that case.
	 */
	public void recordBoxChild(Content child, DownloadedContentSetManager dcsm, Rect rect, int visibility, int autoplay){
		if(boxLinks == null)
			boxLinks = new ArrayList<BoxLink>(10);
		if(rect != null){
			boolean rectExists = false;
            for(BoxLink boxLink : boxLinks){
                if(boxLink.rect.equals(rect)){
                	rectExists = true;
                	break;
                }
            }
			if(!rectExists){		
				BoxLink bl = new BoxLink();
				bl.url = child.url;
				bl.contentType = child.contentType.getCode();
				bl.rect = rect;
				bl.visibility = visibility;
				bl.autoplay = autoplay;
                boxLinks.add(bl);
			}
		}
	}
	
	public void recordBoxChild(Content child, DownloadedContentSetManager dcsm, String rectImageMap, int visibility, int autoplay){
		if(boxLinks == null)
			boxLinks = new ArrayList<BoxLink>(10);
		if(rectImageMap != null){
			// Expects at least four whitespace-separated integers giving left, top, right and
			// bottom, such as "10 20 110 70". Fewer values throw ArrayIndexOutOfBoundsException,
			// and non-numbers throw NumberFormatException.
			String[] coordStrings = rectImageMap.split("\\s+");
			Rect rect = new Rect(Integer.parseInt(coordStrings[0]), Integer.parseInt(coordStrings[1]), Integer.parseInt(coordStrings[2]), Integer.parseInt(coordStrings[3]));
			boolean rectExists = false;
			for(BoxLink boxLink : boxLinks){
                if(boxLink.rect.equals(rect)){
                	rectExists = true;
                	break;
                }
            }
			if(!rectExists){
				BoxLink bl = new BoxLink();
				bl.url = child.url;
				bl.contentType = child.contentType.getCode();
				bl.rect = rect;
				bl.visibility = visibility;
				bl.autoplay = autoplay;
                boxLinks.add(bl);
			}
		}
	}
	
	public ArrayList<BoxLink> getBoxLinks(){
		// CheckBoxesLoaded has an empty body here, so this can still return null when nothing was
		// recorded.
		if(this.boxLinks == null)
			CheckBoxesLoaded();
		return this.boxLinks;
	}

	public Size getOriginalPageSize(){
		return new Size(this.imageWidth, this.imageHeight);
	}

    public void CheckBoxesLoaded() {
    }
    
    public ContentImage getContentImage(){
		// Resolved lazily through dcsm using this page's own url.
		if(this.contentImage == null)
			this.contentImage = this.dcsm.getContentImage(this.url);
		return this.contentImage;
	}
}
