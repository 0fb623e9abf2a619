/*
 * Logs each uncaught exception with its stack trace, then hands it on to the default handler that
 * was set when this object was built.
 */
package com.bramelin.reader.exception;

import android.util.Log;

public class GlobalException implements Thread.UncaughtExceptionHandler {
	
	private static final String TAG = "GlobalException";
	
	/**
	 * Read once, at construction, so later changes to the default handler are not seen here.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Error: " + e.getMessage(), e);
        if (defaultHandler != null && defaultHandler != this) {
            defaultHandler.uncaughtException(thread, e);
        }
    }

}
