package com.lordetor.android.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;
import com.lordetor.android.activity.crm.signin.SignFragment;

/**
 * Holds one module's page, chosen by the "flag" extra: "2" the attendance page, "3" the address
 * book.
 */
public class FragmentsStorageActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragments_storage_activity);
        Fragment page = null;
        switch (String.valueOf(getIntent().getStringExtra("flag"))) {
            case "2":
                page = new SignFragment();
                break;
            case "3":
                page = new AddressBookFragment();
                break;
            default:
                break;
        }
        if (savedInstanceState == null && page != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragments_storage_activity_container, page).commit();
        }
    }
}
