package com.lordetor.android.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A map of field values handed to another screen in an intent.
 */
public class SerializableMap implements Serializable {

    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
