/*
 * Builds horizontal breadcrumb rows of TextViews from an ordered list of TitleSegment entries,
 * with arrow TextViews between the labels. Flags, strings and fonts come from the application's
 * dynamic config file when it is enabled and valid. Callers fill the segments through a
 * constructor or addSegment, then call one of the getView methods. Each segment label's tag holds
 * the Content it stands for, so the shared click listener can tell which level was tapped.
 * validateTitleLength then trims a row wider than its parent, relying on the children running
 * label, arrow, label from index 0.
 */
package com.bramelin.reader.lib.model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;

import java.util.ArrayList;
import java.util.List;

public class Title
{
	private static final String TAG = Title.class.getSimpleName();
	Context context;
	GroupItem groupItem;
	/**
	 * Ordered as displayed, first to last; addSegment inserts at the front, so the segment added
	 * last becomes index 0.
	 */
	List<TitleSegment> segments = new ArrayList<TitleSegment>();
	/**
	 * Holds the last getPath result; it is rebuilt on every call.
	 */
	String path;
	/**
	 * Set on each segment label; the constructors that take no listener leave it null.
	 */
	View.OnClickListener onClickListener;
	ReaderLibApplicationBase readerLibApplicationBase;

	public Title(Context context, View.OnClickListener listener)
	{
		this.context = context;
		this.onClickListener = listener;

		readerLibApplicationBase = ReaderLibApplicationBase.getInstance();

	}

	public Title(Context context, String segment)
	{
		this.context = context;
		addSegment(new TitleSegment(segment));

		readerLibApplicationBase = ReaderLibApplicationBase.getInstance();

	}

	/**
	 * The added segment wraps only the group item, so it has no content and an empty name, which
	 * sends getView to its non-tag branch.
	 */
	public Title(Context context, GroupItem groupItem)
	{
		this.context = context;

		readerLibApplicationBase = ReaderLibApplicationBase.getInstance();

		this.groupItem = groupItem;
		addSegment(new TitleSegment(groupItem));

	}

	/**
	 * Starts with no segments; they must be added with addSegment before a view is built.
	 */
	public Title(Context context, View.OnClickListener listener, GroupItem groupItem)
	{
		this.context = context;
		this.groupItem = groupItem;
		this.onClickListener = listener;
		readerLibApplicationBase = ReaderLibApplicationBase.getInstance();
	}

	public void addSegment(TitleSegment titleSegment)
	{
		// Inserting at index 0 reverses call order: adding C, then B, then A yields the list [A,
		// B, C].
		segments.add(0, titleSegment);
	}

	private Content findParentTag(Content content)
	{
		// Looks up, in the tags feed, the tag feed whose id matches the content's issue id, so a
		// tag label can open its parent feed instead of the article.
		return readerLibApplicationBase.tagsFeed.getIssueDcsm().getContentTagFeedById(content.getIssueId());
	}

	/**
	 * Null or empty text gives an empty span; otherwise the whole text is underlined only when the
	 * config is on, valid and asks for underlined breadcrumbs.
	 */
	public SpannableString addUnderlineIfNeeded(String text)
	{
		if (TextUtils.isEmpty(text))
			return new SpannableString("");
		
		SpannableString content = new SpannableString(text);

		if (VarsBase.useDynamicConfigFile && (readerLibApplicationBase.dynamicConfigFile != null)
				&& (readerLibApplicationBase.dynamicConfigFile.isValid() == true)
				&& (readerLibApplicationBase.dynamicConfigFile.getUnderlineBreadcrumbs() == true))
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

		return content;
	}

	public GroupItem getGroupItem()
	{
		return groupItem;
	}

	/**
	 * Joins segment names in list order with an arrow, e.g. [A, B, C] gives "A → B → C"; no
	 * segments give an empty string.
	 */
	public String getPath()
	{
		if ((segments != null) && (segments.size() > 0))
		{
			path = (segments.get(0)).getName();
			for (int i = 1; i < segments.size(); i++)
			{
				path = path + " \u2192 " + segments.get(i).getName();
			}
		}
		else
		{
			path = "";
		}

		return path;
	}

