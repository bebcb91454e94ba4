package com.lordetor.android.utils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;

/**
 * Hands each location fix to the screen named by the key it was made with, through that screen's
 * static position method. The other screens that make one (freshEditActivity, newFreshActivity,
 * eventEditActivity, eventActivity, customizableLayoutActivity, customizableEditListActivity) get
 * their branch when they join the build.
 */
public class ApprovalLocationListener extends BDAbstractLocationListener {

    private final String pageKey;

    public ApprovalLocationListener(String pageKey) {
        this.pageKey = pageKey;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        if ("newApprovalActivity".equals(pageKey)) {
            NewApprovalActivity.setPosition(location.getAddrStr(), String.valueOf(location.getLongitude()),
                    String.valueOf(location.getLatitude()));
        }
    }
}
