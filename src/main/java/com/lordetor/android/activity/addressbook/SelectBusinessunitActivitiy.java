package com.lordetor.android.activity.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;
import com.lordetor.android.model.crm.account.BusinessBean;
import com.lordetor.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks departments from the organization's list (SelectBusinessunitFragment); saving returns
 * result 1009 with "list", the checked departments as a JSON list of BusinessBean.
 */
public class SelectBusinessunitActivitiy extends BaseFragmentActivity {

    private final List<BusinessBean> chosen = new ArrayList<BusinessBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_businessunit_activity);
        SelectBusinessunitFragment fragment = new SelectBusinessunitFragment();
        Bundle arguments = new Bundle();
        arguments.putString("criteria", " (1=1) order by name ");
        arguments.putStringArrayList("alreadySelected", new ArrayList<String>());
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().add(R.id.select_businessunit_content, fragment).commitAllowingStateLoss();
        findViewById(R.id.select_businessunit_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.select_businessunit_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1009, new Intent().putExtra("list", JsonUtils.toJson(chosen)));
                finish();
            }
        });
    }

    void onChecked(BusinessBean unit, boolean checked) {
        if (checked) {
            chosen.add(unit);
        } else {
            chosen.remove(unit);
        }
    }
}
