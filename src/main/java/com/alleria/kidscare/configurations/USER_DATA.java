package com.alleria.kidscare.configurations;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved values (one SharedPreferences file) and a few values shared between screens.
 */
public class USER_DATA {

    public static int password_type;
    public static boolean premium;
    public static int count;
    public static String parent_id, ki_id;

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return get(context).getBoolean(key, false);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }
}
