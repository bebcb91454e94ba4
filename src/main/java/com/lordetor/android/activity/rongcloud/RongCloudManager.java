package com.lordetor.android.activity.rongcloud;

import android.content.Context;

import com.lordetor.android.model.rongim.UserInfos;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide manager of the app's RongCloud IM state; created once by the application object. It
 * keeps the colleagues met in chats (by IM user id), so that chats can show their names and avatars.
 */
public class RongCloudManager {

    private static RongCloudManager instance;

    private final Context context;
    private final Map<String, UserInfos> users = new LinkedHashMap<String, UserInfos>();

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

    /** The kept colleague of this IM user id, or null. */
    public UserInfos findUser(String userid) {
        return users.get(userid);
    }

    public void addUser(UserInfos user) {
        user.setId(users.size() + 1);
        users.put(user.getUserid(), user);
    }

    /** Keeps the colleague's new details in place of the old. */
    public void updateUser(UserInfos user) {
        users.put(user.getUserid(), user);
    }
}
