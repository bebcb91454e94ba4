package com.lordetor.android.utils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.lordetor.android.activity.CustomizableEditListActivity;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;
import com.lordetor.android.activity.crm.dynamic.FreshEditActivity;
import com.lordetor.android.activity.crm.dynamic.NewFreshActivity;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.crm.event.EventEditActivity;

/**
 * Hands each location fix to the screen named by the key it was made with, through that screen's
 * static position method; a form's fix goes to the field (and detail section) that asked for it.
 */
public class ApprovalLocationListener extends BDAbstractLocationListener {

    private final String pageKey;
    private String fieldName;
    private Integer sectionId;

    public ApprovalLocationListener(String pageKey) {
        this.pageKey = pageKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setSectionId(Integer sectionId) {
        this.sectionId = sectionId;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        String address = location.getAddrStr();
        String longitude = String.valueOf(location.getLongitude());
        String latitude = String.valueOf(location.getLatitude());
        if ("newApprovalActivity".equals(pageKey)) {
            NewApprovalActivity.setPosition(address, longitude, latitude);
        } else if ("eventActivity".equals(pageKey)) {
            EventActivity.updatePosition(address, longitude, latitude);
        } else if ("eventEditActivity".equals(pageKey)) {
            EventEditActivity.updatePosition(address, longitude, latitude);
        } else if ("customizableLayoutActivity".equals(pageKey)) {
            CustomizableLayoutActivity.updateLocation(fieldName, address, latitude, longitude);
        } else if ("customizableEditListActivity".equals(pageKey)) {
            CustomizableEditListActivity.onLocationResult(sectionId, fieldName, address, latitude, longitude);
        } else if ("newFreshActivity".equals(pageKey)) {
            NewFreshActivity.setPosition(address, latitude, longitude);
        } else if ("freshEditActivity".equals(pageKey)) {
            FreshEditActivity.applyLocation(address, latitude, longitude);
        }
    }
}
