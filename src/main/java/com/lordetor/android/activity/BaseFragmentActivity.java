package com.lordetor.android.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens that host fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        WiseApplication.getInstance().setCurrentActivity(this);
    }
}
