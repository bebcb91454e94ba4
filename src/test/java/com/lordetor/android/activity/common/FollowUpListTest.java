package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.create;
import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.openFromHome;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.started;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.ApprovalListTest.contents;
import static com.lordetor.android.activity.common.CustomerListTest.find;
import static com.lordetor.android.activity.common.CustomerListTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.crm.event.EventSearchActivity;
import com.lordetor.android.activity.crm.event.EventShareShowActivity;
import com.lordetor.android.activity.crm.event.EventViewGraphActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The follow-ups reached from the home page: finished and pending, by category and order, a new one, the search and the older share picker. */
@RunWith(RobolectricTestRunner.class)
public class FollowUpListTest {

    /** A follow-up of the type, finished or pending; its id. */
    static String followUp(int type, String content, int finished) throws InterruptedException {
        return create("Activity", "{\"systemTypeCode\":" + type + ",\"content\":\"" + content + "\",\"finished\":" + finished + "}");
    }

    /** Types the text into the filter pop-up's first text field and confirms it. */
    static void filter(Activity work, String text) throws InterruptedException {
        work.findViewById(R.id.event_list_information_filter_btn).performClick();
        View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        waitFor(() -> filter.findViewById(R.id.generic_filter_activity_text_type_area_et) != null);
        ((EditText) filter.findViewById(R.id.generic_filter_activity_text_type_area_et)).setText(text);
        filter.findViewById(R.id.generic_filter_activity_sure_btn).performClick();
    }

    /** The follow-up search opened from the follow-up list, the text typed into it. */
    static Activity search(String text) throws InterruptedException {
        Activity work = openTile("Activity");
        find(work, R.id.event_list_inform_search_img).performClick();
        Activity search = next(work);
        ListView results = search.findViewById(R.id.eventsearch_lv);
        waitFor(() -> results.getAdapter() != null);
        ((EditText) search.findViewById(R.id.eventsearch_et)).setText(text);
        return search;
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
        ListAdapter byUpdate = list.getAdapter();
        work.findViewById(R.id.event_list_information_orderby_btn).performClick();
        choose("最近创建");
        waitFor(() -> "创建时间".equals(text(work, R.id.event_list_information_orderby_btn_tv)) && list.getAdapter() != byUpdate);

        row(list, "content", "拜访华创谈续约").performClick();
        Intent detail = started(work, EventViewGraphActivity.class);
        assertEquals(visit, detail.getStringExtra("activityId"));
        assertEquals(2, detail.getIntExtra("systemType", 0));

        work.findViewById(R.id.event_list_information_title_memo).performClick();
        waitFor(() -> contents(list).contains("下周再去华创") && !contents(list).contains("拜访华创谈续约"));
        work.findViewById(R.id.event_list_inform_add_img).performClick();
        choose("电话");
        Intent create = started(work, EventActivity.class);
        assertEquals(1, create.getIntExtra("systemTypeCode", 0));
    }

    @Test
    public void thisWeeksCommunicationsFromTheHomePageNarrowedByTheFilter() throws Exception {
        signInAsAdmin();
        followUp(1, "本周电话谈续约", 1);
        followUp(2, "本周拜访送样品", 1);
        create("Activity", "{\"systemTypeCode\":1,\"content\":\"年初谈过续约\",\"finished\":1,\"createdOn\":\"2024-01-05 10:00:00\"}");
        Activity work = openFromHome(R.id.ll_right);
        ListView list = find(work, R.id.event_list_information_lv);
        waitFor(() -> contents(list).contains("本周电话谈续约") && contents(list).contains("本周拜访送样品"));
        assertEquals("本周沟通客户", text(work, R.id.event_list_inform_check_content_tv));
        filter(work, "续约");
        waitFor(() -> !contents(list).contains("本周拜访送样品"));
        assertEquals(true, contents(list).contains("本周电话谈续约"));
        assertEquals(false, contents(list).contains("年初谈过续约"));
    }

