package com.bramelin.reader.exception;

import android.util.Log;

public class GlobalException implements Thread.UncaughtExceptionHandler {
	
	private static final String TAG = "GlobalException";
	
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Error: " + e.getMessage());
    }

}
