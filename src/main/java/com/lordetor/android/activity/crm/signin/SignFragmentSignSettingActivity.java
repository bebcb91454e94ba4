/*
 * Lets the user set sign-in and sign-out reminders and stores them in the "noteSwitchDate"
 * SharedPreferences file. onCreate binds the views, loads any saved values, recolors the time
 * labels, and then wires the listeners. Those listeners share the alarm-time fields and
 * signOutType with setAlarmTime and saveSettings. A picked time is shown in its label, and
 * setAlarmTime turns it either into the epoch time of its next occurrence (sign-in, or sign-out at
 * a fixed time) or into a duration (sign-out a set time after sign-in). Saving checks the enabled
 * reminders, writes every value, starts AlarmService and closes the screen.
 */
package com.lordetor.android.activity.crm.signin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.layout.components.FlatSwitch;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.listener.SafeClickListener;

import java.util.Calendar;
import java.util.TimeZone;

public class SignFragmentSignSettingActivity extends BaseActivity {

	private ImageView backButton;
	private Button saveButton;
	private FlatSwitch signInRemindSwitch;
	private FlatSwitch signOutRemindSwitch;
	private FlatSwitch shakeRemindSwitch;
	private FlatSwitch voiceRemindSwitch;
	private RadioGroup signOutRemindRadioGroup;
	private RadioButton signOutTimeRadio;
	private RadioButton signOutLaterRadio;
	private LinearLayout signInPointView;
	private LinearLayout signOutPointView;
	private LinearLayout signOutLaterView;
	private TextView signInPointText;
	private TextView signOutPointText;
	private TextView signOutLaterText;
	/**
	 * Epoch milliseconds of the next sign-in reminder; it stays 0 until a time is picked or
	 * loaded.
	 */
	private long signInAlarmTime;
	/**
	 * Epoch milliseconds of the next fixed-time sign-out reminder; it stays 0 until a time is
	 * picked or loaded.
	 */
	private long signOutAlarmTime;
	/**
	 * A delay after sign-in in milliseconds, not an epoch time; for example, a picked 01:30
	 * becomes 5,400,000.
	 */
	private long signOutLaterAlarmTime;
	/**
	 * The active sign-out mode, either "pointTime" (fixed clock time) or "laterTime" (delay after
	 * sign-in); it decides which label is highlighted, which picker opens and which label must be
	 * filled before saving.
	 */
	private String signOutType = "pointTime";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_setting_activity);
		backButton = (ImageView) findViewById(R.id.sign_setting_activity_back_btn);
		saveButton = (Button) findViewById(R.id.sign_setting_activity_save_btn);
		signInRemindSwitch = (FlatSwitch) findViewById(R.id.sign_setting_activity_sign_in_remind_switch);
		signOutRemindSwitch = (FlatSwitch) findViewById(R.id.sign_setting_activity_sign_out_remind_switch);
		shakeRemindSwitch = (FlatSwitch) findViewById(R.id.sign_setting_activity_shake_remind_switch);
		voiceRemindSwitch = (FlatSwitch) findViewById(R.id.sign_setting_activity_voice_remind_switch);
		signOutRemindRadioGroup = (RadioGroup) findViewById(R.id.sign_setting_activity_sign_out_remind_radioGroup);
		signOutTimeRadio = (RadioButton) findViewById(R.id.sign_setting_activity_sign_out_remind_timeRadio);
		signOutLaterRadio = (RadioButton) findViewById(R.id.sign_setting_activity_sign_out_remind_laterRadio);
		signInPointView = (LinearLayout) findViewById(R.id.sign_setting_activity_sign_in_point_view);
		signOutPointView = (LinearLayout) findViewById(R.id.sign_setting_activity_sign_out_point_view);
		signOutLaterView = (LinearLayout) findViewById(R.id.sign_setting_activity_sign_out_later_view);
		signInPointText = (TextView) findViewById(R.id.sign_setting_activity_sign_in_point);
		signOutPointText = (TextView) findViewById(R.id.sign_setting_activity_sign_out_point);
		signOutLaterText = (TextView) findViewById(R.id.sign_setting_activity_sign_out_later_time);

		// 加载保存数据
		loadSettings();

		// 更新文字颜色
		refreshTextColors();

		// Listeners are registered only after loadSettings, so the setChecked calls made while
		// loading fire none of them; that is why the colors are refreshed by hand just above.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		signInRemindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The dark color marks a label as active and second_dark_gray marks it as
				// inactive; refreshTextColors applies the same rule.
				if (isChecked) {
					signInPointText.setTextColor(getResources().getColor(R.color.dark_gray_noalpha));
				} else {
					signInPointText.setTextColor(getResources().getColor(R.color.second_dark_gray));
				}
			}
		});

		signOutRemindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only one sign-out label is active at a time, chosen by signOutType; with the
				// switch off, both labels are dimmed.
				if (isChecked) {
					if (signOutType.equals("pointTime")) {
						signOutPointText.setTextColor(getResources().getColor(R.color.dark_gray_noalpha));
						signOutLaterText.setTextColor(getResources().getColor(R.color.second_dark_gray));
					} else {
						signOutPointText.setTextColor(getResources().getColor(R.color.second_dark_gray));
						signOutLaterText.setTextColor(getResources().getColor(R.color.dark_gray_noalpha));
					}
				} else {
					signOutPointText.setTextColor(getResources().getColor(R.color.second_dark_gray));
					signOutLaterText.setTextColor(getResources().getColor(R.color.second_dark_gray));
				}
			}
		});

		signInPointView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while the reminder is off, so the picker opens only for an
				// enabled reminder.
				if (signInRemindSwitch.isChecked()) {
					DatePickerUtils.showTimePicker(v.getContext(), new DatePickerUtils.DateSelectListener() {
						@Override
						public void onDateSelected(String dateString) {
							signInPointText.setText(dateString);
							// The picked string is parsed by position: characters 0-1 are the hour
							// and 3-4 the minute, so "08:30" gives hour 8 and minute 30.
							setAlarmTime(Integer.parseInt(dateString.substring(0, 2)), Integer.parseInt(dateString.substring(3, 5)), "signInPointTime");
						}
					});
				}
			}
		});

		signOutPointView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signOutRemindSwitch.isChecked()) {
					// The fixed-time row reacts only in pointTime mode, and the delay row below
					// reacts only in laterTime mode.
					if (signOutType.equals("pointTime")) {
						DatePickerUtils.showTimePicker(v.getContext(), new DatePickerUtils.DateSelectListener() {
							@Override
							public void onDateSelected(String dateString) {
								signOutPointText.setText(dateString);
								setAlarmTime(Integer.parseInt(dateString.substring(0, 2)), Integer.parseInt(dateString.substring(3, 5)), "signOutPointTime");
							}
						});
					}
				}
			}
		});

		signOutLaterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signOutRemindSwitch.isChecked()) {
					if (signOutType.equals("laterTime")) {
						DatePickerUtils.showTimePicker(v.getContext(), new DatePickerUtils.DateSelectListener() {
							@Override
							public void onDateSelected(String dateString) {
								signOutLaterText.setText(dateString);
								// The key passed here selects the duration branch of setAlarmTime
								// rather than a clock time.
								setAlarmTime(Integer.parseInt(dateString.substring(0, 2)), Integer.parseInt(dateString.substring(3, 5)), "signOutlaterTime");
							}
						});
					}
				}
			}
		});

		// Switching mode changes only signOutType and the colors; the values already shown in
		// either label are kept and saved.
		signOutRemindRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == signOutTimeRadio.getId()) {
					signOutType = "pointTime";
					signOutPointText.setTextColor(getResources().getColor(R.color.dark_gray_noalpha));
					signOutLaterText.setTextColor(getResources().getColor(R.color.second_dark_gray));
				} else if (checkedId == signOutLaterRadio.getId()) {
					signOutType = "laterTime";
					signOutPointText.setTextColor(getResources().getColor(R.color.second_dark_gray));
					signOutLaterText.setTextColor(getResources().getColor(R.color.dark_gray_noalpha));
				}
			}

		});

		saveButton.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				// Checks run in order: sign-in, sign-out fixed time, then sign-out delay. The
				// first empty label of an enabled reminder shows its toast, and nothing is saved.
				if (signInRemindSwitch.isChecked() && "".equals(signInPointText.getText().toString())) {
					Toast.makeText(SignFragmentSignSettingActivity.this, "请选择签到提醒时间", Toast.LENGTH_SHORT).show();
				} else if (signOutRemindSwitch.isChecked() && signOutType.equals("pointTime") && "".equals(signOutPointText.getText().toString())) {
					Toast.makeText(SignFragmentSignSettingActivity.this, "请选择签退提醒时间", Toast.LENGTH_SHORT).show();
				} else if (signOutRemindSwitch.isChecked() && signOutType.equals("laterTime") && "".equals(signOutLaterText.getText().toString())) {
					Toast.makeText(SignFragmentSignSettingActivity.this, "请选择签到多久之后提醒签退", Toast.LENGTH_SHORT).show();
				} else {
					// Stored times may lie in the past if the screen was opened on a later day, so
					// a past time is moved forward by one day (86,400,000 ms) before saving; the
					// delay value is left untouched.
					long now = System.currentTimeMillis();
					if (now > signInAlarmTime) {
						signInAlarmTime += 1000 * 24 * 60 * 60;
					}
					if (now > signOutAlarmTime) {
						signOutAlarmTime += 1000 * 24 * 60 * 60;
					}
					// Settings are committed before AlarmService is started.
					saveSettings();
					Intent intent = new Intent(SignFragmentSignSettingActivity.this, AlarmService.class);
					startService(intent);
					Toast.makeText(SignFragmentSignSettingActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
					SignFragmentSignSettingActivity.this.finish();
				}
			}
		});
	}

	/**
	 * 保存数据
	 */
	public void saveSettings() {
		// The file name and keys must match those read in loadSettings, and the file name must
		// also match the one read in SignOutAlarmReceiver.
		SharedPreferences sharedPreferences = this.getSharedPreferences("noteSwitchDate", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// isSave marks that settings exist; without it, loadSettings and SignOutAlarmReceiver read
		// nothing else.
		editor.putBoolean("isSave", true);
		// Switch states are stored as the strings "true" or "false", which is the form
		// loadSettings and SignOutAlarmReceiver compare against.
		editor.putString("signInRemind", "" + signInRemindSwitch.isChecked());
		editor.putString("signOutRemind", "" + signOutRemindSwitch.isChecked());
		editor.putString("shakeRemind", "" + shakeRemindSwitch.isChecked());
		editor.putString("voiceRemind", "" + voiceRemindSwitch.isChecked());
		editor.putString("signInPointTime", "" + signInPointText.getText().toString());
		editor.putString("signOutPointTime", "" + signOutPointText.getText().toString());
		editor.putString("signOutLaterTime", "" + signOutLaterText.getText().toString());
		editor.putString("signOutType", signOutType);
		
		editor.putLong("signInLongAlarmTime", signInAlarmTime);
		editor.putLong("signOutLongAlarmTime", signOutAlarmTime);
		editor.putLong("signOutLongLaterTime", signOutLaterAlarmTime);
		// commit writes synchronously, so the values are stored before the caller starts the
		// service.
		editor.commit();
	}

	/**
	 * 加载保存信息
	 */
	private void loadSettings() {
		SharedPreferences sharedPreferences = this.getSharedPreferences("noteSwitchDate", MODE_PRIVATE);
		// Without isSave, as on first use, the layout defaults stay in place and every alarm time
		// remains 0.
		if (sharedPreferences.getBoolean("isSave", false)) {
			// A stored value other than "true" or "false" leaves the switch in its layout state.
			if (sharedPreferences.getString("signInRemind", "").equals("true")) {
				signInRemindSwitch.setChecked(true);
			} else if (sharedPreferences.getString("signInRemind", "").equals("false")) {
				signInRemindSwitch.setChecked(false);
			}
			if (sharedPreferences.getString("signOutRemind", "").equals("true")) {
				signOutRemindSwitch.setChecked(true);
			} else if (sharedPreferences.getString("signOutRemind", "").equals("false")) {
				signOutRemindSwitch.setChecked(false);
			}
			if (sharedPreferences.getString("shakeRemind", "").equals("true")) {
				shakeRemindSwitch.setChecked(true);
			} else if (sharedPreferences.getString("shakeRemind", "").equals("false")) {
				shakeRemindSwitch.setChecked(false);
			}
			if (sharedPreferences.getString("voiceRemind", "").equals("true")) {
				voiceRemindSwitch.setChecked(true);
			} else if (sharedPreferences.getString("voiceRemind", "").equals("false")) {
				voiceRemindSwitch.setChecked(false);
			}
			// 单选监听尚未注册，需同步签退类型
			if (sharedPreferences.getString("signOutType", "").equals("pointTime")) {
				signOutTimeRadio.setChecked(true);
				signOutType = "pointTime";
			} else if (sharedPreferences.getString("signOutType", "").equals("laterTime")) {
				signOutLaterRadio.setChecked(true);
				signOutType = "laterTime";
			}
			signInPointText.setText(sharedPreferences.getString("signInPointTime", ""));
			signOutPointText.setText(sharedPreferences.getString("signOutPointTime", ""));
			signOutLaterText.setText(sharedPreferences.getString("signOutLaterTime", ""));
		
			// Stored times are loaded as they are; the save handler moves any time that has passed
			// forward by a day.
			signInAlarmTime = sharedPreferences.getLong("signInLongAlarmTime", 0);
			signOutAlarmTime = sharedPreferences.getLong("signOutLongAlarmTime", 0);
			signOutLaterAlarmTime = sharedPreferences.getLong("signOutLongLaterTime", 0);
		}
	}

	/**
	 * 更新文字颜色
	 */
	private void refreshTextColors() {
		// Applies the color rules of the switch and radio listeners to the state that loadSettings
		// set.
		if (signInRemindSwitch.isChecked()) {
			signInPointText.setTextColor(getResources().getColor(R.color.dark_gray_noalpha));
		} else {
			signInPointText.setTextColor(getResources().getColor(R.color.second_dark_gray));
		}
		if (signOutRemindSwitch.isChecked()) {
			if (signOutType.equals("pointTime")) {
				signOutPointText.setTextColor(getResources().getColor(R.color.dark_gray_noalpha));
				signOutLaterText.setTextColor(getResources().getColor(R.color.second_dark_gray));
			} else {
				signOutPointText.setTextColor(getResources().getColor(R.color.second_dark_gray));
				signOutLaterText.setTextColor(getResources().getColor(R.color.dark_gray_noalpha));
			}
		} else {
			signOutPointText.setTextColor(getResources().getColor(R.color.second_dark_gray));
			signOutLaterText.setTextColor(getResources().getColor(R.color.second_dark_gray));
		}
	}

	/**
	 * 设定提醒时间
	 * 
	 * @param hour
	 * @param minute
	 */
	public void setAlarmTime(int hour, int minute, String pointType) {
		long currentTimeMillis = System.currentTimeMillis();
		// The calendar is switched to GMT+8 after the current instant is set, so the hour and
		// minute below are read as GMT+8 clock time whatever the device time zone is.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Example: picking 08:30 at 09:00 GMT+8 gives today's 08:30, which has already passed, so
		// one day is added and tomorrow's 08:30 is stored.
		if (pointType.equals("signInPointTime")) {
			signInAlarmTime = calendar.getTimeInMillis();
			if (currentTimeMillis > signInAlarmTime) {
				calendar.add(Calendar.DATE, 1);
				signInAlarmTime = calendar.getTimeInMillis();
			}
		} else if (pointType.equals("signOutPointTime")) {
			signOutAlarmTime = calendar.getTimeInMillis();
			if (currentTimeMillis > signOutAlarmTime) {
				calendar.add(Calendar.DATE, 1);
				signOutAlarmTime = calendar.getTimeInMillis();
			}
		} else if (pointType.equals("signOutlaterTime")) {

			// In delay mode the picked value is a duration, not a date: 02:15 gives 2*3,600,000 +
			// 15*60,000 = 8,100,000 ms, and the largest value, 23:59, stays well within int range.
			signOutLaterAlarmTime = hour * 60 * 60 * 1000 + minute * 60 * 1000;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event closes the screen, without saving; repeats from a held key
		// go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			SignFragmentSignSettingActivity.this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
