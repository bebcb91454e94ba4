package com.lordetor.android.model.crm.account;

import com.lordetor.android.model.DynamicListViewJsonEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page of accounts as the server lists them, with each account's contacts by account id.
 */
public class DynamicAccountExpandableListViewJsonEntity extends DynamicListViewJsonEntity {

    private Map<String, List<Map<String, String>>> contacts = new HashMap<String, List<Map<String, String>>>();

    public Map<String, List<Map<String, String>>> getContacts() {
        return contacts;
    }
}
