package com.lordetor.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A value a picked lookup record brings into the form (customizedSystemCtrl/fieldMappingManager):
 * the form field, the value it stores and, for a lookup, the label it shows; details are rows
 * brought into the form's detail list.
 */
public class MappingDataJsonEntity implements Serializable {

    private String destName;
    private String destValue;
    private String destLabel;
    private ArrayList<ArrayList<MappingDataJsonEntity>> details;

    public String getDestName() {
        return destName;
    }

    public String getDestValue() {
        return destValue;
    }

    public String getDestLabel() {
        return destLabel;
    }

    public ArrayList<ArrayList<MappingDataJsonEntity>> getDetails() {
        return details;
    }
}
