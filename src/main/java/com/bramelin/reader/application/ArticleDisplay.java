/*
 * Shows one article's HTML in a WebView and turns taps on its links into external intents, in-app
 * navigation, audio playback, gallery or page-preview transitions. The constructor runs
 * initWebView, which installs the two client classes below on the UI thread. displayContent then
 * loads the HTML. Plain articles are revealed in onPageFinished, while template articles wait for
 * the custom "bramelinTemplate" scheme messages, which can switch on horizontal pagination and set
 * the page count. The reading position is kept as a page fraction or a scroll fraction, so it
 * survives reloads such as font changes. Fullscreen custom views replace the WebView, and the top
 * and bottom bars hide themselves after three seconds.
 */
package com.bramelin.reader.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.webview.HtmlBoxesFinderHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lint warning suppressed because initWebView turns JavaScript on for every article page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ArticleDisplay extends ContentDisplay {
	/**
	 * Log tag shared by both inner client classes.
	 */
	public static final String TAG = "ArticleDisplay";
	
	/**
     * WebChromeClient that shows fullscreen custom views (e.g. HTML5 video)
     * and logs console messages and JS alerts.
     */
    public class ReaderWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {		
    	/**
    	 * Logs each page console message with its source and line, then returns the default result
    	 * so normal handling is unchanged.
    	 */
    	@Override
    	public boolean onConsoleMessage(ConsoleMessage cm) {
    		Log.d(TAG, "Message: " + cm.message() + " id: " + cm.sourceId() + " line number:" + cm.lineNumber());    	
    		
    		return super.onConsoleMessage(cm);
    	}
    		
		/**
		 * When media in the custom view finishes, the player is stopped and fullscreen is left
		 * through the same path a user dismissal takes.
		 */
		@Override
		public void onCompletion(MediaPlayer mp) {						
			mp.stop();			
			onHideCustomView();
		}	
		
		/**
		 * Returning false reports the error as unhandled; by MediaPlayer's contract the completion
		 * listener is then called, which closes the custom view.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "Custom view article media player error.");
			return false;
		}
               
        /**
         * Only one custom view may be shown at a time: a second request is refused at once through
         * its callback, so the first one and its stored callback stay intact.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            super.onShowCustomView(view, callback);

            	// The shared audio player is paused if playing and hidden, so it neither plays nor
            	// shows over the fullscreen content.
            	if(activity.readerLibApplication.sharedAudioPlayerView != null) {
    				if(activity.readerLibApplication.sharedAudioPlayerView.getStatus() == AudioPlayerView.AudioPlayerStatus.Playing) 
    					activity.readerLibApplication.sharedAudioPlayerView.Pause();
    				
    				activity.readerLibApplication.sharedAudioPlayerView.Hide(true);	
    			}

            // The view and its callback are stored because onHideCustomView and onPause rely on
            // them to undo this swap.
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mCustomViewContainer.bringToFront();
        }
               
        /**
         * Alerts are only logged; the default handling decides how the dialog behaves.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        	
        	Log.d(TAG, message + " url:" + url + " JSResult " + result);
        	
        	return super.onJsAlert(view, url, message, result);        	
        }
        
        /**
         * Reverses onShowCustomView. It does nothing when no view is shown, so calling it twice is
         * harmless.
         */
        @Override
        public void onHideCustomView() {
            if (mCustomView == null)
                return;        

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            
            mCustomViewContainer.setVisibility(View.GONE);
            // Tells the WebView that fullscreen has ended; this must come after mCustomView is
            // cleared so a new show request is accepted.
            mCustomViewCallback.onCustomViewHidden();

            mWebView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Handle navigation triggered by click on article's HTML content.
     * 
     */
    public class ReaderWebViewClient extends WebViewClient {
    	/**
    	 * Dispatches on the link type. It returns true on every path, so the WebView never loads
    	 * these URLs itself. Every case except issue-article navigation also records the click.
    	 */
    	public boolean handleArticleLink(ContentArticle.ArticleHtmlLink articleHtmlLink) {
			
			switch (articleHtmlLink.Type) {
				// Both http link types open an external browser chooser; opening in the same
				// window or a new one makes no difference here.
				case ArticleHtmlLinkTypeHttpSelf:
				case ArticleHtmlLinkTypeHttpBlank: 				
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleHtmlLink.Url));
					activity.startActivity(Intent.createChooser(browserIntent, "Select browser"));
					
					activity.trackEventLinkClick(articleHtmlLink);					
					break;
					
				// The gallery opens only when the article has gallery items. The article is stored
				// on the application for the gallery screen, and the clicked image URL picks the
				// first item shown. The click is tracked even when the gallery is empty.
				case ArticleHtmlLinkTypeGalleryImage:
					if (currentArticle.getGallery().getItems().size() > 0) {
						readerLibApplication.currentSelectedArticle = currentArticle;
						
						Intent galleryIntent = new Intent();
						galleryIntent.setClass(activity, readerLibApplication.getGalleryClass());
						galleryIntent.putExtra("DEFAULT_ITEM_URL", articleHtmlLink.Url);
						galleryIntent.putExtra("ARTICLE_LOADED", true);
						activity.startActivity(galleryIntent);
					}	
					
					activity.trackEventLinkClick(articleHtmlLink);					
					break;
					
				case ArticleHtmlLinkTypeEmail:			
					try {
						// A bare address gets the prefix; the check ignores case, so "MAILTO:" is
						// not doubled. Only the parsed recipient is passed on, and any failure is
						// swallowed.
						String urlString = articleHtmlLink.Url.trim(); 
						
						// if url doesn't have 'mailto:' prefix - add it
						if(!urlString.toLowerCase().startsWith("mailto:")) {
							urlString = "mailto:" + urlString;
						}
						
						MailTo mt = MailTo.parse(urlString);
						
						Intent emailIntent = readerLibApplication.createEmailIntent();
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });	
						
						activity.startActivity(readerLibApplication.createEmailChooserIntent(emailIntent));
					}
					catch (Exception e) {
					}
					
					activity.trackEventLinkClick(articleHtmlLink);
					break;
					
				case ArticleHtmlLinkTypeCall:				
					try {
						PackageManager pm = activity.getPackageManager();
						
						// The call starts only when the CALL_PHONE permission is granted and the
						// device has telephony; otherwise the link is just tracked.
						if ((PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.CALL_PHONE, activity.getPackageName()))
							&& pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
							
							String url = articleHtmlLink.Url;
							
							// This prefix check is case-sensitive, unlike the mailto check above.
							if (!url.startsWith("tel:"))
								url = "tel:" + url;
							
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse(url));
	
							activity.startActivity(callIntent);
						}
					}
					catch (Exception e) {
						Log.e(TAG, "Error: " + e.getMessage());
					}
					
					activity.trackEventLinkClick(articleHtmlLink);
					break;
					
				case ArticleHtmlLinkTypeIssueArticle:					
					// The target issue defaults to the current one. A non-empty IssueUrl looks up
					// a different feed through the current issue. Tag feeds resolve articles
					// through their own lookup.
					ContentFeed issue = activity.currentIssue;
					
					if (articleHtmlLink.IssueUrl != null && !articleHtmlLink.IssueUrl.isEmpty())
						issue = activity.currentIssue.getDcsm().getContentFeed(articleHtmlLink.IssueUrl);
					
					ContentArticle article = null;
					
					if (issue != null) {
						if (issue instanceof ContentTagFeed) {
							article = issue.getIssueDcsm().getContentTagArticle(articleHtmlLink.Url);
						}
						else {
							article = issue.getIssueDcsm().getContentArticle(articleHtmlLink.Url);
						}
					}

					// When the issue or the article cannot be found, nothing happens and nothing
					// is tracked.
					if (issue != null && article != null) {
						issue.getIssueGroupsParsed();
						
						// With the navigation drawer, navigation happens only when the issue's
						// parsed groups are null or contain none of "leadership", "teacher" or
						// "trainee". A drawer issue in one of those groups is ignored.
						if (VarsBase.useNavigationDrawer && 
								((issue.getIssueGroupsParsed() != null && !issue.getIssueGroupsParsed().contains("leadership") && !issue.getIssueGroupsParsed().contains("teacher") && !issue.getIssueGroupsParsed().contains("trainee") ) || issue.getIssueGroupsParsed() == null)) {
							readerLibApplication.currentSelectedIssue = issue;
							readerLibApplication.currentSelectedFeed = null;
							readerLibApplication.currentSelectedArticle = article;

							GroupItem currentGroup = Util.findIndexGroupForContent(issue);
							int indexInGroup = Util.findPositionInGroupForContent(issue);

							String groupId = "";

							if (currentGroup != null) {
								groupId = currentGroup.getGroupId();
							}

							// My-tag feeds are addressed through the tags group with index -1
							// instead of their position in a group.
							if(issue instanceof ContentMyTagFeed) {
								if (readerLibApplication.items != null) {
									groupId = Util.getTagsGroupFromGroups(readerLibApplication.items).getGroupId();
								}
								readerLibApplication.clickHolder = activity.getClickHolderInstance(-1, 0, groupId, 0, 0);
								readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
							} else {
								readerLibApplication.clickHolder = activity.getClickHolderInstance(indexInGroup, 0, groupId, 0, 0);
								readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
							}

							// The slider is expanded before the activity resolves the newly
							// selected content.
							ViewGroup sliderLayout = (ViewGroup)activity.findViewById(R.id.slider_layout);
							if(sliderLayout != null) {
								((SliderLayout) sliderLayout).expandView();
							}
							activity.findCurrentContent();
						} else if(!VarsBase.useNavigationDrawer) {
							readerLibApplication.currentSelectedIssue = issue;
							readerLibApplication.currentSelectedFeed = null;
							readerLibApplication.currentSelectedArticle = article;

							activity.findCurrentContent();
							activity.showCurrentPage();
						}
					}
					break;
					
				case ArticleHtmlLinkTypeAudio:
					// The audio item is looked up by URL in the current article's own content set
					// and handed to the activity to play.
					ContentAudio currentAudio = currentArticle.getDcsm().getContentExternalAudio(articleHtmlLink.Url);
					
					activity.PlayContentAudio(currentAudio);					
					activity.trackEventLinkClick(articleHtmlLink);
					break;
					
				case ArticleHtmlLinkTypeIssuePagePreview:
					int pageNo = -1;						
					Content target = null;
							
					// The PDF viewer is chosen only when the issue has PDF pages, the device runs
					// Lollipop or later, and the PDF control is allowed; otherwise image pages are
					// searched. A PDF page matches on its URL or its image source, ignoring case.
					if(activity.currentIssue != null && activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && VarsBase.usePDFControlIfCan) {
						if (activity.currentIssue != null && activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly() != null) {	
							for (int i = 0; i < activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().size(); i++) {
								if (activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(i).getUrl().equalsIgnoreCase(articleHtmlLink.Url) ||
									activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(i).getImageSrc().equalsIgnoreCase(articleHtmlLink.Url)) {
									target = activity.currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(i);
									pageNo = i;
									break;
								}
							}
						}
												
						// pageNo stays -1 when nothing matched, and then no transition starts.
						if (pageNo >= 0) {
							Intent transitionIntent = new Intent();
							transitionIntent.setClass(activity, readerLibApplication.getPDFViewClass());
							
							TransitionTarget transitionTarget = new TransitionTarget(target, transitionIntent);
							
							TransitionHelper helper = new TransitionHelper(activity, transitionTarget, false);
							
							// Final copy so the anonymous listener can capture it. The page is set
							// and the click tracked only when the target really opens; a cancelled
							// transition changes nothing.
							final int target_pageNo = pageNo;
							
							helper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {				
								@Override
								public void onWillOpenTarget() {
									readerLibApplication.currentPage = target_pageNo;							
									activity.trackEventLinkClick(articleHtmlLink);							
								}				
								@Override
								public void onWillCancel() {}
							});					
							helper.go();
						}
					}
					else {
						if (activity.currentIssue != null && activity.currentIssue.getIssuePagesArrayWithPaidOnly() != null) {	
							for (int i = 0; i < activity.currentIssue.getIssuePagesArrayWithPaidOnly().size(); i++) {
								if (activity.currentIssue.getIssuePagesArrayWithPaidOnly().get(i).getUrl().equalsIgnoreCase(articleHtmlLink.Url)) {
									target = activity.currentIssue.getIssuePagesArrayWithPaidOnly().get(i);
									pageNo = i;
									break;
								}
							}
						}
											
						if (pageNo >= 0) {
							Intent transitionIntent = new Intent();
							transitionIntent.setClass(activity, readerLibApplication.getPageViewClass());
							
							TransitionTarget transitionTarget = new TransitionTarget(target, transitionIntent);
							
							TransitionHelper helper = new TransitionHelper(activity, transitionTarget, false);
							
							final int target_pageNo = pageNo;
							
							helper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {				
								@Override
								public void onWillOpenTarget() {
									readerLibApplication.currentPage = target_pageNo;							
									activity.trackEventLinkClick(articleHtmlLink);							
								}				
								@Override
								public void onWillCancel() {}
							});					
							helper.go();
						}
					}
					
					break;
					
				default:
					break;
			}
			
			return true;
		}
    	
    	/**
    	 * Restores the saved vertical position for non-template articles. For example, a fraction
    	 * of 0.25 with a top of 0 and a content height of 4000 scrolls to 1000.
    	 */
    	@Override
    	public void onPageFinished(WebView webView, String url) {
    		// Only non-template articles are shown here. Template articles wait for the
    		// bramelinTemplate "templateBuilt" message.
    		if (currentArticle != null &&
    			currentArticle.contentTemplate == null) {
           		if (scrollPercentage > 0) {
           			int newScrollY = (int)(webView.getTop() + scrollPercentage * webView.getContentHeight()); 
           			webView.scrollTo(0, newScrollY);
           		}
           		
           		showWebView();
    		}
    		
    		// Jumps to a pending anchor once by script, unless the loaded URL already ends with
    		// it. The anchor is cleared so later loads don't jump again.
    		if (anchor != null && url.endsWith(anchor) == false) {
    			String identifierJsCommand = "javascript:window.location='" + anchor + "';";
    			Util.runJavaScript(webView, identifierJsCommand);
    			anchor = null;
    		}    		
    	}
    	
    	// Called when errors occurred
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only the failing URL is logged; error code and description go to the default
			// handler.
			Log.d("reader", "page failed " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		} 
    	
        /**
         * The checks run in a fixed order: known article links first (keyed by lowercased URL),
         * then comment markers, then the advert and external-link prefixes, then mailto, the
         * template scheme and PDFs. Every branch returns true, so the WebView never navigates by
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        	Uri uri = Uri.parse(url);         		
        	
        	if (currentArticle.ArticleLinks.containsKey(url.toLowerCase()))
        		return handleArticleLink(currentArticle.ArticleLinks.get(url.toLowerCase()));        		
    		else if (url.toLowerCase().contains("implerefacebookcomment") && VarsBase.socialMedia_Enabled && VarsBase.socialMedia_EnabledFacebook) {
    			if (readerLibApplication.isNetworkAvailable()) {
    				activity.trackEventOfType("Facebook comment");
    				
    				Intent facebookCommentsIntent = new Intent();
    				facebookCommentsIntent.setClass(activity, readerLibApplication.getFacebookCommentsClass());    				
    				activity.startActivity(facebookCommentsIntent);
    			}
    			else {
    				readerLibApplication.showInternetDialog(activity);
    			}	
    			
    			return true;
    		} 
    		else if (url.toLowerCase().contains("impleretwittercomment") && VarsBase.socialMedia_Enabled) {
    			if (readerLibApplication.isNetworkAvailable()) {
    				activity.trackEventOfType("Twitter comment");
    				
    				Intent twitterCommentsIntent = new Intent();
    				twitterCommentsIntent.setClass(activity, readerLibApplication.getTwitterCommentsClass());    				
    				activity.startActivity(twitterCommentsIntent);
    			}
    			else {
    				readerLibApplication.showInternetDialog(activity);
    			}	
    			
    			return true;
    		}
    		else if (url.toLowerCase().contains("implerelinkedincomment") && VarsBase.socialMedia_Enabled) {
    			if (readerLibApplication.isNetworkAvailable()) {
    				activity.trackEventOfType("LinkedIn comment");
    				
    				Intent linkedInCommentsIntent = new Intent();
    				linkedInCommentsIntent.setClass(activity, readerLibApplication.getLinkedInCommentsClass());    				
    				activity.startActivity(linkedInCommentsIntent);
    			}
    			else {
    				readerLibApplication.showInternetDialog(activity);
    			}	
    			
    			return true;
    		}             
            else if (url.contains("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:") && VarsBase.enableAdverts) {
        		// Keeps what follows the advert prefix. The text is cut at the prefix, then the
        		// prefix is removed, so anything before it in the URL is dropped.
        		String extractedUrl = url.substring(url.indexOf("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:"));
        		extractedUrl = extractedUrl.replace("REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:", "");        		
            	             		
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extractedUrl));
				activity.startActivity(Intent.createChooser(browserIntent, "Select browser"));
				
				return true;	
            }
            else if (url.trim().toUpperCase().contains("EXTERNAL_LINK:")) {
        		// The marker is found ignoring case and the rest of the URL after its first
        		// occurrence is kept. The replace removes only further exact-case copies.
        		String extractedUrl = url.substring(url.toUpperCase().indexOf("EXTERNAL_LINK:") + "EXTERNAL_LINK:".length());
        		extractedUrl = extractedUrl.replace("EXTERNAL_LINK:", "");
        		
        		activity.trackEventExternalLinkClick(extractedUrl);
        		
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extractedUrl));
				activity.startActivity(Intent.createChooser(browserIntent, "Select browser"));
				
				return true;	
            }
        	else {    
            	// Any URL containing "mailto" is routed to the email case with the whole URL
            	// lowercased.
            	if (url.contains("mailto")) {
            		return handleArticleLink(currentArticle.new ArticleHtmlLink(ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeEmail, url.toLowerCase(), null));
            	}            	
            	else if (uri.getScheme().equalsIgnoreCase("bramelinTemplate")) {            		
            		String host = uri.getHost();
            		
            		// Pagination applies only when "enable" is "1" and "pages" is above 1. With
            		// enable=1 and pages=4, setPagesCount(4) runs; with pages=1 the article stays
            		// scrolling.
            		if (host.equalsIgnoreCase("enablePagination")) {
            			// pagination
            			int pages = 1;
            			boolean paginationEnabled = false;
            			
            			String paginationEnabledParam = uri.getQueryParameter("enable");       
            			
            			if (paginationEnabledParam != null && paginationEnabledParam.equals("1")) {
            				paginationEnabled = true;
            				
            				Log.d("TEMPLATES", "pagination = " + paginationEnabled + ", " + currentArticle.getTitle());
            				webView.setHorizontalScrollBarEnabled(false);
            			}     
            			
            			String pagesParam = uri.getQueryParameter("pages");
            			
            			if (pagesParam != null) {
            				pages = Integer.parseInt(pagesParam);
            				Log.d("TEMPLATES", "pages count = " + pages + ", " + currentArticle.getTitle());
            			}
            			
            			if (paginationEnabled && pages > 1) {
            				setPagesCount(pages);
            			}
                    } else if (host.equalsIgnoreCase("templateBuilt")) {
                    	Log.d("TEMPLATES", "template built, " + currentArticle.getTitle());                    	
                		showArticle();
                    }
            		
            		return true;
            	} 
            	else if (url.contains(".pdf")) {
            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				activity.startActivity(Intent.createChooser(browserIntent, "Select browser"));
            		
    				return true;	
            	}
            	else {
            		// Every other URL is swallowed, so the article page cannot navigate away.
            		return true;
            	}
            }
        }
    }
    
	/**
	 * Kept so onPause can close a fullscreen view through the same client.
	 */
	private ReaderWebChromeClient mReaderWebChromeClient;
	
	/**
	 * Set by displayContent; the link handlers and position logic read it.
	 */
	private ContentArticle currentArticle;
	
	/**
	 * Screen boxes of hyperlinks, filled asynchronously by the helper; null means not yet found,
	 * and rotate resets it.
	 */
	private ArrayList<Rect> hyperLinkBoxes = null;
	
	private boolean barsShown = true;	
	private Timer hideTimer;	
	private boolean loadedForVideoArticle = false;
	
	/**
	 * Page position as a fraction from 0 to 1, applied once when the page count arrives. For
	 * example, 1 means the last page.
	 */
	private float pagePercentage = 0;
	/**
	 * Vertical position as a fraction of content height, restored in onPageFinished.
	 */
	private float scrollPercentage = 0;
	
	private boolean pagination;
	/**
	 * pagesCount is at least 1, and currentPage runs from 0 to pagesCount - 1.
	 */
	private int pagesCount = 1;
	private int currentPage = 0;
	
	private LinearLayout pagesIndicatorContainer;
	/**
	 * One indicator view per page, rebuilt in setPagesCount and cleared in release.
	 */
	private View[] pagesIndicators;
	/**
	 * Its width sets how much room the page indicators may take.
	 */
	private View mBottomSpace;
	
	private ViewGroup topBar;
	private ViewGroup bottomBar;
	private HtmlBoxesFinderHelper htmlBoxesFinderHelper;
	
	/**
	 * Callback and view of the fullscreen content; mCustomView being non-null means fullscreen is
	 * active.
	 */
	private android.webkit.WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	
	/**
	 * Binds the bars and fullscreen container from the inflated root, wires the font buttons, and
	 * sets up the WebView last.
	 */
	public ArticleDisplay(ContentWebViewBase article_activity, ViewGroup container, int index) {
		super(article_activity, container, index);		
		pagesIndicatorContainer = (LinearLayout)root.findViewById(R.id.pages_indicator_container);
		
		topBar = (ViewGroup)root.findViewById(R.id.top_bar); 
		bottomBar = (ViewGroup)root.findViewById(R.id.bottom_bar);
		mCustomViewContainer = (FrameLayout) root.findViewById(R.id.custom_view_container);		
		
		// Each font button acts only when the size really changes. configChanged saves the reading
		// position before the activity applies the new size, so the reload can restore it.
		bottomBar.findViewById(R.id.bottom_bar_font_small).setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				if (readerLibApplication.webViewFontSize != FontSize.FontSizeSmall) {
					readerLibApplication.webViewFontSize = FontSize.FontSizeSmall;
					
					configChanged();
					
					activity.updateFontSize();
				}	
			}
		});
		
		bottomBar.findViewById(R.id.bottom_bar_font_medium).setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {

				if (readerLibApplication.webViewFontSize != FontSize.FontSizeMedium) {
					readerLibApplication.webViewFontSize = FontSize.FontSizeMedium;
					
					configChanged();
					
					activity.updateFontSize();
				}
			}
		});
		
		bottomBar.findViewById(R.id.bottom_bar_font_large).setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				if (readerLibApplication.webViewFontSize != FontSize.FontSizeLarge) {
					readerLibApplication.webViewFontSize = FontSize.FontSizeLarge;
					
					configChanged();
					
					activity.updateFontSize();
				}
			}
		});
		
		mBottomSpace = bottomBar.findViewById(R.id.bottom_bar_free_space);
		
		if (loadedForVideoArticle) {
			mPageView.setVisibility(View.INVISIBLE);
		}
				
		initWebView();
	}

	/**
	 * Marks only the indicator at currentPage as selected.
	 */
	private void refreshPagesIndicators() {
		if (pagesIndicators != null) {
			for (int i = 0; i < pagesIndicators.length; i++) {
				pagesIndicators[i].setSelected(i == currentPage);
			}
		}
	}
	
	/**
	 * Moves a paginated article to its current page, then shows the WebView and updates the
	 * indicators.
	 */
	private void showArticle() {
		if (pagination && mWebView != null) {
			mWebView.scrollTo(currentPage * width, 0);
		}
		
		showWebView();
		refreshPagesIndicators();
	}
	
	/**
	 * Coming back from the next content sets the fraction to 1, so setPagesCount lands on the last
	 * page; otherwise the article starts at its first page.
	 */
	public void attach(int index, DisplayMetrics metrics, boolean isFromBack) {
		pagePercentage = isFromBack ? 1 : 0;
		attach(index, metrics);
	}

	/**
	 * Stores the current reading position as page or scroll percentage so it can be restored after reloading.
	 */
	public void configChanged() {
		// Template articles are hidden until their template rebuilds and sends "templateBuilt".
		if (currentArticle != null) {				
			if (currentArticle.contentTemplate != null) {
				hideWebView();
			}
			
			if (pagination) {
				// For example, page 2 of 5 gives 2 / 4 = 0.5.
				pagePercentage = (float)currentPage / (pagesCount - 1);
				scrollPercentage = 0;
			} else {
				pagePercentage = 0;
				
				// Scroll offset relative to the WebView top divided by content height; 1000 of
				// 4000 gives 0.25.
				int scrollHeight = mWebView.getScrollY() - mWebView.getTop();
				int contentHeight = mWebView.getContentHeight();					
				scrollPercentage = (float)scrollHeight / contentHeight;
			}
		}
	}

	@Override
	public void displayContent(Content content) {
		// The content is assumed to be an article; the cast fails for any other type.
		currentArticle = (ContentArticle) content;	
		
		// View work runs on the UI thread, while the page view is tracked right away on the
		// calling thread.
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				mTitle.setText(currentArticle.getTitle());
				
				showBars();			
				
				if (mWebView != null) {
					boolean isAd = currentArticle.getContentType() == ContentType.interstitialAdvert; 
					
					mWebView.setVerticalScrollBarEnabled(!isAd);
					mWebView.setHorizontalScrollBarEnabled(true);
					
					// The base URL is the content directory, so relative images and scripts in the
					// HTML load from local files.
					mWebView.loadDataWithBaseURL("file:///" + currentArticle.getDcsm().getContentDirectory(), currentArticle.getContentString(), "text/html", "utf-8", "");
				}
			}
		});
		
		ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
		readerLibApplication.analyticsManager.trackPageViewWithContent(currentArticle);
	}	
	
	public FrameLayout getRoot() {
		return root;
	}

	/**
	 * Asks the helper for "hyperlink" boxes only while none are cached. The result arrives through
	 * the listener, so until then each showBars call asks again.
	 */
	protected void initHyperlinkBoxes() {
		if (hyperLinkBoxes == null) {
			htmlBoxesFinderHelper.setHtmlBoxesFinderHelperListener(new HtmlBoxesFinderHelper.HtmlBoxesFinderHelperListener() {
				@Override
				public void onBoxesDetected(ArrayList<Rect> boxes, String type) {
					hyperLinkBoxes = boxes;
				}
			});
			
			htmlBoxesFinderHelper.findBoxes("hyperlink");
		}
	}
	
	/**
	 * Settings, clients and the box finder are set on the UI thread after the base setup.
	 * JavaScript and file access are needed for the local HTML and its template scripts.
	 */
	protected void initWebView() {
		super.initWebView();
		
        activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				mSettings.setJavaScriptEnabled(true);
				mSettings.setBlockNetworkImage(false);
				mSettings.setAllowFileAccess(true);
				mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				mSettings.setSupportMultipleWindows(false);
				mSettings.setLoadsImagesAutomatically(true);
				
		        mSettings.setLoadWithOverviewMode(true);
		        mSettings.setUseWideViewPort(false);		       
		        
				mSettings.setAppCacheEnabled(true);
		        mSettings.setDatabaseEnabled(true);
		        mSettings.setDomStorageEnabled(true);
		        mSettings.setGeolocationEnabled(true);
		        mSettings.setNeedInitialFocus(false);
		        
		        mSettings.setSupportZoom(false);
		        mSettings.setBuiltInZoomControls(true);
		        
				mReaderWebChromeClient = new ReaderWebChromeClient();
				
				mWebView.setWebChromeClient(mReaderWebChromeClient);
				mWebView.setWebViewClient(new ReaderWebViewClient());	
				
				htmlBoxesFinderHelper = new HtmlBoxesFinderHelper(mWebView);
			}
        });    	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Leaves fullscreen when paused so the custom view and its media don't outlive the screen.
		if (mCustomView != null) {		
			mReaderWebChromeClient.onHideCustomView();
		}
	}
	
	@Override
	public void release() {		
		super.release();
		
		// Cancels a pending bar hide so it can't fire against a released display.
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer.purge();
			hideTimer = null;
		}
		
		// Pagination state and indicators are reset so the next article starts as a single
		// scrolling page.
		pagination = false;
		pagesCount = 1;
		currentPage = 0;
		
		pagesIndicatorContainer.removeAllViews();
		pagesIndicators = null;
	}
	
	@Override
	public void rotate(DisplayMetrics metrics) {
		super.rotate(metrics);
		// Link boxes depend on the layout, so they are found again after rotation.
		hyperLinkBoxes = null;
	}

	/**
	 * During a drag on a paginated article, the page follows the finger only when a page exists in
	 * that direction, and true is returned. Otherwise it snaps back to the current page and
	 * returns false. It always returns false when pagination is off.
	 */
	@Override
	public boolean scrollBy(int dx) {
		if (pagination) {
			if ((dx < 0 && currentPage > 0) || 
				(dx > 0 && currentPage < pagesCount - 1)) {
				mWebView.scrollTo(currentPage * width + dx, 0);
				return true;
			} else {
				mWebView.scrollTo(currentPage * width, 0);
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Turns on pagination and converts any saved fraction into a page: 0.5 with 5 pages gives
	 * (int)(0.5 * 4) = 2. The fraction is cleared so it is used once; at 0 the current page is
	 * kept.
	 */
	public void setPagesCount(int pagesCount) {
		pagination = true;
		this.pagesCount = pagesCount;
		
		if (pagePercentage > 0) {
			currentPage = (int)(pagePercentage * (this.pagesCount - 1)); 
			pagePercentage = 0;
		}
		
		// Indicators share the bottom space minus half a page width, capped by the dimension
		// resource. For example, 1000 - 400 = 600 over 6 pages gives 100, which a 24-pixel cap
		// reduces to 24 with 12-pixel margins.
		int pageIndicatorWidth = (int)((float)(mBottomSpace.getWidth() - width / 2) / this.pagesCount); 
		int pageIndicatorMaxSize = activity.getResources().getDimensionPixelSize(R.dimen.page_indicator_size);
		int pageIndicatorSize = Math.min(pageIndicatorMaxSize, pageIndicatorWidth);
		int pageIndicatorMargin = pageIndicatorSize / 2;
		
		pagesIndicators = new View[this.pagesCount];
		pagesIndicatorContainer.removeAllViews();
		
		for (int i = 0; i < this.pagesCount; i++) {
			View v = new View(activity);
			v.setBackgroundResource(R.drawable.view_page_indicator);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pageIndicatorSize, pageIndicatorSize);
			params.rightMargin = pageIndicatorMargin;
			params.leftMargin = pageIndicatorMargin;
			
			v.setLayoutParams(params);
			
			pagesIndicators[i] = v;			
			pagesIndicatorContainer.addView(v);
		}
	}
	
	/**
	 * Slides the bars back over 300 ms only if they are hidden. Each call cancels the previous
	 * timer and schedules a new 3-second hide, so only the last call's hide runs.
	 */
	public void showBars() {
		initHyperlinkBoxes();
		
		if (barsShown == false) {
			barsShown = true;
			
			topBar.animate()
				.setDuration(300)
				.translationY(0)			
				.start();
			
			bottomBar.animate()
				.setDuration(300)
				.translationY(0)			
				.start();
		}
		
		if (loadedForVideoArticle == false) {
			if (hideTimer != null) {				
				hideTimer.cancel();
				hideTimer.purge();
				hideTimer = null;
			}		
			
			hideTimer = new Timer();
			
			TimerTask taskToHideBars = new TimerTask()
			{
				public void run() {
					// The timer runs on its own thread, so the animation is posted to the UI
					// thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							topBar.animate()
								.setDuration(300)
								.translationY(-topBar.getHeight())			
								.start();
							
							bottomBar.animate()
								.setDuration(300)
								.translationY(bottomBar.getHeight())			
								.start();
							
							barsShown = false;
						}
					});					
				}
			};
			
			hideTimer.schedule(taskToHideBars, 3000);
		}
	}
	
	/**
	 * Direction 1 goes to the next page and -1 to the previous one; at either edge it returns
	 * false and nothing moves. Any other value keeps the page but still animates back to it and
	 * returns true.
	 */
	@Override
	public boolean showPage(int pageDirection) {
		if (pagination == false) {
			return false;
		} else if (pageDirection == 1) {
			if (currentPage == pagesCount - 1) {
				return false;
			} else {
				currentPage++;
			}
		} else if (pageDirection == -1) {
			if (currentPage == 0) {
				return false;
			} else {
				currentPage--;
			}
		}
		
		final int start = mWebView.getScrollX();		
		final int end = currentPage * width;
		final int delta = end - start;
		
		CountDownTimer animationCounter = new CountDownTimer(250, 10) {			
			@Override
			public void onTick(long millisUntilFinished) {
				// Linear 250 ms slide: with start 0, end 800 and 125 ms left, the scroll is 800 -
				// 800 * 125 / 250 = 400.
				int scroll = (int)((end - delta * millisUntilFinished / 250));
				mWebView.scrollTo(scroll, 0);
			}
			
			@Override
			public void onFinish() {
				// Finishes exactly on the page boundary, since ticks can stop short of it.
				mWebView.scrollTo(end, 0);
				refreshPagesIndicators();
			}
		};
		
		animationCounter.start();		
		
		return true;
	}
	
	/**
	 * Applies the chosen size to the article and loads it again with this display as the target.
	 * The saved fraction then restores the position.
	 */
	public void updateFontSize() {
		if (currentArticle != null) {
			currentArticle.FontSize(readerLibApplication.webViewFontSize);
			loading = currentArticle;		
			
			currentArticle.startLoadingWithDisplayTarget(this, false, 0);
		}
	}
}
