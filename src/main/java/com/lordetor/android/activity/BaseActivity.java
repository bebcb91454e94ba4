package com.lordetor.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lordetor.android.widget.SystemBarTint;

/**
 * Base of the app's screens: it colours the status bar and tells the application object which
 * screen is in front.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    protected SystemBarTint titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = new SystemBarTint(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WiseApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onClick(View v) {
    }
}
