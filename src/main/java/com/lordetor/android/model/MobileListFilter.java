package com.lordetor.android.model;

/**
 * A saved list filter of an entity (mobileApp/queryMobileListFilter): its name and the criteria
 * that selects its records.
 */
public class MobileListFilter {

    private String name;
    private String criteria;

    public String getName() {
        return name;
    }

    public String getCriteria() {
        return criteria;
    }
}
