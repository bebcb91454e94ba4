package com.lordetor.android.model;

/**
 * Posted on the EventBus by a home-page tab once it has listed its records: the tab's menu name
 * and how many records it shows.
 */
public class CustomizableHomeNumber {

    private final String entityName;
    private final int dataNum;

    public CustomizableHomeNumber(String entityName, int dataNum) {
        this.entityName = entityName;
        this.dataNum = dataNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public int getDataNum() {
        return dataNum;
    }
}
