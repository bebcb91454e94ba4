package com.lordetor.android.activity.pushchat.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file holding the push and server-address settings.
 */
public class PreferenceStore {

    private final SharedPreferences prefs;

    public PreferenceStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getPrivateCloudUrl() {
        return prefs.getString("privateCloudUrl", "");
    }

    public void setPrivateCloudUrl(String url) {
        prefs.edit().putString("privateCloudUrl", url).commit();
    }

    public String getNewServerUrl() {
        return prefs.getString("newServerUrl", "");
    }

    /** The push registration id of this device. */
    public String getUserId() {
        return prefs.getString("userId", "");
    }

    public void setUserId(String userId) {
        prefs.edit().putString("userId", userId).commit();
    }

    /** Whether the push registration is bound to the signed-in user on the server. */
    public void setBind(boolean bind) {
        prefs.edit().putBoolean("bind", bind).commit();
    }

    /** Push messages are on: the registration is bound. */
    public boolean isEnabled() {
        return prefs.getBoolean("bind", false);
    }
}
