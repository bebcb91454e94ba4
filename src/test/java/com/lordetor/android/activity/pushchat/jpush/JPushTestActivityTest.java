package com.lordetor.android.activity.pushchat.jpush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class JPushTestActivityTest {

    @Test
    public void anOpenedNotificationShowsOnThePushScreen() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "审批提醒").putExtra(JPushInterface.EXTRA_ALERT, "你有一条新的审批"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(JPushTestActivity.class, opened).setup().get();
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        assertEquals("Title : 审批提醒  Content : 你有一条新的审批", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
