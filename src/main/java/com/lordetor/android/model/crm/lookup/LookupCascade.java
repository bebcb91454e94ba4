package com.lordetor.android.model.crm.lookup;

import java.util.List;

/**
 * The cascade rules a lookup field takes part in (mobileApp/getCascade), for the record picked.
 */
public class LookupCascade {

    private List<CascadeItem> cascade;

    public List<CascadeItem> getCascade() {
        return cascade;
    }
}
