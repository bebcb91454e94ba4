/*
 * Turns a scheduled reminder broadcast into a status-bar notification. When the intent carries a
 * non-empty activityId, it posts a task-due reminder whose tap opens EventViewGraphActivity for
 * that activity; otherwise it posts a call-back reminder whose tap opens the dialer with the given
 * number. Both paths first build a legacy Notification only to collect ticker text and the sound
 * and vibration defaults. They hand those to a Notification.Builder and post the result under the
 * same id.
 */
package com.lordetor.android.activity.crm.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;

public class MyRemindReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing or empty activityId selects the redial branch. For example, an intent carrying
		// only accountName, contactName and phoneNumber goes there, and reminderMinutes falls back
		// to 0 when absent.
		if (intent.getStringExtra("activityId") == null
				|| "".equals(intent.getStringExtra("activityId"))) {
			showRedialReminder(context, intent.getStringExtra("accountName"), intent.getStringExtra("contactName"), intent.getStringExtra("phoneNumber"));
		} else {
			showActivityReminder(context, intent.getStringExtra("activityId"), intent.getIntExtra("reminderMinutes", 0));
		}
	}

	private void showActivityReminder(Context context, String activityId, int reminderMinutes){

		// 创建一个NotificationManager的引用
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.im, "我的通知栏标题", System.currentTimeMillis());
	
		notification.defaults |= Notification.DEFAULT_SOUND; // 添加声音效果
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 添加振动
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 添加自动清除通知栏通知
		
		 
		CharSequence contentTitle = "任务通知提醒"; // 通知栏标题
		CharSequence contentText = "你有一条任务设置的到期时间还有"+reminderMinutes+"分钟就到期了，请尽快处理！"; // 通知栏内容
		
		Intent intent = new Intent(context, EventViewGraphActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("systemType", 4);
		intent.putExtra("eventMsgParam", "eventCheckParam");
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 关键的一步，设置启动模式，
		
		// Request code 0 with FLAG_UPDATE_CURRENT means a pending intent already held for this
		// same activity target gets its extras replaced by the new activityId rather than a second
		// one being created.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The builder's result replaces the legacy object; only its tickerText and defaults carry
		// over, so the auto-cancel flag set earlier takes effect here through setAutoCancel(true).
		notification = new Notification.Builder(context).setSmallIcon(R.drawable.im).setTicker(notification.tickerText).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).setDefaults(notification.defaults).setAutoCancel(true).build();
		
		// Id 1 is also used by showRedialReminder, so a newer reminder of either kind replaces
		// whichever one is currently shown.
		notificationManager.notify(1, notification); // 把Notification传递给NotificationManager		
	}
	
	private void showRedialReminder(Context context, String accountName, String contactName, String phoneNumber){

		// 创建一个NotificationManager的引用
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.im, "我的通知栏标题", System.currentTimeMillis());
	
		notification.defaults |= Notification.DEFAULT_SOUND; // 添加声音效果
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 添加振动
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 添加自动清除通知栏通知
		
		 
		CharSequence contentTitle = "重拨/回电提醒"; // 通知栏标题
		// String concatenation turns a null accountName or contactName into the text null inside
		// the message.
		CharSequence contentText = "现在你可以给"+accountName+"的"+contactName+"重新拨打电话！！！"; // 通知栏内容
		
		Intent intent = new Intent();
		// ACTION_DIAL opens the dialer with the number filled in but leaves placing the call to
		// the user.
		intent.setAction(Intent.ACTION_DIAL);
		// A null phoneNumber extra yields the URI tel:null, because concatenation renders null as
		// that text.
		intent.setData(Uri.parse("tel:"+phoneNumber));
	
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 关键的一步，设置启动模式，
	
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification.Builder(context).setSmallIcon(R.drawable.im).setTicker(notification.tickerText).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).setDefaults(notification.defaults).setAutoCancel(true).build();
		notificationManager.notify(1, notification); // 把Notification传递给NotificationManager		
	}
}
