package com.lordetor.android.model;

import java.util.List;
import java.util.Map;

/**
 * A record's home-page menus as mobileApp/getCustomMenu answers them: its tabs with their list
 * criteria (%s stands for the record's id), the "new" menu, the entities that refer to the record
 * and by which fields, and the record's labels. deleted is set when the record is gone.
 */
public class RecordCustomMenuEntity {

    private boolean deleted;
    private Map<String, String> relateItemsMap;
    private List<RecordMenu> recordMenu;
    private List<Menu> showMenu;
    private Map<String, String> showMenuCriteria;
    private String entityIdName;
    private String detailEntityName;
    private Map<String, List<String>> referenceFieldNameMap;
    private Map<String, List<String>> accountReferenceFieldNameMap;
    private Map<String, String> recordMenuShowFields;
    private String entityLabel;
    private String showLabel;

    public boolean isDeleted() {
        return deleted;
    }

    public Map<String, String> getRelateItemsMap() {
        return relateItemsMap;
    }

    public List<RecordMenu> getRecordMenu() {
        return recordMenu;
    }

    public List<Menu> getShowMenu() {
        return showMenu;
    }

    public Map<String, String> getShowMenuCriteria() {
        return showMenuCriteria;
    }

    public String getEntityIdName() {
        return entityIdName;
    }

    public String getDetailEntityName() {
        return detailEntityName;
    }

    public Map<String, List<String>> getReferenceFieldNameMap() {
        return referenceFieldNameMap;
    }

    public Map<String, List<String>> getAccountReferenceFieldNameMap() {
        return accountReferenceFieldNameMap;
    }

    public Map<String, String> getRecordMenuShowFields() {
        return recordMenuShowFields;
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public String getShowLabel() {
        return showLabel;
    }
}
