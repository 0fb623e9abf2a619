/*
 * Records one navigation drawer click: the row's position, id and group, the scroll offsets passed
 * in, and which kind of screen the click should open. Callers choose an operation code through the
 * setOpenOperation overloads, which can also store the content to open. A second code can be
 * parked for backOperation to restore later. isThisSame and isThisSameGroup compare two holders by
 * group, and optionally by position and operation code.
 */
package com.bramelin.reader.lib.drawer;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentPDF;

public class ClickHolder {

	/**
	 * Operation codes kept in openOperation and openOperationToBack; zero means no operation has
	 * been chosen.
	 */
	public static final int OPEN_OPERATION_NOT_SET       = 0;
	public static final int OPEN_ALL_ISSUE               = 1;
	public static final int OPEN_TAGS_MANAGER            = 2;
	public static final int OPEN_DIFFERENT_CONTENT       = 3;
	public static final int OPEN_SEARCH_CONTENT          = 4;
	public static final int OPEN_PRINT_PAGE_CONTENT      = 5;
	public static final int OPEN_SEARCH_PRINT_PAGE_CONTENT = 6;
	public static final int OPEN_SEARCH_PRINT_PAGE_IMAGE_CONTENT = 7;

	/**
	 * Other names of the values above, used by the navigation drawer.
	 */
	public static final int OPEN_NOTHING = OPEN_OPERATION_NOT_SET;
	public static final int OPEN_ARTICLE = OPEN_DIFFERENT_CONTENT;
	public static final int OPEN_PRINTPAGES = OPEN_PRINT_PAGE_CONTENT;
	public static final int OPEN_PRINTPAGE_SEARCH_CONTENT = OPEN_SEARCH_PRINT_PAGE_CONTENT;
	public static final int OPEN_PRINTPAGE_IMAGE_SEARCH_CONTENT = OPEN_SEARCH_PRINT_PAGE_IMAGE_CONTENT;

	long id;
	int position;
	String groupId;
	int firstVisiblePosition = 0;
	int topPadding = 0;
	int openOperation = OPEN_OPERATION_NOT_SET;
	/**
	 * Code for backOperation to restore; OPEN_OPERATION_NOT_SET here means no back step is
	 * pending.
	 */
	int openOperationToBack = OPEN_OPERATION_NOT_SET;
	boolean isTagsManager = false;
	boolean isOpened = false;
	private boolean isExpanded = false;

	/**
	 * Targets written by the setOpenOperation overloads. Each overload sets contentToOpen and at
	 * most one of the other three, so the others keep whatever earlier calls left in them.
	 */
	Content contentToOpen;
	ContentPDF pdfToOpen;
	ContentArticle articleToOpen;
	ContentImagePage contentPrintPageImage;

	public ClickHolder(int position, long id, String groupId, int firstVisiblePosition, int topPadding) {
		this.position = position;
		this.id = id;
		this.groupId = groupId;
		this.firstVisiblePosition = firstVisiblePosition;
		this.topPadding = topPadding;
	}

	public void setPosition(int newPosition) {
		position = newPosition;
	}
	
	public int getPosition() {
		return position;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Restores the parked code once and then clears it, so a second call with nothing parked
	 * leaves openOperation unchanged. Example: openOperation 5 and openOperationToBack 3 become 3
	 * and 0.
	 */
	public void backOperation() {
		if (openOperationToBack != OPEN_OPERATION_NOT_SET) {
			openOperation = openOperationToBack;
			openOperationToBack = OPEN_OPERATION_NOT_SET;
		}
	}

	/**
	 * Falls back to the application's current selected issue when no content was stored, for
	 * example after only the int overload was used.
	 */
	public Content getContentToOpen() {
		if (contentToOpen==null)
			return ReaderLibApplicationBase.getInstance().currentSelectedIssue;

		return contentToOpen;
	}
	public ContentPDF getPdfToOpen() {
		return pdfToOpen;
	}
	public ContentArticle getArticleToOpen() {
		return articleToOpen;
	}
	public ContentImagePage getPageImageToOpen() {
		return contentPrintPageImage;
	}

	/**
	 * Choosing OPEN_ALL_ISSUE sets position to -1; other codes leave position as it is. Only this
	 * overload does this, not the ones that take content.
	 */
	public void setOpenOperation(int openOperationFuture) {
		if (openOperationFuture == OPEN_ALL_ISSUE)
			position = -1;

		openOperation = openOperationFuture;
	}

	public void setOpenOperationToBack(int openOperationFuture) {
		openOperationToBack = openOperationFuture;
	}

	public void setOpenOperation(Content contentToOpen, int openOperationFuture) {
		this.contentToOpen = contentToOpen;
		openOperation = openOperationFuture;
	}
	public void setOpenOperation(Content contentToOpen, ContentPDF pdfToOpen, int openOperationFuture) {
		this.contentToOpen = contentToOpen;
		openOperation = openOperationFuture;
		this.pdfToOpen = pdfToOpen;
	}
	public void setOpenOperation(Content contentToOpen, ContentArticle articleToOpen, int openOperationFuture) {
		this.contentToOpen = contentToOpen;
		openOperation = openOperationFuture;
		this.articleToOpen = articleToOpen;
	}
	public void setOpenOperation(Content contentToOpen, ContentImagePage contentPrintPageImage, int openOperationFuture) {
		this.contentToOpen = contentToOpen;
		openOperation = openOperationFuture;
		this.contentPrintPageImage = contentPrintPageImage;
	}
	
	/**
	 * Returns true when group id, position and operation code all match; id, targets and flags are
	 * not compared. groupId must be non-null, because equals is called on it.
	 */
	public boolean isThisSame(ClickHolder clickHolderCompare) {
		if (clickHolderCompare==null)
			return false;
		
		if(!groupId.equals(clickHolderCompare.getGroupId()))
			return false;
		
		if(position!=clickHolderCompare.getPosition())
			return false;
		
		if(openOperation!=clickHolderCompare.getOpenOperation())
			return false;
		
		return true;
	}
	
	/**
	 * Compares the group id alone, with the same non-null groupId requirement as isThisSame.
	 */
	public boolean isThisSameGroup(ClickHolder clickHolderCompare) {
		if (clickHolderCompare==null)
			return false;
		
		if(!groupId.equals(clickHolderCompare.getGroupId()))
			return false;
		
		return true;
	}

	public boolean isTagsManager() {	return isTagsManager;	}
	public void setIsTagsManager(boolean isTagsManagerFuture) {	isTagsManager = isTagsManagerFuture;	}
	public boolean isOpened() {	return isOpened;	}
	public void setIsOpened(boolean isOpenedFuture) { isOpened = isOpenedFuture;	}
	public int getOpenOperation() {	return openOperation;	}
	public int getOpenOperationToBack() {	return openOperationToBack;	}

	/**
	 * Each call flips the state, which starts as false.
	 */
	public void changeExpandState() {	isExpanded = !isExpanded;	}
	public boolean isExpanded() {	return isExpanded;	}
}
