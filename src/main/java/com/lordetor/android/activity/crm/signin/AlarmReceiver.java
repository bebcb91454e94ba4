/*
 * Posts the sign-in reminder notification when its broadcast arrives. onReceive first copies the
 * vibrate and sound switches from the "noteSwitchDate" preferences into the two fields, and
 * showSignInNotification then applies them to a notification that opens the sign-in screen, so the
 * fields must be set before the notification is built.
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

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Each holds "true" or "false" once a saved setting is read, and keeps its previous value
     * (null on a fresh instance) when "isSave" is false; null adds neither sound nor vibration.
     */
    private String voiceRemindOn;
    private String shakeRemindOn;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE);
        boolean isSaved = prefs.getBoolean("isSave", false);
        if (isSaved) {
            String signInRemindOn = prefs.getString("shakeRemind", "");
            if (signInRemindOn.equals("true")) {
                shakeRemindOn = "true";
            } else {
                shakeRemindOn = "false";
            }
            String signOutRemindON = prefs.getString("voiceRemind", "");
            if (signOutRemindON.equals("true")) {
                voiceRemindOn = "true";
            } else {
                voiceRemindOn = "false";
            }
        }

        showSignInNotification(context);
    }

    private void showSignInNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.gth_logo, "通知", System.currentTimeMillis());
        Intent intent = new Intent(context, SignFragmentSignInActivity.class);
        intent.putExtra("signType", "signIn");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, 0);
        notification = new Notification.Builder(context).setSmallIcon(R.drawable.gth_logo).setTicker("通知").setContentTitle("签到提醒").setContentText("美好的一天从签到开始，点击进入签到页面").setContentIntent(pendingIntent).build();
        if ("true".equals(shakeRemindOn))
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        if ("true".equals(voiceRemindOn))
            notification.defaults |= Notification.DEFAULT_SOUND;
        // Plain assignment rather than OR, so auto-cancel is the only flag kept and the
        // notification disappears once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The fixed id 100 makes a new reminder replace one still showing instead of stacking.
        notificationManager.notify(100, notification);
    }
}
