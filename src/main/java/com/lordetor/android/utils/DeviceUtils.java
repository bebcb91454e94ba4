package com.lordetor.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts of the installed app.
 */
public class DeviceUtils {

    /** The app's build number (versionCode) as text. */
    public static String getBuildId(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
