package com.lordetor.android.activity.crm.account;

import android.app.Activity;
import android.content.Intent;

import com.lordetor.android.activity.crm.event.EventViewGraphActivity;

import java.util.Map;

/**
 * A home page's follow-ups tab: the follow-ups the criteria select, a tapped one opening its
 * detail page.
 */
public class ActivityListBuilder extends RelatedListBuilder {

    public ActivityListBuilder(Activity activity, String criteria, String menuName) {
        super(activity, criteria, menuName, "Activity", "content@@@createdOn");
    }

    @Override
    protected void open(Map<String, String> row) {
        Intent intent = new Intent(activity, EventViewGraphActivity.class);
        intent.putExtra("activityId", idOf(row));
        intent.putExtra("eventMsgParam", "eventCheckParam");
        activity.startActivity(intent);
    }
}
