package com.lordetor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordetor.android.utils.LogUtils;

import java.util.Date;

/**
 * 由闹钟触发，启动鹰眼追踪服务
 *
 */
public class YinYanAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log("YinYanTrackService", "onStart " + new Date().toString());
        Intent yinYanServiceIntent = new Intent(context, YinYanTrackService.class);
        yinYanServiceIntent.setAction("com.lordetor.android.service.YINYAN_TRACK_SERVICE");
        // Restarting the track service re-checks the tracking window and sets the next five-minute
        // alarm.
        context.startService(yinYanServiceIntent);

    }
}
