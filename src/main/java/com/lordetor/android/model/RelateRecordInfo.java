package com.lordetor.android.model;

/**
 * What mobileApp/getRelateRecordInfo tells of a related record: whether it still exists, its id
 * and entity, and the names the page opened for it shows.
 */
public class RelateRecordInfo {

    private boolean hasRecord;
    private String entityId;
    private String entity;
    private String accountId;
    private String accountName;
    private String contactName;
    private int systemType;

    public boolean getHasRecord() {
        return hasRecord;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntity() {
        return entity;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getContactName() {
        return contactName;
    }

    public int getSystemType() {
        return systemType;
    }
}
