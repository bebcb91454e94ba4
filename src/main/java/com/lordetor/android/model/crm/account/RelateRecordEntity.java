package com.lordetor.android.model.crm.account;

/**
 * An entity a record can be related to (mobileApp/getRelateRecordList): its name, its id field,
 * its label, and the fields searched and shown, each a comma-separated list.
 */
public class RelateRecordEntity {

    private String entity;
    private String entityId;
    private String entityLabel;
    private String searchFields;
    private String showFields;

    public String getEntity() {
        return entity;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public String getSearchFields() {
        return searchFields;
    }

    public String getShowFields() {
        return showFields;
    }
}
