package com.lordetor.android.activity.crm.account;

import android.app.Activity;
import android.content.Intent;

import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;

import java.util.Map;

/**
 * A home page's tab for records of any entity: those the criteria select, a tapped one opening its
 * home page.
 */
public class RecordListViewBuilder extends RelatedListBuilder {

    private final String entityName;
    private ViewCallback callback;

    /** fieldNames joined by "@@@", the first one the row's title; null shows every field. */
    public RecordListViewBuilder(Activity activity, String criteria, String entityName, String fieldNames) {
        super(activity, criteria, entityName, entityName, fieldNames);
        this.entityName = entityName;
    }

    /** Builds the list, which goes to the callback once its first page has come. */
    public void setViewCallback(ViewCallback callback) {
        this.callback = callback;
        build();
    }

    @Override
    protected void onLoaded() {
        if (callback != null) {
            ViewCallback ready = callback;
            callback = null;
            ready.onViewReady(listView);
        }
    }

    @Override
    protected void open(Map<String, String> row) {
        Intent intent = new Intent(activity, GenericHomePageActivity.class);
        intent.putExtra("entityId", idOf(row));
        intent.putExtra("entityName", entityName);
        activity.startActivity(intent);
    }
}
