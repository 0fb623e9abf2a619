package com.bramelin.reader.lib.model;

import android.content.res.Configuration;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interstitial advert whose content string is an HTML page built around one downloaded advert
 * image with a clickable image map.
 */
public class ContentArticleIntersitialAdvert extends ContentArticle {
	
	private static final String TAG = "ContentArticleIntersitialAdvert";
	
	private static final String URL = "Url";
	private static final String LOC = "Loc";
	
	public ContentArticleIntersitialAdvert(DownloadedContentSetManager downloadedcontentsetmanager,
			String url) {
		super(downloadedcontentsetmanager, url);
	}
	
	@Override
	public String getImageUrl()
	{
		// Always null. The imageUrl field is still used by startLoadingWithDisplayTarget to find
		// the matching advert.
		return null;
	}
	
	public String prepareHTMLForIntersitialWithImageTile(ContentImageTile imageTile)
	{
		if (VarsBase.enableAdverts)
		{
			ContentImage interstitialAdURL = imageTile.contentImage;
			
			// get the screen density
			float screenDensity = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplayMetrics().density;
			
			// set the image width and get the resize factor
			String imageStyle = null;
			float attributeResizeFactor = 1;
			// In portrait, a screen taller than the image fits by width, otherwise by height. In
			// landscape it always fits by width.
			if (readerLibApplication.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				// compare the screen aspect ratio with the image aspect ratio
				if (((float)(readerLibApplication.GetAppDisplaySizePortrait().height) / readerLibApplication.GetAppDisplaySizePortrait().width) > (float)interstitialAdURL.getImageHeight() / interstitialAdURL.getImageWidth())
				{
					// fit to screen
					imageStyle = "width: " + readerLibApplication.GetAppDisplaySizePortrait().width / screenDensity + "px;";
					// For example, a 1080 px wide screen and a 540 px wide image give a factor of
					// 2.0. At density 3 the CSS width is 360px.
					attributeResizeFactor = (float)readerLibApplication.GetAppDisplaySizePortrait().width / interstitialAdURL.getImageWidth();
				}
				else
				{
					// fit to screen
					imageStyle = "height: " + readerLibApplication.GetAppDisplaySizePortrait().height / screenDensity + "px;";
					attributeResizeFactor = (float)readerLibApplication.GetAppDisplaySizePortrait().height / interstitialAdURL.getImageHeight();
				}
			}
			else
			{
				// fit to screen
				imageStyle = "width: " + readerLibApplication.GetAppDisplaySizeLandscape().width / screenDensity + "px;";
				attributeResizeFactor = (float)readerLibApplication.GetAppDisplaySizeLandscape().width / interstitialAdURL.getImageWidth();
			}
				
			// Create the image map
			String imageMap = "";	
			try
			{
				String jsonLinkData = interstitialAdURL.getExtraData().getString(EXTRA_DATA_LINK_MAP);
				
				JSONArray jsonLinks = new JSONArray(jsonLinkData);
				// Create the image map header
				imageMap = "<map name='linkMap'>";
				for (int i=0; i<jsonLinks.length(); i+=1)
				{
					JSONObject linkData = jsonLinks.getJSONObject(i);
					
					// Create the image map entry
					String[] bounds = linkData.getString(LOC).split(" ");
					// Loc must hold at least four space-separated integers. Each one is divided by
					// density, truncated, multiplied by the factor and truncated again. For
					// example, 300 at density 2 with factor 2.0 gives 150, then 300.
					imageMap += "<area name='hyperlink' shape='rect' coords='" + (int)((int)(Integer.parseInt(bounds[0]) / screenDensity) * attributeResizeFactor) + "," + (int)((int)(Integer.parseInt(bounds[1]) / screenDensity) * attributeResizeFactor) + "," + (int)((int)(Integer.parseInt(bounds[2]) / screenDensity) * attributeResizeFactor) + "," + (int)((int)(Integer.parseInt(bounds[3]) / screenDensity) * attributeResizeFactor) + "' href='REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:" + linkData.getString(URL) + "'>";
				}
				//end the map tag
				imageMap += "</map>";
			}
			catch (JSONException jsonExc)
			{
				// On a JSON error the page is still returned, carrying whatever map text had been
				// built.
				Log.d(TAG,"Error: "+jsonExc.getMessage());
				jsonExc.printStackTrace();						
			}
			
			// Return just the HTML string
			return "<html><head><meta name='viewport' content='maximum-scale=1.0, width=device-width, minimum-scale=1.0' /></head><body style='width=100%;margin:0;padding:0;'><div style='text-align:center;'><img style='"+imageStyle+"' src='" + imageTile.getLocalFilePath() +"' usemap=\"#linkMap\" />"+imageMap+"</div></body></html>";		
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public void startLoadingWithDisplayTarget(IDownloadedContentLoader objToNotify, Boolean forceReload, int loadingFlags)
	{
		try
		{
			// Get the link data from the advert image
			JSONObject extraDataObj = null;
			ContentImage imageObj = null;
			// If several adverts match imageUrl, ignoring case, the last one found wins.
			if (readerLibApplication.advertGroupDefinitions != null)
			{
				for(ContentAdvertGroup contentGrp : readerLibApplication.advertGroupDefinitions)
				{
					for (ContentImage advert : contentGrp.adverts)
					{
						if (advert.url.equalsIgnoreCase(this.imageUrl))
						{
							extraDataObj = advert.getExtraData();
							imageObj = advert;
						}
					}
				}
			}
							
			// With no matching advert, objToNotify gets a download error.
			if(imageObj != null)
			{
				//generate the link map string and add the local file URL as part of the HTML
				ContentImageTile imageTile = imageObj.getContentImageTileSize(readerLibApplication.getIntersitialAdvertSize());
				
				//store the extradata from the content image object to the tile
				imageTile.setExtraData(extraDataObj);
				imageTile.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {
					
					@Override
					public void onContentLoaded(IContent contentObjectLoaded) {
						// The content string is set before the caller is notified, so the caller
						// can read it right away.
						setContentString(prepareHTMLForIntersitialWithImageTile((ContentImageTile)contentObjectLoaded));
						//call the callback for content load success
						objToNotify.onContentLoaded(ContentArticleIntersitialAdvert.this);
					}
					
					@Override
					public void onDownloadError(IContent contentObjectFailed,Exception e) {
						//call the callback for content download error
						objToNotify.onDownloadError(ContentArticleIntersitialAdvert.this, e);
					}
				});
			}
			else
			{
				objToNotify.onDownloadError(this, new Exception("No matching advert"));
			}
		}
		catch ( Exception e)
		{
			// Exceptions are logged, and objToNotify gets a download error.
			Log.d(TAG,"Error: "+e.getMessage());			
			objToNotify.onDownloadError(this, e);
		}
	}
}
