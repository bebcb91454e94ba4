package com.lordetor.android.model;

/**
 * One tab of a record's home page (mobileApp/getCustomMenu's showMenu): the menu's name, usually
 * the entity it lists, and the label shown.
 */
public class Menu {

    private String menuName;
    private String menuLabel;
    private String menuUrl;

    public Menu(String menuName, String menuLabel, String menuUrl) {
        this.menuName = menuName;
        this.menuLabel = menuLabel;
        this.menuUrl = menuUrl;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuLabel() {
        return menuLabel;
    }
}
