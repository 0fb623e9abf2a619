/*
 * Detects whether the installed application file has changed since the last run and, if so, wipes
 * the root feed's stored data. The file's last-modified time is compared with a number kept in a
 * ".install" file in the data directory, and that file is rewritten whenever they differ.
 */
package com.bramelin.reader.lib.repository;

import com.bramelin.reader.application.ReaderLibApplicationBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AppVersionChecker {
	private ReaderLibApplicationBase context;

	public AppVersionChecker(ReaderLibApplicationBase appContext) {
		this.context = appContext;
	}

	private void clearCache() {
		this.context.rootFeed.getDcsm().ClearData();
	}

	/**
	 * Returns 0 when the file is absent or its text is not a parsable long, so either case counts
	 * as a change unless the application file time is also 0.
	 */
	private long loadLastModifiedDate() {
		File info = new File(context.getDataDirectory(), ".install");

		if (!info.exists()) {
			return 0;
		}

		StringBuilder value = new StringBuilder();

		// try to read the date
		try {
			BufferedReader r = new BufferedReader(new FileReader(info));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					value.append(line);
				}
			} finally {
				r.close();
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}

		long lmod = 0;
		try {
			lmod = Long.valueOf(value.toString().trim());
		} catch (NumberFormatException nfex) {
			nfex.printStackTrace();
		}

		return lmod;
	}

	private void saveLastModifiedDate(long lModDate) {
		File info = new File(context.getDataDirectory(), ".install");
		try {
			// write the current lastmod of the application
			FileWriter actInstallWriter = new FileWriter(info);
			try {
				actInstallWriter.append(Long.toString(lModDate));
			} finally {
				actInstallWriter.close();
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	public void CheckAndCleanOldData() {
		long lastModifiedDate = 0;

		// A missing application file leaves the time at 0.
		File app = new File(context.getApplicationInfo().sourceDir);

		if (app.exists()) {
			lastModifiedDate = app.lastModified();
		}

		File datadir = new File(context.getDataDirectory());

		// A fresh data directory only records the time, so nothing is cleared on a first run.
		if (datadir.exists() == false) {
			datadir.mkdirs();

			saveLastModifiedDate(lastModifiedDate);
		} else if (loadLastModifiedDate() != lastModifiedDate) {
			saveLastModifiedDate(lastModifiedDate);
			clearCache();
		}
	}

}
