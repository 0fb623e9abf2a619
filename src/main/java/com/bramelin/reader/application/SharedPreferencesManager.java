/*
 * Stores user account, endpoint, tag, product-id and one-time-flag values in Android
 * SharedPreferences, reached through the application singleton's context. The account strings
 * (username, permissions, last login name) are loaded lazily into fields and written straight
 * through with commit, so each field matches the stored value after its setter runs. Tags are kept
 * as one Gson-serialised JSON array per user key in a separate preference file. The save methods
 * read that array, append the tag if its id is new, and write the array back. Product ids,
 * per-content access flags and the cache-dialog choice live in their own files and are reached
 * through static methods.
 */
package com.bramelin.reader.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.Tag;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedPreferencesManager {

    private static final String TAG = SharedPreferencesManager.class.getSimpleName();

    /**
     * Created lazily under the class lock in getSharedInstance; the static product-id methods take
     * the same lock.
     */
    private static SharedPreferencesManager _sharedInstance = null;

    /**
     * Caches for the account strings, where null means not yet read, so the next getter reloads
     * the value from preferences.
     */
    private String _username = null;
    private String _userPermissions = null;
    private String _lastLoginName = null;

    public static final String MAIN_ENDPOINT = "main_endpoint";
    public static final String SCOTLAND_ENDPOINT = "scotland_endpoint";
    private static final String CURRENT_ENDPOINT = "current_endpoint";
    private static final String TAGS = "tags";
    /**
     * Name of the preference file that holds every user's tag array, one key per user.
     */
    private static final String TAGS_LIST = "tags_list";

    /**
     * The null check and the assignment both run inside the class lock, so concurrent first calls
     * still share one instance.
     */
    public static SharedPreferencesManager getSharedInstance() {
        synchronized (SharedPreferencesManager.class) {
            if (_sharedInstance == null) {
                _sharedInstance = new SharedPreferencesManager();
            }
            return _sharedInstance;
        }
    }

    public static ArrayList<String> getAccessProductIds() {
        synchronized (SharedPreferencesManager.class) {
            Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences("ProductIds", Context.MODE_PRIVATE);
            // Ids are stored as one ';'-joined string under the Products key, and an absent key
            // reads as an empty string.
            String commaySeparatedProductIds = prefs.getString("Products", "");
            ArrayList<String> result = new ArrayList<String>();
            for (String productId : TextUtils.split(commaySeparatedProductIds, ";")) {
                // TextUtils.split keeps empty pieces, so this check skips them: 'a;;b' gives [a,
                // b] and '' gives an empty list.
                if (productId.length() > 0) result.add(productId);
            }

            return result;
        }
    }

    public static void putAccessProductIds(ArrayList<String> productIds) {
        synchronized (SharedPreferencesManager.class) {
            // An empty list joins to '', which getAccessProductIds reads back as an empty list; an
            // id that itself contains ';' is read back as separate ids.
            String result = TextUtils.join(";", productIds);
            Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences("ProductIds", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("Products", result);
            // commit writes synchronously before returning; its boolean success result is not
            // checked.
            prefsEditor.commit();
        }
    }


    public String getUsername() {
        // An empty stored username is cached as '' rather than null, so later calls skip the
        // preference lookup until a setter or clearUsername changes the cache.
        if (_username == null) {
            _username = ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getString("UserAccountUsername", "");
        }
        return _username;
    }

    public void setUsername(String value) {
        SharedPreferences sharedPref = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Null is stored as '' but cached as null, so the next getUsername rereads the store and
        // returns '' instead of null.
        editor.putString("UserAccountUsername", value != null ? value : "");
        editor.commit();
        _username = value;
    }

    public void clearUsername() {
        SharedPreferences sharedPref = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserAccountUsername", "");
        editor.commit();
        // Resetting the cache to null rather than '' makes the next getter reload from storage.
        _username = null;
    }

    public String getUserPermissions() {
        if (_userPermissions == null) {
            _userPermissions = ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getString("UserAccountPermissions", "");
        }
        return _userPermissions;
    }

    public void setUserPermissions(String value) {
        SharedPreferences sharedPref = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserAccountPermissions", value != null ? value : "");
        editor.commit();
        // Same null handling as setUsername: a cached null forces a reload, which yields ''.
        _userPermissions = value;
    }

    public void clearUserPermissions() {
        SharedPreferences sharedPref = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserAccountPermissions", "");
        editor.commit();
        _userPermissions = null;
    }

    public String getLastLoginName() {
        if (_lastLoginName == null) {
            // Stored under the LAST_LOGIN_TYPE key and, like the other account strings, defaults
            // to '' when never set.
            _lastLoginName = ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getString("LAST_LOGIN_TYPE", "");
        }
        return _lastLoginName;
    }

    public void setLastLoginName(String value) {
        SharedPreferences sharedPref = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("LAST_LOGIN_TYPE", value != null ? value : "");
        editor.commit();
        _lastLoginName = value;
    }

    public void setUserLoginDate(Long value) {
        SharedPreferences sharedPref = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        // The Long is unboxed here, so a null argument throws NullPointerException before anything
        // is written.
        editor.putLong("UserLoginDate", value);
        editor.commit();
    }

    public Long getUserLoginDate() {
        // Returns 0 when no login date has been stored.
        return ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getLong("UserLoginDate", 0);
    }

    public Set<String> getUserPermissionsSet() {
        Set<String> userPermissionsSet = new HashSet<String>();

        //permissions in tags delimited by ';'
        String userPermission = getUserPermissions();
        if (userPermission != null) {
            // Entries are trimmed, blank ones are dropped and the set removes repeats, so '
            // read;write;;read ' gives {read, write}.
            String[] permissions = userPermission.split(";");
            for (String permission : permissions) {
                if (permission.trim().length() > 0)
                    userPermissionsSet.add(permission.trim());
            }
        }

        return userPermissionsSet;
    }

    /**
     * Return true if user has any permissions
     */
    public boolean hasAnyUserPermissions() {
        // Because blank entries are dropped, a stored value such as ' ; ' counts as having no
        // permissions.
        return getUserPermissionsSet().size() > 0;
    }

    public String getCurrentEndpoint() {
        // Also refreshes the endPoint field with the stored value, and returns '' when no endpoint
        // has been set.
        endPoint = ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getString(CURRENT_ENDPOINT, "");
        return endPoint;
    }

    public void setCurrentEndPoint(String currentEndPoint) {
        // Null or empty values are ignored, so this cannot erase the stored endpoint;
        // clearEndpoint is the way to reset it.
        if (!TextUtils.isEmpty(currentEndPoint)) {
            SharedPreferences sharedPref = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(CURRENT_ENDPOINT, currentEndPoint);
            editor.commit();
        }
    }

    public void clearEndpoint() {
        SharedPreferences sharedPref = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(CURRENT_ENDPOINT, "");
        editor.commit();
    }

    /**
     * Holds the value most recently read by getCurrentEndpoint.
     */
    String endPoint;

    public void saveTag(Tag tag) {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAGS_LIST, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the full generic type that erasure would drop, so
        // Gson builds a CopyOnWriteArrayList of Tag objects rather than generic maps.
        Type typeToken = new TypeToken<CopyOnWriteArrayList<Tag>>() {
        }.getType();
        // The current username is used as the key exactly as it is, so an empty username reads and
        // writes under the '' key. The overloads that take a username map empty to 'Empty'
        // instead.
        String json = sharedPreferences.getString(getUsername(), "");
        boolean addNew = false;
        CopyOnWriteArrayList<Tag> tagList;
        if (TextUtils.isEmpty(json)) {
            tagList = new CopyOnWriteArrayList<Tag>();
            tagList.add(tag);

        } else {
            tagList = gson.fromJson(json, typeToken);
            for (Tag tag1 : tagList) {
                // addNew becomes true when a stored tag already has this id. In that case the
                // stored entry is kept and the new tag is not appended, but the list is still
                // written back.
                if (tag1.getId().equals(tag.getId())) {
                    addNew = true;
                }
            }
            if (!addNew) {
                tagList.add(tag);
            }
        }
        // Writes back under getUsername(), the same key the list was read from.
        saveTagsList(tagList);
    }

    public void saveTagsList(CopyOnWriteArrayList<Tag> tagsList) {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAGS_LIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(tagsList);
        editor.putString(getUsername(), json);
        editor.commit();
    }

    public CopyOnWriteArrayList<Tag> getTagsList() {

        Log.d(TAG, "Username: " + getUsername());
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAGS_LIST, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type typeToken = new TypeToken<CopyOnWriteArrayList<Tag>>() {
        }.getType();
        String json = sharedPreferences.getString(getUsername(), "");
        // A missing key or an empty stored value returns a new empty list instead of being parsed.
        if (!TextUtils.isEmpty(json)) {
            return gson.fromJson(json, typeToken);
        }
        return new CopyOnWriteArrayList<Tag>();
    }

    public CopyOnWriteArrayList<Tag> getTagsList(String username) {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAGS_LIST, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type typeToken = new TypeToken<CopyOnWriteArrayList<Tag>>() {
        }.getType();
        // Going through getSaveTagsName keeps this overload's keys in step with saveTagsList(list,
        // username).
        String json = sharedPreferences.getString(getSaveTagsName(username), "");
        if (!TextUtils.isEmpty(json)) {
            return gson.fromJson(json, typeToken);
        }
        return new CopyOnWriteArrayList<Tag>();
    }

    public void saveTagsList(CopyOnWriteArrayList<Tag> tagsList, String username) {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAGS_LIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(tagsList);
        editor.putString(getSaveTagsName(username), json);
        editor.commit();
    }

    @NonNull
    private String getSaveTagsName(String username) {
        // Null and '' both map to the fixed key 'Empty', so tags saved without a username share
        // one slot.
        if (TextUtils.isEmpty(username))
            return "Empty";
        else
            return username;
    }

    public void clearTagsList() {

        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAGS_LIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear removes every user's tag array in the file, not just the current user's, and the
        // current user's key is then set to ''.
        editor.clear();
        editor.putString(getUsername(), "");
        editor.commit();
    }

    public void saveTag(Tag tag, String username) {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAGS_LIST, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type typeToken = new TypeToken<CopyOnWriteArrayList<Tag>>() {
        }.getType();
        // Same read, check and append flow as saveTag(Tag), but keyed through getSaveTagsName.
        String json = sharedPreferences.getString(getSaveTagsName(username), "");
        boolean addNew = false;
        CopyOnWriteArrayList<Tag> tagList;
        if (TextUtils.isEmpty(json)) {
            tagList = new CopyOnWriteArrayList<Tag>();
            tagList.add(tag);

        } else {
            tagList = gson.fromJson(json, typeToken);
            for (Tag tag1 : tagList) {
                if (tag1.getId().equals(tag.getId())) {
                    addNew = true;
                }
            }
            if (!addNew) {
                tagList.add(tag);
            }
        }
        saveTagsList(tagList, username);
    }

    public static Boolean isContentAccessedFirstTime(Content content) {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("IssueAccessStatus", Context.MODE_PRIVATE);
        // Flags are keyed by content URL in the IssueAccessStatus file. An unseen URL defaults to
        // false, so this reports true until markAccessedContent has run for that content.
        Boolean accessed = prefs.getBoolean(content.getUrl(), false);
        return !accessed;
    }

    public static void markAccessedContent(Content content) {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("IssueAccessStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(content.getUrl(), true);
        prefsEditor.commit();
    }

    public static Boolean getDontShowAgainCacheDialog() {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("CacheDialog", Context.MODE_PRIVATE);
        // Defaults to false, so the dialog keeps showing until markDontShowAgainCacheDialog(true)
        // is stored.
        return prefs.getBoolean("NotShowAgainCacheDialog", false);
    }

    public static void markDontShowAgainCacheDialog(boolean status) {
        Context context = ReaderLibApplicationBase.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("CacheDialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("NotShowAgainCacheDialog", status);
        prefsEditor.commit();
    }

}