	public List<TitleSegment> getSegments()
	{
		return segments;
	}

	/*
	 * Builds the breadcrumb view, with the segments separated by arrows.
	 */

	public ViewGroup getView() {

		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemLayout.setGravity(Gravity.CENTER_VERTICAL);
		itemLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Nothing but the empty layout is returned when there are no segments.
		if ((segments != null) && (segments.size() > 0))
		{
			
			// When the first segment is a my-tags feed, index 0 is shown only if it is alone or
			// the group flag is on, and later segments follow with the last-segment rule below.
			if ((segments != null) && (segments.size() > 0) && (segments.get(0).getContent() != null)
					&& (segments.get(0).getContent() instanceof ContentMyTagFeed)){
		
				if ((segments.size() == 1) || (showGroupInTitle())) {
					setTextView(itemLayout, 0);
				}

				if (showGroupInTitle()) {
					if (segments.size() > 1)
					{
						for (int i = 1; i < segments.size(); i++)
						{
							// The last segment is shown only if it is an issue or feed; every
							// earlier one is always shown, e.g. with [tags, X, article] X gets an
							// arrow and label and the article is dropped.
							if (i == (segments.size() - 1)
									&& ((segments.get(i).getType() == ContentType.issue) || (segments.get(i).getType() == ContentType.feed)))
							{
								setTextViewWithArrow(itemLayout);
								setTextView(itemLayout, i);
								continue;
							}
							if (i < (segments.size() - 1))
							{
								setTextViewWithArrow(itemLayout);
								setTextView(itemLayout, i);
							}
						}

					}
				} else {
					if (segments.size() > 1) {
						for (int i = 1; i < segments.size(); i++) {
							if (i == (segments.size() - 1) && ((segments.get(i).getType() == ContentType.issue) || (segments.get(i).getType() == ContentType.feed))) {
								// Segment 0 is hidden in this branch, so index 1 is the first
								// label and gets no arrow in front of it.
								if(i > 1) {
									setTextViewWithArrow(itemLayout);
								}
								setTextView(itemLayout, i);
								continue;
							}
							if (i < (segments.size() - 1)) {
								if(i > 1) {
									setTextViewWithArrow(itemLayout);
								}
								setTextView(itemLayout, i);
							}
						}

					}
				}

			} else {
				
				// Outside the my-tags case the group title comes first, then each shown segment
				// from index 0 preceded by an arrow, but only if segment 0 has content.
				if (showGroupInTitle()) {
					setTextViewForTableIssues(itemLayout);
				
					if ((segments != null) && (segments.size() > 0) && (segments.get(0).getContent() != null)) {
				
						for (int i = 0; i < segments.size(); i++) {
							if (i == (segments.size() - 1) && ((segments.get(i).getType() == ContentType.issue) || (segments.get(i).getType() == ContentType.feed))) {
								setTextViewWithArrow(itemLayout);
								setTextView(itemLayout, i);
								continue;
							}
							if (i < (segments.size() - 1)) {
								setTextViewWithArrow(itemLayout);
								setTextView(itemLayout, i);
							}
						}
					}

				} else {

					// Without the group title the row starts at segment 0, so only labels after
					// the first get an arrow.
					if ((segments != null) && (segments.size() > 0) && (segments.get(0).getContent() != null)) {

						for (int i = 0; i < segments.size(); i++) {
							if (i == (segments.size() - 1) && ((segments.get(i).getType() == ContentType.issue) || (segments.get(i).getType() == ContentType.feed))) {
								if(i > 0) {
									setTextViewWithArrow(itemLayout);
								}
								setTextView(itemLayout, i);
								continue;
							}
							if (i < (segments.size() - 1)) {
								if(i > 0) {
									setTextViewWithArrow(itemLayout);
								}
								setTextView(itemLayout, i);
							}
						}
					}

				}

				}
		}
			return itemLayout;
		}

