package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.ApprovalListTest.contents;
import static com.lordetor.android.activity.common.CustomerListTest.find;
import static com.lordetor.android.activity.common.CustomerListTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.lordetor.android.R;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The follow-ups reached from the home page: finished and pending, by category and order, a new one, the search and the older share picker. */
@RunWith(RobolectricTestRunner.class)
public class FollowUpListTest {

    /** A follow-up of the type, finished or pending; its id. */
    static String followUp(int type, String content, int finished) throws InterruptedException {
        return JsonParser.parseString(post("mobileApp/create", "entityName", "Activity", "entityData", "{\"systemTypeCode\":" + type
                + ",\"content\":\"" + content + "\",\"finished\":" + finished + "}")).getAsJsonObject().get("entityId").getAsString();
    }

    @Test
    public void finishedAndPendingByCategoryAndOrderATapOpensOneAndACategoryANewOne() throws Exception {
        signInAsAdmin();
        String visit = followUp(2, "拜访华创谈续约", 1);
        followUp(1, "电话确认续约意向", 1);
        followUp(2, "下周再去华创", 0);
        Activity work = openTile("Activity");
        ListView list = find(work, R.id.event_list_information_lv);
        waitFor(() -> contents(list).contains("拜访华创谈续约") && contents(list).contains("电话确认续约意向"));
        assertEquals(false, contents(list).contains("下周再去华创"));
        work.findViewById(R.id.event_list_inform_check_lay).performClick();
        choose("拜访");
        waitFor(() -> !contents(list).contains("电话确认续约意向"));
        assertEquals("拜访", text(work, R.id.event_list_inform_check_content_tv));
        work.findViewById(R.id.event_list_information_orderby_btn).performClick();
        choose("最近创建");
        waitFor(() -> "创建时间".equals(text(work, R.id.event_list_information_orderby_btn_tv)));

        row(list, "content", "拜访华创谈续约").performClick();
        Intent detail = shadowOf(work).getNextStartedActivity();
        assertEquals(EventViewGraphActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(visit, detail.getStringExtra("activityId"));
        assertEquals(2, detail.getIntExtra("systemType", 0));

        work.findViewById(R.id.event_list_information_title_memo).performClick();
        waitFor(() -> contents(list).contains("下周再去华创") && !contents(list).contains("拜访华创谈续约"));
        work.findViewById(R.id.event_list_inform_add_img).performClick();
        choose("电话");
        Intent create = shadowOf(work).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(1, create.getIntExtra("systemTypeCode", 0));
    }
}
