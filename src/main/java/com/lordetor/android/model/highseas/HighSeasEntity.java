package com.lordetor.android.model.highseas;

/**
 * A high sea (a pool of accounts no one owns) that the signed-in user may move accounts into
 * (mobileAccountPool/getOwnHighSeas).
 */
public class HighSeasEntity {

    private String highSeaId;
    private String highSeaName;

    public String getHighSeaId() {
        return highSeaId;
    }

    public String getHighSeaName() {
        return highSeaName;
    }
}
