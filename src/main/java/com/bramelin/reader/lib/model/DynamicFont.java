/*
 * Keeps one downloadable font file under appDir plus "fonts/" and applies it to TextViews.
 * loadFont uses the file when it exists; otherwise it starts GetFontAsyncTask, which fetches it
 * through HttpConnection.getFile on a background thread and applies it on the main thread once the
 * fetch reports success.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;

public class DynamicFont {
	private static final String TAG = "DynamicFont";
	/**
	 * Name constants that nothing in this class reads.
	 */
	public static final String TOOLBAR_BREADCRUMB_TEXT_FONT = "toolbarBreadcrumbTextFont";
    public static final String LEFT_SIDE_MENU_ITEM_TEXT_FONT = "leftSideMenuItemText";
    public static final String LEFT_SIDE_MENU_GROUP_TEXT_FONT= "leftSideMenuGroupText";
    public static final String ISSUE_TABLE_ITEM_TEXT_FONT = "issueTableItemText";

	private String directoryPath;
	private String fileName;
	private String url;

	public DynamicFont(String appDir, String fileName, String url) {
		// appDir is concatenated without adding a separator; "/data/app/" gives
		// "/data/app/fonts/".
		this.directoryPath = appDir + "fonts/";
		this.fileName = fileName;
		this.url = url;
	}

	public void download() {
		// Existence of the file is the only test, so any file already at that path, whatever its
		// content, skips the download.
		if (!isDownloaded()) {
			Log.e(TAG, "Start downloading font: " + getUrl());
			// The parameter order of url, directory and file name matches params[0] to params[2]
			// in doInBackground; a null TextView means the font is only downloaded.
			new GetFontAsyncTask(null).execute(new String[]{getUrl(), directoryPath, getFileName()});
		}
	}

	public void download(TextView textView) {
		if (!isDownloaded()) {
			Log.e(TAG, "Start downloading font: " + getUrl());
			new GetFontAsyncTask(textView).execute(new String[]{getUrl(), directoryPath, getFileName()});
		}
	}

	public void delete() {
		File fontFile = new File(directoryPath, fileName);
		if(fontFile.exists()) fontFile.delete();
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public boolean isDownloaded() {
		File fontFile = new File(directoryPath, fileName);
		return fontFile.exists();
	}

	public void loadFont(TextView view) {
		if (isDownloaded()) loadAsync(view);
		else download(view);
	}

	/**
	 * Runs on the calling thread; any exception, for example from an unreadable font file, is
	 * logged and the view keeps its typeface.
	 */
	private void loadAsync(TextView view) {
		try {
            if (view != null) {

                File fontFile = new File(getDirectoryPath(), getFileName());
                if (fontFile.exists() && view!=null) view.setTypeface(Typeface.createFromFile(fontFile));
            }
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}


	/**
	 * Asynchronous Http Request
	 */
	public class GetFontAsyncTask extends AsyncTask<String, Void, Boolean> {
		TextView textView = null;

		public GetFontAsyncTask(TextView textView) {
			this.textView = textView;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return HttpConnection.getFile(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The file is checked again before it is applied; a null textView makes loadAsync do
			// nothing.
			if (result && isDownloaded()) loadAsync(textView);
		}
	}
}
