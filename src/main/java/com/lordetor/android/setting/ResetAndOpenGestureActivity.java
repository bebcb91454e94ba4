package com.lordetor.android.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.layout.components.FlatSwitch;

/**
 * For a phone that holds a gesture: turns the gesture password on or off, or draws a new one.
 */
public class ResetAndOpenGestureActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private FlatSwitch openSwitch;
    private SharedPreferences gesturePrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_open_gesture_activity);
        gesturePrefs = getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE);
        openSwitch = (FlatSwitch) findViewById(R.id.reset_open_gesture_activity_switch);
        findViewById(R.id.reset_open_gesture_activity_back_img).setOnClickListener(this);
        findViewById(R.id.reset_open_gesture_activity_reset_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openSwitch.setOnCheckedChangeListener(null);
        openSwitch.setChecked(gesturePrefs.getBoolean("OpenGesture", false));
        openSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        gesturePrefs.edit().putBoolean("OpenGesture", isChecked).commit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reset_open_gesture_activity_reset_btn) {
            startActivity(new Intent(this, GestureSettingActivity.class));
        } else {
            finish();
        }
    }
}
