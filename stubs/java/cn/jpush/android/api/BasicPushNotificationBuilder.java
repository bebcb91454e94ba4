package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush SDK's notification style (the push service is not rebuilt): the icon,
 * flags and defaults (sound, vibration, lights) of the notifications built with it.
 */
public class BasicPushNotificationBuilder {

    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
