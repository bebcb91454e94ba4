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

    public String getNewServerUrl() {
        return prefs.getString("newServerUrl", "");
    }
}
