package com.lordetor.android.activity.common;

import android.os.Bundle;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;
import com.lordetor.android.activity.crm.signin.SignFragment;

/**
 * Holds one module's page, chosen by the "flag" extra: "2" the attendance page.
 */
public class FragmentsStorageActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragments_storage_activity);
        if (savedInstanceState == null && "2".equals(getIntent().getStringExtra("flag"))) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragments_storage_activity_container, new SignFragment()).commit();
        }
    }
}
