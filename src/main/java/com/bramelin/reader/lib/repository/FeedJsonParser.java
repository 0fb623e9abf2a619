/*
 * Parses a JSON feed payload into the app's content model and records the resulting objects on the
 * feed passed to the constructor. The payload takes one of two shapes. A root listing carries an
 * Issues array plus groups, tag groups, advert groups and tag issues. A single feed carries a
 * Template, style sheets, a Toc tree and PrintPages. run picks the parse path from the constructor
 * used and the needsParsing flag; each path clears the target's lists, fills them through the
 * save* helpers, then calls fillFreeContentArrays, marks the feed downloaded and clears
 * needsParsing. Child objects come from the feed's issue DownloadedContentSetManager by URL or Id,
 * and children are sorted by SortOrder before they are saved.
 */
package com.bramelin.reader.lib.repository;

import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentCssStyleSheet;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentListTemplate;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.GroupTag;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Tag;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one target feed and the raw JSON text for it. The constructor used decides
 * which target field is set and which parse path run takes.
 */
public class FeedJsonParser
{
	public static final String TAG = "FeedJsonParser";

	/**
	 * Key for a print page's title, for advert definition names and for the issue title in the
	 * root listing.
	 */
	public static final String NAME = "Name";

	private static final String DEVICE_CSS_STYLE = "DeviceCssStyle";
	private static final String ISSUE_CSS_URL = "IssueCssUrl";
	private static final String MULTIMEDIA = "Multimedia";
	private static final String AUTO_PLAY = "Autoplay";
	private static final String VISIBLE = "Visible";
	private static final String CONTENT_TYPE = "ContentType";
	private static final String CONTENT_URL = "ContentUrl";
	private static final String TYPE = "Type";
	private static final String HEIGHT = "Height";
	private static final String WIDTH = "Width";
	private static final String URL = "Url";
	private static final String TEASER = "Teaser";
	private static final String LEFT = "Left";
	private static final String TOP = "Top";
	private static final String RIGHT = "Right";
	private static final String BOTTOM = "Bottom";
	private static final String IMAGE_HEIGHT = "ImageHeight";
	private static final String IMAGE_WIDTH = "ImageWidth";
	private static final String HIDE_CONTENTS_PAGE = "HideContentsPage";
	private static final String SERVING_PDF_URL = "ServingPdfUrl";
	private static final String PDF_URL = "PdfUrl";
	private static final String IMAGE_URL = "ImageUrl";
	private static final String PUBLISH_DATE = "PublishDate";
	private static final String TITLE = "Title";
	private static final String ID = "Id";
	private static final String DESCRIPTION = "Description";
	private static final String DESC = "Desc";
	private static final String TAG_ID = "TagId";
	private static final String TAG_NAME = "TagName";
	private static final String UPDATE = "Updated";
	private static final String PARENT_ID = "ParentId";
	private static final String UNSELECTED_FONT_COLOR = "UnSelectedFontColor";
	private static final String SELECTED_FONT_COLOR = "SelectedFontColor";
	private static final String SELECTED_BG_COLOR = "SelectedBgColor";
	private static final String MANAGEABLE = "Manageable";
	private static final String EXPANDABLE = "Expandable";
	private static final String EXPAND_ON_START = "ExpandOnStart";
	private static final String SORT_ORDER = "SortOrder";
	private static final String COLOR = "Color";
	private static final String TAG_COLOR = "TagColor";
	private static final String TAG_COMPULSORY = "Compulsory";
	private static final String TAG_GROUP_COLOR = "GroupColor";
	private static final String TAG_GROUP_ID = "GroupId";
	private static final String TAG_GROUP_NAME = "GroupName";
	private static final String TAG_PARENT_ID = "ParentId";
	private static final String BOXES = "Boxes";
	private static final String TEMPLATE = "Template";
	private static final String TEMPLATE_DATA = "TemplateData";
	private static final String DESABLE_SWIPING_TEMPLATE = "DisableSwipingTemplate";
	private static final String TEMPLATE_CONFIG_PARAMETERS = "TemplateConfigParameters";
	private static final String ADVERT_GROUP_DEFINITIONS = "AdvertGroupDefinitions";
	private static final String BLOCK_SWIPE_FROM_TEMPLATE = "BlockSwipeFromTemplate";
	private static final String INDEX_PAGE_TEMPLATE = "IndexPageTemplate";
	private static final String GROUPS = "Groups";
	private static final String ASSOCIATED_TAGS = "AssociatedTags";
	private static final String ISSUE_TYPE = "IssueType";
	private static final String USE_PDF_PRINT_PAGES = "UsePdfPrintPages";
	private static final String REQUIRED_PERMISSIONS = "RequiredPermissions";
	private static final String ORIGINAL_SOURCE_ISSUE_ID = "OriginalSourceIssueId";
	private static final String ORIGINAL_SOURCE_ISSUE_NAME = "OriginalSourceIssueName";
	private static final String IS_TEST_DEVICE = "IsTestDevice";
	private static final String ANDROID_PRODUCT_ID = "AndroidProductId";
	private static final String ISSUE_ID = "IssueId";
	private static final String ADVERT_DEFINITIONS = "AdvertDefinitions";
	private static final String ISSUES = "Issues";
	private static final String TAG_GROUPS = "TagGroups";
	private static final String TAG_ISSUES = "TagIssues";
	private static final String TOC = "Toc";
	private static final String CONTAINER_NAME = "ContainerName";
	/**
	 * Lower-case key written into an image box's extra data. It is not read from the payload.
	 */
	private static final String ARTICLE_URL = "articleUrl";
	private static final String TAGS = "Tags";
	private static final String LATEST_ISSUE = "LatestIssue";
	private static final String PRINT_PAGES = "PrintPages";
	private static final String CHILDREN = "Children";
	/**
	 * Key for the extra URL on a box: the video file for Video boxes and the linked article for
	 * Image boxes.
	 */
	private static final String AdditionalUrl = "AdditionalUrl";

	/**
	 * Five slots, filled by getUri in this order: VarsBase.domain, the literal "Content", the
	 * content kind, VarsBase.container and the item Id.
	 */
	private static final String URI_PATTERN = "http://%s/%s/%s/%s/%s";
	private static final String PARENT_URL = "ParentUrl";
	private static final String LINKS = "Links";
	/**
	 * Values of currentFeed. Only CONTENT_FEED and CONTENT_TAG_FEED are dispatched on in run; the
	 * my-tags target is reached through run(false).
	 */
	private static final int CONTENT_FEED = 0;
	private static final int CONTENT_TAG_FEED = 1;
	private static final int CONTENT_MY_TAGS_FEED = 2;

	/**
	 * Only the target chosen by the constructor is non-null; the other two stay null for the life
	 * of the instance.
	 */
	private ContentFeed contentFeed = null;
	private ContentMyTagFeed contentMyTagFeed = null;
	private ContentTagFeed contentTagFeed = null;
	private String contentToParse = "";
	/**
	 * Set by each constructor and read only by run to pick between parseFeed and parseTagFeed.
	 */
	private int currentFeed = 0;

	public FeedJsonParser(ContentFeed contentFeed, String contentToParse)
	{
		this.contentFeed = contentFeed;
		this.contentToParse = contentToParse;
		currentFeed = CONTENT_FEED;
	}

	public FeedJsonParser(ContentMyTagFeed contentMyTagFeed, String contentToParse)
	{
		this.contentMyTagFeed = contentMyTagFeed;
		this.contentToParse = contentToParse;
		currentFeed = CONTENT_MY_TAGS_FEED;
	}

	public FeedJsonParser(ContentTagFeed contentTagFeed, String contentToParse)
	{
		this.contentTagFeed = contentTagFeed;
		this.contentToParse = contentToParse;
		currentFeed = CONTENT_TAG_FEED;
	}

	/**
	 * Empties the download list, the upsell article, the preview URL list and the lists the parse
	 * fills, before those lists are filled again. parseFeed, parseTagFeed, run and each nested
	 * folder and toc index call this on their target first.
	 */
	private void clearArrays(ContentFeed fd)
	{
		fd.childItemsToDownload = new ArrayList<>();
		fd.Upsell_GooglePlay = null;
		fd.previewOnlyItemUrls = null;
		fd.getAtomArray_AvailableOnly().clear();
		fd.getIssuePagesArray_AvailableOnly().clear();
		fd.getAtomArrayWithPaidOnly().clear();
		fd.getIssuePagesArrayWithPaidOnly().clear();
		fd.getPublicationGroups().clear();
		fd.getAtomArrayAllWithoutInterstitials().clear();
	}

