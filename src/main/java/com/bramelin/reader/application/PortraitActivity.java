/*
 * Runs while the screen is in portrait to record the current display size as the portrait size,
 * both in a static field and through the application's save call. It then registers itself as the
 * current activity, opens the issue list and finishes.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bramelin.reader.lib.model.Size;

public class PortraitActivity extends Activity {
	private static final String TAG = PortraitActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ReaderLibApplicationBase app = (ReaderLibApplicationBase) getApplication();


		
		ReaderLibApplicationBase.AppDisplaySize_Portrait = app.GetAppCurrentDisplaySize();
		app.SaveAppDisplaySizePortrait(ReaderLibApplicationBase.AppDisplaySize_Portrait);
		
		app.setCurrentActivity(this);

        Size size = app.GetAppCurrentDisplaySize();

        Log.e(TAG, "Portrait activity: " + size.width + " " + size.height);
		Intent i = new Intent(getApplicationContext(),  app.getIssueListClass());
		startActivity(i);
		// Finishing here keeps this activity out of the back stack once the issue list opens.
		finish();
	}
}
