package com.lordetor.android.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.widget.multimedia.GestureView;

import java.util.List;

public class GestureSettingActivity extends BaseActivity implements GestureView.GestureCallBack {

	private ImageView backImg;

	private GestureView gestureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gesture_setting_activity);

		backImg = (ImageView) findViewById(R.id.setting_gesture_activity_back_img);
		gestureView = (GestureView) findViewById(R.id.setting_gesture);

		gestureView.setGestureCallBack(GestureSettingActivity.this);

		// Mode 101 and a minimum of 5 points are passed to GestureView as they stand.
		gestureView.setMode(101);
		gestureView.setMinPointNums(5);

		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onGestureResult(int requestCode, List<GestureView.GesturePoint> gestures, String path, boolean polyline) {
		switch (requestCode) {
            // Only result code 100 records the setting and closes; any other code leaves the
            // screen open.
            case 100:
                enableGesture();
                finish();
                break;
            default:
                break;
		}
	}

	/**
	 * Stores only the on flag, not the gesture itself. The file and key names, including
	 * "OPEN_GESTRUE", must match whatever reads them.
	 */
	private boolean enableGesture() {
		SharedPreferences shared = getSharedPreferences("OPEN_GESTRUE",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean("OpenGesture", true);
		return editor.commit();
	}


}
