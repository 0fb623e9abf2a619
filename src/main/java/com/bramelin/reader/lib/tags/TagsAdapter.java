/*
 * Keeps the selected tags in the caller's CopyOnWriteArrayList and binds each one to a coloured
 * row, sending a RecyclerView notification after every edit. When the user removes a tag, the row
 * is deleted and the list is saved under the current group id. If the context is a
 * TagsManagerBase, the matching choice is also made visible again and the choice area is rebuilt.
 * addItem ignores tags whose id is already listed, and restoreData reloads the saved list.
 */
package com.bramelin.reader.lib.tags;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.application.TagsManagerBase;
import com.bramelin.reader.lib.model.Tag;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The selected tags ("my tags") of the current drawer group. Each row shows the tag in its colour with a
 * (-) button that removes it (compulsory tags have none) and offers it again in the TagsManagerBase choice
 * list. The list is saved per group id, where ContentMyTagFeed reads it for the tag feed request.
 */
public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder> {
	static final String TAG = "TagsAdapter";

	private final Context context;
	private final RecyclerView recyclerView;
	/**
	 * This is the caller's list itself, not a copy, so the caller sees every edit; a null list is
	 * replaced by a new empty one.
	 */
	private final CopyOnWriteArrayList<Tag> data;

	public static class TagViewHolder extends RecyclerView.ViewHolder {
		final ImageButton minus;
		final TextView name;
		final View background;

		TagViewHolder(View v) {
			super(v);
			// The minus button is the view with id tags_list_item_plus; onBindViewHolder sets its
			// image to small_minus.
			minus = (ImageButton) v.findViewById(R.id.tags_list_item_plus);
			name = (TextView) v.findViewById(R.id.tags_list_item_name);
			background = v.findViewById(R.id.tags_list_item_background);
		}
	}

	public TagsAdapter(Context context, RecyclerView recyclerView, CopyOnWriteArrayList<Tag> data) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.data = data == null ? new CopyOnWriteArrayList<Tag>() : data;
	}

	@Override
	public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TagViewHolder(LayoutInflater.from(context).inflate(R.layout.tags_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final TagViewHolder holder, int position) {
		final Tag tag = data.get(position);
		holder.name.setText(tag.getName());
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke(1, 0x4D000000);
		try {
			// An empty colour gives grey; a string that Color.parseColor rejects throws
			// IllegalArgumentException and also falls back to grey.
			gd.setColor(TextUtils.isEmpty(tag.getColor()) ? Color.GRAY : Color.parseColor(tag.getColor()));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			gd.setColor(Color.GRAY);
		}
		if (holder.background != null) holder.background.setBackground(gd);
		if (holder.minus != null) {
			holder.minus.setImageResource(R.drawable.small_minus);
			// INVISIBLE rather than GONE keeps the button's space in the row layout.
			holder.minus.setVisibility(tag.isCompulsory() ? View.INVISIBLE : View.VISIBLE);
			holder.minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener holds the Tag, not the bound position, so removeByUser looks up
					// its current index; earlier removals may have shifted the rows.
					removeByUser(tag);
				}
			});
		}
	}

	private void removeByUser(Tag tag) {
		int position = data.indexOf(tag);
		// A tag that is no longer in the list, such as one from a second tap, is ignored.
		if (position < 0) return;
		deleteItem(position);
		saveData();
		if (context instanceof TagsManagerBase) {
			TagsManagerBase manager = (TagsManagerBase) context;
			Tag choice = manager.findCurrentTag(tag.getId());
			if (choice != null) choice.setVisibility(true);
			if (manager.getChoiceContent() != null) {
				// The choice area is emptied and rebuilt so that the choice just made visible is
				// shown.
				manager.getChoiceContent().removeAllViews();
				manager.addAreaItemsToView(false);
			}
			manager.checkVisibilityClearAll();
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public CopyOnWriteArrayList<Tag> getData() {
		return data;
	}

	public boolean checkIfExist(Tag tag) {
		for (Tag t : data) {
			// Tags match by id only; a list entry with a null id matches nothing.
			if (t.getId() != null && t.getId().equals(tag.getId())) return true;
		}
		return false;
	}

	public void addItem(Tag tag, int position) {
		if (tag == null || checkIfExist(tag)) return;
		// The position is clamped to 0..size, so inserting at 10 into a 3-item list puts the tag
		// at 3, the end.
		position = Math.max(0, Math.min(position, data.size()));
		data.add(position, tag);
		notifyItemInserted(position);
		if (recyclerView != null) recyclerView.scrollToPosition(position);
	}

	public void addItems(List<Tag> tags, int position) {
		if (tags == null) return;
		for (Tag tag : tags) {
			int before = data.size();
			addItem(tag, position);
			// The position advances only when a tag was really inserted, so tags A and B added at
			// 0 land at 0 and 1 in order, and a skipped duplicate leaves the next tag in the same
			// slot.
			if (data.size() > before) position++;
		}
	}

	public void deleteItem(int position) {
		if (position < 0 || position >= data.size()) return;
		data.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * Removes every tag the user may remove (all but the compulsory ones) and saves the list.
	 */
	public void deleteAll() {
		// CopyOnWriteArrayList iterates over a snapshot, so removing during the loop is allowed;
		// one notifyDataSetChanged then covers all removals.
		for (Tag tag : data) {
			if (!tag.isCompulsory()) data.remove(tag);
		}
		notifyDataSetChanged();
		saveData();
	}

	public void saveData() {
		SharedPreferencesManager.getSharedInstance().saveTagsList(data, groupId());
		// The my-tag feed of the old choice is stale: with no updated stamp it is downloaded again.
		ReaderLibApplicationBase.getInstance().tagsFeed.getDcsm().getContentTagsFeed(groupId()).setUpdated(null);
	}

	public void restoreData() {
		// Replaces the current contents, including unsaved edits, with the list saved for the
		// current group.
		data.clear();
		data.addAll(SharedPreferencesManager.getSharedInstance().getTagsList(groupId()));
		notifyDataSetChanged();
	}

	private static String groupId() {
		ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
		// With no application, no click holder or an empty group id, the key is "", so all such
		// cases share one saved list.
		if (app != null && app.clickHolder != null && !TextUtils.isEmpty(app.clickHolder.getGroupId())) return app.clickHolder.getGroupId();
		return "";
	}
}
