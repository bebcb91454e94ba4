package com.lordetor.android.model;

import com.lordetor.android.layout.components.customizable.Option;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One field of an entity as the server's form layout describes it: its type and label, the
 * choices of a pick list or multi-choice field, the entity a lookup refers to and which of its
 * fields fill this form when one is picked.
 */
public class CustomizableLayoutField implements Serializable {

    private String entityName;
    private String fieldName;
    private String fieldType;
    private String displayLabel;
    private boolean compute;
    private List<PickListEntry> listEntries;
    private List<Option> optionItems;
    private String dateType;
    private String lookupEntity;
    private String lookupShowFields;
    /** A picked lookup record's field to the form field it fills. */
    private Map<String, String> fieldMapping;
    private boolean autoLocation;
    private boolean readable = true;
    private String defaultValue;

    public String getEntityName() {
        return entityName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public boolean isCompute() {
        return compute;
    }

    public List<PickListEntry> getListEntries() {
        return listEntries;
    }

    public void setListEntries(List<PickListEntry> listEntries) {
        this.listEntries = listEntries;
    }

    public List<Option> getOptionItems() {
        return optionItems;
    }

    public String getDateType() {
        return dateType;
    }

    public String getLookupEntity() {
        return lookupEntity;
    }

    public String getLookupShowFields() {
        return lookupShowFields;
    }

    public Map<String, String> getFieldMapping() {
        return fieldMapping;
    }

    public boolean getAutoLocation() {
        return autoLocation;
    }

    public boolean isReadable() {
        return readable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
