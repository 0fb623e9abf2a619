/*
 * Holds a tag group with an id, name, colour, parent group id, visibility flag and its list of
 * tags. The setters for colour, id and name store null for null or empty input, so those fields
 * need only a null check, while setGroupId keeps whatever it is given. The tags sit in a
 * copy-on-write list, so setAllTagsVisibility iterates a snapshot even if the list changes
 * meanwhile.
 */
package com.bramelin.reader.lib.model;

import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class GroupTag {
	
	String color;
	String groupId;
	String id;
	String name;
	boolean visible;

	CopyOnWriteArrayList<Tag> tags = new CopyOnWriteArrayList<Tag>();

	public String getColor() {
		return color;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public CopyOnWriteArrayList<Tag> getTags() {
		return tags;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setAllTagsVisibility(boolean b) {
		for (Tag t : this.tags) {
			t.setVisibility(b);
		}
	}

	public void setColor(String color) {
		if (TextUtils.isEmpty(color)) {
			this.color = null;
		} else {
			this.color = color;
		}
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setId(String id) {
		if (TextUtils.isEmpty(id)) {
			this.id = null;
		} else {
			this.id = id;
		}
	}

	public void setName(String name) {
		if (TextUtils.isEmpty(name)) {
			this.name = null;
		} else {
			this.name = name;
		}
	}

	public void setTags(CopyOnWriteArrayList<Tag> tags) {
		this.tags = tags;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
