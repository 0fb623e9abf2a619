/*
 * Plain holder for one search result click: the clicked position, the result count, the keyword
 * and optional list scroll state (first visible row, its top padding, current results page). The
 * getters and setters only read and write these fields, with no checks.
 */
package com.bramelin.reader.lib.model;

//Used to hold information about search click in a search result

public class SearchClickHolder {
	
	private int position, topPadding, firstVisiblePosition, count, currentSearchPage;
	private String keyword;

	
	/**
	 * The scroll fields firstVisiblePosition, topPadding and currentSearchPage stay at 0 with this
	 * constructor.
	 */
	public SearchClickHolder(int _position, int _count, String _keyword) {
		this.position = _position;
		this.count = _count;
		this.keyword = _keyword;
	}
	
	/**
	 * Takes arguments in the order position, count, keyword, then scroll state, which differs from
	 * the field declaration order.
	 */
	public SearchClickHolder(int _position, int _count, String _keyword, int _firstVisiblePosition, int _topPadding, int _currentSearchPage) {
		this.position = _position;
		this.count = _count;
		this.keyword = _keyword;
		this.firstVisiblePosition = _firstVisiblePosition;
		this.topPadding = _topPadding;
		this.currentSearchPage = _currentSearchPage;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public int getCurrentSearchPage() {
		return this.currentSearchPage;
	}
	
	public int getFirstVisiblePosition() {
		return this.firstVisiblePosition;
	}
	
	public String getKeyword() {
		return this.keyword;
	}
	
	public int getPosition()  {
		return this.position;
	}
	
	public int getTopPadding() {
		return this.topPadding;
	}
	
	public void setCount(int _count) {
		this.count = _count;
	}
	
	public void setCurrentSearchPage(int _currentSearchPage) {
		this.currentSearchPage = _currentSearchPage;
	}
	
	public void setFirstVisiblePosition(int _firstVisiblePosition) {
		this.firstVisiblePosition = _firstVisiblePosition;
	}
	
	public void setKeyword(String _keyword) {
		this.keyword = _keyword;
	}
	
	public void setPosition(int _position) {
		this.position = _position;
	}
	
	public void setTopPadding(int _topPadding) {
		this.topPadding = _topPadding;
	}
	

}
