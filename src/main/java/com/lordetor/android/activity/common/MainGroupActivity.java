package com.lordetor.android.activity.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseFragmentActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.mycenter.MyHomePageActivity;
import com.lordetor.android.broadcast.PullReceiver;
import com.lordetor.android.model.MobileNavMenu;
import com.lordetor.android.service.TimingRequestService;
import com.lordetor.android.service.YinYanTrackService;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.List;

/**
 * The main screen after login. It loads the user's module menus and then shows the home page; the
 * bar below switches between the home page and the settings, and the user's name on top opens the
 * user's own page. It starts the track service, the update polling and the session keep-alive
 * (PullReceiver on a repeating alarm).
 */
public class MainGroupActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TextView homeTab;
    private TextView settingTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_group_activity);
        TextView title = (TextView) findViewById(R.id.main_group_activity_title);
        title.setText(WiseApplication.getCurrentUserId());
        title.setOnClickListener(this);
        homeTab = (TextView) findViewById(R.id.main_group_activity_home_tab);
        settingTab = (TextView) findViewById(R.id.main_group_activity_setting_tab);
        homeTab.setOnClickListener(this);
        settingTab.setOnClickListener(this);
        loadNavMenus();
        startService(new Intent(this, YinYanTrackService.class).setAction("com.lordetor.android.service.YINYAN_TRACK_SERVICE"));
        startService(new Intent(this, TimingRequestService.class));
        PendingIntent keepAlive = PendingIntent.getBroadcast(this, 0, new Intent(this, PullReceiver.class).setAction("repeating"), 0);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, keepAlive);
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
                    showPage(homeTab);
                }
            }
        });
    }

    /** The home page until the settings are picked. */
    private void showPage(TextView tab) {
        Fragment page = tab == settingTab ? new SettingFragment() : new HomePageFragment();
        homeTab.setSelected(tab == homeTab);
        settingTab.setSelected(tab == settingTab);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_group_activity_content, page).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_group_activity_title) {
            Intent intent = new Intent(this, MyHomePageActivity.class);
            intent.putExtra("userId", WiseApplication.getCompanyId());
            intent.putExtra("userName", WiseApplication.getCurrentUserId());
            startActivity(intent);
        } else {
            showPage((TextView) v);
        }
    }
}
