package com.lordetor.android.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;

/**
 * About: the app's name and the version installed.
 */
public class SettingAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_activity);
        findViewById(R.id.setting_about_activity_back_img).setOnClickListener(this);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.setting_about_activity_version_tv)).setText(getString(R.string.setting_about_activity_version, version));
    }

    @Override
    public void onClick(View v) {
        finish();
        ActivityTransitions.exit(this);
    }
}
