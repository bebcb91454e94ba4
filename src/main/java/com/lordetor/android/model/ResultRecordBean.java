package com.lordetor.android.model;

import java.util.List;
import java.util.Map;

/**
 * A record's fields with their labels and values, as a list or by field name.
 */
public class ResultRecordBean {

    private List<ResultFieldBean> fields;
    private Map<String, ResultFieldBean> fieldsMap;

    public List<ResultFieldBean> getFields() {
        return fields;
    }

    public Map<String, ResultFieldBean> getFieldsMap() {
        return fieldsMap;
    }
}
