package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's initialiser (not served by any registry): the map renderer and
 * its servers are not rebuilt; it keeps the application context, where the stand-in geocoder finds
 * its places.
 */
public class SDKInitializer {

    private static Context context;

    public static void initialize(Context context) {
        SDKInitializer.context = context;
    }

    /** The context given to initialize. */
    public static Context getContext() {
        return context;
    }
}