		/**
		 * Mirrors the my-tags branch of getView, but labels come from setTextViewForTagsParent and
		 * the last segment is kept only when it is a tag article whose parent URL is the tags feed
		 * URL.
		 */
		public ViewGroup getViewForMyTagsParent() {

			LinearLayout itemLayout = new LinearLayout(context);
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			itemLayout.setGravity(Gravity.CENTER_VERTICAL);
			itemLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

			if ((segments != null) && (segments.size() > 0)) {

				// With the group flag on, segment 0 leads the row; otherwise it is skipped and
				// index 1 starts the row without an arrow.
				if (showGroupInTitle()) {
					setTextView(itemLayout, 0);

					if (segments.size() > 1) {
						for (int i = 1; i < segments.size(); i++) {
							// last segment is an articleTag whose parent is the tags feed
							if (i == (segments.size() - 1)
									&& (segments.get(i).getContent() instanceof ContentTagArticle)
									&& ((segments.get(i).getContent()).getParentUrl().equals(VarsBase.getTagsFeedUrl()))) {
								setTextViewWithArrow(itemLayout);
								setTextViewForTagsParent(itemLayout, i);
								continue;
							}
							if (i < (segments.size() - 1)) {
								setTextViewWithArrow(itemLayout);
								setTextViewForTagsParent(itemLayout, i);
							}
						}
					}

				}
				else
				{
					if (segments.size() > 1) {
						for (int i = 1; i < segments.size(); i++) {
							// last segment is an articleTag whose parent is the tags feed
							if (i == (segments.size() - 1)
									&& (segments.get(i).getContent() instanceof ContentTagArticle)
									&& ((segments.get(i).getContent()).getParentUrl().equals(VarsBase.getTagsFeedUrl()))) {
								
								if(i > 1){
									setTextViewWithArrow(itemLayout);
								}
								setTextViewForTagsParent(itemLayout, i);
								continue;
							}
							if (i < (segments.size() - 1)) {
							
								if(i > 1){
									setTextViewWithArrow(itemLayout);
								}
								
								setTextViewForTagsParent(itemLayout, i);
							}
						}
					}
				}
			}

			return itemLayout;
		}

	/**
	 * Requires the last segment's content to be a ContentTagArticle, because
	 * setOriginalSourceTextView casts it.
	 */
	public ViewGroup getViewTitleOriginalSourceIssue()
	{
		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemLayout.setGravity(Gravity.CENTER_VERTICAL);
		itemLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		setOriginalSourceTextView(itemLayout);

		return itemLayout;
	}

	/**
	 * Shows only the group title label, and only when there is at least one segment.
	 */
	public ViewGroup getViewForTableIssues() {
		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemLayout.setGravity(Gravity.CENTER_VERTICAL);
		itemLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		if ((segments != null) && (segments.size() > 0)) {
			setTextViewForTableIssues(itemLayout);
		}

		return itemLayout;
	}

	/**
	 * Applies the bold regular asset font unless the config maps toolbarBreadcrumbTextFont to an
	 * entry in its font files, in which case that DynamicFont is loaded onto the view instead;
	 * returns the same view.
	 */
	public TextView setDynamicTypeFace(TextView text) {
		Typeface t = Typeface.createFromAsset(context.getAssets(),
				context.getResources().getString(R.string.fonts_regular_path));

		if (VarsBase.useDynamicConfigFile && (readerLibApplicationBase.dynamicConfigFile != null)
				&& (readerLibApplicationBase.dynamicConfigFile.isValid() == true)) {

			if (readerLibApplicationBase.dynamicConfigFile.getFonts().containsKey("toolbarBreadcrumbTextFont")) {
				if (readerLibApplicationBase.dynamicConfigFile.getFontsFiles().containsKey(
						readerLibApplicationBase.dynamicConfigFile.getFonts().get("toolbarBreadcrumbTextFont"))) {
					DynamicFont dynamicFont = (DynamicFont) readerLibApplicationBase.dynamicConfigFile.getFontsFiles().get(
							readerLibApplicationBase.dynamicConfigFile.getFonts().get("toolbarBreadcrumbTextFont"));
					dynamicFont.loadFont(text);
				} else {
					text.setTypeface(t, Typeface.BOLD);
				}
			} else {
				text.setTypeface(t, Typeface.BOLD);
			}

		} else {

			text.setTypeface(t, Typeface.BOLD);
		}

		return text;
	}

