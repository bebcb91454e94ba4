package com.lordetor.android.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;

/**
 * Holds one list, chosen by the extra "fragment": "Approval" the approvals, "FeedList" the feed,
 * "Task" the tasks (follow-ups of type 4), otherwise the follow-ups. The list gets the screen's
 * extras as its arguments; "createdType" "connect" (the home page's this week's customers) also
 * turns on the follow-ups' this-week choice ("containWeekAccount").
 */
public class MainWorkActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_work_activity);
        String name = getIntent().getStringExtra("fragment");
        Fragment fragment;
        if ("Approval".equals(name)) {
            fragment = new ApprovalFragment();
        } else if ("FeedList".equals(name)) {
            fragment = new FeedListFragment();
        } else {
            EventListInformationFragment events = new EventListInformationFragment();
            if ("Task".equals(name)) {
                events.setEntityName("Task");
                events.setBaseCriteria("(1=1)");
            }
            fragment = events;
        }
        Bundle arguments = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
        arguments.putBoolean("containWeekAccount", "connect".equals(arguments.getString("createdType")));
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_work_content, fragment).commitAllowingStateLoss();
    }
}
