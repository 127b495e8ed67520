package com.alleria.kidscare.configurations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The app's saved values (one SharedPreferences file) and a few values shared between screens.
 */
public class USER_DATA {

    public static int password_type;
    public static boolean premium;
    public static int count;
    public static String parent_id, kid_id;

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

    /**
     * A password as the database keeps it in Users/<id>/PASSWORD (and, from sign-up on, as the
     * account's sign-in secret): a PBKDF2 hash salted with the account's email, so the database
     * never holds the password itself.
     */
    public static String hash(String password, String email) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), email.getBytes(StandardCharsets.UTF_8), 100000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
