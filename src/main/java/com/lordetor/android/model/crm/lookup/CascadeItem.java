package com.lordetor.android.model.crm.lookup;

import java.util.List;

/**
 * One cascade rule between two lookup fields of a form: the main field's record narrows the
 * associate field's choices to records whose relation field refers to it. When the asked field is
 * the associate, result holds the main record of the record picked.
 */
public class CascadeItem {

    private boolean main;
    private boolean associate;
    private String mainField;
    private String associateField;
    private String relationField;
    private List<CascadeResultItem> result;

    public boolean isMain() {
        return main;
    }

    public boolean isAssociate() {
        return associate;
    }

    public String getMainField() {
        return mainField;
    }

    public String getAssociateField() {
        return associateField;
    }

    public String getRelationField() {
        return relationField;
    }

    public List<CascadeResultItem> getResult() {
        return result;
    }
}
