package com.lordetor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sign-in the user chose to remember, and other small texts the app keeps between runs.
 */
public class LoginCredentials {

    private final SharedPreferences prefs;

    public LoginCredentials(Context context) {
        prefs = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public boolean isRememberPassword() {
        return "true".equals(prefs.getString("rememberPassword", "false"));
    }

    /** The text kept under the key, or null. */
    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** Remembers which compose page (and type) was opened last. */
    public void setKey(String key) {
        put("key", key);
    }
}
