package com.lordetor.android.model.rongim;

/**
 * A colleague as the IM screens show them: IM user id (the user id without "027-"), name, avatar
 * address and status; id is its place in the app's cache of IM users.
 */
public class UserInfos {

    private long id;
    private String userid;
    private String username;
    private String portrait;
    private String status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
