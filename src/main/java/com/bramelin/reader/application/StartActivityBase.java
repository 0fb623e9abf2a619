/*
 * Runs the splash start-up: onCreate makes the window full-screen, asks the application for the
 * device id and then measures the screen. measureScreen goes straight to the issue list once both
 * portrait and landscape sizes are stored. Otherwise it records the size for the current
 * orientation and starts the activity for the other one. CheckAndCleanOldData compares the APK
 * file's modification time with the value recorded in install.txt, and when they differ it clears
 * cached content on a background task before opening the issue list. The lastModified field
 * carries the measured time from that check to the task that records it.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Size;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Base Start activity class in the application
 * used for the splash screen
 */
public class StartActivityBase extends Activity {
    static final String TAG = StartActivityBase.class.getSimpleName();
    ReaderLibApplicationBase readerLibApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.readerLibApplication = ReaderLibApplicationBase.getInstance();
        // requestWindowFeature must run before any content is added to the window, so it stays
        // ahead of any layout work.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        readerLibApplication.getDeviceUuid(readerLibApplication);
        showSplashScreen();
    }

    /**
     * Clears the cached data when the APK's last modified date differs from the recorded one
     */
    public void CheckAndCleanOldData() {
        // We get the current last modified date from the APK file.
        lastModified = 0;
        // If the APK file is missing, lastModified stays 0, which matches the 0 that
        // loadLastModifiedDate returns for a missing record.
        File sourceFile = new File(getApplicationInfo().sourceDir);
        if (sourceFile.exists())
            lastModified = sourceFile.lastModified();
        File directory = new File(readerLibApplication.getDataDirectory());
        // A missing data directory is treated as a fresh install: there is nothing to clear, so
        // the time is recorded and the list opens at once.
        if (!directory.exists()) {
            directory.mkdirs();
            saveLastModifiedDate(lastModified);
            readerLibApplication.getDeviceUuid(readerLibApplication);
            startIssueList();
        } else if (loadLastModifiedDate() != lastModified) {
            ClearCacheAsyncTask cca = new ClearCacheAsyncTask();
            cca.execute();
        } else {
            readerLibApplication.getDeviceUuid(readerLibApplication);
            startIssueList();
        }
    }

    //** We read the recorded saved last modified date from the install.txt file. */
    private long loadLastModifiedDate() {
        File file = new File(readerLibApplication.getDataDirectory(), "install.txt");
        // A missing, unreadable or non-numeric record reads as 0, which differs from any nonzero
        // APK time and so leads to a clean.
        if (!file.exists())
            return 0;
        StringBuilder build = new StringBuilder();
        String line;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            // Lines are joined and later trimmed, so a trailing newline or spaces do not break the
            // Long parsing.
            while ((line = in.readLine()) != null)
                build.append(line);
        } catch (IOException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        try {
            return Long.valueOf(build.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    //** We record the last modified date into the install.txt file. */
    private void saveLastModifiedDate(long lastModified) {
        File file = new File(readerLibApplication.getDataDirectory(), "install.txt");
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            // Stored as plain decimal text, overwriting any earlier record.
            fw.append("" + lastModified);
            fw.flush();
            fw.close();

        } catch (IOException e) {
            // Write failures are only logged, and start-up carries on regardless.
            Log.d(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    protected void showSplashScreen() {
        measureScreen();
    }

    /**
     * Called when splashscreen finish
     */
    protected void startIssueList() {
        // finish removes the splash from the back stack, so pressing Back from the issue list does
        // not return here.
        Intent mainIntent = new Intent(getApplicationContext(), readerLibApplication.getIssueListClass());
        startActivity(mainIntent);
        finish();
    }

    private class ClearCacheAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.e(TAG, "doInBackground start (StartActivityBase)");
            // Runs off the UI thread. The time is recorded only after clearing, so if the process
            // dies partway through, the record still differs and the next launch clears again.
            readerLibApplication.cleanPendingLevels(10);
            readerLibApplication.rootFeed.removeIssueContents();
            readerLibApplication.rootFeed.getDcsm().ClearData();
            saveLastModifiedDate(lastModified);
            readerLibApplication.getDeviceUuid(readerLibApplication);
            Log.e(TAG, "doInBackground end (StartActivityBase)");
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.e(TAG, "onPreExecute (StartActivityBase)");
        }

        @Override
        protected void onPostExecute(final Void result) {
            Log.e(TAG, "onPostExecute (StartActivityBase)");
            // onPostExecute runs on the UI thread, so these flags are set before the issue list
            // activity starts.
            readerLibApplication.setCacheCleared(true);
            Log.e(TAG, "isCacheCleared startActivity" + readerLibApplication.isCacheCleared());
            // getting ready for parsing
            readerLibApplication.stopParsing = false;
            startIssueList();
        }
    }

    private long lastModified;

    /**
     * Get screen sizes and save them into the application
     */
    protected void measureScreen() {

        // Both orientations were already measured, so no measuring activity is started.
        if (readerLibApplication.AppDisplaySize_Portrait != null && readerLibApplication.AppDisplaySize_Landscape != null) {
            readerLibApplication.getDeviceUuid(readerLibApplication);
            startIssueList();
            return;
        }

        Size s = readerLibApplication.GetAppCurrentDisplaySize();
        Intent startActivityIntent = null;
        // A square screen, where height equals width, is treated as landscape.
        if (s.height > s.width) {
            // mode portrait still save the size into Portrait saved
            readerLibApplication.AppDisplaySize_Portrait = s;
            readerLibApplication.SaveAppDisplaySizePortrait(readerLibApplication.AppDisplaySize_Portrait);
            Log.e(TAG, "StartActivity in Portrait : " + s.width + " " + s.height);
            // This activity is not finished on either branch, so it stays beneath the activity it
            // starts.
            startActivityIntent = new Intent(getApplicationContext(), LandscapeActivity.class);
            startActivity(startActivityIntent);
        } else {
            // mode landscape still save the size into Landscape saved and check Navigation bar too
            readerLibApplication.AppDisplaySize_Landscape = s;
            readerLibApplication.SaveAppDisplaySizeLandscape(readerLibApplication.AppDisplaySize_Landscape);
            readerLibApplication.AppDisplayWithNavigationBarOnTheSide =
                    Util.isNavigationBarOnRightSide(readerLibApplication.GetAppCurrentDisplayMetrics(), Util.getRealScreenSize(StartActivityBase.this));
            readerLibApplication.SaveAppDisplayNavigationBarOnTheSide(readerLibApplication.AppDisplayWithNavigationBarOnTheSide);
            Log.e(TAG, "StartActivity in Landscape : " + s.width + " " + s.height);
            startActivityIntent = new Intent(getApplicationContext(), PortraitActivity.class);
            startActivity(startActivityIntent);
        }

    }

}