	public void setOriginalSourceTextView(LinearLayout layout) {
		TextView t = new TextView(context);
		   
		// The label is the original source issue's name and the tag is the feed found in the root
		// feed by that issue's id, so a click opens the source issue.
		t.setText(addUnderlineIfNeeded(((ContentTagArticle) segments.get(segments.size() - 1).getContent()).getOriginalSourceIssueName())); 

		t.setTextColor(Util.getTextBreadcrumbColor(Boolean.valueOf(false)));

		t = setDynamicTypeFace(t);

		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setSingleLine();
		t.setOnClickListener(this.onClickListener);
		t.setTag(ReaderLibApplicationBase.getInstance().rootFeed.getDcsm().getContentFeedById(((ContentTagArticle) segments.get(segments.size() - 1).getContent()).getOriginalSourceIssueId()));

		layout.addView(t);
	}

	public void setTextView(LinearLayout layout, int index) {
		
		String group = "";
		TextView t = new TextView(context);

		// A my-tags feed of issue type gets a group label: the config's myTagsInBreadcrumb string
		// if present, else the title of the group recorded in clickHolder, else the my_tags
		// resource.
		if ((segments != null) && (segments.size() > 0) && (segments.get(index).getContent() != null)
				&& (segments.get(index).getContent() instanceof ContentMyTagFeed)
				&& (segments.get(index).getType() == ContentType.issue)) {
			group = context.getResources().getString(R.string.my_tags);

			if (VarsBase.useDynamicConfigFile && (readerLibApplicationBase.dynamicConfigFile != null)
					&& (readerLibApplicationBase.dynamicConfigFile.isValid() == true)
					&& readerLibApplicationBase.dynamicConfigFile.getStringList().containsKey("myTagsInBreadcrumb"))
				group = readerLibApplicationBase.dynamicConfigFile.getStringList().get("myTagsInBreadcrumb");
			else {
				if (readerLibApplicationBase.clickHolder != null) {
					group = context.getResources().getString(R.string.my_tags);
					GroupItem item = Util.getGroupByID(readerLibApplicationBase.clickHolder.getGroupId(),readerLibApplicationBase.items);
					if (item != null) {
						group = item.getTitle();
					}
				}
			}
		}else {
			// Other segments use their name; on phones, strings from
			// breadcrumb_to_truncate_in_others are removed first, then a month name is cut to its
			// abbreviation.
			if (readerLibApplicationBase.isTabletDevice()) {
				group = segments.get(index).getName();

			}else {
				String segmentName = segments.get(index).getName();					
				
				segmentName = truncateBreadcrumbTitle(segmentName , context.getResources().getStringArray(R.array.breadcrumb_to_truncate_in_others));
			
				segmentName = truncateBreadcrumbTitleWithMonths(segmentName);			
				group = segmentName;	
					
			}
		}

		t.setText(addUnderlineIfNeeded(group));

		// The highlighted colour marks a last segment of issue or feed type; every other label
		// gets the normal colour.
		if(segments.size()-1 == index && ((segments.get(index).getType() == ContentType.issue)||(segments.get(index).getType() == ContentType.feed))){
			t.setTextColor(Util.getTextBreadcrumbColor(Boolean.valueOf(true)));
		}else{
			t.setTextColor(Util.getTextBreadcrumbColor(Boolean.valueOf(false)));
		}

		// Ellipsizes the second-to-last label, and every label when there are one or two segments
		// (size minus 2 is -1 or 0).
		if((segments.size()-2 == index) || (segments.size()-2 == -1) || (segments.size()-2 == 0)){
			t.setEllipsize(TextUtils.TruncateAt.END);
			t.setHorizontallyScrolling(false);
			t.setMaxLines(1);
		}
		
		t = setDynamicTypeFace(t);
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setSingleLine();
		t.setOnClickListener(this.onClickListener);
		// The tag carries the segment's content so onClickListener can tell which level was
		// tapped.
		t.setTag(segments.get(index).getContent());

		layout.addView(t);
	}
	
