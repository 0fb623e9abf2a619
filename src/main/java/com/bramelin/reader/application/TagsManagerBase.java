/*
 * Activity screen for picking topic tags from grouped lists and managing the chosen ones. onCreate
 * builds the chosen-tag adapter from saved data, loads the group tags for the clicked group, and
 * syncs both sides. It then draws headers and tags into choiceContent. The Tag and GroupTag
 * visibility flags are shared state: click handlers flip them, clear choiceContent and redraw the
 * whole choice list from areaItems, then update the adapter and the clear-all button. A
 * ViewFlipper holds two pages: child 0 for choosing and child 1 for managing, each opened by its
 * tab button.
 */
package com.bramelin.reader.application;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bramelin.reader.lib.helper.ResizeImageSpan;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.GroupTag;
import com.bramelin.reader.lib.model.Tag;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.tags.TagsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class TagsManagerBase extends ReaderActivityBase {

	ViewFlipper viewFlipper;
	Button tabSubject;
	Button tabManage;

	View clearAllBtn;
	RecyclerView recyclerView = null;
	ViewGroup choiceContent = null;
	TagsAdapter adapter;
	/**
	 * One entry per group tag from the feed, in feed order; filled by initTags and walked by every
	 * redraw and id lookup.
	 */
	List<SubjectAreaItem> areaItems = new ArrayList<SubjectAreaItem>();

	/**
	 * Pairs a group tag with the tag list it held when wrapped, so redraws and lookups can walk
	 * both without going back to the feed.
	 */
	class SubjectAreaItem {
		GroupTag groupTag;
		CopyOnWriteArrayList<Tag> tags;

		public SubjectAreaItem(GroupTag groupTag) {
			this.groupTag = groupTag;
			this.tags = groupTag.getTags();
		}

		public GroupTag getGroupTag() {
			return groupTag;
		}

		public CopyOnWriteArrayList<Tag> getTags() {
			return tags;
		}

	}

	private void removeRepeatedSelectedTags() {
	}

	/**
	 * Shared by each tag row and its plus button; both carry the tag id in their view tag, so
	 * tapping anywhere on the row selects the tag.
	 */
	View.OnClickListener plusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String id = (String) v.getTag();
			Tag tag = findCurrentTag(id);
			if (tag != null) {

				// Hiding the tag before the redraw keeps it out of the choice list; if it was the
				// group's last visible tag, addHeader also drops the header.
				tag.setVisibility(false);
				// refresh tags after click tag (+)
				choiceContent.removeAllViews();
				addAreaItemsToView(false);

				// Appends at the end of the chosen list, then persists it right away.
				adapter.addItem(tag, adapter.getItemCount());
				adapter.saveData();

				checkVisibilityClearAll();
			}
		}
	};

	View.OnClickListener plusAll = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String id = (String) v.getTag();
			GroupTag groupTag = findCurrentGroupTag(id);
			// Adds every tag of the group, including ones already hidden, then hides the group and
			// all its tags so the redraw skips them.
			if (groupTag != null) {
				adapter.addItems(groupTag.getTags(), adapter.getItemCount());
				adapter.saveData();
				groupTag.setAllTagsVisibility(false);
				groupTag.setVisible(false);
				// refresh tags after click tag header (+)
				choiceContent.removeAllViews();
				addAreaItemsToView(false);

				checkVisibilityClearAll();
			}
		}
	};

	/**
	 * Redraws with addAll true, which makes non-compulsory tags visible again before the adapter
	 * is emptied.
	 */
	View.OnClickListener clearAll = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// refresh tags after clear all
			choiceContent.removeAllViews();
			addAreaItemsToView(true);
			
			adapter.deleteAll();

			checkVisibilityClearAll();
		}
	};

	View.OnClickListener tabSubjectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Skips the switch when page 0 is already showing, so the slide animation is not
			// replayed.
			if (viewFlipper.getDisplayedChild() != 0) {
				viewFlipper.setInAnimation(TagsManagerBase.this, R.anim.slide_prev_enter);
				viewFlipper.setOutAnimation(TagsManagerBase.this, R.anim.slide_prev_exit);

				viewFlipper.setDisplayedChild(0);
				switchButtonLook();
			}
		}
	};

	View.OnClickListener tabManageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same guard as the subject tab, for page 1 with the forward animation.
			if (viewFlipper.getDisplayedChild() != 1) {
				viewFlipper.setInAnimation(TagsManagerBase.this, R.anim.slide_next_enter);
				viewFlipper.setOutAnimation(TagsManagerBase.this, R.anim.slide_next_exit);

				viewFlipper.setDisplayedChild(1);
				switchButtonLook();
			}
		}
	};

	/**
	 * Callers must clear choiceContent first, since this only appends views. With addAll true,
	 * each group is reset to visible and each non-compulsory tag to visible; compulsory tags keep
	 * their flag, so ones already chosen stay hidden.
	 */
	public void addAreaItemsToView(boolean addAll) {

		for (SubjectAreaItem item : areaItems) {
			if (addAll) {
				item.getGroupTag().setVisible(true);
			}
			for (Tag t : item.getTags()) {
				if (addAll && !t.isCompulsory()) {
					t.setVisibility(true);
				}
			}
			// addHeader recomputes the group's visible flag from its tags, so the check below
			// depends on this call coming first.
			addHeader(item);

			if (item.getGroupTag().isVisible()) {
				for (Tag tag : item.getTags()) {
					if (tag.isVisibility()) {
						addTag(tag);
					}
				}
			}
		}

	}

	/**
	 * Hidden when the chosen list is empty or holds only compulsory tags; for example, two
	 * compulsory tags alone leave the button invisible.
	 */
	public void checkVisibilityClearAll() {
		if (adapter.getData().size() == 0 || !existOtherThanCompulsory()) {
			clearAllBtn.setVisibility(View.INVISIBLE);
		} else {
			clearAllBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the first tag with a matching id across all groups, or null if none matches.
	 */
	public Tag findCurrentTag(final String id) {
		for (SubjectAreaItem item : areaItems) {
			for (Tag tag : item.getTags()) {
				if (tag.getId().equals(id)) {
					return tag;
				}
			}
		}
		return null;
	}

	private GroupTag findCurrentGroupTag(final String id) {
		for (SubjectAreaItem item : areaItems) {
			if (item.getGroupTag().getId().equals(id)) {
				return item.getGroupTag();
			}
		}
		return null;
	}

	public ViewGroup getChoiceContent() {
		return choiceContent;
	}

	@Override
	public void setTitle(Title title) {
		super.setTitle(title);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.tags;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on the application object before any view work begins.
		readerLibApplication.isTagsManager = true;
		setContentView(getLayoutResId());
		
		recyclerView = (RecyclerView) findViewById(android.R.id.list);
		choiceContent = (ViewGroup) findViewById(R.id.tags_choice_content);
		viewFlipper = (ViewFlipper) findViewById(R.id.tags_view_flipper);

		tabSubject = (Button) findViewById(R.id.tags_tab_subject);
		// The bold font serves the tab buttons or, in layouts without them, the plain title texts.
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/lato/Lato-Bold.ttf");
		
		if(tabSubject != null) {
			tabSubject.setOnClickListener(tabSubjectListener);
			tabSubject.setTypeface(type);
		} else {
			TextView txtSubject = (TextView) findViewById(R.id.tags_subject_txt);
			if(txtSubject != null) {
				txtSubject.setTypeface(type);
			}
		}
		
		tabManage = (Button) findViewById(R.id.tags_tab_manage);
		if(tabManage != null) {
			tabManage.setOnClickListener(tabManageListener);
			tabManage.setTypeface(type);
		} else {
			TextView txtManage = (TextView) findViewById(R.id.tags_manage_txt);
			if(txtManage != null){
				txtManage.setTypeface(type);
			}
		}
		
		// Colours the tabs for the page the flipper shows at start.
		switchButtonLook();
		
		clearAllBtn = findViewById(R.id.tags_clear_all);
		clearAllBtn.setOnClickListener(clearAll);

		// init list of tags which user chosen
		initListOfSelected();
		
		initTags();

		// Runs after initTags, since areaItems is empty until then.
		addAreaItemsToView(false);
		
		// The title falls back in steps: the resource string, then the config value for
		// "manageMyTags", then the clicked group's title if Util finds it, which wins over both.
		String title = getResources().getString(R.string.tags_manage_info_button);
		if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTags")) {
			title = readerLibApplication.dynamicConfigFile.getStringList().get("manageMyTags");
		}
		
		if (readerLibApplication.clickHolder != null) {
			GroupItem groupItem = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
			if (groupItem != null) {
				title = groupItem.getTitle();
			}
		}
		
		setTitle(new Title(this, title));

		// Checked only after initTags has added compulsory tags and removed stale ones.
		checkVisibilityClearAll();

		initDescription();

	}

	/**
	 * Fills three description texts when the layout has them, swapping each "(+)" or "(-)" marker
	 * for a small icon.
	 */
	private void initDescription() {
		
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/lato/Lato-Regular.ttf");
		
		TextView descSubject = (TextView)findViewById(R.id.tags_subject_desc);
		if(descSubject != null)
		{
			SpannableStringBuilder sb = new SpannableStringBuilder();

			String text = getResources().getString(R.string.tags_subject_desc);
			
			if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTagsSelectTopicsExplanation")) {
				text = readerLibApplication.dynamicConfigFile.getStringList().get("manageMyTagsSelectTopicsExplanation");
			}
			
			sb.append(text);
			
			replacePlusString(descSubject, sb, new ResizeImageSpan(TagsManagerBase.this, R.drawable.small_plus, 40), "(+)", text.indexOf("(+)"), text);

			descSubject.setTypeface(type);
		} 
		// The secondary line is only shown when the config gives no override for the subject
		// explanation.
		if (!VarsBase.useDynamicConfigFile || readerLibApplication.dynamicConfigFile == null || !readerLibApplication.dynamicConfigFile.isValid() || !readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTagsSelectTopicsExplanation")) {
			TextView descSecSubject = (TextView)findViewById(R.id.tags_subject_desc_sec);
			if(descSecSubject != null)
			{
				SpannableStringBuilder sb = new SpannableStringBuilder();

				String text = getResources().getString(R.string.tags_subject_desc_sec_line);
				
				sb.append(text);
				
				ResizeImageSpan rImgSpanPlus = new ResizeImageSpan(TagsManagerBase.this, R.drawable.small_plus, 40);

				int startSpanPlus = text.indexOf("(+)");
				// With no "(+)" in the text, the text is never set, though the font and visibility
				// still change.
				if(startSpanPlus!= -1)
				{
					sb.setSpan(rImgSpanPlus, startSpanPlus, startSpanPlus+3,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					descSecSubject.setText(sb);
				}

				descSecSubject.setTypeface(type);
				
				descSecSubject.setVisibility(View.VISIBLE);
			}
		}
		TextView descManage = (TextView)findViewById(R.id.tags_manage_desc);
		if(descManage != null)
		{
			SpannableStringBuilder sb = new SpannableStringBuilder();

			String text = getResources().getString(R.string.tags_manage_desc);
			
			if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTagsRemoveTopicsExplanation")) {
				text = readerLibApplication.dynamicConfigFile.getStringList().get("manageMyTagsRemoveTopicsExplanation");
			}
			
			sb.append(text);
			
			replaceMinusString(descManage, sb, new ResizeImageSpan(TagsManagerBase.this, R.drawable.small_minus, 40), "(-)", text.indexOf("(-)"), text);

			descManage.setTypeface(type);
		}
		
	}

	/**
	 * Marks the first and, if present, the second occurrence of key with an image span. For "Tap
	 * (+) to add, (+) again", spans cover 4 to 7 and 16 to 19. Text is set only when the first is
	 * found.
	 */
	private void replacePlusString(TextView textView, SpannableStringBuilder sb, ResizeImageSpan rImgSpan, String key, int start, String text) {
		if(start!= -1)
		{
			sb.setSpan(rImgSpan, start, start+ key.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (StringUtils.ordinalIndexOf(text, key, 2) != -1) {
				sb.setSpan(new ResizeImageSpan(TagsManagerBase.this, R.drawable.small_plus, 40), StringUtils.ordinalIndexOf(text, key, 2), StringUtils.ordinalIndexOf(text, key, 2)+ key.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			textView.setText(sb);
		}
	}

	/**
	 * Same as replacePlusString, but it marks the second occurrence with the minus icon.
	 */
	private void replaceMinusString(TextView textView, SpannableStringBuilder sb, ResizeImageSpan rImgSpan, String key, int start, String text) {
		if(start!= -1)
		{

			sb.setSpan(rImgSpan, start, start+ key.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (StringUtils.ordinalIndexOf(text, key, 2) != -1) {
				sb.setSpan(new ResizeImageSpan(TagsManagerBase.this, R.drawable.small_minus, 40), StringUtils.ordinalIndexOf(text, key, 2), StringUtils.ordinalIndexOf(text, key, 2)+ key.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			textView.setText(sb);
		}
	}

	private void initListOfSelected() {

		// initializing of selected container
		adapter = new TagsAdapter(this, recyclerView, new CopyOnWriteArrayList<Tag>());
		// Loads the previously saved chosen tags into the adapter's list before the feed is
		// compared with it.
		adapter.restoreData();

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
	}

	/**
	 * Shows a header only when at least one of its tags is visible, and stores the result in the
	 * group's visible flag for addAreaItemsToView to read.
	 */
	private void addHeader(final SubjectAreaItem item) {
		// if header has visible tags
		if (isAtLeastOneVisible(item.getGroupTag().getTags())) {

			View listItem = getLayoutInflater().inflate(R.layout.tags_list_header, choiceContent, false);

			// TAG NAME
			TextView name = (TextView) listItem.findViewById(R.id.tags_list_header_name);
			name.setText(item.getGroupTag().getName());

			// PLUS BUTTON
			final ImageButton plus = (ImageButton) listItem.findViewById(R.id.tags_list_header_plus);
			// The group id on the button lets plusAll find the group again through
			// findCurrentGroupTag.
			plus.setTag(item.getGroupTag().getId());
			plus.setOnClickListener(plusAll);
			plus.setEnabled(true);

			item.getGroupTag().setVisible(true);

			choiceContent.addView(listItem);
		} else {
			item.getGroupTag().setVisible(false);
		}
	}

	private void addTag(final Tag tag) {
		View listItem = getLayoutInflater().inflate(R.layout.tags_list_item, choiceContent, false);

		// Square-cornered background with a thin border, filled with the tag's own colour further
		// down.
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadius(0);
		gd.setStroke(1, 0x4D000000);

		// PLUS BUTTON
		final ImageButton plus = (ImageButton) listItem.findViewById(R.id.tags_list_item_plus);
		plus.setTag(tag.getId());
		plus.setOnClickListener(plusListener);
		listItem.setTag(tag.getId());
		listItem.setOnClickListener(plusListener);

		// TAG NAME
		TextView name = (TextView) listItem.findViewById(R.id.tags_list_item_name);
		name.setTextColor(getResources().getColor(R.color.white));
		name.setText(tag.getName());

		// Color.parseColor throws IllegalArgumentException if the tag colour string cannot be
		// parsed.
		gd.setColor(Color.parseColor(tag.getColor()));
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			listItem.findViewById(R.id.tags_list_item_background).setBackgroundDrawable(gd);
		} else {
			listItem.findViewById(R.id.tags_list_item_background).setBackground(gd);
		}

		choiceContent.addView(listItem);
	}

	/**
	 * Does nothing unless both the tags feed and the clicked item are set, leaving areaItems
	 * empty. For each group, compulsory tags go in first, so the comparison right after also
	 * matches them, marks them existing and hides them from the choice list.
	 */
	private void initTags() {
		if (readerLibApplication.tagsFeed != null && readerLibApplication.clickHolder != null) {
			ArrayList<GroupTag> tags = readerLibApplication.tagsFeed.getDcsm().getContentTagsFeed(readerLibApplication.clickHolder.getGroupId()).getTags();
			
			for (int i = 0; i < tags.size(); i++) {

				initCompulsoryTags(tags.get(i));
				
				compareTagsWithSelected(tags.get(i));
				
				removeRepeatedSelectedTags();
				
				areaItems.add(new SubjectAreaItem(tags.get(i)));
				
			}
			
			// Runs after all groups, since a saved tag is kept only if some group marked it as
			// existing.
			clearNotExistTags();
			
		}
	}

	/**
	 * For each feed tag whose id matches a saved tag, hides it from the choice list, updates the
	 * saved copy from the feed tag and marks it as existing.
	 */
	private void compareTagsWithSelected(GroupTag item) {
		for (Tag t1 : item.getTags()) {
			for (Tag t2 : adapter.getData()) {
				if (t1.getId().equals(t2.getId())) {
					t1.setVisibility(false);
					t2.refreshAllFields(t1);
					t2.setExist(true);				}
			}
		}
	}

	/**
	 * Inserts missing compulsory tags at the front of the list one by one, so A then B ends up as
	 * B, A. The list is then saved.
	 */
	private void initCompulsoryTags(GroupTag item) {
		for (Tag compulsory : item.getTags()) {
			if (compulsory.isCompulsory()) {
				if (!adapter.checkIfExist(compulsory)) {
					adapter.getData().add(0, compulsory);
				}
			}
		}
		adapter.saveData();
	}

	/**
	 * Drops saved tags that no group in the current feed marked as existing, then saves the
	 * result.
	 */
	private void clearNotExistTags() {
		for(Tag tag : adapter.getData()) {
			if(!tag.isExist()) {
				adapter.deleteItem(adapter.getData().indexOf(tag));
			}
		}
		adapter.saveData();
	}

	private boolean isAtLeastOneVisible(CopyOnWriteArrayList<Tag> tags) {
		for (Tag t : tags) {
			if (t.isVisibility()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lights the tab of the shown page with a white background and greys the other; text stays
	 * black on both.
	 */
	private void switchButtonLook() {
		if (viewFlipper != null) {
			if (viewFlipper.getDisplayedChild() == 0) {
				tabManage.setBackgroundColor(getResources().getColor(R.color.drawer_tab_title_not_selected));
				tabManage.setTextColor(getResources().getColor(R.color.black));
				tabSubject.setTextColor(getResources().getColor(R.color.black));
				tabSubject.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				tabSubject.setBackgroundColor(getResources().getColor(R.color.drawer_tab_title_not_selected));
				tabSubject.setTextColor(getResources().getColor(R.color.black));
				tabManage.setTextColor(getResources().getColor(R.color.black));
				tabManage.setBackgroundColor(getResources().getColor(R.color.white));
			}
		}
	}

	/**
	 * True as soon as one chosen tag is not compulsory; false for an empty list.
	 */
	private boolean existOtherThanCompulsory() {
		for (Tag t : adapter.getData()) {
			if (!t.isCompulsory()) {
				return true;
			}
		}
		return false;
	}

}
