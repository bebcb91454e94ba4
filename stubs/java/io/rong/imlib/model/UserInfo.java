package io.rong.imlib.model;

import android.net.Uri;

/**
 * Stand-in for the RongCloud IM library's user (the IM service is not rebuilt): the id, name and
 * portrait a conversation shows.
 */
public class UserInfo {

    private final String userId;
    private final String name;
    private final Uri portraitUri;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }
}
