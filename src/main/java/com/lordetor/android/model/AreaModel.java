package com.lordetor.android.model;

/**
 * One area (区域) of the area tree, as mobileSubject/* lists them.
 */
public class AreaModel {

    private String areaId;
    private String label;

    public String getAreaId() {
        return areaId;
    }

    public String getLabel() {
        return label;
    }
}
