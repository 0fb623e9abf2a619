/*
 * Represents a source image whose resized or cropped variants are handed out as ContentImageTile
 * objects. Each variant is keyed by the base URL plus query parameters for width, height, an
 * optional crop rectangle and an optional type flag. Tiles are kept in childImages and reused on a
 * case-insensitive URL match, so asking twice for the same variant returns the same object. It
 * also derives a square tile size for the opposite screen orientation.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Rect;
import android.os.Message;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class ContentImage extends Content implements IContent{

	/**
	 * Suffix appended to the base url; for example, 300 by 200 gives "?w=300&h=200".
	 */
	private static final String SIZE_PATTERN = "?w=%d&h=%d";
	/**
	 * A copy-on-write list lets lookups iterate while new tiles are being added.
	 */
	public CopyOnWriteArrayList<ContentImageTile> childImages;
    public imageType type = null;

    public ContentImage(DownloadedContentSetManager dcsm, String url){
		super(dcsm, url);
		contentType = ContentType.image;
		this.childImages = new CopyOnWriteArrayList<ContentImageTile>();
	}

    @Override
    public void connectionDidError(Message m) {}

    public ContentImageTile getAdvertBannerTileSize(){
        if(VarsBase.enableAdverts) {
            // The banner is as wide as the landscape image width minus two page margins, with
            // height 0. The empty rect still adds tx=0&ty=0&tw=0&th=0 to the URL.
            Size size = new Size(this.readerLibApplication.landscapeImageWidth - this.readerLibApplication.htmlPageMargin*2, 0);
            Rect rect = new Rect(0, 0, 0, 0);
            return getContentImageTileSize(size, rect);
        }
        return null;
    }

    public ContentImageTile getContentImageTileSize(Size sizeDest){
		return getContentImageTileSize(sizeDest, null);
	}

	public ContentImageTile getContentImageTileSize(Size sizeDest, Rect srcRect){
		String url;
		if(srcRect == null){
			url = super.url + String.format(ContentImage.SIZE_PATTERN, sizeDest.width, sizeDest.height);
		}
		else{
			// Example: size 300x200 with rect (10,20,110,70) gives
			// "?w=300&h=200&tx=10&ty=20&tw=100&th=50", because tw and th are the rect's width and
			// height.
			String pattern = ContentImage.SIZE_PATTERN+"&tx=%d&ty=%d&tw=%d&th=%d";
			url = super.url + String.format(pattern, sizeDest.width, sizeDest.height, srcRect.left, srcRect.top, srcRect.width(), srcRect.height());
		}
        // Adds, for example, "&ai=1", so tiles that differ only by type are kept apart.
        if(type != null)
            url+="&"+this.type+"=1";

        // The URL is the cache key, so it has to be fully built, type flag included, before this
        // lookup.
        ContentImageTile content = getImageIfExist(url);
		if(content != null) {
            return content;
        }

		//create new tile and keep it among the child images
		content = new ContentImageTile(super.dcsm, url);
		this.syncContentObjectWithDatabase();
		content.initLocalFilePath(super.dcsm.getJpgFilename(super.url, sizeDest, srcRect));
		content.imageSize = sizeDest;
		content.tileRect = srcRect;
		content.contentImage = this;
		this.childImages.add(content);
		return content;
	}

    public ContentImageTile getOppositeOrientationImageTile(){
        return createOppositeOrientationImageSize();
    }

    private ContentImageTile createOppositeOrientationImageSize(){
        Size sizeDest = getOppositeSize();
        // This URL carries no crop or type parameters, unlike getContentImageTileSize.
        String url = super.url + String.format(ContentImage.SIZE_PATTERN, sizeDest.width, sizeDest.height);
        ContentImageTile content = getImageIfExist(url);
        if(content != null) {
            return content;
        }

        //create new tile and keep it among the child images
        content = new ContentImageTile(super.dcsm, url);
        content.initLocalFilePath(super.dcsm.getJpgFilename(super.url, sizeDest, null));
        content.imageSize = sizeDest;
        content.contentImage = this;
        this.childImages.add(content);
        return content;
    }

    private ContentImageTile getImageIfExist(String url){
        for (ContentImageTile contentImageTile : childImages) {
            if(url.equalsIgnoreCase(contentImageTile.getUrl())) {
                return contentImageTile;
            }
        }
        return null;
    }

    private Size getOppositeSize(){
        Size sizeDest;
        if(ReaderLibApplicationBase.AppDisplayWithNavigationBarOnTheSide)
            sizeDest = readerLibApplication.GetAppCurrentDisplaySize(); //not real screen size
        else
            sizeDest = Util.getRealScreenSize(ReaderLibApplicationBase.getInstance());

        int hundredths=100;
        // Truncates the density to two decimals; for example, 2.625 gives 262, which is 2.62.
        float scale = ((int)(ReaderLibApplicationBase.getInstance().GetAppCurrentDisplayMetrics().density*hundredths))/(float)hundredths;

        sizeDest.height /=scale;
        sizeDest.width  /=scale;

        // Example: a 1280x720 px landscape screen at density 2.0 is 640x360 dp; since 360 ≤ 568,
        // the result is 360x360. A 720x1280 portrait screen gives 360x640, halved to 320x320.
        if(sizeDest.width > sizeDest.height){
            int maxSize = (sizeDest.height  > 568)? sizeDest.height/2  : sizeDest.height;
            sizeDest = new Size(maxSize, maxSize );
        } else {
            sizeDest = new Size(sizeDest.height/2, sizeDest.height/2);
        }
        return sizeDest;
    }

	public Size getSize(){
		return new Size(this.imageWidth, this.imageHeight);
	}

    public enum imageType {
        ai,
        o,
        a,
        b
    }
}