	public void setTextViewForTagsParent(LinearLayout layout, int index) {

		TextView t = new TextView(context);
		String groupTitle = "";
		Content content = segments.get(index).getContent();

		// if its parent of an articleTag
		if (content instanceof ContentTagArticle) {
			groupTitle = ((ContentTagArticle) segments.get(index).getContent()).getTagName();

			// find and get the feedTag parent
			content = findParentTag(segments.get(index).getContent());
		} else {

			groupTitle = content.getTitle();
		}

		t.setText(addUnderlineIfNeeded(groupTitle));

		if(segments.size()-1 == index && ((segments.get(index).getType() == ContentType.issue)||(segments.get(index).getType() == ContentType.feed))){
			t.setTextColor(Util.getTextBreadcrumbColor(Boolean.valueOf(true)));
		}else{
			t.setTextColor(Util.getTextBreadcrumbColor(Boolean.valueOf(false)));
		}

		// Unlike setTextView, a two-segment row does not ellipsize every label here, only the
		// second-to-last, or the single label when there is one segment.
		if((segments.size()-2 == index) || (segments.size()-2 == -1)){
			t.setEllipsize(TextUtils.TruncateAt.END);
			t.setHorizontallyScrolling(false);
			t.setMaxLines(1);
		}
		
		t = setDynamicTypeFace(t);
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setSingleLine();
		t.setOnClickListener(this.onClickListener);
		t.setTag(content);

		layout.addView(t);
	}

	/**
	 * Opens the group of groupItem with its id and item count; with no groupItem it passes an
	 * empty id and 0. The context must be a ReaderActivityBase.
	 */
	public View.OnClickListener onClickTableIssueListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String group = "";
			int totalIssues = 0;

			if (groupItem != null)
			{
				group = groupItem.getGroupId();
				totalIssues = groupItem.getItems().size();
			}

