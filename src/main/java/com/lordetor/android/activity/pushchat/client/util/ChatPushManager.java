package com.lordetor.android.activity.pushchat.client.util;

import android.content.Context;

import com.lordetor.android.activity.WiseApplication;

import cn.jpush.android.api.JPushInterface;

/**
 * The device side of the push messages: bound to a user, the push service runs; unbound, it stops.
 */
public class ChatPushManager {

    public static void setBind(Context context, boolean bind) {
        WiseApplication.getInstance().setPushEnabled(bind);
        if (bind) {
            JPushInterface.resumePush(context);
        } else {
            JPushInterface.stopPush(context);
        }
    }
}
