package com.lordetor.android.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;

/**
 * Registering a new account, opened from the login screen (extra "registerParam" "register"): the
 * way the app offers is registering by e-mail.
 */
public class RegisterCloudActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_cloud_activity);
        findViewById(R.id.register_cloud_activity_back_img).setOnClickListener(this);
        findViewById(R.id.register_cloud_activity_email_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register_cloud_activity_email_tv) {
            startActivity(new Intent(this, EmailRegisterActivity.class));
            ActivityTransitions.enter(this);
        }
        finish();
    }
}
