/*
 * Mutable record of one search hit with public fields. Score and both timestamps are kept as
 * strings, and the class holds no logic.
 */
package com.bramelin.reader.lib.model;

import java.util.Set;

/**
 * A search result.
 *
 */
public class SearchResult {
	
	public String articleId;
	public String content;
	public String context;
	public String coverImageId;
	public String createdOn;
	public String endpointId;
	public String indexedOn;
	public String issueId;
	public String parentId;
	public String printPageId;
	public String score;
	public String teaser;
	public String title;	

	public boolean hideIssue;
	/**
	 * Null unless set by whoever fills the result.
	 */
	public Set<String> permissions;
}
