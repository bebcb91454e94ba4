package com.lordetor.android.model.crm.lookup;

/**
 * One field of a record offered by a lookup: its text, the id it refers to when it is itself a
 * lookup, and whether it is the record's id or the text the lookup field shows.
 */
public class LookupListItemField {

    private String fieldName;
    private String fieldValue;
    private String idValue;
    private boolean isEntityPrimaryKey;
    private boolean isShowField;
    private boolean isRefField;

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getIdValue() {
        return idValue;
    }

    public boolean getIsEntityPrimaryKey() {
        return isEntityPrimaryKey;
    }

    public boolean getIsShowField() {
        return isShowField;
    }

    public boolean getIsRefField() {
        return isRefField;
    }
}
