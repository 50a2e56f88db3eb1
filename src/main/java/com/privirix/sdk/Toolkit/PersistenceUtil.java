package com.privirix.sdk.Toolkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store kept in the app's shared preferences.
 */
public class PersistenceUtil {
    private static final String PREFS_NAME = "QCPersistence";

    private static SharedPreferences preferences() {
        return ToolUtil.currentActivity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or null when the key was never set
     */
    public static String getPersistentValue(String key) {
        return preferences().getString(key, null);
    }

    public static void setPersistentValue(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
