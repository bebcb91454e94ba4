package com.lordetor.android.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;

/**
 * After a registration ("params", e.g. "registerByEmail"): tells where the check code was sent
 * (extra "value", the address); done returns to the login screen below.
 */
public class CheckCodeReceiveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_code_receive_activity);
        ((TextView) findViewById(R.id.check_code_receive_activity_value_tv))
                .setText(getString(R.string.check_code_receive_activity_sent, getIntent().getStringExtra("value")));
        findViewById(R.id.check_code_receive_activity_done_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
        ActivityTransitions.exit(this);
    }
}
