package com.lordetor.android.activity.crm.account;

import android.app.Activity;

/**
 * A home page's tasks tab: the tasks (follow-ups of system type 4) the criteria select, opened as
 * follow-ups are.
 */
public class TaskListBuilder extends ActivityListBuilder {

    public TaskListBuilder(Activity activity, String criteria, String menuName) {
        super(activity, criteria, menuName);
    }
}
