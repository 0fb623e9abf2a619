package com.bramelin.reader.lib.model;

import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.FeedJsonParser;
import com.bramelin.reader.lib.repository.FeedParser;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A feed: the root feed (issue list), an issue (articles, print pages, PDF pages) or a folder.
 * The JSON is downloaded, cached to getLocalFilePath and parsed by FeedJsonParser (FeedParser for
 * Atom XML). "WithPaidOnly" lists hold every child, "_AvailableOnly" lists those the user may open.
 */
public class ContentFeed extends Content implements IContent {

	/**
	 * Values of the issue's "IssueType": 0 regular (pages and text), 1 pages only, 2 text only.
	 */
	public enum IssueType { regular, pageOnly, textOnly }

	/**
	 * Publication group of the root feed (drawer / tab bar group). Empty or invalid colour
	 * strings give the default colours.
	 */
	public class PublicationGroup {
		public String groupId, title, description, colorString, selectedBgColor, selectedFontColor, unSelectedFontColor;
		public Boolean manageable = false, expandable = false, expandOnStart = false;
		public int type;
		public int sortOrder;

		public int color() { return parse(colorString, Util.getBackgroundGroupColor(false)); }
		public int selectedBgColor() { return parse(selectedBgColor, Util.getBackgroundGroupColor(true)); }
		public int selectedFontColor() { return parse(selectedFontColor, Util.getTextGroupColor(true)); }
		public int unSelectedFontColor() { return parse(unSelectedFontColor, Util.getTextGroupColor(false)); }

		private int parse(String s, int fallback) {
			try {
				return TextUtils.isEmpty(s) ? fallback : Color.parseColor(s);
			} catch (Exception e) {
				return fallback;
			}
		}
	}

	/** Parse only while set; set again on every new download, cleared by the parsers. */
	public boolean needsParsing = true;

	public ArrayList<String> paidOnlyItemUrls, previewOnlyItemUrls;
	public ArrayList<ContentArticle> multimediaItems;
	public ContentArticle Upsell_GooglePlay;
	public ContentListTemplate contentListTemplate;
	public ContentCssStyleSheet contentCssStyleSheet;

	protected ArrayList<IContent> atomArrayWithPaidOnly = new ArrayList<IContent>();
	private final ArrayList<IContent> atomArrayAvailableOnly = new ArrayList<IContent>();
	private final ArrayList<IContent> atomArrayAllWithoutInterstitials = new ArrayList<IContent>();
	private final ArrayList<ContentImagePage> issuePagesWithPaidOnly = new ArrayList<ContentImagePage>();
	private final ArrayList<ContentImagePage> issuePagesAvailableOnly = new ArrayList<ContentImagePage>();
	private final ArrayList<ContentPDF> issuePDFPagesWithPaidOnly = new ArrayList<ContentPDF>();
	private final ArrayList<ContentPDF> issuePDFPagesAvailableOnly = new ArrayList<ContentPDF>();
	private final ArrayList<PublicationGroup> publicationGroups = new ArrayList<PublicationGroup>();

	private DownloadedContentSetManager issueDcsm;
	private boolean printPagesAvailable, hideContentsPage, disableSwipingTemplate;
	private boolean cacheIssueManagerDownloaded, dialogIsShown;
	private String templateJSONString;

	public ContentFeed(DownloadedContentSetManager dcsm, String url) {
		super(dcsm, url);
		contentType = ContentType.feed;
		childItemsToDownload = new ArrayList<IContent>();
	}

	// ---- loading

	@Override
	protected void Download() {
		super.Download();
		// A preview feed is asked for with preview=1; it is cached under its own file name.
		String u = loadForPreview() ? url + (url.contains("?") ? "&" : "?") + "preview=1" : url;
		new HttpConnection(downloadHandler, this).get(u);
	}

	/**
	 * True when the issue's own set is in preview mode (a paid issue not bought yet).
	 */
	public boolean loadForPreview() {
		return issueDcsm != null && issueDcsm.isInPreviewMode();
	}

	@Override
	public void connectionDidError(Message msg) {
		getReaderLibApplication().contentDownloadComplete(this);
		if (isErrorMessageShown()) {
			sendContentLoadedNotification();
		} else {
			super.connectionDidError(msg);
			if (getReaderLibApplication().getCurrentActivity() != null)
				showFailedDownloadMessage();
		}
	}

