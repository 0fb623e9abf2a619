/*
 * Copies each "name=value" item of the settings string array into the public static VarsBase field
 * of that name, then runs the library's own startup. The split is at the first '=', so the value
 * may itself contain '='; for example "loginIsPermissionBased=true" sets that boolean field to
 * true. The field's type picks the parsing, and any other type gets the raw string. A bad item (no
 * field of that name, a value that does not parse, no '=' at all) is logged and skipped, and the
 * field keeps its earlier value.
 */
package com.bramelin.reader.application;

import android.util.Log;

import com.bramelin.reader.lib.model.VarsBase;

import java.lang.reflect.Field;

/**
 * The app's Application class: loads the app's settings (res/values/settings.xml, "field=value" items)
 * into VarsBase before the library starts.
 */
public class ReaderApplication extends ReaderLibApplicationBase {
    static final String TAG = ReaderApplication.class.getSimpleName();

    /**
     * The settings are stored before super.onCreate, so library startup already sees the
     * configured values.
     */
    @Override
    public void onCreate() {
        for (String setting : getResources().getStringArray(R.array.settings)) {
            int split = setting.indexOf('=');
            String value = setting.substring(split + 1);
            try {
                Field field = VarsBase.class.getField(setting.substring(0, split));
                Class<?> type = field.getType();
                if (type == boolean.class || type == Boolean.class) {
                    // Boolean.valueOf gives true only for "true" in any case, so any other text
                    // sets false.
                    field.set(null, Boolean.valueOf(value));
                } else if (type == int.class || type == Integer.class) {
                    field.set(null, Integer.valueOf(value));
                } else if (type == float.class) {
                    field.set(null, Float.valueOf(value));
                } else {
                    field.set(null, value);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting " + setting + ": " + e.getMessage());
            }
        }
        super.onCreate();
    }

    @Override
    public Class<?> getUserAccountClass() {
        // The flag read here was filled from settings.xml in onCreate.
        return VarsBase.loginIsPermissionBased ? LoginWebBase.class : super.getUserAccountClass();
    }
}
