package com.lordetor.android.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.widget.multimedia.GestureView;

/**
 * Turns the gesture password on: the user draws a new gesture; once it is set, the phone holds a
 * gesture ("STATE_DATA" state: verify, no longer 101 for none) and the screen closes.
 */
public class OpenGesturePasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_gesture_password_activity);
        findViewById(R.id.open_gesture_password_activity_back_img).setOnClickListener(this);
        findViewById(R.id.open_gesture_password_activity_open_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open_gesture_password_activity_open_btn) {
            startActivityForResult(new Intent(this, GestureSettingActivity.class), 1);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE).getBoolean("OpenGesture", false)) {
            getSharedPreferences("STATE_DATA", Context.MODE_PRIVATE).edit().putInt("state", GestureView.MODE_VERIFY).commit();
            finish();
        }
    }
}
