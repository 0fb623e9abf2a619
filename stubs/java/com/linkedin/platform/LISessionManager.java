// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): signs in a local account at once (no LinkedIn app, no network);
// the session lives in memory for the process.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {
    private static LISessionManager instance;
    private final LISession session = new LISession();

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public LISession getSession() {
        return session;
    }

    public void init(AccessToken accessToken) {
        session.setAccessToken(accessToken);
    }

    /** Signs in the local account and reports success on the UI thread. */
    public void init(Activity activity, Scope scope, final AuthListener callback, boolean showGoToAppStoreDialog) {
        session.setAccessToken(new AccessToken("local-" + System.currentTimeMillis(),
                System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onAuthSuccess();
            }
        });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // sign-in never leaves the app, so there is no result to handle
    }

    public void clearSession() {
        session.setAccessToken(null);
    }
}
