package com.lordetor.android.activity.crm.account;

import android.os.Bundle;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;

/**
 * Stand-in for the business-card scanning screen: scanning a card is an outside SDK's service
 * (camera and recognition), which is not rebuilt. The screen says so and goes back.
 */
public class CamcardScanningActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camcard_scanning_activity);
        findViewById(R.id.camcard_scanning_activity_back_img).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
