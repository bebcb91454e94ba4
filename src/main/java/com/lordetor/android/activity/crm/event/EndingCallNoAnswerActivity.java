/*
 * Shows a follow-up screen after an unanswered call, offering to redial, call the contact's other
 * number, send an SMS or set a reminder. initViews copies the numbers and names from the launching
 * intent into fields that onClick and scheduleRemind read later. It also hides the other-number
 * and SMS buttons when their data is missing or unusable. Each call or SMS action starts a system
 * intent and closes the screen, while a chosen delay sets a wake-up alarm that broadcasts the
 * contact details to MyRemindReceiver.
 */
package com.lordetor.android.activity.crm.event;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.crm.phone.MyRemindReceiver;
import com.lordetor.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 通话结束未接提醒界面
 */
public class EndingCallNoAnswerActivity extends BaseActivity implements
		View.OnClickListener {
	private Button phoneContentBtn;
	private Button replayBtn;
	private Button outgoingOtherBtn;
	private Button sendSmsBtn;
	private Button remindBtn;
	private Button cancelBtn;
	
	/**
	 * phoneNumber drives redial, SMS and the reminder; phone and homePhone only feed the
	 * call-other button.
	 */
	private String phoneNumber;
	private String contactName;
	private String accountName;
	private String phone;
	private String homePhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ending_call_no_answer_activity);

		initViews();
	}
	private void initViews(){
		Bundle extras = getIntent().getExtras();
		LogUtils.log("dev_tag", "======="+(extras==null));
		if (null != extras) {
			phoneNumber = extras.getString("phoneNumber");
			phone = extras.getString("phone");
			homePhone = extras.getString("homePhone");
			contactName = extras.getString("contactName");
			accountName = extras.getString("accountName");
		} else {
			// With no extras, fixed sample values fill the fields and phone stays null, so
			// call-other uses homePhone.
			phoneNumber = "13800000000";
			homePhone = "05550000000";
			contactName = "测试联系人";
			accountName = "测试客户";
		}

		phoneContentBtn = (Button) findViewById(R.id.ending_call_no_answer_activity_phone_content);
		replayBtn = (Button) findViewById(R.id.ending_call_no_answer_activity_replay);
		outgoingOtherBtn = (Button) findViewById(R.id.ending_call_no_answer_activity_outgoing_other);
		sendSmsBtn = (Button) findViewById(R.id.ending_call_no_answer_activity_send_SMS);
		remindBtn = (Button) findViewById(R.id.ending_call_no_answer_activity_remind);
		cancelBtn = (Button) findViewById(R.id.ending_call_no_answer_activity_cancel);

		phoneContentBtn.setOnClickListener(this);
		// The label uses the richest form available: contact "Wang", number "13912345678" and
		// account "Sales" give "Wang(13912345678)" with "Sales" on a second line; with only a
		// contact name the first line stands alone; otherwise just the number.
		if (contactName != null && accountName != null) {
			phoneContentBtn.setText(contactName+"("+phoneNumber+")\n"+accountName);
		}else if(contactName != null){
			phoneContentBtn.setText(contactName+"("+phoneNumber+")");
		}else{
			phoneContentBtn.setText(phoneNumber);
		}
		
		replayBtn.setOnClickListener(this);
		LogUtils.log("phone/homePhone", ("".equals(phone))+"  "+("".equals(homePhone))+(null != phone)+(null != homePhone)+phone+":"+homePhone);
		
		// "Call other" stays only if phone or homePhone is non-empty. onClick tries phone first
		// when it is non-empty, then homePhone, checking it only for null.
		if (("".equals(phone)||null == phone)&&("".equals(homePhone)||null==homePhone)) {
			outgoingOtherBtn.setVisibility(View.GONE);
		} else {
			outgoingOtherBtn.setOnClickListener(this);

		}

		// The pattern accepts exactly 11 digits starting 13 to 19, so "13912345678" matches but
		// "05551234567" or "+8613912345678" do not; a null number also hides the SMS button.
		if (phoneNumber != null
				&& phoneNumber
						.matches("^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$")) {
			sendSmsBtn.setOnClickListener(this);
		} else {
			sendSmsBtn.setVisibility(View.GONE);
		}

		remindBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ending_call_no_answer_activity_replay: {
			// ACTION_CALL dials at once without the dialer's confirmation step and needs the
			// CALL_PHONE permission.
			Uri phoneUri = Uri.parse("tel:" + phoneNumber);
			Intent callIntent = new Intent(Intent.ACTION_CALL, phoneUri);
			startActivity(callIntent);
			finish();
		}
			break;
		case R.id.ending_call_no_answer_activity_outgoing_other: {
			if (null != phone && !"".equals(phone)) {
				Uri phoneUri = Uri.parse("tel:" + phone);
				Intent callIntent = new Intent(Intent.ACTION_CALL, phoneUri);
				startActivity(callIntent);
				finish();
			}else if(null != homePhone){
				Uri phoneUri = Uri.parse("tel:" + homePhone);
				Intent callIntent = new Intent(Intent.ACTION_CALL, phoneUri);
				startActivity(callIntent);
				finish();
			}else{
				outgoingOtherBtn.setVisibility(View.GONE);
				finish();
			}
		}
			break;
		case R.id.ending_call_no_answer_activity_send_SMS: {
			String pattern = "^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$";
			if (phoneNumber.matches(pattern)) {

				// "smsto:" with ACTION_SENDTO opens a composer addressed to the number; nothing is
				// sent by this code.
				Uri smsUri = Uri.parse("smsto:" + phoneNumber);

				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);

				startActivity(smsIntent);
				finish();
			} else {
				sendSmsBtn.setVisibility(View.GONE);
				finish();
			}
		}
			break;
		case R.id.ending_call_no_answer_activity_remind: {

			// The order of these items must match the which indices 0 to 4 handled in the listener
			// below.
			List<String> list = new ArrayList<String>();
			list.add("10分钟后");
			list.add("30分钟后");
			list.add("1小时后");
			list.add("5小时后");
			list.add("8小时后");

			new AlertDialog.Builder(this)
					.setTitle("选择提醒时间")
					.setItems(list.toArray(new String[0]),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										// Delays are milliseconds: 600000 = 10 × 60 × 1000 (10
										// min), 1800000 = 30 min, 3600000 = 1 h, 18000000 = 5 h,
										// 28800000 = 8 h; the button text then records the choice.
										scheduleRemind(true, 600000);
										remindBtn.setText("10分钟后提醒我");
										break;
									case 1:
										scheduleRemind(true, 1800000);
										remindBtn.setText("30分钟后提醒我");
										break;
									case 2:
										scheduleRemind(true, 3600000);
										remindBtn.setText("1小时后提醒我");
										break;
									case 3:
										scheduleRemind(true, 18000000);
										remindBtn.setText("5小时后提醒我");
										break;
									case 4:
										scheduleRemind(true, 28800000);
										remindBtn.setText("8小时后提醒我");
										break;
									default:
										break;
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		}
			break;

		case R.id.ending_call_no_answer_activity_cancel:
			finish();
			break;
		}
	}

	/**
	 * Sets or cancels the reminder alarm for the current phoneNumber; the onClick cases here pass
	 * true.
	 */
	private void scheduleRemind(boolean enable, long delay) {		
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, MyRemindReceiver.class);
		intent.putExtra("accountName", accountName);
		intent.putExtra("contactName", contactName);
		intent.putExtra("phoneNumber", phoneNumber);
		//创建PendingIntent
		PendingIntent pi = PendingIntent.getBroadcast(this, String.valueOf(phoneNumber).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP fires at wall-clock time now plus delay and wakes the device if asleep;
		// cancel finds the alarm through the same PendingIntent identity.
		if (enable) {
			//开启动定时器
			am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis()+delay, pi);
		}else{
			am.cancel(pi);
		}
	}
}
