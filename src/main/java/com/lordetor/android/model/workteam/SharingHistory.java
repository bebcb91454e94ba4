package com.lordetor.android.model.workteam;

/**
 * One sharing of a record, as mobileApp/getSharingHistory lists it: who shared it, with whom and
 * when.
 */
public class SharingHistory {

    private String sharedBy;
    private String sharedByAvatar;
    private String sharedWith;
    private String sharedOn;

    public String getSharedBy() {
        return sharedBy;
    }

    public String getSharedByAvatar() {
        return sharedByAvatar;
    }

    public String getSharedWith() {
        return sharedWith;
    }

    public String getSharedOn() {
        return sharedOn;
    }
}
