package com.lordetor.android.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.phone.WiseCloudCRMCallReceiver;
import com.lordetor.android.layout.components.FlatSwitch;
import com.lordetor.android.utils.ActivityTransitions;

/**
 * Edits the four pop-up and auto-create options for calls stored under "popupOnCallSetting".
 */
public class FlipScreenSettingActivity extends BaseActivity {
	private ImageView backImg;

	private FlatSwitch contactStartCallSwitch;
	private FlatSwitch newStartCallSwitch;
	private FlatSwitch contactEndCallSwitch;
	private FlatSwitch newEndCallSwitch;

	private String backKeyFlag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flip_screen_setting_activity);
		initViews();
	}

	private void initViews() {
		Intent intent = getIntent();
		// "hideAppWindow" makes both the back image and the back key restore the call window after
		// closing.
		backKeyFlag = intent.getStringExtra("onBackKeyDownFlag");
		backImg = (ImageView) findViewById(R.id.flip_screen_setting_activity_back_img);

		contactStartCallSwitch = (FlatSwitch) findViewById(R.id.flip_screen_setting_activity_contact_start_call_switch);
		newStartCallSwitch = (FlatSwitch) findViewById(R.id.flip_screen_setting_activity_new_start_call_switch);
		contactEndCallSwitch = (FlatSwitch) findViewById(R.id.flip_screen_setting_activity_contact_end_call_switch);
		newEndCallSwitch = (FlatSwitch) findViewById(R.id.flip_screen_setting_activity_new_end_call_switch);
		// All switches start off, so with nothing saved yet every option shows as off.
		contactStartCallSwitch.setChecked(false);
		newStartCallSwitch.setChecked(false);
		contactEndCallSwitch.setChecked(false);
		newEndCallSwitch.setChecked(false);

		restoreSettings();

		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				ActivityTransitions.exit(FlipScreenSettingActivity.this);
				if (backKeyFlag != null) {
					if ("hideAppWindow".equals(backKeyFlag)) {
						WiseCloudCRMCallReceiver.restoreAppWindow(FlipScreenSettingActivity.this);
					}
				}
			}
		});
	}

	/**
	 * Saves the switches. Values are stored as the strings "true" or
	 * "false", and "saved" marks that they exist. commit writes synchronously, so the values are
	 * on disk before onPause returns.
	 */
	public void saveSettings() {
		SharedPreferences prefs = getSharedPreferences("popupOnCallSetting", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("saved", true);
		editor.putString("popupOnOldAccount", "" + contactStartCallSwitch.isChecked());
		editor.putString("popupOnNewNumber", ""  + newStartCallSwitch.isChecked());
		editor.putString("createOldAccountCallEvent", "" + contactEndCallSwitch.isChecked());
		editor.putString("createNewAccountAndEvent", "" + newEndCallSwitch.isChecked());
		editor.commit();
	}

	private void restoreSettings() {
		SharedPreferences prefs = getSharedPreferences("popupOnCallSetting", MODE_PRIVATE);
		boolean saved = prefs.getBoolean("saved", false);
		// Before the first save the switches keep their off state.
		if (!saved) return;

		// Only the exact string "false" counts as off; any other stored value turns the switch on.
		if (prefs.getString("popupOnOldAccount", "false").equals("false")) {
			contactStartCallSwitch.setChecked(false);
		} else {
			contactStartCallSwitch.setChecked(true);
		}

		if (prefs.getString("popupOnNewNumber", "false").equals("false")) {
			newStartCallSwitch.setChecked(false);
		} else {
			newStartCallSwitch.setChecked(true);
		}

		if (prefs.getString("createOldAccountCallEvent", "false").equals("false")) {
			contactEndCallSwitch.setChecked(false);
		} else {
			contactEndCallSwitch.setChecked(true);
		}

		if (prefs.getString("createNewAccountAndEvent", "false").equals("false")) {
			newEndCallSwitch.setChecked(false);
		} else {
			newEndCallSwitch.setChecked(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveSettings();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backKeyFlag != null) {
				if ("hideAppWindow".equals(backKeyFlag)) {
					finish();
					ActivityTransitions.exit(FlipScreenSettingActivity.this);
					WiseCloudCRMCallReceiver.restoreAppWindow(FlipScreenSettingActivity.this);
					return true;
				}
			} else {
				// Any other flag value falls through to the default back handling below.
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
