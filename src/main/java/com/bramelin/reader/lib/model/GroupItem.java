/*
 * Presents a ContentFeed.PublicationGroup as a menu group: title, id, type, colours and the
 * expand, expandable and manageable flags are all read from the wrapped group, and the matching
 * setters write straight through to it. Only the item list and the free-badge flag are stored in
 * this object. The colour setters take strings stored on the wrapped group, while the colour
 * getters return ints from that group's colour methods, so any conversion between them happens
 * there.
 */
package com.bramelin.reader.lib.model;

import java.util.ArrayList;
import java.util.List;

public class GroupItem {
	
	/**
	 * Type codes for setType and getType, which keep the value in the wrapped group.
	 */
	public static int GroupTypePublication = 0;
	public static int GroupTypeTag = 1;
	public static int GroupTypeVotes = 2 ;
	
	String title;
	int type;
	List<IContent> items = new ArrayList<IContent>();

	private ContentFeed.PublicationGroup oldGroup;

	/**
	 * Every colour, id, title, type and flag accessor dereferences this group, so it must not be
	 * null.
	 */
	public GroupItem(ContentFeed.PublicationGroup oldGroup) {
		this.oldGroup = oldGroup;
	}

	private Boolean showFreeBadge = false;

	public int getColor() {
		return oldGroup.color();
	}

	public String getGroupId() {
		return oldGroup.groupId;
	}

	public List<IContent> getItems() {
		return items;
	}

	public int getSelectedBgColor() {
		return oldGroup.selectedBgColor();
	}

	public int getSelectedFontColor() {
		return oldGroup.selectedFontColor();
	}

	public Boolean getShowFreeBadge() {
		return showFreeBadge;
	}

	public String getTitle() {
		return oldGroup.title;
	}

	public int getType() {
		return oldGroup.type;
	}

	public int getUnSelectedFontColor() {
		return oldGroup.unSelectedFontColor();
	}

	public Boolean isExpandOnStart() {
		return oldGroup.expandOnStart;
	}

	public Boolean isExpendable() {
		return oldGroup.expandable;
	}

	public Boolean isManageable() {
		return oldGroup.manageable;
	}

	public void setColor(String color) {
		oldGroup.colorString = color;
	}

	public void setGroupId(String groupId) {
		oldGroup.groupId = groupId;
	}

	public void setItems(List<IContent> items) {
		this.items = items;
	}

	public void setSelectedBgColor(String selectedBgColor) {
		oldGroup.selectedBgColor = selectedBgColor;
	}

	public void setSelectedFontColor(String selectedFontColor) {
		oldGroup.selectedFontColor = selectedFontColor;
	}

	public void setShowFreeBadge(Boolean showFreeBadge) {
		this.showFreeBadge = showFreeBadge;
	}
	
	public void setTitle(String title) {
		oldGroup.title = title;
	}

	public void setType(int type) {
		oldGroup.type = type;
	}
	

	public void setUnSelectedFontColor(String unSelectedFontColor) {
		oldGroup.unSelectedFontColor = unSelectedFontColor;
	}


}