	private String getContentUrl(JSONObject obj_json)
	{
		String url = obj_json.optString(CONTENT_URL);
		String id = obj_json.optString(ID);
		String ret = "";

		if (url == null || url.isEmpty() || url == "null")
		{
			ret = getUri(id, ContentType.article);
		}
		else
		{
			ret = url;
		}
		return ret;
	}

	/**
	 * Writes into the item's existing extra data object and returns that same object. issueType is
	 * 0 when IssueType is absent, because optInt defaults to 0. The advert-groups entry is reset
	 * to an empty string.
	 */
	private JSONObject getExtraData(ContentFeed item, JSONObject obj_json) throws JSONException
	{
		Integer issueType = obj_json.optInt(ISSUE_TYPE);
		JSONObject extraData = item.getExtraData();

		if (issueType != null)
		{
			extraData.put("issueType", issueType);
			extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
		}
		return extraData;
	}

	/**
	 * Returns "" for a null object. When GroupColor is missing, empty, or the text "null", it
	 * returns "#000000". Otherwise it returns the value as given.
	 */
	private String getGroupColor(JSONObject obj_json)
	{
		if (obj_json != null)
		{
			String color = obj_json.optString(TAG_GROUP_COLOR);
			if (!TextUtils.isEmpty(color) && !color.equals("null"))
				return color;
			else
				return "#000000";
		}

		return "";
	}

	/**
	 * Joins the Groups array with semicolons, so ["news","sport","arts"] gives "news;sport;arts".
	 * A missing or empty array gives "".
	 */
	private String getGroups(JSONObject obj_json) throws JSONException
	{
		String groups = "";
		JSONArray cGroups = obj_json.optJSONArray(GROUPS);
		if (cGroups != null && cGroups.length() > 0)
		{
			groups = cGroups.getString(0);
			for (int i = 1; i < cGroups.length(); i++)
			{
				groups = groups + ";" + cGroups.getString(i);
			}
		}
		return groups;
	}

	/**
	 * Turns an empty or absent ImageUrl into "". Callers always get a string, never null.
	 */
	private String getImageUrl(JSONObject obj_json)
	{
		String url = obj_json.optString(IMAGE_URL);
		String ret = "";

		if (url != null && !url.isEmpty() && url != "null")
		{
			ret = url;
		}
		return ret;
	}

	/**
	 * Same rule as getGroupColor, applied to TagColor: black for an empty or "null" value, and ""
	 * for a null object.
	 */
	private String getTagColor(JSONObject obj_json)
	{
		if (obj_json != null)
		{

			String color = obj_json.optString(TAG_COLOR);
			if (!TextUtils.isEmpty(color) && !color.equals("null"))
				return color;
			else
				return "#000000";

		}

		return "";
	}

	// fill uri to full link
	private String getUri(String id, ContentType type)
	{
		// Only the feed and article kinds have a URI shape. Any other ContentType returns null.
		switch (type)
		{
			case feed:
				return String.format(URI_PATTERN, VarsBase.domain,
						"Content", "Feed", VarsBase.container, id);
			case article:
				return String.format(URI_PATTERN, VarsBase.domain,
						"Content", "Article", VarsBase.container, id);
			default:
				return null;
		}
	}

