package com.lordetor.android.model;

import java.io.Serializable;

/**
 * One module entry of the app's navigation menus (home-page grid and the like).
 */
public class MobileNavMenu implements Serializable {

    private String menuName;
    private String menuLabel;
    private String menuUrl;
    private String menuIcon;
    private boolean selected;

    public MobileNavMenu(String menuName, String menuLabel, String menuUrl, String menuIcon, boolean selected) {
        this.menuName = menuName;
        this.menuLabel = menuLabel;
        this.menuUrl = menuUrl;
        this.menuIcon = menuIcon;
        this.selected = selected;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuLabel() {
        return menuLabel;
    }

    public String getMenuIcon() {
        return menuIcon;
    }
}
