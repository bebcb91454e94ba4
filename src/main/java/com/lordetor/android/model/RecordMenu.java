package com.lordetor.android.model;

/**
 * One entry of a home page's "new" menu (mobileApp/getCustomMenu's recordMenu): a group heading
 * (parent) or an item under the group named by parentId ("fresh" follow-ups with their event type
 * code, "approval", "korrelat" related records whose menuId is the entity to create).
 */
public class RecordMenu {

    private String menuId;
    private String menuLabel;
    private String parentId;
    private boolean parent;
    private int eventTypeCode;

    public RecordMenu(String menuLabel, String parentId, boolean parent) {
        this.menuLabel = menuLabel;
        this.parentId = parentId;
        this.parent = parent;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getMenuLabel() {
        return menuLabel;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isParent() {
        return parent;
    }

    public int getEventTypeCode() {
        return eventTypeCode;
    }
}
