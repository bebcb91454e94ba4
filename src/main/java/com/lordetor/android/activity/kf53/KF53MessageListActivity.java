package com.lordetor.android.activity.kf53;

import android.os.Bundle;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;

/**
 * Stand-in for the visitors' messages (留言) of the outside web customer-service system, which is
 * not rebuilt: the screen says so and goes back.
 */
public class KF53MessageListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kf53_message_list_activity);
        findViewById(R.id.kf53_message_list_activity_back_img).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