	/**
	 * Builds one advert group from an AdvertGroupDefinitions entry. The entry's Id names the
	 * group; each definition becomes a ContentImage keyed by its ImageUrl and is added to the
	 * group's adverts. The group is returned only when AdvertDefinitions has at least one element,
	 * so an empty array yields null and the caller drops it. On a JSONException the error is
	 * logged and null is returned, though adverts already appended to that group object stay in
	 * it.
	 */
	private ContentAdvertGroup saveAdvertGroupDefinitions(ContentFeed feed,
			JSONObject jo)
	{

		if (jo != null)
		{

			try
			{
				String groupName = jo.getString(ID);
				ContentAdvertGroup cag = feed.getDcsm().GetContentAdvertGroup(groupName);

				JSONArray definitions = jo.getJSONArray(ADVERT_DEFINITIONS);
				if (definitions != null && definitions.length() > 0)
				{
					for (int i = 0; i < definitions.length(); i++)
					{
						JSONObject d_obj = definitions.getJSONObject(i);
						String url = getImageUrl(d_obj);
						ContentImage cii = feed.getDcsm().getContentImage(url);

						cii.setTitle(d_obj.getString(NAME));

						// Type 0 marks an interstitial and 1 a banner. Any other value leaves the
						// image's content type as it was.
						switch (d_obj.getInt(TYPE))
						{
							case 0:
								cii.setContentType(ContentType.interstitialAdvert);
								break;
							case 1:
							{
								cii.setContentType(ContentType.bannerAdvert);
								break;
							}
						}

						cii.setImageHeight(d_obj.getInt(HEIGHT));
						cii.setImageWidth(d_obj.getInt(WIDTH));
						// The Updated stamp comes from the group object, not from the definition,
						// so every advert in a group shares it.
						cii.setUpdated(jo.getString(UPDATE));
						cii.getExtraData().put(Content.EXTRA_DATA_LINK_MAP,
								d_obj.getJSONArray(LINKS));

						cag.adverts.add(cii);
					}
					return cag;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				Log.d(TAG, "Error: " + e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Turns one box on a print page into a content object and attaches it, with its rectangle, to
	 * the image page or PDF that owns the page. The Type string picks the kind of object, ignoring
	 * case. An unknown type, or a type whose VarsBase feature flag is off, leaves ic null, and
	 * then the box is skipped.
	 */
	private void saveBoxs(ContentFeed params, JSONObject box, IContent parent,
			IContent pdfSet) throws JSONException
	{
		String type = box.optString(TYPE);
		String contentUrl = box.optString(URL);
		Content ic = null;

		DownloadedContentSetManager dcsm = params.getIssueDcsm();

		if (type.equalsIgnoreCase("Article"))
		{
			ic = dcsm.getContentArticle(contentUrl);
		}
		else if (type.equalsIgnoreCase("Telephone"))
		{
			ic = dcsm.getContentExternalTel(contentUrl);
		}
		else if (type.equalsIgnoreCase("Url"))
		{
			ic = dcsm.getContentExternalUrl(contentUrl);
		}
		else if (type.equalsIgnoreCase("Email"))
		{
			ic = dcsm.getContentExternalEmail(contentUrl);
		}
		else if (type.equalsIgnoreCase("PrintPage"))
		{
			ic = dcsm.getContentImagePage(contentUrl);
		}
		else if (type.equalsIgnoreCase("Folder"))
		{
			ic = dcsm.getContentFeed(contentUrl);
		}
		else if (type.equalsIgnoreCase("Audio") && VarsBase.enableAudio)
		{
			ic = dcsm.getContentExternalAudio(contentUrl);
		}
		else if (type.equalsIgnoreCase("Video"))
		{
			// For video, AdditionalUrl decides the source. A value ending in ".mp4" is used as the
			// video when enableMp4Video is on. A value ending in ".gif" produces nothing. Any
			// other value uses the box Url as a web video when enableWebVideo is on.
			String video_addit_url = box.optString("AdditionalUrl");

			if (video_addit_url != null && video_addit_url.endsWith(".mp4"))
			{
				if (VarsBase.enableMp4Video)
					ic = dcsm.getContentExternalVideo(video_addit_url);
			}
			else if ((video_addit_url == null || !video_addit_url.endsWith(".gif")) && VarsBase.enableWebVideo)
			{
				ic = dcsm.getContentExternalVideo(contentUrl);
			}
		}
		else if (type.equalsIgnoreCase("Image") && VarsBase.enableGallery)
		{
			// Image boxes remember the linked article URL under articleUrl in their extra data;
			// the value is "" when AdditionalUrl is absent.
			String articleUrl = box.optString(AdditionalUrl);
			articleUrl = articleUrl == null ? "" : articleUrl;

			ic = dcsm.getContentImage(contentUrl);
			JSONObject extraData = ic.getExtraData();
			extraData.put(ARTICLE_URL, articleUrl);
			ic.setExtraData(extraData);
		}

		if (ic != null)
		{
			int autoplay = 0;
			int visible = 0;

			// Autoplay and Visible become 1 only for "true" in any case. A missing key gives "",
			// which parses as false, so the flag is 0.
			if (box.optString(AUTO_PLAY) != null)
			{
				autoplay = (Boolean.parseBoolean(box.optString(AUTO_PLAY)) == true) ? 1 : 0;
			}

			if (box.optString(VISIBLE) != null)
			{
				visible = (Boolean.parseBoolean(box.optString(VISIBLE)) == true) ? 1 : 0;
			}

			// A title already on the object is kept. The box Title fills it only when it is empty.
			if (ic.getTitle() == null || ic.getTitle().length() == 0)
			{
				if (box.optString(TITLE) != null)
				{
					ic.setTitle(box.optString(TITLE));
				}
			}

			// Sync runs after the title is settled and before the box is recorded on its page.
			ic.syncContentObjectWithDatabase();

			Rect coords = new Rect(box.optInt(LEFT), box.optInt(TOP),
					box.getInt(RIGHT), box.optInt(BOTTOM));
			// savePrintPage passes exactly one of parent and pdfSet as non-null, so each box is
			// recorded once, either on an image page or on a PDF page.
			if (parent != null)
				((ContentImagePage) parent).recordBoxChild(ic, parent.getDcsm(), coords, visible, autoplay);

			if (pdfSet != null)
				((ContentPDF) pdfSet).recordBoxChild(ic, pdfSet.getDcsm(), coords, visible, autoplay);
		}
	}

	/**
	 * Registers the issue style sheet named by IssueCssUrl. It goes on the download list and the
	 * load queue, becomes the feed's contentCssStyleSheet, and starts loading with the feed as its
	 * display target. An empty or absent URL does nothing.
	 */
	private void saveCSSStyle(ContentFeed fd, JSONObject obj_json)
	{
		String url = obj_json.optString(ISSUE_CSS_URL);

		if (url != null && !url.isEmpty() && url != "null")
		{
			DownloadedContentSetManager dcsm = fd.getIssueDcsm();

			ContentCssStyleSheet ics = dcsm.getContentCssStyleSheet(url);
			ics.setUpdated(obj_json.optString(UPDATE));

			ics.initLocalFilePath("");
			fd.childItemsToDownload.add(ics);
			fd.addObjectToQueue(ics);

			fd.contentCssStyleSheet = ics;

			ics.startLoadingWithDisplayTarget(fd, false, 0);
		}
	}

	/**
	 * Walks one Toc node into the feed. An issue node is flattened: its children are saved
	 * straight into fd. A feed node becomes a folder fd records as a child; its children go into
	 * that folder, which is then finalized the same way the top-level feed is. Articles, toc
	 * indexes, and interstitials (when adverts are enabled) go to saveContentArticle, and other
	 * types are ignored.
	 */
	private void saveContent(ContentFeed fd, JSONObject obj_json) throws JSONException
	{
		if (obj_json != null)
		{

			ContentType type = ContentType.get(obj_json.optString(CONTENT_TYPE));

			if (type != null)
			{
				if (type == ContentType.issue || type == ContentType.feed)
				{
					JSONArray children = obj_json.optJSONArray(CHILDREN);
					ContentFeed cf = null;

					if (type == ContentType.feed)
					{
						String contentUrl = getContentUrl(obj_json);
						cf = fd.getIssueDcsm().getContentFeed(contentUrl);

						// The folder is cleared and described before its children are saved, so
						// they land in freshly emptied lists.
						clearArrays(cf);
						saveContentFolder(fd, cf, obj_json);
					}

					if (children != null)
					{
						ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
						for (int i = 0; i < children.length(); i++)
						{
							jsons.add(children.getJSONObject(i));
						}

						// Children are saved in ascending SortOrder, so the order children are
						// recorded in follows SortOrder, not array order.
						Collections.sort(jsons, Comparators.ASC);
						for (JSONObject json : jsons)
						{
							if (type == ContentType.feed)
							{
								saveContent(cf, json);
							}
							else
							{
								saveContent(fd, json);
							}
						}
					}

					if (type == ContentType.feed)
					{
						cf.fillFreeContentArrays();
						cf.markContentAsDownloaded();
						cf.needsParsing = false;
					}
				}
				else if ((type == ContentType.interstitialAdvert && VarsBase.enableAdverts)
						|| (type == ContentType.article) || (type == ContentType.tocIndex))
				{
					saveContentArticle(fd, obj_json);
				}
			}
		}
	}

	/**
	 * Tag-feed twin of the ContentFeed overload. Java picks the overload by static type, so
	 * recursion through ctf, a ContentTagFeed, stays here, and articles go to
	 * saveContentTagArticle.
	 */
	private void saveContent(ContentTagFeed fd, JSONObject obj_json) throws JSONException
	{
		if (obj_json != null)
		{

			ContentType type = ContentType.get(obj_json.optString(CONTENT_TYPE));

			if (type != null)
			{
				if (type == ContentType.issue || type == ContentType.feed)
				{
					JSONArray children = obj_json.optJSONArray(CHILDREN);
					ContentTagFeed ctf = null;

					if (type == ContentType.feed)
					{
						String contentUrl = getContentUrl(obj_json);
						ctf = fd.getIssueDcsm().getContentTagFeed(contentUrl);

						clearArrays(ctf);
						saveContentFolder(fd, ctf, obj_json);
					}

					if (children != null)
					{
						ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
						for (int i = 0; i < children.length(); i++)
						{
							jsons.add(children.getJSONObject(i));
						}

						Collections.sort(jsons, Comparators.ASC);
						for (JSONObject json : jsons)
						{
							if (type == ContentType.feed)
							{
								saveContent(ctf, json);
							}
							else
							{
								saveContent(fd, json);
							}
						}
					}

					if (type == ContentType.feed)
					{
						ctf.fillFreeContentArrays();
						ctf.markContentAsDownloaded();
						ctf.needsParsing = false;
					}
				}
				else if ((type == ContentType.interstitialAdvert && VarsBase.enableAdverts)
						|| (type == ContentType.article) || (type == ContentType.tocIndex))
				{
					saveContentTagArticle(fd, obj_json);
				}
			}
		}
	}

	/**
	 * Saves one Toc leaf into fd. Articles and interstitials become ContentArticle objects: an
	 * article is keyed by its URL and an interstitial by its Id. A tocIndex becomes a
	 * ContentArticleWithTemplate that shares fd's paid-items list, gets its own or fd's issue
	 * dcsm, and loads its IndexPageTemplate.
	 */
	private void saveContentArticle(ContentFeed fd, JSONObject article) throws JSONException
	{
		ContentType type = ContentType.get(article.getString(CONTENT_TYPE));

		String url = null;

		if (type != ContentType.tocIndex)
		{
			url = getContentUrl(article);
			ContentArticle atm;
			if (type == ContentType.article)
			{
				atm = fd.getIssueDcsm().getContentArticle(url);
			}
			else
			{
				String id = article.optString(ID);
				atm = fd.getIssueDcsm().getContentIntersitialAdvert(id);
			}

			atm.setPublishDate(article.optString(PUBLISH_DATE));
			atm.setID(article.getString(ID));
			atm.setUsePdfPrintPages(true);
			atm.setImageUrl(getImageUrl(article));

			// Teaser and title pass through MiscHelpers.replaceRupeeSign and then
			// Util.removeUnprintableAscii before they are stored.
			String teaser = MiscHelpers.replaceRupeeSign(article.optString(TEASER));
			String title = MiscHelpers.replaceRupeeSign(article.optString(TITLE));

			atm.setSummary(Util.removeUnprintableAscii(teaser));
			atm.setTitle(Util.removeUnprintableAscii(title));
			atm.setContentType(ContentType.get(article.optString(CONTENT_TYPE)));
			atm.setParentUrl(fd.getUrl());
			atm.setUpdated(article.optString(UPDATE));

			JSONArray associatedTags = article.optJSONArray(ASSOCIATED_TAGS);
			if (associatedTags != null && associatedTags.length() > 0)
				atm.setAssociatedTags(associatedTags);

			atm.setContentTypeString(article.optString(CONTENT_TYPE).toLowerCase());
			// The object is synced after its fields are set and before its extra data is reset and
			// it is attached to fd.
			atm.syncContentObjectWithDatabase();

			JSONObject extraData = atm.getExtraData();
			try
				{
					extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
					atm.setExtraData(extraData);
				} catch (JSONException e)
				{
					e.printStackTrace();
					Log.d(TAG, e.getMessage());
				}

			// An article titled Upsell_GooglePlay, ignoring case and surrounding spaces, is kept
			// as fd.Upsell_GooglePlay instead of being recorded as a child. It is therefore left
			// out of the feed's child lists.
			if (atm.getTitle().trim().equalsIgnoreCase("Upsell_GooglePlay"))
			{
				fd.Upsell_GooglePlay = atm;
			}
			else
			{
				fd.recordChild(atm);
			}

			// Multimedia is a semicolon list of prefixed entries. For example "v_12;g_3" sets
			// hasVideoMultimedia and hasGalleryMultimedia, and any entry with another prefix is
			// ignored.
			String multimedias = article.optString(MULTIMEDIA);
			if (multimedias == null || multimedias.isEmpty() || multimedias == "null")
				multimedias = "";

			if (!multimedias.isEmpty())
			{
				for (String multimedia : multimedias.split(";"))
				{
					if (multimedia.startsWith("v_"))
					{
						atm.hasVideoMultimedia = true;
					}
					else if (multimedia.startsWith("a_"))
					{
						atm.hasAudioMultimedia = true;
					}
					else if (multimedia.startsWith("g_"))
					{
						atm.hasGalleryMultimedia = true;
					}
				}
			}
		}
		else
		{
			url = article.optString(CONTENT_URL);
			ContentArticleWithTemplate tm = null;

			// A ContentUrl without "http" falls back to keying the toc index by its Id.
			if (TextUtils.isEmpty(url) || !url.contains("http"))
			{
				String articleID = article.optString(ID);
				tm = fd.getIssueDcsm().getContentTocIndex(articleID);
			}
			else
				tm = fd.getIssueDcsm().getContentTocIndex(url);

			clearArrays(tm);

			tm.setID(article.getString(ID));
			tm.syncContentObjectWithDatabase();
			tm.setImageUrl(getImageUrl(article));
			tm.setPublishDate(article.optString(PUBLISH_DATE));
			String title = article.optString(TITLE);

			if (title != null)
				tm.setTitle(Util.removeUnprintableAscii(MiscHelpers.replaceRupeeSign(title)));
			else
				tm.setTitle(MiscHelpers.replaceRupeeSign(""));

			tm.setContentType(ContentType.tocIndex);
			JSONArray associatedTags = article.optJSONArray(ASSOCIATED_TAGS);
			if (associatedTags != null && associatedTags.length() > 0)
				tm.setAssociatedTags(associatedTags);

			tm.setParentUrl(fd.getUrl());
			tm.setUpdated(article.optString(UPDATE));
			tm.setUsePdfPrintPages(true);

			if (type != null)
				tm.setContentTypeString(article.optString(CONTENT_TYPE).toLowerCase());
			else
				tm.setContentTypeString("TocIndex");

			JSONObject extraData = tm.getExtraData();
			try
				{
					extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
					tm.setExtraData(extraData);
				} catch (JSONException e)
				{
					e.printStackTrace();
					Log.d(TAG, e.getMessage());
				}

			String multimedias = article.optString(MULTIMEDIA);
			if (multimedias == null || multimedias.isEmpty() || multimedias == "null")
				multimedias = "";

			if (!multimedias.isEmpty())
			{
				for (String multimedia : multimedias.split(";"))
				{
					if (multimedia.startsWith("v_"))
					{
						tm.hasVideoMultimedia = true;
					}
					else if (multimedia.startsWith("a_"))
					{
						tm.hasAudioMultimedia = true;
					}
					else if (multimedia.startsWith("g_"))
					{
						tm.hasGalleryMultimedia = true;
					}
				}
			}

			// The toc index takes fd's paid-items list before fillFreeContentArrays, so its free
			// lists are built from the parent's items.
			tm.setAtomArrayWithPaidOnly(fd.getAtomArrayWithPaidOnly());
			tm.fillFreeContentArrays();

			fd.recordChild(tm);

			// When the toc index's dcsm and issue dcsm are the same object, it gets a new
			// DownloadedContentSetManager built around itself. Otherwise it shares fd's issue
			// dcsm. This has to happen before saveTemplate, which looks the template up through
			// tm's issue dcsm.
			if (tm.getDcsm() == tm.getIssueDcsm())
			{
				DownloadedContentSetManager issdcsm = new DownloadedContentSetManager(
						fd.getDcsm().getReaderLibApplication(), tm);
				tm.setIssueDcsm(issdcsm);
			}
			else
			{
				tm.setIssueDcsm(fd.getIssueDcsm());
			}

			JSONObject indexPageTemplate = article.optJSONObject(INDEX_PAGE_TEMPLATE);
			saveTemplate(tm, indexPageTemplate);
		}
	}

	/**
	 * Copies a folder node's fields onto cf, gives it the parent's style sheet and the parent's
	 * URL as its parent URL, and records it as a child of fd. Callers do this before saving the
	 * folder's children.
	 */
	private void saveContentFolder(ContentFeed fd, ContentFeed cf, JSONObject obj_json) throws JSONException
	{
		String url = getImageUrl(obj_json);

		cf.contentCssStyleSheet = fd.contentCssStyleSheet;
		cf.setImageUrl(url);
		cf.setID(obj_json.getString(ID));
		cf.setSummary(MiscHelpers.replaceRupeeSign(obj_json.optString(TEASER)));
		cf.setTitle(MiscHelpers.replaceRupeeSign(obj_json.optString(TITLE)));
		cf.setContentType(ContentType.get(obj_json.optString(CONTENT_TYPE)));
		cf.setParentUrl(fd.getUrl());
		cf.setUpdated(obj_json.optString(UPDATE));
		cf.setPublishDate(obj_json.optString(PUBLISH_DATE));
		cf.setContentTypeString(obj_json.optString(CONTENT_TYPE));
		cf.setExtraData(getExtraData(cf, obj_json));

		fd.recordChild(cf);
	}

	/**
	 * Same walk as saveContent, but used for the my-tags Toc: leaves go to saveContentTagArticle,
	 * which stores tag and group fields. Folders still come from getContentFeed.
	 */
	private void saveContentTag(ContentFeed fd, JSONObject obj_json) throws JSONException
	{
		if (obj_json != null)
		{

			ContentType type = ContentType.get(obj_json.optString(CONTENT_TYPE));

			if (type != null)
			{
				if (type == ContentType.issue || type == ContentType.feed)
				{
					JSONArray children = obj_json.optJSONArray(CHILDREN);
					ContentFeed cf = null;

					if (type == ContentType.feed)
					{
						String contentUrl = getContentUrl(obj_json);
						cf = fd.getIssueDcsm().getContentFeed(contentUrl);

						clearArrays(cf);
						saveContentFolder(fd, cf, obj_json);
					}

					if (children != null)
					{
						ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
						for (int i = 0; i < children.length(); i++)
						{
							jsons.add(children.getJSONObject(i));
						}

						Collections.sort(jsons, Comparators.ASC);
						for (JSONObject json : jsons)
						{
							if (type == ContentType.feed)
							{
								saveContentTag(cf, json);
							}
							else
							{
								saveContentTag(fd, json);
							}
						}
					}

					if (type == ContentType.feed)
					{
						cf.fillFreeContentArrays();
						cf.markContentAsDownloaded();
						cf.needsParsing = false;
					}
				}
				else if ((type == ContentType.interstitialAdvert && VarsBase.enableAdverts)
						|| (type == ContentType.article) || (type == ContentType.tocIndex))
				{
					saveContentTagArticle(fd, obj_json);
				}
			}
		}
	}

	/**
	 * Tag version of saveContentArticle. Besides the article fields, it stores issue id, tag and
	 * group ids, names and colours, and the original source issue. Under a ContentMyTagFeed, the
	 * parent URL is that feed's group id instead of a URL.
	 */
	private void saveContentTagArticle(ContentFeed cf, JSONObject article) throws JSONException
	{
		ContentType type = ContentType.get(article.getString(CONTENT_TYPE));

		String url = null;
		if (type != ContentType.tocIndex)
		{
			url = getContentUrl(article);
			ContentTagArticle value = null;
			if (type == ContentType.article)
			{
				value = cf.getIssueDcsm().getContentTagArticle(url);
			}
			else
			{
				String id = article.optString(ID);
				value = cf.getIssueDcsm().getContentTagIntersitialAdvert(id);
			}

			value.setID(article.optString(ID));
			value.setIssueId(article.optString(ISSUE_ID));
			value.setPublishDate(article.optString(PUBLISH_DATE));
			value.setUsePdfPrintPages(true);
			value.setImageUrl(getImageUrl(article));

			String teaser = MiscHelpers.replaceRupeeSign(article.optString(TEASER));
			String title = MiscHelpers.replaceRupeeSign(article.optString(TITLE));

			value.setSummary(Util.removeUnprintableAscii(teaser));
			value.setTitle(Util.removeUnprintableAscii(title));
			value.setContentType(ContentType.get(article.optString(CONTENT_TYPE)));

			if (cf instanceof ContentMyTagFeed)
				value.setParentUrl(((ContentMyTagFeed) cf).getGroupItem().getGroupId());
			else
				value.setParentUrl(cf.getUrl());

			value.setGroupColor(getGroupColor(article));
			value.setTagColor(getTagColor(article));
			value.setGroupId(article.optString(TAG_GROUP_ID));
			value.setGroupName(article.optString(TAG_GROUP_NAME));
			value.setTagID(article.optString(TAG_ID));
			value.setTagName(article.optString(TAG_NAME));
			value.setParentId(article.optString(TAG_PARENT_ID));
			value.setUpdated(article.optString(UPDATE));
			value.setOriginalSourceIssueId(article.optString(ORIGINAL_SOURCE_ISSUE_ID));
			String issueName = article.optString(ORIGINAL_SOURCE_ISSUE_NAME);

			// An OriginalSourceIssueName that is empty or the text "null" in any case is stored as
			// "".
			if (issueName == null || TextUtils.isEmpty(issueName) || issueName.toLowerCase().equals("null"))
			{
				value.setOriginalSourceIssueName("");
			}
			else
			{
				value.setOriginalSourceIssueName(issueName);
			}

			value.setContentTypeString(article.optString(CONTENT_TYPE).toLowerCase());

			value.syncContentObjectWithDatabase();

			JSONObject extraData = value.getExtraData();
			try
				{
					extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
					value.setExtraData(extraData);
				} catch (JSONException e)
				{
					e.printStackTrace();
					Log.d(TAG, e.getMessage());
				}

			if (value.getTitle().trim().equalsIgnoreCase("Upsell_GooglePlay")) {
				cf.Upsell_GooglePlay = value;
			} else {
				cf.recordChild(value);
			}

			String multimedias = article.optString(MULTIMEDIA);
			// Unlike the other multimedia checks, a literal "null" is screened at the split step,
			// not when the value is read; the outcome is the same.
			if (multimedias == null)
				multimedias = "";

			if (!multimedias.isEmpty() && multimedias != "null")
			{
				for (String multimedia : multimedias.split(";"))
				{
					if (multimedia.startsWith("v_"))
					{
						value.hasVideoMultimedia = true;
					}
					else if (multimedia.startsWith("a_"))
					{
						value.hasAudioMultimedia = true;
					}
					else if (multimedia.startsWith("g_"))
					{
						value.hasGalleryMultimedia = true;
					}
				}
			}
		}
		else
		{
			url = article.optString(CONTENT_URL);
			ContentTagArticleWithTemplate tm = null;
			if (TextUtils.isEmpty(url) || !url.contains("http"))
			{
				String articleID = article.optString(ID);
				tm = cf.getIssueDcsm().getContentTagTocIndex(articleID);
			}
			else
				tm = cf.getIssueDcsm().getContentTagTocIndex(url);

			// Id and issue id are set before clearArrays and the sync, while the template, paid
			// list and dcsm are wired up after recordChild, in the same order as in
			// saveContentArticle.
			tm.setID(article.optString(ID));
			tm.setIssueId(article.optString(ISSUE_ID));

			clearArrays(tm);

			tm.syncContentObjectWithDatabase();
			tm.setImageUrl(getImageUrl(article));
			tm.setPublishDate(article.optString(PUBLISH_DATE));
			String title = article.optString(TITLE);

			if (title != null)
				tm.setTitle(Util.removeUnprintableAscii(MiscHelpers.replaceRupeeSign(title)));
			else
				tm.setTitle(MiscHelpers.replaceRupeeSign(""));

			tm.setContentType(ContentType.tocIndex);

			if (cf instanceof ContentMyTagFeed)
				tm.setParentUrl(((ContentMyTagFeed) cf).getGroupItem().getGroupId());
			else
				tm.setParentUrl(cf.getUrl());

			tm.setUpdated(article.optString(UPDATE));
			tm.setUsePdfPrintPages(true);

			if (type != null)
				tm.setContentTypeString(article.optString(CONTENT_TYPE).toLowerCase());
			else
				tm.setContentTypeString("TocIndex");

			JSONObject extraData = tm.getExtraData();
			try
				{
					extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
					tm.setExtraData(extraData);
				} catch (JSONException e)
				{
					e.printStackTrace();
					Log.d(TAG, e.getMessage());
				}
			String multimedias = article.optString(MULTIMEDIA);
			if (multimedias == null || multimedias.isEmpty() || multimedias == "null")
				multimedias = "";

			if (!multimedias.isEmpty())
			{
				for (String multimedia : multimedias.split(";"))
				{
					if (multimedia.startsWith("v_"))
					{
						tm.hasVideoMultimedia = true;
					}
					else if (multimedia.startsWith("a_"))
					{
						tm.hasAudioMultimedia = true;
					}
					else if (multimedia.startsWith("g_"))
					{
						tm.hasGalleryMultimedia = true;
					}
				}
			}
			tm.setAtomArrayWithPaidOnly(cf.getAtomArrayWithPaidOnly());
			tm.fillFreeContentArrays();

			cf.recordChild(tm);
			if (tm.getDcsm() == tm.getIssueDcsm())
			{
				DownloadedContentSetManager issdcsm = new DownloadedContentSetManager(
						cf.getDcsm().getReaderLibApplication(), tm);
				tm.setIssueDcsm(issdcsm);
			}
			else
			{
				tm.setIssueDcsm(cf.getIssueDcsm());
			}

			JSONObject indexPageTemplate = article.optJSONObject(INDEX_PAGE_TEMPLATE);
			saveTemplate(tm, indexPageTemplate);
		}
	}

	/**
	 * Device style sheet counterpart of saveCSSStyle. saveFeed calls it second, so when both keys
	 * are present the device sheet is the one left in contentCssStyleSheet. It reads Updated with
	 * getString, so a present DeviceCssStyle without Updated throws.
	 */
	private void saveDeviceCSSStyle(ContentFeed fd, JSONObject obj_json) throws JSONException
	{
		String url = obj_json.optString(DEVICE_CSS_STYLE);

		if (url != null && !url.isEmpty() && url != "null")
		{
			DownloadedContentSetManager dcsm = fd.getIssueDcsm();

			ContentCssStyleSheet ics = dcsm.getContentCssStyleSheet(obj_json.optString(DEVICE_CSS_STYLE));
			ics.setUpdated(obj_json.getString(UPDATE));
			ics.initLocalFilePath("");

			fd.childItemsToDownload.add(ics);
			fd.addObjectToQueue(ics);

			fd.contentCssStyleSheet = ics;

			ics.startLoadingWithDisplayTarget(fd, false, 0);
		}
	}

	/**
	 * Fills a my-tags feed from its Toc object. The content type comes from ContentType when the
	 * key is present and is issue otherwise. The children are then saved one by one in SortOrder
	 * through saveContentTag.
	 */
	private void saveDynamicTagsContent(ContentFeed fd, JSONObject obj_json) throws JSONException
	{
		if (obj_json != null) {

			if (obj_json.has(CONTENT_TYPE))
			{
				ContentType type = ContentType.get(obj_json.getString(CONTENT_TYPE));
				fd.setContentType(type);
			}
			else
			{
				fd.setContentType(ContentType.issue);
			}

			JSONArray children = obj_json.optJSONArray(CHILDREN);
			if (children != null)
			{
				ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();

				for (int i = 0; i < children.length(); i++)
				{
					jsons.add(children.getJSONObject(i));
				}
				Collections.sort(jsons, Comparators.ASC);
				for (JSONObject json : jsons)
				{
					saveContentTag(fd, json);
				}
			}

		}
	}

	/**
	 * Builds the publication groups of a root feed; for any other content type this does nothing.
	 */
	private void saveGroups(ContentFeed params, JSONArray groups) throws JSONException
	{

		if (params.getContentType() == ContentType.rootfeed && groups != null)
		{

			for (int i = 0; i < groups.length(); i++)
			{

				ContentFeed.PublicationGroup newGroup = params.new PublicationGroup();

				// Errors are caught per group, and the group is added even if it is only partly
				// filled. The fields set before the error keep their values, and later ones keep
				// their defaults.
				try
				{
					newGroup.groupId = groups.getJSONObject(i).getString(ID);

					if (groups.getJSONObject(i).has(TITLE))
						newGroup.title = groups.getJSONObject(i).getString(TITLE);

					if (groups.getJSONObject(i).has(DESC))
						newGroup.description = groups.getJSONObject(i).getString(DESC);

					if (groups.getJSONObject(i).has(COLOR))
						newGroup.colorString = groups.getJSONObject(i).getString(COLOR);

					if (groups.getJSONObject(i).has(SELECTED_BG_COLOR))
						newGroup.selectedBgColor = groups.getJSONObject(i).getString(SELECTED_BG_COLOR);

					if (groups.getJSONObject(i).has(UNSELECTED_FONT_COLOR))
						newGroup.unSelectedFontColor = groups.getJSONObject(i).getString(UNSELECTED_FONT_COLOR);

					if (groups.getJSONObject(i).has(SELECTED_FONT_COLOR))
						newGroup.selectedFontColor = groups.getJSONObject(i).getString(SELECTED_FONT_COLOR);

					if (groups.getJSONObject(i).has(MANAGEABLE))
						newGroup.manageable = groups.getJSONObject(i).getBoolean(MANAGEABLE);

					if (groups.getJSONObject(i).has(EXPANDABLE))
						newGroup.expandable = groups.getJSONObject(i).getBoolean(EXPANDABLE);

					if (groups.getJSONObject(i).has(EXPAND_ON_START))
						newGroup.expandOnStart = groups.getJSONObject(i).getBoolean(EXPAND_ON_START);

					newGroup.type = groups.getJSONObject(i).optInt(TYPE, 0);

					// sortOrder is reset to 0 first, so a non-numeric SortOrder such as "abc"
					// leaves 0 after the NumberFormatException is logged.
					newGroup.sortOrder = 0;
					newGroup.sortOrder = Integer.parseInt(groups.getJSONObject(i).getString(SORT_ORDER));
				} catch (NumberFormatException e)
				{
					Log.d(TAG, "Error: " + e.getMessage());
				} catch (Exception e)
				{
					Log.e(TAG, "Error: " + e.getMessage());
				}
				params.getPublicationGroups().add(newGroup);
			}
		}
	}

	/**
	 * Hands the raw LatestIssue JSON text to the feed. A missing object does nothing.
	 */
	private void saveLatestIssue(ContentMyTagFeed fd, JSONObject obj_json)
	{
		if (obj_json != null)
		{
			fd.loadLatestIssue(obj_json.toString());
		}
	}

	/**
	 * Creates one print page and then its boxes. A ServingPdfUrl is used as a ContentPDF when it
	 * is non-empty, the device runs API 21 (Lollipop) or higher, and VarsBase.usePDFControlIfCan
	 * is set; otherwise the page becomes a ContentImagePage keyed by its image URL. Either way,
	 * the feed is flagged as having print pages.
	 */
	private void savePrintPage(ContentFeed params, JSONObject box) throws JSONException
	{

		String key = box.optString(NAME);
		String contentUrl = getImageUrl(box);
		String pdfUrl = box.optString(SERVING_PDF_URL);
		int width = box.optInt(WIDTH);
		int height = box.optInt(HEIGHT);
		ContentImagePage cip = null;
		ContentPDF pdfSet = null;

		if ((pdfUrl != null && pdfUrl != "null" && !pdfUrl.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && VarsBase.usePDFControlIfCan)
		{

			pdfSet = params.getIssueDcsm().getContentPDF(pdfUrl);

			pdfSet.setTitle(key);
			pdfSet.setUrl(pdfUrl);
			pdfSet.setImageWidth(width);
			pdfSet.setImageHeight(height);
			pdfSet.setImageSrc(contentUrl);
			pdfSet.setID(box.getString(ID));

			// A PDF whose local file path is set and whose file exists on disk is marked
			// downloaded right away.
			if (!pdfSet.getLocalFilePath().equals(""))
			{
				File f = new File(pdfSet.getLocalFilePath());

				if (f.exists())
					pdfSet.markContentAsDownloaded();
			}

			params.recordPDFChild(pdfSet);
			params.setIsPrintPagesAvailable(true);
		}
		else
		{
			cip = params.getIssueDcsm().getContentImagePage(contentUrl);
			cip.setTitle(key);
			cip.setUrl(contentUrl);
			cip.setImageWidth(width);
			cip.setImageHeight(height);
			// Old box links on the image page are dropped before its boxes are recorded again.
			cip.deleteChildRelationships();
			cip.setID(box.getString(ID));

			params.recordImageChild(cip);
			params.setIsPrintPagesAvailable(true);
		}

		JSONArray childrenBoxes = box.optJSONArray(BOXES);
		if (childrenBoxes != null)
		{
			for (int i = 0; i < childrenBoxes.length(); i++)
			{
				JSONObject boxContent = childrenBoxes.getJSONObject(i);
				saveBoxs(params, boxContent, cip, pdfSet);
			}
		}
	}

	private void savePrintPages(ContentFeed params, JSONArray printPages) throws JSONException
	{

		if (printPages != null)
		{
			for (int i = 0; i < printPages.length(); i++)
			{
				JSONObject box = printPages.getJSONObject(i);
				savePrintPage(params, box);

			}
		}
	}

	/**
	 * Loads tag groups into the shared tags feed. This only happens for a root feed, with the
	 * navigation drawer in use and a TagGroups array present. Each group becomes a GroupTag that
	 * is added to the ContentMyTagFeed for its GroupId. Any exception ends the loop, and groups
	 * added before it stay in place.
	 */
	private void saveTagGroups(ContentFeed params, JSONArray tagGroups)
	{

		if (params.getContentType() == ContentType.rootfeed && VarsBase.useNavigationDrawer && tagGroups != null)
		{

			try
				{

					for (int i = 0; i < tagGroups.length(); i++)
					{
						// Set inside the loop, so isTagsExist becomes true only when at least one
						// group is present.
						VarsBase.isTagsExist = true;
						GroupTag gt = new GroupTag();

						gt.setId(tagGroups.getJSONObject(i).getString(ID));
						gt.setName(tagGroups.getJSONObject(i).getString(NAME));

						String groupColor = tagGroups.getJSONObject(i).getString(COLOR);
						// A missing or "null" group colour becomes "#FF000000", and a tag without
						// its own colour takes the group's colour.
						if (TextUtils.isEmpty(groupColor) || groupColor.equalsIgnoreCase("null"))
							groupColor = "#FF000000";

						gt.setColor(groupColor);
						gt.setGroupId(tagGroups.getJSONObject(i).getString(TAG_GROUP_ID));

						JSONArray tag = tagGroups.getJSONObject(i).optJSONArray(TAGS);
						CopyOnWriteArrayList<Tag> tagsList = new CopyOnWriteArrayList<Tag>();

						for (int i1 = 0; i1 < tag.length(); i1++)
						{
							Tag currentTag = new Tag();

							String tagColor = tag.getJSONObject(i1).getString(COLOR);
							if (TextUtils.isEmpty(tagColor) || tagColor.equalsIgnoreCase("null"))
								tagColor = groupColor;

							currentTag.setColor(tagColor);
							// Each tag gets a local id from the hash code of a random UUID, so the
							// local id differs from one parse to the next.
							currentTag.setLocalID(UUID.randomUUID().hashCode());
							currentTag.setId(tag.getJSONObject(i1).getString(ID));
							currentTag.setName(tag.getJSONObject(i1).getString(NAME));
							currentTag.setCompulsory(tag.getJSONObject(i1).getBoolean(TAG_COMPULSORY));

							tagsList.add(currentTag);

							// Compulsory tags are saved to SharedPreferencesManager under the
							// group's GroupId as they are read.
							if (currentTag.isCompulsory())
								SharedPreferencesManager.getSharedInstance().saveTag(currentTag, gt.getGroupId());
						}

						gt.setTags(tagsList);

						ContentMyTagFeed cmtf = ReaderLibApplicationBase.getInstance().tagsFeed.getDcsm().getContentTagsFeed(gt.getGroupId());
						cmtf.getTags().add(gt);
					}

				} catch (JSONException e)
				{
					Log.e(TAG, "Error: " + e.getMessage());
				} catch (Exception e)
				{
					Log.e(TAG, "Error: " + e.getMessage());
				}
		}
	}

	/**
	 * Attaches each tag issue, in SortOrder, to the my-tags feed of every publication group that
	 * holds a tag with the same TagId. This depends on saveGroups and saveTagGroups having run
	 * first. Before each save, the feed gets its group item and title, which saveContentTagFeed
	 * needs to derive the parent URL. The break leaves only the loop over one GroupTag's tags, so
	 * the search goes on through the other GroupTags and groups.
	 */
	private void saveTagIssues(ContentFeed params, JSONArray tagIssues) throws JSONException
	{

		if (tagIssues != null && VarsBase.useNavigationDrawer)
		{
			ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();

			for (int i = 0; i < tagIssues.length(); i++)
			{
				jsons.add(tagIssues.getJSONObject(i));
			}

			Collections.sort(jsons, Comparators.ASC);

			for (JSONObject json : jsons)
			{
				String tagId = json.optString(TAG_ID);

				for (ContentFeed.PublicationGroup pg : params.getPublicationGroups())
				{
					ContentMyTagFeed cmtf = ReaderLibApplicationBase.getInstance().tagsFeed.getDcsm().getContentTagsFeed(pg.groupId);
					for (GroupTag t : cmtf.getTags())
					{

						for (Tag ct : t.getTags())
						{
							if (tagId.equals(ct.getId()))
							{
								cmtf.setGroupItem(new GroupItem(pg));
								cmtf.setTitle(pg.title);
								saveContentTagFeed(cmtf, json);
								break;
							}
						}
					}
				}
			}
			ReaderLibApplicationBase.getInstance().tagsFeed.fillFreeContentArrays();
		}
	}

	/**
	 * Registers a list template for the feed. It is added to the download list and the queue, the
	 * feed's TemplateData is loaded, and loading starts with the feed as display target. A null
	 * template does nothing.
	 */
	private void saveTemplate(ContentFeed params, JSONObject template) throws JSONException
	{
		if (template != null)
		{
			String templateUrl = template.getString(URL);

			ContentListTemplate ilt = params.getIssueDcsm().getContentListTemplate(templateUrl);

			ilt.initLocalFilePath(params.getIssueDcsm().getListTemplateFilename(templateUrl));

			Pattern p = Pattern.compile("\\/([^\\/]+)\\/([^\\/]+)$");
			Matcher m = p.matcher(templateUrl);
			if (m.find())
				ilt.setUpdated(m.group(1));

			params.contentListTemplate = ilt;
			params.childItemsToDownload.add(ilt);
			params.addObjectToQueue(ilt);

			String templateData = template.optString(TEMPLATE_DATA);

			if (templateData != null)

			{
				params.loadDataJson(templateData);
				ilt.startLoadingWithDisplayTarget(params, false, 0);
			}
		}
	}

	/**
	 * A missing IsTestDevice reads as false, so each parse sets both the app-wide flag and the
	 * feed's flag to true or false.
	 */
	private void setIsTestDevice(ContentFeed params, JSONObject JSONarray) throws JSONException
	{
		Boolean isTestDevice = JSONarray.optBoolean(IS_TEST_DEVICE);
		if (isTestDevice != null && isTestDevice == true)
		{
			ReaderLibApplicationBase.getInstance().isTestDevice = true;
			params.setIsTestDevice(true);
		}
		else
		{
			ReaderLibApplicationBase.getInstance().isTestDevice = false;
			params.setIsTestDevice(false);
		}
	}

	/**
	 * Parses the plain feed. An Issues array means a root listing; without one the payload is
	 * handled as a single feed. After a JSONException the feed is not marked downloaded and
	 * needsParsing stays true, so the next run parses again.
	 */
	public void parseFeed()
	{
		try
		{
			clearArrays(contentFeed);

			JSONObject jsonContent = new JSONObject(contentToParse);

			JSONArray Issues = jsonContent.optJSONArray(ISSUES);
			if (Issues != null)
			{
				setIsTestDevice(contentFeed, jsonContent);
				saveGroups(contentFeed, jsonContent.optJSONArray(GROUPS));
				saveTagGroups(contentFeed, jsonContent.optJSONArray(TAG_GROUPS));
				// AdvertGroupDefinitions is read with getJSONArray, so a root listing without it
				// throws here. The catch then ends the parse before the issues are saved.
				saveAdvertGroup(jsonContent);

				saveIssues(Issues);

				// Runs last because it matches tag issues against the groups and tag groups saved
				// above.
				saveTagIssues(contentFeed, jsonContent.optJSONArray(TAG_ISSUES));
			}
			else
			{
				saveFeed(jsonContent);
			}

			contentFeed.fillFreeContentArrays();

			contentFeed.markContentAsDownloaded();
			contentFeed.needsParsing = false;
		} catch (JSONException e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Same flow as parseFeed, aimed at the tag-feed target, with saveTagFeed for a single feed.
	 */
	public void parseTagFeed()
	{
		try
		{
			clearArrays(contentTagFeed);

			JSONObject jsonContent = new JSONObject(contentToParse);

			JSONArray Issues = jsonContent.optJSONArray(ISSUES);
			if (Issues != null)
			{
				setIsTestDevice(contentTagFeed, jsonContent);
				saveGroups(contentTagFeed, jsonContent.optJSONArray(GROUPS));
				saveTagGroups(contentTagFeed, jsonContent.optJSONArray(TAG_GROUPS));
				saveAdvertGroup(jsonContent);

				saveIssues(Issues);

				saveTagIssues(contentTagFeed, jsonContent.optJSONArray(TAG_ISSUES));
			}
			else
			{
				saveTagFeed(jsonContent);
			}

			contentTagFeed.fillFreeContentArrays();

			contentTagFeed.markContentAsDownloaded();
			contentTagFeed.needsParsing = false;
		} catch (JSONException e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * With isFeed true, run parses the target given to the constructor, but only while its
	 * needsParsing is set. With isFeed false it parses the my-tags feed, so that form needs the
	 * ContentMyTagFeed constructor. The my-tags order is template, swipe setting, latest issue,
	 * then the Toc.
	 */
	public void run(boolean isFeed)
	{
		if (isFeed)
		{

			switch (currentFeed)
			{
				case CONTENT_FEED:
					if (contentFeed.needsParsing)
						parseFeed();
					break;

				case CONTENT_TAG_FEED:

					if (contentTagFeed.needsParsing)
						parseTagFeed();
					break;

				default:
					break;
			}
		}
		else
		{

			if (contentMyTagFeed.needsParsing)
			{
				try
				{

					clearArrays(contentMyTagFeed);

					JSONObject feedJson = new JSONObject(contentToParse);

					saveTemplate(contentMyTagFeed, feedJson.optJSONObject(TEMPLATE));

					if (feedJson.has(DESABLE_SWIPING_TEMPLATE))
					{
						contentMyTagFeed.setDisableSwipingTemplate(feedJson.getBoolean(DESABLE_SWIPING_TEMPLATE));
					}

					saveLatestIssue(contentMyTagFeed, feedJson.optJSONObject(LATEST_ISSUE));

					saveDynamicTagsContent(contentMyTagFeed, feedJson.optJSONObject(TOC));
					contentMyTagFeed.fillFreeContentArrays();

					contentMyTagFeed.markContentAsDownloaded();
					contentMyTagFeed.needsParsing = false;
				} catch (JSONException e)
				{
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Rebuilds the app-wide advert group list from every definition. Groups that come back null
	 * are left out, and the new list replaces the old one on the application instance.
	 */
	public void saveAdvertGroup(JSONObject jsonContent) throws JSONException
	{
		ArrayList<ContentAdvertGroup> advertGroupDefinitions = new ArrayList<ContentAdvertGroup>();

		JSONArray agd = jsonContent.getJSONArray(ADVERT_GROUP_DEFINITIONS);
		for (int i = 0; i < agd.length(); i++)
		{
			ContentAdvertGroup cag = saveAdvertGroupDefinitions(contentFeed, agd.getJSONObject(i));
			if (cag != null)
				advertGroupDefinitions.add(cag);
		}

		ReaderLibApplicationBase.getInstance().advertGroupDefinitions = advertGroupDefinitions;
	}

	/**
	 * Saves one entry of the Issues array as a child feed of type issue. ContentUrl is used when
	 * it contains "http"; otherwise the feed URI is built from Id. A recognised ContentType is
	 * stored in lower case, and any other value is stored as "issue". When the child's dcsm and
	 * issue dcsm are the same object, it gets a DownloadedContentSetManager of its own.
	 */
	protected void saveContentFeed(ContentFeed params, JSONObject fdObject) throws JSONException
	{
		ContentFeed cf = null;
		String contentUrl = fdObject.optString(CONTENT_URL);
		if (contentUrl.contains("http"))
			cf = params.getIssueDcsm().getContentFeed(contentUrl);
		else
		{
			contentUrl = getUri(fdObject.optString(ID), ContentType.feed);
			cf = params.getIssueDcsm().getContentFeed(contentUrl);
		}

		cf.syncContentObjectWithDatabase();
		cf.setImageUrl(getImageUrl(fdObject));
		cf.setID(fdObject.getString(ID));
		cf.setHideContentsPage(fdObject.optBoolean(HIDE_CONTENTS_PAGE));
		cf.setPublishDate(fdObject.optString(PUBLISH_DATE));
		cf.setImageWidth(fdObject.optInt(IMAGE_WIDTH));
		cf.setImageHeight(fdObject.optInt(IMAGE_HEIGHT));
		cf.setProduct(fdObject.optString(ANDROID_PRODUCT_ID));

		if (fdObject.has(DESABLE_SWIPING_TEMPLATE))
		{
			cf.setDisableSwipingTemplate(fdObject.getBoolean(DESABLE_SWIPING_TEMPLATE));
		}

		cf.setUsePdfPrintPages(fdObject.optBoolean(USE_PDF_PRINT_PAGES));
		cf.setRequiredPermissions(fdObject.optString(REQUIRED_PERMISSIONS));
		cf.setSummary(MiscHelpers.replaceRupeeSign(fdObject.optString(DESCRIPTION)));
		cf.setTagID(fdObject.optString(TAG_ID));

		// The issue title comes from Name here, not from Title.
		String title = fdObject.optString(NAME);
		if (title != null)
			cf.setTitle(MiscHelpers.replaceRupeeSign(title));
		else
			cf.setTitle(MiscHelpers.replaceRupeeSign(""));

		cf.setContentType(ContentType.issue);
		cf.setParentUrl(params.getUrl());
		cf.setUpdated(fdObject.optString(UPDATE));
		cf.setIssueGroups(getGroups(fdObject));

		if (ContentType.get(fdObject.optString(CONTENT_TYPE)) != null)
			cf.setContentTypeString(fdObject.optString(CONTENT_TYPE).toLowerCase());
		else
			cf.setContentTypeString("issue");

		cf.setExtraData(getExtraData(cf, fdObject));

		params.recordChild(cf);

		if (cf.getDcsm() == cf.getIssueDcsm())
		{
			DownloadedContentSetManager issdcsm = new DownloadedContentSetManager(
					params.getDcsm().getReaderLibApplication(), cf);
			cf.setIssueDcsm(issdcsm);
		}
	}

	/**
	 * Tag-feed version of saveContentFeed. params must be a ContentMyTagFeed that already has a
	 * group item, because the parent URL is that group's id. saveTagIssues sets the group item
	 * before calling this.
	 */
	protected void saveContentTagFeed(ContentFeed params, JSONObject fdObject) throws JSONException
	{
		ContentTagFeed ctf = null;
		String contentUrl = fdObject.optString(CONTENT_URL);
		if (contentUrl.contains("http"))
			ctf = params.getIssueDcsm().getContentTagFeed(contentUrl);
		else
		{
			contentUrl = getUri(fdObject.optString(ID), ContentType.feed);
			ctf = params.getIssueDcsm().getContentTagFeed(contentUrl);
		}

		ctf.syncContentObjectWithDatabase();
		ctf.setImageUrl(getImageUrl(fdObject));
		ctf.setID(fdObject.getString(ID));
		ctf.setHideContentsPage(fdObject.optBoolean(HIDE_CONTENTS_PAGE));
		ctf.setPublishDate(fdObject.optString(PUBLISH_DATE));
		ctf.setImageWidth(fdObject.optInt(IMAGE_WIDTH));
		ctf.setImageHeight(fdObject.optInt(IMAGE_HEIGHT));
		ctf.setProduct(fdObject.optString(ANDROID_PRODUCT_ID));
		ctf.setUsePdfPrintPages(fdObject.optBoolean(USE_PDF_PRINT_PAGES));
		ctf.setRequiredPermissions(fdObject.optString(REQUIRED_PERMISSIONS));
		ctf.setSummary(MiscHelpers.replaceRupeeSign(fdObject.optString(DESCRIPTION)));
		ctf.setTagID(fdObject.optString(TAG_ID));

		if (fdObject.has(DESABLE_SWIPING_TEMPLATE))
		{
			ctf.setDisableSwipingTemplate(fdObject.getBoolean(DESABLE_SWIPING_TEMPLATE));
		}

		String title = fdObject.optString(NAME);
		if (title != null)
			ctf.setTitle(MiscHelpers.replaceRupeeSign(title));
		else
			ctf.setTitle(MiscHelpers.replaceRupeeSign(""));

		ctf.setContentType(ContentType.issue);

		ctf.setParentUrl(((ContentMyTagFeed) params).getGroupItem().getGroupId());

		ctf.setUpdated(fdObject.optString(UPDATE));
		ctf.setIssueGroups(getGroups(fdObject));

		if (ContentType.get(fdObject.optString(CONTENT_TYPE)) != null)
			ctf.setContentTypeString(fdObject.optString(CONTENT_TYPE).toLowerCase());
		else
			ctf.setContentTypeString("issue");

		ctf.setExtraData(getExtraData(ctf, fdObject));

		params.recordChild(ctf);

		if (ctf.getDcsm() == ctf.getIssueDcsm())
		{
			DownloadedContentSetManager issdcsm = new DownloadedContentSetManager(
					params.getDcsm().getReaderLibApplication(), ctf);
			ctf.setIssueDcsm(issdcsm);
		}
	}

	/**
	 * Order for a single feed: template, issue style sheet, device style sheet, then Toc and print
	 * pages. The Toc folders copy whichever style sheet was set last.
	 */
	public void saveFeed(JSONObject jsonContent) throws JSONException
	{
		saveTemplate(contentFeed, jsonContent.optJSONObject(TEMPLATE));
		saveCSSStyle(contentFeed, jsonContent);
		saveDeviceCSSStyle(contentFeed, jsonContent);

		saveContent(contentFeed, jsonContent.optJSONObject(TOC));

		savePrintPages(contentFeed, jsonContent.optJSONArray(PRINT_PAGES));
	}

	/**
	 * Saves the issues in ascending SortOrder. The temporary list is cleared once they have been
	 * recorded.
	 */
	public void saveIssues(JSONArray Issues) throws JSONException
	{
		ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();

		for (int i = 0; i < Issues.length(); i++)
		{
			jsons.add(Issues.getJSONObject(i));
		}

		Collections.sort(jsons, Comparators.ASC);

		for (JSONObject json : jsons)
		{

			saveContentFeed(contentFeed, json);
		}

		jsons.clear();
	}

	public void saveTagFeed(JSONObject jsonContent) throws JSONException
	{
		saveTemplate(contentTagFeed, jsonContent.optJSONObject(TEMPLATE));
		saveCSSStyle(contentTagFeed, jsonContent);
		saveDeviceCSSStyle(contentTagFeed, jsonContent);

		saveContent(contentTagFeed, jsonContent.optJSONObject(TOC));

		savePrintPages(contentTagFeed, jsonContent.optJSONArray(PRINT_PAGES));
	}

	// Comparators ordering JSON objects by their SortOrder value
	public static class Comparators
	{
		/**
		 * Subtracts the SortOrder values, so 1 sorts before 3 (1 - 3 = -2). If either object lacks
		 * an integer SortOrder, the error is logged and the pair counts as equal.
		 */
		public static final Comparator<JSONObject> ASC = new Comparator<JSONObject>()
		{
			public int compare(JSONObject o1, JSONObject o2)
			{
				int result = 0;
				try
				{
					result = o1.getInt(SORT_ORDER) - o2.getInt(SORT_ORDER);
				} catch (JSONException e)
				{
					e.printStackTrace();
					Log.d(TAG, "Error: " + e.getMessage());
				}
				return result;
			}
		};

		/**
		 * Reverse of ASC: with SortOrder 3 and 1, 1 - 3 = -2, so 3 comes first. No code here uses
		 * it.
		 */
		public static final Comparator<JSONObject> DESC = new Comparator<JSONObject>()
		{
			public int compare(JSONObject o1, JSONObject o2)
			{
				int result = 0;
				try
				{
					result = o2.getInt(SORT_ORDER) - o1.getInt(SORT_ORDER);
				} catch (JSONException e)
				{
					e.printStackTrace();
					Log.d(TAG, "Error: " + e.getMessage());
				}
				return result;
			}
		};
	}
}
