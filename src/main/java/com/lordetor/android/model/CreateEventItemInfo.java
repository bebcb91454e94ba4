package com.lordetor.android.model;

/**
 * An entry of a "new" menu: its label and what it opens (a follow-up's type code, or an approval
 * list's criteria).
 */
public class CreateEventItemInfo {

    private String menuLabel;
    private String menuURL;

    public String getMenuLabel() {
        return menuLabel;
    }

    public String getMenuURL() {
        return menuURL;
    }
}
