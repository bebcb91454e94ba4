package com.lordetor.android.activity.crm.dynamic;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.pickDateTime;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.standAt;
import static com.lordetor.android.AppHelper.started;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.common.MainWorkActivity;
import com.lordetor.android.activity.crm.event.EventSearchActivity;
import com.lordetor.android.utils.JsonUtils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed: its posts, search, new posts of each type, editing, and a post's detail. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private static final String ADMIN = "027-000000000000000000000000000000000001";
    private static final String ZHANGSAN = "027-000000000000000000000000000000000002";

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    private static NewFreshActivity open(int type, String content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewFreshActivity.class).putExtra("dynamic_type", type);
        NewFreshActivity form = Robolectric.buildActivity(NewFreshActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.dynamic_activity_first_content_et)).setText(content);
        return form;
    }

    private static FreshDetailActivity detail(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreshDetailActivity.class).putExtra("activityId", id)
                .putExtra("eventMsgParam", "eventCheckParam");
        FreshDetailActivity page = Robolectric.buildActivity(FreshDetailActivity.class, intent).setup().get();
        waitFor(() -> text(page, R.id.fresh_detail_activity_tvCommentCount).length() > 0);
        return page;
    }

    /** Posts as the signed-in user; the new post's id. */
    private static String create(String data, String... params) throws Exception {
        String[] all = Arrays.copyOf(new String[] {"entityData", "{\"systemTypeCode\":\"6\"," + data + "}"}, params.length + 2);
        System.arraycopy(params, 0, all, 2, params.length);
        return JsonUtils.getValue(post("mobileFresh/create", all), "success");
    }

    private static void answer(Activity caller, Activity called) {
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    /** Opens the range picker from the row and picks the user. */
    private static void range(Activity form, int row, String userId, String name) {
        form.findViewById(row).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, 1100, new Intent()
                .putExtra("userIdsList", new ArrayList<>(Arrays.asList(userId))).putExtra("displayNameList", new ArrayList<>(Arrays.asList(name))));
    }

    /** Picks the first colleague as the report's reviewer. */
    private static void reviewer(Activity form) throws Exception {
        form.findViewById(R.id.dynamic_activity_answer_user_layout).performClick();
        Activity picker = next(form);
        ListView users = (ListView) picker.findViewById(R.id.select_contacts_tosend_activity_listview);
        waitFor(() -> users.getAdapter() != null);
        users.performItemClick(null, 0, 0);
        answer(form, picker);
    }

    private static void choose(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (label.equals(((TextView) view).getText().toString())) {
                view.performClick();
            }
        }
    }

    private static void save(NewFreshActivity form) throws Exception {
        form.findViewById(R.id.dynamic_activity_save_btn).performClick();
        waitFor(form::isFinishing);
        assertEquals(5005, shadowOf(form).getResultCode());
    }

    private static Map<String, Object> stored(String content) throws Exception {
        return query("SELECT * FROM Activity WHERE content = ?", content).get(0);
    }

    private static int pool() throws Exception {
        return (Integer) query("SELECT pool_left FROM gold_account WHERE user_id = ?", ADMIN).get(0).get("pool_left");
    }

    @Test
    public void theFeedListsThePostsFindsThemAndOpensAPostOrANewOneOfTheChosenType() throws Exception {
        String daily = create("\"freshType\":\"6\",\"finished\":\"1\",\"content\":\"{\\\"sumUp\\\":\\\"拜访客户\\\",\\\"plan\\\":\\\"写方案\\\"}\"",
                "reportTime", LocalDate.now().toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainWorkActivity.class).putExtra("fragment", "FeedList");
        MainWorkActivity feed = Robolectric.buildActivity(MainWorkActivity.class, intent).setup().get();
        ListView list = (ListView) feed.findViewById(R.id.event_list_information_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("今日总结: 拜访客户明日计划: 写方案", ((TextView) first.findViewById(R.id.event_list_item_content)).getText().toString());
        first.performClick();
        assertEquals(daily, next(feed).getIntent().getStringExtra("activityId"));

        feed.findViewById(R.id.event_list_inform_search_img).performClick();
        EventSearchActivity search = (EventSearchActivity) next(feed);
        ((EditText) search.findViewById(R.id.eventsearch_et)).setText("团建");
        ListView found = (ListView) search.findViewById(R.id.eventsearch_lv);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        assertEquals("部门团建时间", ((Map<?, ?>) found.getAdapter().getItem(0)).get("content"));
        View share = found.getAdapter().getView(0, null, found);
        assertEquals("部门团建时间", ((TextView) share.findViewById(R.id.event_search_content)).getText().toString());
        share.performClick();
        started(search, FreshDetailActivity.class);
        String plan = "写方案" + System.nanoTime();
        create("\"freshType\":\"4\",\"content\":\"{\\\"sumUp\\\":\\\"走访\\\",\\\"plan\\\":\\\"" + plan + "\\\"}\",\"reportApprover\":\"" + ZHANGSAN + "\"",
                "reportTime", LocalDate.now().with(DayOfWeek.MONDAY).toString());
        create("\"freshType\":\"6\",\"content\":\"{\\\"sumUp\\\":\\\"走访\\\",\\\"plan\\\":\\\"" + plan + "\\\"}\"", "reportTime", LocalDate.now().toString());
        ((EditText) search.findViewById(R.id.eventsearch_et)).setText(plan);
        waitFor(() -> found.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            View report = found.getAdapter().getView(i, null, found);
            assertEquals(View.GONE, report.findViewById(R.id.event_search_content).getVisibility());
            assertTrue(((TextView) report.findViewById(R.id.event_search_tvContent)).getText().toString().matches("(上周总结|今日总结): 走访\\s*(本周计划|明日计划): " + plan));
        }

        feed.findViewById(R.id.event_list_inform_add_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        choose(4);
        NewFreshActivity report = (NewFreshActivity) next(feed);
        assertEquals("写周报", text(report, R.id.dynamic_activity_type_title_tv));
    }

    @Test
    public void aShareAQuestionWithItsRewardAVoteAndANoticeAreStored() throws Exception {
        standAt("39.9087", "116.4603", "北京市朝阳区建国路88号");
        NewFreshActivity share = open(0, "分享：客户案例");
        share.findViewById(R.id.dynamic_activity_bottom_tool_bar).findViewWithTag(9).performClick();
        waitFor(() -> text(share, R.id.dynamic_activity_select_position).equals("北京市朝阳区建国路88号"));
        save(share);

        int pool = pool();
        NewFreshActivity question = open(1, "报价模板在哪？");
        waitFor(() -> {
            question.findViewById(R.id.dynamic_activity_question_and_answer_reward_layout).performClick();
            return shadowOf(question).peekNextStartedActivity() != null;
        });
        Activity reward = next(question);
        ((EditText) reward.findViewById(R.id.gold_reward_activity_gold_pool_edit_text)).setText("10");
        reward.findViewById(R.id.gold_reward_activity_gold_reward_tv).performClick();
        answer(question, reward);
        range(question, R.id.dynamic_activity_answer_user_layout, ZHANGSAN, "张三");
        save(question);

        NewFreshActivity vote = open(2, "年会地点");
        LinearLayout options = (LinearLayout) vote.findViewById(R.id.vote_options_layout);
        vote.findViewById(R.id.vote_option_add_item_layout).performClick();
        for (int i = 0; i < 3; i++) {
            ((EditText) options.getChildAt(i).findViewById(R.id.vote_option_item_content_et)).setText(new String[] {"北京", "上海", "杭州"}[i]);
        }
        pickDateTime(vote.findViewById(R.id.vote_end_time_layout), 2030, 0, 15, 18, 0);
        range(vote, R.id.vote_range_layout, ZHANGSAN, "张三");
        save(vote);

        NewFreshActivity notice = open(3, "周五停电");
        range(notice, R.id.notice_range_layout, ZHANGSAN, "张三");
        notice.findViewById(R.id.notice_return_img).performClick();
        range(notice, R.id.notice_return_range_layout, ADMIN, "管理员");
        notice.findViewById(R.id.notice_date_layout).performClick();
        choose(1);
        save(notice);

        Map<String, Object> shared = stored("分享：客户案例");
        assertEquals("0 北京市朝阳区建国路88号 39.9087,116.4603", shared.get("freshType") + " " + shared.get("location") + " " + shared.get("locationData"));
        Map<String, Object> asked = stored("报价模板在哪？");
        assertEquals("10 " + ZHANGSAN, asked.get("askRewardValue") + " " + asked.get("askUserAndUnit"));
        assertNull(asked.get("location"));
        assertEquals(pool - 10, pool());
        Map<String, Object> voted = stored("年会地点");
        assertTrue(voted.get("voteOptions").toString().contains("\"id\":\"2\",\"content\":\"杭州\""));
        assertEquals("2030-01-15 18:00:00.0 " + ZHANGSAN, voted.get("voteDeadline") + " " + voted.get("voteUserAndUnit"));
        Map<String, Object> told = stored("周五停电");
        assertEquals(ZHANGSAN + " 1 " + ADMIN + " 3", told.get("noticeUserAndUnit") + " " + told.get("noticeIsReceipt") + " "
                + told.get("noticeReceiptUserAndUnit") + " " + told.get("noticeDeadlineSel"));
        assertEquals(LocalDate.now().plusDays(3).toString(), told.get("noticeDeadline").toString().substring(0, 10));
    }

    @Test
    public void aReportCoversTheDayOrThePeriodChosenFromTheServersListAndTheNextShowsItsPlan() throws Exception {
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        String[] firstDays = {monday.minusWeeks(1).toString(), LocalDate.now().withDayOfMonth(1).minusMonths(1).toString(), LocalDate.now().toString()};
        for (int type = 4; type <= 6; type++) {
            NewFreshActivity report = open(type, "总结" + type);
            ((EditText) report.findViewById(R.id.dynamic_activity_second_content_et)).setText("计划" + type);
            LinearLayout statistics = (LinearLayout) report.findViewById(R.id.dynamic_activity_report_statistics_items_layout);
            waitFor(() -> statistics.getChildCount() == 2 && text(report, R.id.dynamic_activity_report_time_tv).length() > 0);
            assertEquals("新增客户", ((TextView) statistics.findViewById(R.id.fresh_load_report_statistics_items_view_label1)).getText().toString());
            reviewer(report);
            if (type != 6) {
                report.findViewById(R.id.dynamic_activity_report_time_laytout).performClick();
                choose(1);
            }
            save(report);
            Map<String, Object> stored = stored("{\"sumUp\":\"总结" + type + "\",\"plan\":\"计划" + type + "\"}");
            assertEquals(firstDays[type - 4], stored.get("reportStartTime").toString().substring(0, 10));
        }
        NewFreshActivity week = open(4, "");
        waitFor(() -> text(week, R.id.dynamic_activity_report_time_tv).length() > 0);
        assertEquals(monday + " ~ " + monday.plusDays(6), text(week, R.id.dynamic_activity_report_time_tv));
        NewFreshActivity next = open(6, "");
        waitFor(() -> text(next, R.id.dynamic_activity_report_statistics_items_reportLastView).endsWith("计划：\n计划6"));
    }

    @Test
    public void anEditedWeekOrMonthReportKeepsItsPeriod() throws Exception {
        LocalDate week = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1);
        LocalDate month = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        String[][] periods = {{week.toString(), week + " ~ " + week.plusDays(6)}, {month.toString(), month.format(DateTimeFormatter.ofPattern("yyyy年MM月"))}};
        for (int type = 4; type <= 5; type++) {
            String[] period = periods[type - 4];
            String id = create("\"freshType\":\"" + type + "\",\"content\":\"{\\\"sumUp\\\":\\\"总结\\\",\\\"plan\\\":\\\"计划\\\"}\","
                    + "\"reportApprover\":\"" + ZHANGSAN + "\"", "reportTime", period[0]);
            FreshDetailActivity page = detail(id);
            page.findViewById(R.id.fresh_detail_activity_more_bg_lay).performClick();
            choose(0);
            FreshEditActivity edit = (FreshEditActivity) next(page);
            waitFor(() -> text(edit, R.id.dynamic_activity_report_time_tv).length() > 0);
            assertEquals(period[1], text(edit, R.id.dynamic_activity_report_time_tv));
            ((EditText) edit.findViewById(R.id.dynamic_activity_first_content_et)).setText("总结改");
            edit.findViewById(R.id.dynamic_activity_save_btn).performClick();
            waitFor(edit::isFinishing);
            assertEquals(period[0], query("SELECT reportStartTime FROM Activity WHERE activityId = ?", id).get(0).get("reportStartTime").toString().substring(0, 10));
        }
    }

    @Test
    public void aPostMissingWhatItsTypeNeedsIsRefused() throws Exception {
        String[][] refusals = {{"0", "内容不能为空"}, {"2", "选项内容不能为空"}, {"3", "截止时间不能为空"}, {"4", "点评人不能为空"}};
        for (String[] refusal : refusals) {
            NewFreshActivity form = open(Integer.parseInt(refusal[0]), refusal[0].equals("0") ? "" : "内容");
            ShadowToast.reset();
            form.findViewById(R.id.dynamic_activity_save_btn).performClick();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
        }
    }

    /** The post's edit screen, once it shows the post's content. */
    private static FreshEditActivity editor(String id, String content) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreshEditActivity.class).putExtra("activityId", id);
        FreshEditActivity edit = Robolectric.buildActivity(FreshEditActivity.class, intent).setup().get();
        waitFor(() -> text(edit, R.id.dynamic_activity_first_content_et).equals(content));
        return edit;
    }

    @Test
    public void anEditedPostIsSavedFromTheLeavePromptAndAnUnchangedOneLeftWithoutIt() throws Exception {
        String placed = create("\"freshType\":\"0\",\"content\":\"在客户处\",\"location\":\"上海市人民广场\",\"locationData\":\"31.23,121.47\"");
        FreshEditActivity unchanged = editor(placed, "在客户处");
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        String id = create("\"freshType\":\"3\",\"content\":\"周会改期\",\"noticeIsReceipt\":\"0\",\"noticeDeadlineSel\":\"7\","
                + "\"noticeDeadline\":\"4102444800000\",\"noticeUserAndUnit\":\"" + ZHANGSAN + "\"");
        FreshDetailActivity page = detail(id);
        page.findViewById(R.id.fresh_detail_activity_more_bg_lay).performClick();
        choose(0);
        FreshEditActivity edit = (FreshEditActivity) next(page);
        EditText content = (EditText) edit.findViewById(R.id.dynamic_activity_first_content_et);
        waitFor(() -> content.getText().toString().equals("周会改期"));
        assertEquals("张三 一周", text(edit, R.id.notice_range_tv) + " " + text(edit, R.id.notice_date_tv));
        content.setText("周会改到周四");
        edit.onBackPressed();
        tap(ShadowDialog.getLatestDialog(), "保存");
        waitFor(edit::isFinishing);
        answer(page, edit);
        waitFor(() -> text(page, R.id.fresh_detail_activity_sum_up_content).equals("周会改到周四"));
        assertEquals("周会改到周四 " + ZHANGSAN + " null", query("SELECT content, noticeUserAndUnit, location FROM Activity WHERE activityId = ?", id)
                .get(0).values().stream().map(String::valueOf).reduce((a, b) -> a + " " + b).get());
    }

    @Test
    public void aChangedEditLeftWithoutSavingKeepsThePost() throws Exception {
        String id = create("\"freshType\":\"0\",\"content\":\"原文\"");
        FreshEditActivity edit = editor(id, "原文");
        ((EditText) edit.findViewById(R.id.dynamic_activity_first_content_et)).setText("改文");
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        tap(ShadowDialog.getLatestDialog(), "退出");
        assertTrue(edit.isFinishing());
        assertEquals("原文", query("SELECT content FROM Activity WHERE activityId = ?", id).get(0).get("content"));
    }

    @Test
    public void aPostsDetailTakesAVoteALikeACommentAGoldRewardAnAnswersRewardAReceiptAndIsDeleted() throws Exception {
        String vote = create("\"freshType\":\"2\",\"content\":\"聚餐\",\"voteType\":\"0\",\"voteMultLimit\":\"1\",\"votePrivate\":\"0\","
                + "\"voteDeadline\":\"4102444800000\",\"voteOptions\":\"[{\\\"id\\\":\\\"0\\\",\\\"content\\\":\\\"火锅\\\",\\\"voteCount\\\":0},"
                + "{\\\"id\\\":\\\"1\\\",\\\"content\\\":\\\"烤鸭\\\",\\\"voteCount\\\":0}]\"", "voteForAll", "true");
        query("UPDATE Activity SET createdBy = ?, owningUser = ? WHERE activityId = ?", ZHANGSAN, ZHANGSAN, vote);
        FreshDetailActivity page = detail(vote);
        ListView options = (ListView) page.findViewById(R.id.fresh_detail_activity_vote_option_no_scroll_list_view);
        waitFor(() -> options.getAdapter() != null);
        options.performItemClick(null, 1, 1);
        page.findViewById(R.id.fresh_detail_activity_vote_btn).performClick();
        waitFor(() -> "已投票".equals(text(page, R.id.fresh_detail_activity_vote_btn)));
        assertTrue(query("SELECT voteOptions FROM Activity WHERE activityId = ?", vote).toString().contains("烤鸭\",\"voteCount\":1"));
        assertTrue(text(page, R.id.fresh_detail_activity_item_state_personnel_num_label).startsWith("已投票 1/"));

        // The count the vote reloads may arrive after the like (asked for before it): the like is read from its mark and its record.
        page.findViewById(R.id.fresh_detail_activity_like_bg_lay).performClick();
        waitFor(() -> "已赞".equals(text(page, R.id.fresh_detail_activity_like_tv)));
        assertEquals(1, query("SELECT 1 FROM MyLike WHERE objectId = ?", vote).size());
        page.findViewById(R.id.fresh_detail_activity_comment_bg_lay).performClick();
        Activity comment = next(page);
        ((EditText) comment.findViewById(R.id.send_comment_activity_comment_content)).setText("火锅好");
        comment.findViewById(R.id.send_comment_activity_save_btn).performClick();
        waitFor(comment::isFinishing);
        answer(page, comment);
        waitFor(() -> "1".equals(text(page, R.id.fresh_detail_activity_tvCommentCount)));

        int[] gold = {(Integer) query("SELECT gold_value FROM gold_account WHERE user_id = ?", ADMIN).get(0).get("gold_value"),
                (Integer) query("SELECT gold_value FROM gold_account WHERE user_id = ?", ZHANGSAN).get(0).get("gold_value")};
        page.findViewById(R.id.fresh_detail_activity_reward_lay).performClick();
        waitFor(() -> page.findViewById(R.id.fresh_detail_activity_reward_layout).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.fresh_detail_activity_gold_reward).performClick();
        Activity reward = next(page);
        assertEquals("张三", text(reward, R.id.gold_reward_activity_user));
        reward.findViewById(R.id.gold_reward_activity_payment_method_change).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pay_methods_account_balance).performClick();
        ((EditText) reward.findViewById(R.id.gold_reward_activity_account_balance_edit_text)).setText("3");
        ((EditText) reward.findViewById(R.id.gold_reward_activity_content)).setText("组织辛苦");
        reward.findViewById(R.id.gold_reward_activity_gold_reward_tv).performClick();
        waitFor(reward::isFinishing);
        answer(page, reward);
        waitFor(() -> "1".equals(text(page, R.id.fresh_detail_activity_rewardCount)));
        assertEquals("[{a=" + (gold[0] - 3) + ", z=" + (gold[1] + 3) + "}]", query("SELECT (SELECT gold_value FROM gold_account WHERE user_id = ?) AS \"a\","
                + " (SELECT gold_value FROM gold_account WHERE user_id = ?) AS \"z\"", ADMIN, ZHANGSAN).toString());

        String question = create("\"freshType\":\"1\",\"content\":\"谁去过杭州？\",\"askRewardValue\":\"2\"", "costUserValue", "2", "askForAll", "true");
        query("DELETE FROM Comment WHERE commentId = '006-100000000000000000000000000000000001'");
        query("INSERT INTO Comment (commentId, organizationId, objectId, content, createdBy, createdOn) VALUES"
                + " ('006-100000000000000000000000000000000001', '001-000000000000000000000000000000000001', ?, '我去过', ?, CURRENT_TIMESTAMP)", question, ZHANGSAN);
        FreshDetailActivity asked = detail(question);
        ListView answers = (ListView) asked.findViewById(R.id.fresh_detail_activity_lv);
        waitFor(() -> answers.getAdapter() != null && answers.getAdapter().getCount() == 1 && text(asked, R.id.fresh_detail_activity_gold_reward_value).equals("2"));
        answers.getAdapter().getView(0, null, answers).performClick();
        ((View) asked.findViewById(android.R.id.content).findViewWithTag("奖赏")).performClick();
        waitFor(() -> text(asked, R.id.fresh_detail_activity_gold_gainer_tv).equals("张三"));
        assertEquals(ZHANGSAN, query("SELECT askRewardUser FROM Activity WHERE activityId = ?", question).get(0).get("askRewardUser"));

        String notice = create("\"freshType\":\"3\",\"content\":\"请回执\",\"noticeIsReceipt\":\"1\",\"noticeDeadline\":\"4102444800000\","
                + "\"noticeReceiptUserAndUnit\":\"" + ADMIN + "\"", "noticeForAll", "true");
        FreshDetailActivity read = detail(notice);
        waitFor(() -> text(read, R.id.fresh_detail_activity_voted_users_value).equals("管理员"));
        assertEquals("已回执 1/1 人", text(read, R.id.fresh_detail_activity_item_state_personnel_num_label));

        read.findViewById(R.id.fresh_detail_activity_more_bg_lay).performClick();
        choose(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(read::isFinishing);
        assertTrue(query("SELECT 1 FROM Activity WHERE activityId = ?", notice).isEmpty());
    }
}
