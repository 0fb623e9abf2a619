/*
 * Tag record with an id, name, optional color, local id and flags for compulsory, visibility and
 * existence. refreshAllFields copies name, color, local id and compulsory from another tag, but
 * leaves id, visibility and exist as they are.
 */
package com.bramelin.reader.lib.model;

import android.text.TextUtils;

public class Tag {
	String color;
	String id;
	String name;
	/**
	 * A boxed Long that stays null until setLocalID runs, so getLocalID and refreshAllFields need
	 * it set first, because unboxing null throws NullPointerException.
	 */
	Long localID;
	boolean compulsory;
	boolean visibility = true;
	boolean exist = false;
	
	public String getColor() {
		return color;
	}
	public String getId() {
		return id;
	}
	public long getLocalID() {
		return localID;
	}
	public String getName() {
		return name;
	}
	public boolean isCompulsory() {
		return compulsory;
	}
	public boolean isExist() {
		return exist;
	}
	public boolean isVisibility() {
		return visibility;
	}
	
	/**
	 * Calls this.name.equals, so this tag's name must be non-null.
	 */
	public void refreshAllFields(Tag newTag){
		// color may be null (see setColor)
		if(!TextUtils.equals(this.color, newTag.getColor())){
			this.color = newTag.getColor();
		}
		
		if(!this.name.equals(newTag.getName())){
			this.name = newTag.getName();
		}	
		
		// The long returned by getLocalID is boxed before equals runs, so the check compares
		// values.
		if(!localID.equals(newTag.getLocalID())){
			this.localID = newTag.getLocalID();
		}
		
		if(compulsory != newTag.isCompulsory()){
			this.compulsory = newTag.isCompulsory();
		}
	}
	
	public void setColor(String color) {
		// A null or empty color is stored as null, so no tag ever holds an empty color string.
		if(TextUtils.isEmpty(color)){
			this.color = null;
		}else{
			this.color = color;
		}
	}
	public void setCompulsory(boolean compulsory) {
		this.compulsory = compulsory;
	}
	public void setExist(boolean existence) {
		this.exist = existence;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLocalID(long localID) {
		this.localID = localID;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}
	
} // class
