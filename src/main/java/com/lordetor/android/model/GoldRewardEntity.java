package com.lordetor.android.model;

import java.util.List;
import java.util.Map;

/**
 * The gold rewards given for a follow-up, as mobileApp/getGoldRewardList answers them, with what
 * the signed-in user can still give: the balance of the user's gold and of the user's gold pool.
 */
public class GoldRewardEntity {

    private String activityId;
    private String owningUser;
    private List<Map<String, String>> goldRewardList;
    private Map<String, String> userHeadImgs;
    private int userGoldValue;
    private int userGoldPoolLeft;
    private String userGoldPoolId;
    private boolean NOT_MAX;

    public String getActivityId() {
        return activityId;
    }

    public String getOwningUser() {
        return owningUser;
    }

    /** Each reward: createdBy (the giver's id), createdByName, goldValue, content, createdOn. */
    public List<Map<String, String>> getGoldRewardList() {
        return goldRewardList;
    }

    /** The givers' avatars by their ids. */
    public Map<String, String> getUserHeadImgs() {
        return userHeadImgs;
    }

    public int getUserGoldValue() {
        return userGoldValue;
    }

    public int getUserGoldPoolLeft() {
        return userGoldPoolLeft;
    }

    public String getUserGoldPoolId() {
        return userGoldPoolId;
    }

    /** Whether the user's gold pool has no limit. */
    public boolean isNOT_MAX() {
        return NOT_MAX;
    }
}
