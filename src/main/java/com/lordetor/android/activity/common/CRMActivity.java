/*
 * Hosts one fragment chosen by the launching intent's 'entityName' extra: 'AccountPool' shows
 * HighSeasFragment, and any other value, including a missing one, shows
 * AccountContactListFragment.
 */
package com.lordetor.android.activity.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;

public class CRMActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm);
        replaceFragment();
    }

    //替换Fragment
    private void replaceFragment(){
        FragmentManager fragmentManager=getSupportFragmentManager();//获取管理器
        FragmentTransaction transaction=fragmentManager.beginTransaction(); //开启事务
        // Puts the chosen fragment into the crm_fl container each time onCreate runs.
        transaction.replace(R.id.crm_fl, createFragment(getIntent().getStringExtra("entityName")));//替换
        // Commits even after state has been saved, where a plain commit would throw.
        transaction.commitAllowingStateLoss();//提交事务
    }

    private Fragment createFragment(String entityName) {
        if ("AccountPool".equals(entityName)) {
            return new HighSeasFragment();
        } else {
            AccountContactListFragment fragment = new AccountContactListFragment();
            return fragment;
        }
    }
}
