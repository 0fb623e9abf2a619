/*
 * Callback for content loading, told either that an item loaded or that its download failed, with
 * the exception.
 */
package com.bramelin.reader.lib.model;

public interface IDownloadedContentLoader {
	
	public abstract void onContentLoaded(IContent iContent);
	
	public abstract void onDownloadError(IContent iContent, Exception x);

}
