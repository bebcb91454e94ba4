package com.lordetor.android.model.crm.account;

/**
 * A role (a Role record) chosen in the share picker; handed on as Gson JSON.
 */
public class RoleBean {

    private String roleId;
    private String name;

    public String getRoleId() {
        return roleId;
    }

    public String getName() {
        return name;
    }
}
