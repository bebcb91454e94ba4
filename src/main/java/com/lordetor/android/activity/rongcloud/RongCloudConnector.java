package com.lordetor.android.activity.rongcloud;

import android.content.Context;

import io.rong.imkit.RongIM;

/**
 * Keeps the application context through which the app connects to the RongCloud IM service.
 */
public class RongCloudConnector {

    private static RongCloudConnector instance;

    private final Context context;

    private RongCloudConnector(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new RongCloudConnector(context.getApplicationContext());
    }

    /** Connects the signed-in user to the IM service with the token the login gave. */
    public static void connect(String token) {
        RongIM.connect(token);
    }
}
