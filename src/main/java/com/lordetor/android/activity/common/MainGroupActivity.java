package com.lordetor.android.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.model.MobileNavMenu;
import com.lordetor.android.service.YinYanTrackService;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.List;

/**
 * The main screen after login. It loads the user's module menus, which its pages show, and starts
 * the track service.
 */
public class MainGroupActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_group_activity);
        ((TextView) findViewById(R.id.main_group_activity_title)).setText(WiseApplication.getCurrentUserId());
        loadNavMenus();
        startService(new Intent(this, YinYanTrackService.class).setAction("com.lordetor.android.service.YINYAN_TRACK_SERVICE"));
    }

    private void loadNavMenus() {
        HttpUtils.post("mobileApp/getNavMenus", null, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(MainGroupActivity.this, JsonUtils.getErrorMessage(content));
                } else {
                    List<MobileNavMenu> menus = JsonUtils.fromJson(content, new TypeToken<List<MobileNavMenu>>() {
                    });
                    WiseApplication.setNavMenus(menus);
                }
            }
        });
    }
}
