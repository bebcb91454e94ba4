package com.lordetor.android.model.crm.lookup;

import java.util.List;

/**
 * One record offered by a lookup (mobileApp/lookupShowListSearch), with the fields it shows.
 */
public class LookupListItem {

    private List<LookupListItemField> fields;

    public List<LookupListItemField> getFields() {
        return fields;
    }
}