			Util.openGroup((ReaderActivityBase) context, totalIssues, group);

		}
	};

	/**
	 * The label is the group title, with strings from breadcrumb_to_truncate_in_first_segment
	 * removed on phones; it is empty when there is no groupItem.
	 */
	public void setTextViewForTableIssues(LinearLayout layout)
	{
		TextView t = new TextView(context);
		String groupName = "";
		
		if (readerLibApplicationBase.isTabletDevice()) {
			if(groupItem != null){
				groupName = groupItem.getTitle();				
			}
			
		}else{			
			
			if(groupItem != null){
				String[] stringsToTruncate = context.getResources().getStringArray(R.array.breadcrumb_to_truncate_in_first_segment);
							
				groupName = truncateBreadcrumbTitle(groupItem.getTitle() , stringsToTruncate);			
							
			}
		}

		t.setText(addUnderlineIfNeeded(groupName));
		
		// Highlighted when segment 0 has no content, as for a Title built from a GroupItem alone,
		// where this label is the only one shown.
		if( segments != null && segments.size() > 0 && segments.get(0).getContent() == null)
			t.setTextColor(Util.getTextBreadcrumbColor(Boolean.valueOf(true)));
		else			
			t.setTextColor(Util.getTextBreadcrumbColor(Boolean.valueOf(false)));
		
		t = setDynamicTypeFace(t);

		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setSingleLine();
		// Uses onClickTableIssueListener rather than onClickListener, and sets no tag.
		t.setOnClickListener(this.onClickTableIssueListener);
		
		layout.addView(t);
	}
	
	/**
	 * Arrow labels get no click listener or tag.
	 */
	private void setTextViewWithArrow(LinearLayout layout) {

		TextView t = new TextView(context);

		t.setText(" \u2192 ");

		t.setTextColor(Util.getTextBreadcrumbColor(Boolean.valueOf(false)));

		t = setDynamicTypeFace(t);

		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setSingleLine();

		layout.addView(t);	
	
	}
	
	/**
	 * Appends dots to the label arrowsToDelete positions before index and removes every child
	 * after it, e.g. index 3 (an arrow) with 1 gives child 2 its dots and drops children 3 onward,
	 * while index 4 (a label) with 2 does the same, also dropping the arrow at 3.
	 */
	private void removeArrowAndAddDots(int index, ViewGroup itemLayout, int arrowsToDelete){
		
		int steps = index - arrowsToDelete;
					
		String text = ((TextView) itemLayout.getChildAt(0 + steps)).getText().toString() + "...";

		((TextView) itemLayout.getChildAt(0 + steps)).setText(text);
		
		int startRemove = 0 + steps + 1;
		int totalElementsRemove = (itemLayout.getChildCount()) - startRemove ;
		
		itemLayout.removeViews(startRemove,totalElementsRemove);
	}

	/**
	 * Defaults to true when the dynamic config is off, missing or invalid.
	 */
	private Boolean showGroupInTitle() {

		if (VarsBase.useDynamicConfigFile && (readerLibApplicationBase.dynamicConfigFile != null)
				&& (readerLibApplicationBase.dynamicConfigFile.isValid() == true)) {
			return readerLibApplicationBase.dynamicConfigFile.getShowGroupInIssueTopBar();

		}

		return true;
	}

	/**
	 * Shortens the breadcrumb row held as the first child of root so it fits root's width minus
	 * 10dp, either by cutting the label that overflows or by dropping it and ending the previous
	 * label with dots.
	 */
	public void validateTitleLength(final ViewGroup root){		
				
		// Posted so it runs after layout, when measured widths are known.
		root.post(new Runnable() {
			
			@Override
			public void run()
			{
				try {
				
				// Start if the rootView is not null (it has childs) and the measured with of device is != 0
				
				int maxWidth =  (int) (root.getMeasuredWidth() - Util.dp2px(context.getResources(), 10));
				
				if (root.getChildCount() > 0 && maxWidth > 0) {
					
					// Get the child of the rootView (the linear layout created to put the title elements)
					ViewGroup tempView = (ViewGroup) root.getChildAt(0);
				
					if (tempView != null && tempView.getChildCount() > 0) {						
						
						int measuredWidth = 0;
						int index = 0;						
						
						for (int i=0 ; i < tempView.getChildCount(); i++) {
							measuredWidth += tempView.getChildAt(i).getMeasuredWidth();
							
							if (measuredWidth >= maxWidth) {
								index = i;
								break;
								}
						}
								
						// index stays 0 both when the row fits and when the first label alone
						// overflows; both cases leave the row untouched.
						if (index > 0) {
							
							// Pixels by which the children up to and including the one at index
							// exceed maxWidth.
							int availableWidthToFitText = measuredWidth - maxWidth;
							
							// Children alternate label, arrow, label from index 0, so odd indexes
							// are arrows.
							if (index%2 == 1){ // It is an arrow
								
								removeArrowAndAddDots(index, tempView,1);
								return ;
							}
							else{
							
								String chunk = ((TextView) tempView.getChildAt(index)).getText().toString();
									
								Paint paint = ((TextView) tempView.getChildAt(index)).getPaint();
							
								// A label too narrow for its own text and under 70 px is dropped
								// along with its arrow, and the label before it gets the dots.
								if (paint.measureText(((TextView) tempView.getChildAt(index)).getText().toString()) >= tempView.getChildAt(index).getMeasuredWidth() && tempView.getChildAt(index).getMeasuredWidth() < 70){
									removeArrowAndAddDots(index, tempView, 2);
									return;
								}
								
								// Walks back from the end to find the shortest tail whose width
								// with the view's own Paint covers the overflow.
								for (int i = (chunk.length() - 1) ; i >= 0; i--) {
									
									int partialSize = (int) paint.measureText(chunk.substring(i));
									
									if (partialSize >= availableWidthToFitText) {
										// Find last Space to remove the chars as minimum as possible...
										if (i > 5) {
											// Backs off three more characters so the dots that
											// replace the tail leave room.
											i-=3;
										}
										
										if (i > 0 && chunk.charAt(i - 1) == ' ') 
											i = i - 1;									
										
										// E.g. for "Science Weekly", if the tail from index 11
										// first covers the overflow, i drops to 8, then to 7 for
										// the space, giving "Science...".
										String message = new StringBuilder(chunk).replace(i, chunk.length(), "...").toString();																			
										((TextView) tempView.getChildAt(index)).setText(message);
										// Views after the shortened label no longer fit, so they
										// are removed.
										tempView.removeViews(index + 1, (tempView.getChildCount()) - (index + 1));
										return;
									}
								
								}
													
							}														
							
						}
						
					
					}
				}				
					
				} catch (Exception e) {	Log.e(TAG, "Error: " +e.getMessage()); }			
			}
		});

	}
	
	public String truncateBreadcrumbTitle ( String segmentName, String[] itemsToTruncate) {
		// remove every non-empty item of the list from the breadcrumb text
		if (TextUtils.isEmpty(segmentName) || itemsToTruncate == null || itemsToTruncate.length == 0)
			return segmentName;
		
		// Null or empty input, or a null or empty list, returns the name unchanged; each
		// occurrence of each item is removed, e.g. ["The "] turns "The Daily" into "Daily".
		for (int i = 0; i < itemsToTruncate.length ; i++) {
		
			if (!TextUtils.isEmpty(itemsToTruncate[i])) {				
				segmentName = segmentName.replace(itemsToTruncate[i], "");
				
			}
		}
	return segmentName;
}
	
	/**
	 * Finds the first full month name, checked January to December, and replaces it and everything
	 * after it with the three-letter form, e.g. "Issue 5 March edition" becomes "Issue 5 Mar".
	 * Matching is case-sensitive and at most one month is replaced.
	 */
	public String truncateBreadcrumbTitleWithMonths (String text) {
		
		String breadcrumbTitle = text;
		
		if (TextUtils.isEmpty(text))
			return text;

		String[] months = new String[12];
		
		months[0] = "January"; 
		months[1] = "February"; 
		months[2] = "March"; 
		months[3] = "April"; 
		months[4] = "May"; 
		months[5] ="June"; 
		months[6] ="July";
		months[7] = "August";
		months[8] = "September";
		months[9] = "October";
		months[10] = "November";
		months[11] = "December";
		
		String[] monthsToReplace =  {"Jan", "Feb", "Mar", "Apr", "May", "Jun","Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		
		StringBuffer tempBuffer = new StringBuffer(breadcrumbTitle);
		int index;
		
		for (int j=0 ; j < 12 ; j ++) {
	
			index = breadcrumbTitle.indexOf(months[j]);
			
			if (index != -1) {
				breadcrumbTitle = tempBuffer.replace(index, breadcrumbTitle.length(), monthsToReplace[j]).toString();
				break;
			}
		}
			
		return breadcrumbTitle;
	
	}

}
