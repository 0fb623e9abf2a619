/*
 * Captures the current display size as the landscape default and detects whether the navigation
 * bar sits on the right side, storing both as static fields and through the application, then
 * opens the issue list and closes itself.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Size;

public class LandscapeActivity extends Activity {
	private static final String TAG = LandscapeActivity.class.getSimpleName();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast assumes the manifest's application class extends ReaderLibApplicationBase;
		// otherwise this throws ClassCastException.
		ReaderLibApplicationBase application = (ReaderLibApplicationBase) getApplication();
		
		//Save here the default Size for landscape device.
		ReaderLibApplicationBase.AppDisplaySize_Landscape = application.GetAppCurrentDisplaySize();
		application.SaveAppDisplaySizeLandscape(ReaderLibApplicationBase.AppDisplaySize_Landscape);
		application.setCurrentActivity(this);
		
		//need check if the landscape device has navigation bar on left or right side
		ReaderLibApplicationBase.AppDisplayWithNavigationBarOnTheSide = 
				Util.isNavigationBarOnRightSide(application.GetAppCurrentDisplayMetrics(), 
						Util.getRealScreenSize(this));
		
		application.SaveAppDisplayNavigationBarOnTheSide(ReaderLibApplicationBase.AppDisplayWithNavigationBarOnTheSide);
		
		Size size = application.GetAppCurrentDisplaySize();
		Log.e(TAG, "Landscape activity: "+size.width+" "+size.height);
		
		// finish() removes this activity from the back stack, so pressing Back from the issue list
		// does not return here.
		startActivity(new Intent(getApplicationContext(), application.getIssueListClass()));
		finish();
	}
	
}
