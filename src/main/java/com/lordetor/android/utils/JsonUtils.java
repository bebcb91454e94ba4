package com.lordetor.android.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.lordetor.android.model.CustomizableLayoutJsonEntity;
import com.lordetor.android.model.CustomizableListViewJsonEntity;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.crm.account.DynamicAccountExpandableListViewJsonEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the server's JSON answers. A refused request is answered with an object holding "error"
 * and its message.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    private static JSONObject object(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static boolean isValid(String json) {
        try {
            return json != null && new JSONTokener(json).nextValue() != null;
        } catch (JSONException e) {
            return false;
        }
    }

    /** True when the answer carries no JSON value: nothing, blanks or null. */
    public static boolean isEmpty(String json) {
        return json == null || json.trim().isEmpty() || json.trim().equals("null");
    }

    public static boolean isError(String json) {
        return hasKey(json, "error");
    }

    public static String getErrorMessage(String json) {
        return getValue(json, "error");
    }

    public static boolean hasKey(String json, String key) {
        JSONObject object = object(json);
        return object != null && object.has(key);
    }

    /** The key's value as text, or null when the answer is no object or lacks the key. */
    public static String getValue(String json, String key) {
        JSONObject object = object(json);
        return object == null || !object.has(key) ? null : object.optString(key);
    }

    /** True when the key holds true (or the text "true"). */
    public static boolean getBoolean(String json, String key) {
        JSONObject object = object(json);
        return object != null && object.optBoolean(key);
    }

    /** The answer's top-level keys with their values as text; empty when it is no object. */
    public static Map<String, String> toMap(String json) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        JSONObject object = object(json);
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    /** A page of records as mobileApp/queryListView answers it. */
    public static DynamicListViewJsonEntity toDynamicListViewEntity(String json) {
        return gson.fromJson(json, DynamicListViewJsonEntity.class);
    }

    /** A page of accounts with each account's contacts, as mobileApp/queryListView answers for Account. */
    public static DynamicAccountExpandableListViewJsonEntity toAccountListViewEntity(String json) {
        return gson.fromJson(json, DynamicAccountExpandableListViewJsonEntity.class);
    }

    /** A record's form: layout, fields and data, as mobileApp/queryCustomizableLayout answers it. */
    public static CustomizableLayoutJsonEntity parseLayoutEntity(String json) {
        return gson.fromJson(json, CustomizableLayoutJsonEntity.class);
    }

    /** A laid-out list of records, as mobileApp/queryCustomizableListView answers it. */
    public static CustomizableListViewJsonEntity parseListViewEntity(String json) {
        return gson.fromJson(json, CustomizableListViewJsonEntity.class);
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return gson.fromJson(json, type.getType());
    }

    /** The objects of a JSON array, in order. */
    public static List<JSONObject> toJsonObjectList(JSONArray array) throws JSONException {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }
}
