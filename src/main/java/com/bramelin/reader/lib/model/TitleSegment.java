/*
 * Holds one breadcrumb level as a group item, a plain name or a Content; getName prefers the
 * content's title and falls back to the stored name.
 */
package com.bramelin.reader.lib.model;

public class TitleSegment
{
	GroupItem groupItem;
	Content content;
	
	String name = "";

	public TitleSegment(GroupItem groupItem)
	{
		this.groupItem = groupItem;
	}

	public TitleSegment(String name)
	{
		this.name = name;
	}
	
	public TitleSegment(Content content)
	{
		this.content = content;
	}
	
	public Content getContent()
	{	
		return content;
	}
	
	public GroupItem getGroupItem()
	{
		return groupItem;
	}

	public String getName()
	{
		if (content != null)
			{return content.getTitle();}
		else
			{return name;}
	}

	/**
	 * Requires non-null content, as does getUrl.
	 */
	public ContentType getType()
	{							
		return content.getContentType();
	}
	
	public String getUrl()
	{							
		return content.getUrl();
	}
}
