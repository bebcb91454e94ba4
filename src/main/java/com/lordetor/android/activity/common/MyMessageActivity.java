package com.lordetor.android.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.pushchat.CommissionEventMsgActivity;
import com.lordetor.android.activity.pushchat.MessageNotifyActivity;

/**
 * The messages module of the home grid: the message notifications and the to-dos.
 */
public class MyMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_message_activity);
        findViewById(R.id.my_message_activity_back_img).setOnClickListener(this);
        findViewById(R.id.my_message_activity_notify_tv).setOnClickListener(this);
        findViewById(R.id.my_message_activity_commission_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.my_message_activity_notify_tv) {
            startActivity(new Intent(this, MessageNotifyActivity.class));
        } else if (v.getId() == R.id.my_message_activity_commission_tv) {
            startActivity(new Intent(this, CommissionEventMsgActivity.class));
        } else {
            finish();
        }
    }
}
