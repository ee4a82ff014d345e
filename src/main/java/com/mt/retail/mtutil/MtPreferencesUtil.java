package com.mt.retail.mtutil;

import android.content.Context;

/**
 * Configuration values in SharedPreferences files. Every value is stored as a string, so a value
 * saved as int reads back through getConfiguration as well.
 */
public class MtPreferencesUtil {
    public static void saveConfiguration(Context context, String fileName, String key, int value) {
        saveConfiguration(context, fileName, key, String.valueOf(value));
    }

    public static void saveConfiguration(Context context, String fileName, String key, String value) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getConfiguration(Context context, String fileName, String key, String defaultValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
