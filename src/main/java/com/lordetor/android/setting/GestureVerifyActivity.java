package com.lordetor.android.setting;

import android.os.Bundle;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.widget.multimedia.GestureView;

import java.util.List;

/**
 * Unlock screen: the user draws the gesture stored in the gesture settings; a wrong one is refused.
 */
public class GestureVerifyActivity extends BaseActivity implements GestureView.GestureCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_verify_activity);
        GestureView gestureView = (GestureView) findViewById(R.id.gesture_verify_activity_gesture);
        gestureView.setGestureCallBack(this);
        gestureView.setMode(GestureView.MODE_VERIFY);
    }

    @Override
    public void onGestureResult(int requestCode, List<GestureView.GesturePoint> gestures, String path, boolean polyline) {
        if (requestCode == GestureView.RESULT_OK) {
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
