package com.lordetor.android.model.crm.lookup;

/**
 * A record a cascade rule gives: its id and name.
 */
public class CascadeResultItem {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
