package com.lordetor.android.model;

/**
 * One field of a record: its name, label and value.
 */
public class ResultFieldBean {

    private String fieldName;
    private String label;
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }
}
