package com.lordetor.android.activity.crm.event;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lordetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A follow-up written on the follow-up form and shown on its detail page. */
@RunWith(RobolectricTestRunner.class)
public class FollowUpTest {

    @Test
    public void aFollowUpWrittenForAnAccountIsShownOnItsDetailPage() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("systemTypeCode", 1)
                .putExtra("pageTransParam", "homePage").putExtra("accountId", "002-000000000000000000000000000000000002")
                .putExtra("accountName", "上海东方贸易公司").putExtra("menuLabel", "电话");
        EventActivity form = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.event_activity_content_et)).setText("约定下周上门演示");
        form.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(form::isFinishing);
        assertEquals(1010, shadowOf(form).getResultCode());
        String activityId = (String) query("SELECT activityId FROM Activity WHERE content = ?", "约定下周上门演示").get(0).get("activityId");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), EventViewGraphActivity.class).putExtra("activityId", activityId)
                .putExtra("eventMsgParam", "eventCheckParam");
        Activity detail = Robolectric.buildActivity(EventViewGraphActivity.class, open).setup().get();
        waitFor(() -> text(detail, R.id.event_phone_tvContent).length() > 0);
        assertEquals("约定下周上门演示", text(detail, R.id.event_phone_tvContent));
        assertEquals("上海东方贸易公司", text(detail, R.id.event_phone_tvAccountId));
        assertEquals("管理员", text(detail, R.id.event_phone_tvOwningUser));
    }
}
