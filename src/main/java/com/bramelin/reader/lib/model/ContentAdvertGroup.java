/*
 * Content subtype that adds only a list of ContentImage adverts for the group, built from the same
 * manager and URL.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.ArrayList;

public class ContentAdvertGroup extends Content {
	public ArrayList<ContentImage> adverts = new ArrayList<ContentImage>();
	
	public ContentAdvertGroup(DownloadedContentSetManager mdcsm, String murl) {
		super(mdcsm, murl);		
	}

}