	/**
	 * Stores the downloaded feed and parses it again from the local file.
	 */
	@Override
	public void connectionDidSucceed(Message msg) {
		getReaderLibApplication().contentDownloadComplete(this);
		File dir = new File(getLocalDirPath());
		if (!dir.exists())
			dir.mkdirs();
		saveStringToFile((String) msg.obj, getLocalFilePath());
		needsParsing = true;
		try {
			readCachedContent();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			sendContentErrorNotification(e);
		}
	}

	/**
	 * Parses the cached file (if not parsed yet) and notifies once nothing queued is pending. A
	 * missing file throws, so that the caller queues a download.
	 */
	@Override
	public void readCachedContent() throws FileNotFoundException {
		addObjectToQueue(this);
		try {
			String text = getLocalFileContentString(getLocalFilePath());
			if (text.trim().startsWith("<"))
				new FeedParser().Parse(this, text);
			else
				startParsingJsonTweets(text);
		} catch (FileNotFoundException e) {
			removeContentFromQueue(this);
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "Error read_cached_content: " + e.getMessage());
		}
		removeContentFromQueue(this);
		if (getSizeQueue() == 0)
			sendContentLoadedNotification();
	}

	public void startParsingJsonTweets(String json) {
		synchronized (this) {
			addObjectToQueue(this);
			new FeedJsonParser(this, json).run(true);
			removeHeadFromQueue();
		}
	}

	/**
	 * Called for the style sheet and list template queued while parsing.
	 */
	@Override
	public void onContentLoaded(IContent loaded) {
		removeContentFromQueue(loaded);
		if (getSizeQueue() == 0)
			sendContentLoadedNotification();
	}

	/**
	 * A failed style sheet or template must not block the feed: it goes on without it.
	 */
	@Override
	public void onDownloadError(IContent failed, Exception e) {
		super.onDownloadError(failed, e);
		onContentLoaded(failed);
	}

	@Override
	public String getLocalFilePath() {
		if (localFilePath == null || localFilePath.endsWith("_preview") != loadForPreview())
			localFilePath = dcsm.getFeedFilename(url) + (loadForPreview() ? "_preview" : "");
		return localFilePath;
	}

	/**
	 * Loads the stored download stamp, as needsDownload does lazily.
	 */
	@Override
	public void syncContentObjectWithDatabase() {
		if (downloaded == null)
			downloaded = dcsm.getDownloadedEntryStatusForContent(this);
	}

	// ---- children

	public ArrayList<IContent> getAtomArrayWithPaidOnly() { return atomArrayWithPaidOnly; }
	public ArrayList<IContent> getAtomArray_AvailableOnly() { return atomArrayAvailableOnly; }
	public ArrayList<IContent> getAtomArrayAllWithoutInterstitials() { return atomArrayAllWithoutInterstitials; }
	public ArrayList<ContentImagePage> getIssuePagesArrayWithPaidOnly() { return issuePagesWithPaidOnly; }
	public ArrayList<ContentImagePage> getIssuePagesArray_AvailableOnly() { return issuePagesAvailableOnly; }
	public ArrayList<ContentPDF> getIssuePDFPagesArrayWithPaidOnly() { return issuePDFPagesWithPaidOnly; }
	public ArrayList<ContentPDF> getIssuePDFPagesArray_AvailableOnly() { return issuePDFPagesAvailableOnly; }
	public ArrayList<PublicationGroup> getPublicationGroups() { return publicationGroups; }

	/**
	 * Takes a copy, so later changes of the given list (e.g. the parent's) do not show here.
	 */
	public void setAtomArrayWithPaidOnly(ArrayList<IContent> list) {
		atomArrayWithPaidOnly = new ArrayList<IContent>(list);
	}

	public void recordChild(IContent child) {
		if (!atomArrayWithPaidOnly.contains(child))
			atomArrayWithPaidOnly.add(child);
	}

	public void recordImageChild(ContentImagePage page) {
		if (!issuePagesWithPaidOnly.contains(page))
			issuePagesWithPaidOnly.add(page);
	}

	public void recordPDFChild(ContentPDF pdf) {
		if (!issuePDFPagesWithPaidOnly.contains(pdf))
			issuePDFPagesWithPaidOnly.add(pdf);
	}

	/**
	 * Rebuilds the available lists from the complete ones, leaving out locked items, and the list
	 * without interstitial adverts.
	 */
	public void fillFreeContentArrays() {
		atomArrayAvailableOnly.clear();
		atomArrayAllWithoutInterstitials.clear();
		for (IContent c : atomArrayWithPaidOnly) {
			if (!c.isLocked())
				atomArrayAvailableOnly.add(c);
			if (c.getContentType() != ContentType.interstitialAdvert)
				atomArrayAllWithoutInterstitials.add(c);
		}
		issuePagesAvailableOnly.clear();
		for (ContentImagePage p : issuePagesWithPaidOnly)
			if (!p.isLocked())
				issuePagesAvailableOnly.add(p);
		issuePDFPagesAvailableOnly.clear();
		for (ContentPDF p : issuePDFPagesWithPaidOnly)
			if (!p.isLocked())
				issuePDFPagesAvailableOnly.add(p);
	}

	@Override
	public Content getFirstChild() {
		return atomArrayAvailableOnly.isEmpty() ? null : (Content) atomArrayAvailableOnly.get(0);
	}

	@Override
	public Content getLastChild() {
		return atomArrayAvailableOnly.isEmpty() ? null : (Content) atomArrayAvailableOnly.get(atomArrayAvailableOnly.size() - 1);
	}

	public int indexOf(Content c) {
		return atomArrayAvailableOnly.indexOf(c);
	}

	public Content getNextToContent(Content c) {
		// A content that is not a child gets the first child: the root feed is its own enclosing feed,
		// so AdjacentContentFinder's climb past the last issue ends there on the first issue.
		int i = indexOf(c);
		return i + 1 >= atomArrayAvailableOnly.size() ? null : (Content) atomArrayAvailableOnly.get(i + 1);
	}

	public Content getPrevToContent(Content c) {
		int i = indexOf(c);
		return i <= 0 ? null : (Content) atomArrayAvailableOnly.get(i - 1);
	}

	// ---- print pages and PDF pages

	public boolean isPrintPagesAvailable() {
		return printPagesAvailable || !issuePagesWithPaidOnly.isEmpty() || !issuePDFPagesWithPaidOnly.isEmpty();
	}

	public void setIsPrintPagesAvailable(boolean available) { printPagesAvailable = available; }

	public int numberOfPages() { return issuePagesAvailableOnly.size(); }
	public int numberOfPDFPages() { return issuePDFPagesAvailableOnly.size(); }

	public ContentImagePage contentImageForPage(int index) {
		return index >= 0 && index < issuePagesAvailableOnly.size() ? issuePagesAvailableOnly.get(index) : null;
	}

	public ContentPDF contentPDFForPage(int index) {
		return index >= 0 && index < issuePDFPagesAvailableOnly.size() ? issuePDFPagesAvailableOnly.get(index) : null;
	}

	public ContentImagePage contentImageForURL(String pageUrl) {
		for (ContentImagePage p : issuePagesWithPaidOnly)
			if (p.getUrl() != null && p.getUrl().equals(pageUrl))
				return p;
		return null;
	}

	/**
	 * Analytics path of a print page, e.g. "/January 2024/Print pages/1".
	 */
	public String printPagePathWithContent(ContentImagePage page) {
		return "/" + getTitle() + "/Print pages/" + (page == null ? "" : page.getTitle());
	}

	public String printPDFPagePathWithContent(ContentPDF pdf) {
		return "/" + getTitle() + "/Print pages/" + (pdf == null ? "" : pdf.getTitle());
	}

	// ---- issue: type, access, products

	public IssueType getIssueType() {
		switch (getExtraData().optInt("issueType", 0)) {
			case 1: return IssueType.pageOnly;
			case 2: return IssueType.textOnly;
			default: return IssueType.regular;
		}
	}

	public boolean isRegularIssue() { return getIssueType() == IssueType.regular; }
	public boolean isPageOnlyIssue() { return getIssueType() == IssueType.pageOnly; }
	public boolean isTextOnlyIssue() { return getIssueType() == IssueType.textOnly; }

	/**
	 * The ids of AndroidProductId, separated by ';' or ','. Empty when the issue has none.
	 */
	public ArrayList<String> getIssueProducts() {
		ArrayList<String> products = new ArrayList<String>();
		if (product != null)
			for (String p : product.split("[;,]"))
				if (p.trim().length() > 0)
					products.add(p.trim());
		return products;
	}

	public String getSingleIssueProductId() {
		for (String p : getIssueProducts())
			if (BillingService.isSingleIssueProductId(p)) return p;
		return null;
	}

	public String get1MonthSubProductId() {
		for (String p : getIssueProducts())
			if (BillingService.is1monthSubscriptionProductId(p)) return p;
		return null;
	}

	public String get1YearSubProductId() {
		for (String p : getIssueProducts())
			if (BillingService.is1yearSubscriptionProductId(p)) return p;
		return null;
	}

	/**
	 * An issue is free when it sells no product (AndroidProductId empty).
	 */
	public boolean isIssueFree() {
		return getIssueProducts().isEmpty();
	}

	public boolean hasNoPermissions() {
		return TextUtils.isEmpty(getRequiredPermissions());
	}

	/**
	 * True when the issue needs no permission or the user holds one of its permissions.
	 */
	public boolean isIssueAccessibleForCurrentUser() {
		return !Util.checkPermissionOnIssueList(SharedPreferencesManager.getSharedInstance().getUserPermissions(),
				Collections.<IContent>singletonList(this)).isEmpty();
	}

	// ---- the issue's own content set

	public DownloadedContentSetManager getIssueDcsm() { return issueDcsm; }
	public void setIssueDcsm(DownloadedContentSetManager issueDcsm) { this.issueDcsm = issueDcsm; }

	/**
	 * Drops the cached objects of this issue, or of every issue of this feed; they are parsed
	 * again on the next load.
	 */
	public void removeIssueContents() {
		if (contentType == ContentType.issue) {
			if (issueDcsm != null && issueDcsm != dcsm)
				issueDcsm.removeContents();
			cacheIssueManagerDownloaded = false;
			needsParsing = true;
		} else {
			for (IContent c : new ArrayList<IContent>(atomArrayWithPaidOnly))
				if (c instanceof ContentFeed && c != this)
					((ContentFeed) c).removeIssueContents();
		}
	}

	public void clearEntriesStatus() {
		getDcsm().clearEntriesStatus();
		downloaded = "";
	}

	public boolean isCacheIssueManagerDownloaded() { return cacheIssueManagerDownloaded; }
	public void setCacheIssueManagerDownloaded(boolean downloaded) { cacheIssueManagerDownloaded = downloaded; }
	public boolean isDialogIsShown() { return dialogIsShown; }
	public void setDialogIsShown(boolean shown) { dialogIsShown = shown; }

	// ---- presentation

	public boolean isHideContentsPage() { return hideContentsPage; }
	public void setHideContentsPage(boolean hide) { hideContentsPage = hide; }
	public boolean isDisableSwipingTemplate() { return disableSwipingTemplate; }
	public void setDisableSwipingTemplate(boolean disable) { disableSwipingTemplate = disable; }

	/**
	 * Keeps the list template's data (JSON text) handed to ZG.ListTemplate.loadData.
	 */
	public void loadDataJson(String json) {
		templateJSONString = TextUtils.isEmpty(json) || "null".equals(json) ? null : json;
	}

	public String getTemplateJSONString() { return templateJSONString; }

	/**
	 * Image tiles of the children that the list template has asked for (FeedDisplay gives them a
	 * tileId), so that the cache manager can fetch them.
	 */
	public ArrayList<ContentImageTile> getTemplateImageTiles() {
		ArrayList<ContentImageTile> tiles = new ArrayList<ContentImageTile>();
		for (IContent c : new ArrayList<IContent>(atomArrayAllWithoutInterstitials)) {
			ContentImage img = c.getContentImage();
			if (img != null)
				for (ContentImageTile t : img.childImages)
					if (t.tileId != null)
						tiles.add(t);
		}
		return tiles;
	}

	@Override
	public HashMap<String, Object> mapRepresentation() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> image = new HashMap<String, Object>();
		image.put("src", Util.safeString(imageUrl));
		map.put("type", Util.safeString(contentTypeString));
		map.put("id", Util.safeString(getID()));
		map.put("link", Util.safeString(url));
		map.put("title", Util.safeString(title));
		map.put("summary", Util.safeString(summary));
		map.put("published", Util.safeString(publishDate));
		map.put("image", image);
		map.put("issueType", getIssueType().ordinal());
		map.put("products", getIssueProducts());
		map.put("associatedTags", getAssociatedTags());
		return map;
	}
}