    @Test
    public void aFilterTextWithAnApostropheFindsTheFollowUpHoldingIt() throws Exception {
        signInAsAdmin();
        followUp(1, "回访O'Brien的新店", 1);
        followUp(1, "回访OBrien的旧店", 1);
        Activity work = openTile("Activity");
        ListView list = find(work, R.id.event_list_information_lv);
        waitFor(() -> contents(list).contains("回访O'Brien的新店") && contents(list).contains("回访OBrien的旧店"));
        filter(work, "O'Brien");
        waitFor(() -> !contents(list).contains("回访OBrien的旧店"));
        assertEquals(true, contents(list).contains("回访O'Brien的新店"));
    }

    @Test
    public void theSearchFindsFollowUpsAndKeepsTheOpenedOne() throws Exception {
        signInAsAdmin();
        String id = followUp(1, "回访深圳蓝海的售后", 1);
        Activity search = search("售后");
        ListView results = search.findViewById(R.id.eventsearch_lv);
        waitFor(() -> contents(results).equals(Arrays.asList("回访深圳蓝海的售后")));
        row(results, "content", "回访深圳蓝海的售后").performClick();
        assertEquals(id, shadowOf(search).getNextStartedActivity().getStringExtra("activityId"));

        Activity again = Robolectric.buildActivity(EventSearchActivity.class, search.getIntent()).setup().get();
        ListView history = again.findViewById(R.id.eventsearch_lv);
        waitFor(() -> contents(history).size() > 0);
        assertEquals("回访深圳蓝海的售后", contents(history).get(0));
        assertEquals("\"售后\"", text(again, R.id.event_search_history_search_content_tv));
    }

    @Test
    public void aSearchTextWithAnApostropheFindsTheFollowUpHoldingIt() throws Exception {
        signInAsAdmin();
        followUp(1, "约见O'Neil谈代理", 1);
        Activity search = search("O'Neil谈");
        ListView results = search.findViewById(R.id.eventsearch_lv);
        waitFor(() -> contents(results).equals(Arrays.asList("约见O'Neil谈代理")));
    }

    @Test
    public void theOlderSharePickerHandsBackTheColleaguesLeftOrTheDepartmentsPicked() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventShareShowActivity.class).putExtra("shareType", "NewEventShare")
                .putExtra("shareParam", "user").putStringArrayListExtra("userIdsList", list("027-000000000000000000000000000000000002",
                        "027-000000000000000000000000000000000004")).putStringArrayListExtra("displayNameList", list("张三", "王五"));
        Activity share = Robolectric.buildActivity(EventShareShowActivity.class, intent).setup().get();
        share.findViewById(R.id.delete_tag_btn).performClick();
        assertEquals("王五", text(share, R.id.tag_content));
        share.findViewById(R.id.event_activity_save_btn).performClick();
        assertEquals(1100, shadowOf(share).getResultCode());
        assertEquals(list("027-000000000000000000000000000000000004"), shadowOf(share).getResultIntent().getStringArrayListExtra("userIdsList"));

        share = Robolectric.buildActivity(EventShareShowActivity.class, intent).setup().get();
        share.findViewById(R.id.event_share_show_department).performClick();
        ApprovalListTest.pickDepartments(share, "市场部", "客服部");
        ViewGroup tags = share.findViewById(R.id.event_share_show_activity_container_layout);
        assertEquals(3, tags.getChildCount());
        share.findViewById(R.id.event_activity_save_btn).performClick();
        Intent picked = shadowOf(share).getResultIntent();
        assertEquals("bizUnit", picked.getStringExtra("shareParam"));
        assertEquals(list("客服部", "市场部"), picked.getStringArrayListExtra("bizUnitNameList"));
        assertEquals(list(), picked.getStringArrayListExtra("userIdsList"));
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<String>(Arrays.asList(values));
    }
}
