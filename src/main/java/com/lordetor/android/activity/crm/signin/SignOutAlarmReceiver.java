/*
 * Shows the sign-out reminder notification when its broadcast arrives. onReceive reads the vibrate
 * and sound choices saved by the settings screen into the two fields. showNotification then builds
 * a notification that opens the sign-in screen in sign-out mode, adding vibration or sound only
 * for choices stored as "true".
 */
package com.lordetor.android.activity.crm.signin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lordetor.android.R;

public class SignOutAlarmReceiver extends BroadcastReceiver {
	private String shakeRemind;
	private String voiceRemind;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE);
		// When no settings were saved, the fields keep their earlier values, which are null in a
		// new receiver, so the notification has neither vibration nor sound.
		if (sharedPreferences.getBoolean("isSave", false)) {
			if (sharedPreferences.getString("shakeRemind", "").equals("true")) {
				shakeRemind = "true";
			} else {
				shakeRemind = "false";
			}
			if (sharedPreferences.getString("voiceRemind", "").equals("true")) {
				voiceRemind = "true";
			} else {
				voiceRemind = "false";
			}
		}
		showNotification(context);
	}

	@SuppressWarnings("deprecation")
	private void showNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.gth_logo, "通知", System.currentTimeMillis());
		Intent notificationIntent = new Intent(context, SignFragmentSignInActivity.class);
		notificationIntent.putExtra("signType", "signOut");
		// The fixed notification id 100 means each new reminder replaces the previous one instead
		// of stacking. The request code 101 keeps this PendingIntent apart from the sign-in
		// reminder's (100, same screen), so a tap opens SignFragmentSignInActivity with signType
		// "signOut".
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, notificationIntent, 1);
		notification = new Notification.Builder(context).setSmallIcon(R.drawable.gth_logo).setTicker("通知").setContentTitle("签退提醒").setContentText("亲，工作了一天辛苦了，点击进入签退页面").setContentIntent(pendingIntent).build();
		// defaults is or-ed so that vibration and sound can each be added independently of the
		// other.
		if ("true".equals(shakeRemind)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if ("true".equals(voiceRemind)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		// Assigning flags replaces any flags the builder set; auto-cancel removes the notification
		// once it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		manager.notify(100, notification);
	}
}
