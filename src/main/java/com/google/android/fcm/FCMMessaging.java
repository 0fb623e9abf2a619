/*
 * Static helpers keep the FCM registration id and a flag for whether the token has reached the
 * server, both in private SharedPreferences. The id is stored in the file named by FCM_PREFERENCE.
 * The flag is stored in a separate file whose name, SENT_TOKEN_TO_SERVER, is also its key, and
 * each getter reads the same file its setter writes.
 */
package com.google.android.fcm;

import android.content.Context;
import android.content.SharedPreferences;

public class FCMMessaging {

    static final String FCM_PREFERENCE = "com.google.android.fcm";
    static final String REGISTRATION_ID = "fcm_dm_registration";
    static final String SENT_TOKEN_TO_SERVER = "sent_token_to_server";

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(FCM_PREFERENCE, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no id has been stored.
        return prefs.getString(REGISTRATION_ID, "");
    }

    public static boolean isTokenSentToServer(Context context) {
        // Reads false until setSentTokenToServer has written a value.
        return context.getSharedPreferences(SENT_TOKEN_TO_SERVER, Context.MODE_PRIVATE).getBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    public static void setRegistrationId(Context context, String value) {
        final SharedPreferences prefs = context.getSharedPreferences(FCM_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_ID, value);
        // commit writes synchronously, so a read made right after this call sees the new id.
        editor.commit();
    }

    public static void setSentTokenToServer(Context context, Boolean value) {
        final SharedPreferences prefs = context.getSharedPreferences(SENT_TOKEN_TO_SERVER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SENT_TOKEN_TO_SERVER, value);
        editor.commit();
    }

}
