package com.lordetor.android.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.MyLoginActivity;
import com.lordetor.android.activity.common.MainGroupActivity;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.widget.multimedia.GestureView;

import java.util.List;

/**
 * Unlock screen: the user draws the gesture stored in the gesture settings; a wrong one is refused.
 * Unlocked, it returns to the screen it covers; opened by the splash instead, it goes on to the
 * main screen, or with isAlreadyLogin=false to the login screen.
 */
public class GestureVerifyActivity extends BaseActivity implements GestureView.GestureCallBack {

    /** Whether a screen of the app lies below this one (the app came back from the background). */
    private boolean returnToApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_verify_activity);
        GestureView gestureView = (GestureView) findViewById(R.id.gesture_verify_activity_gesture);
        gestureView.setGestureCallBack(this);
        gestureView.setMode(GestureView.MODE_VERIFY);
        Activity below = WiseApplication.getInstance().getCurrentActivity();
        returnToApp = below != null && !below.isFinishing();
    }

    @Override
    public void onGestureResult(int requestCode, List<GestureView.GesturePoint> gestures, String path, boolean polyline) {
        if (requestCode == GestureView.RESULT_OK) {
            if (!getIntent().getBooleanExtra("isAlreadyLogin", true)) {
                startActivity(new Intent(this, MyLoginActivity.class));
            } else if (!returnToApp) {
                startActivity(new Intent(this, MainGroupActivity.class));
            }
            finish();
        } else {
            ToastUtils.show(this, getString(R.string.gesture_verify_activity_wrong));
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
