package com.lordetor.android.model.crm.account;

/**
 * A department (a Businessunit record) chosen in a picker; handed on as Gson JSON.
 */
public class BusinessBean {

    private String businessUnitId;
    private String name;

    public String getBusinessUnitId() {
        return businessUnitId;
    }

    public String getName() {
        return name;
    }
}
