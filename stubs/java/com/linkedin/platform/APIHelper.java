// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): answers profile requests from the local account
// and accepts shares while it is signed in; replies come on the UI thread.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {
    private static final String TAG = "APIHelper";
    private static APIHelper instance;
    private final Context context;

    private APIHelper(Context context) {
        this.context = context;
    }

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** The local account's profile for any request on the current member ("/people/~"). */
    public void getRequest(Context context, String url, ApiListener apiListener) {
        JSONObject profile = null;
        // Only URLs containing /people/~ get a fixed local profile, and anything else gets an
        // error; the LinkedIn SDK sends every request over the network instead.
        if (url.contains("/people/~")) {
            try {
                profile = new JSONObject().put("id", "local-member").put("firstName", "Local")
                        .put("lastName", "Member").put("pictureUrl", "")
                        .put("publicProfileUrl", "https://www.linkedin.com/in/local-member");
            } catch (JSONException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
        reply(profile, "no such resource: " + url, apiListener);
    }

    /** Accepts a share whose body is JSON. */
    public void postRequest(Context context, String url, String body, ApiListener apiListener) {
        JSONObject answer = null;
        try {
            // The body is only parsed as JSON and answered with a made-up update key; nothing is
            // sent, unlike the LinkedIn SDK.
            new JSONObject(body);
            answer = new JSONObject().put("updateKey", "UPDATE-local-" + System.currentTimeMillis());
            Log.i(TAG, "share accepted: " + body);
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
        reply(answer, "bad request body", apiListener);
    }

    private void reply(final JSONObject data, final String error, final ApiListener apiListener) {
        final boolean signedIn = LISessionManager.getInstance(context).getSession().isValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!signedIn) {
                    apiListener.onApiError(new LIApiError("not signed in", null));
                } else if (data == null) {
                    apiListener.onApiError(new LIApiError(error, null));
                } else {
                    apiListener.onApiSuccess(new ApiResponse(data));
                }
            }
        });
    }
}
