package com.lordetor.android.activity.crm.event;

import android.os.Bundle;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;

/**
 * The follow-up list's custom filter screen (自定义筛选); it offers nothing more than its title and
 * the way back, and gives no result.
 */
public class EventFilterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_filter_activity);
        findViewById(R.id.event_filter_activity_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
