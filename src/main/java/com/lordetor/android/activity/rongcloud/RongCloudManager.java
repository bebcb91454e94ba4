package com.lordetor.android.activity.rongcloud;

import android.content.Context;

/**
 * Process-wide manager of the app's RongCloud IM state; created once by the application object.
 */
public class RongCloudManager {

    private static RongCloudManager instance;

    private final Context context;

    private RongCloudManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new RongCloudManager(context.getApplicationContext());
        }
    }

    public static RongCloudManager getInstance() {
        return instance;
    }
}
