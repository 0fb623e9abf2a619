/*
 * Facebook SDK access-token tracker that holds a reference to its FacebookActivityBase and, on
 * each token change, only logs the old and new tokens without acting on them.
 */
package com.bramelin.reader.socialMedia;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

public class FacebookAccessTokenTracker extends AccessTokenTracker
{
  private static final String TAG = FacebookAccessTokenTracker.class.getSimpleName();
  FacebookActivityBase facebookActivityBase = null;

  public FacebookAccessTokenTracker(FacebookActivityBase facebookActivityBase)
  {
    this.facebookActivityBase = facebookActivityBase;
  }

  @Override
  protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
  {
    Log.e(TAG, "current accesToeknChange: oldAccesToken: " + oldAccessToken + " currentAccessToken: " + currentAccessToken);
  }

}
