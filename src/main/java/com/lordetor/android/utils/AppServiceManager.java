package com.lordetor.android.utils;

import android.content.Context;

/**
 * Holds the application context through which the app's background services are started.
 */
public class AppServiceManager {

    private static final AppServiceManager instance = new AppServiceManager();

    private Context context;

    public static AppServiceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }
}
