package com.lordetor.android.activity.crm.account;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.create;
import static com.lordetor.android.AppHelper.forgetOpened;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.picture;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.RecordFormTest;
import com.lordetor.android.activity.common.FileActivity;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.common.LocalFilesActivityTest;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.utils.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A record's home page: its name, its tabs from the server's menus with their counts, its "new" and "more" menus, audit
 * flow, work-flow steps and high-sea pool.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        forgetOpened();
    }

    @Test
    public void anAccountsHomePageListsItsFollowUpsContactsAndAttachmentsUnderTabsWithCountsAndItsTasksUnderMore() throws Exception {
        String account = create("Account", "{\"accountName\":\"西溪茶园\"}");
        create("Contact", "{\"contactName\":\"钱江\",\"accountId\":\"" + account + "\"}");
        String call = create("Activity", "{\"systemTypeCode\":\"1\",\"content\":\"电话问候\",\"accountId\":\"" + account + "\"}");
        create("Activity", "{\"systemTypeCode\":\"4\",\"content\":\"寄送样品\",\"accountId\":\"" + account + "\"}");
        create("Attachment", "{\"objectId\":\"" + call + "\",\"attachmentFileName\":\"报价.pdf\",\"attachmentFileSize\":\"100\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountHomePageActivity.class).putExtra("accountId", account);
        Activity page = Robolectric.buildActivity(AccountHomePageActivity.class, intent).setup().get();
        waitFor(() -> "跟进 1 联系人 1 附件 1".equals(tabs(page, R.id.account_home_page_activity_account_activities_label,
                R.id.account_home_page_activity_account_activities_number, R.id.account_home_page_activity_account_contacts_label,
                R.id.account_home_page_activity_account_contacts_number, R.id.account_home_page_activity_account_file_title,
                R.id.account_home_page_activity_account_file_number)));
        page.findViewById(R.id.account_home_page_activity_account_file_btn).performClick();
        waitFor(() -> RecordFormTest.shown(page.getWindow().getDecorView(), "报价.pdf") != null);
        choose(page, R.id.account_home_page_activity_account_more_btn, "任务");
        waitFor(() -> text(page, R.id.account_home_page_activity_account_more_number).equals("1")
                && RecordFormTest.shown(page.getWindow().getDecorView(), "寄送样品") != null);
    }

    /** The texts of the page's views with the ids, joined by blanks. */
    private static String tabs(Activity page, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(texts.length() == 0 ? "" : " ").append(text(page, id));
        }
        return texts.toString();
    }

    @Test
    public void anOrdersHomePageAssignsItToAColleagueAndDeletesIt() throws Exception {
        String order = JsonUtils.toMap(post("mobileApp/create", "entityName", "e__Order", "entityData", "{\"orderName\":\"蓝海样品单\"}"))
                .get("entityId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericHomePageActivity.class).putExtra("entityId", order)
                .putExtra("entityName", "e__Order");
        Activity page = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
        waitFor(() -> text(page, R.id.generic_home_page_activity_account_contacts_name).equals("蓝海样品单"));
        assertEquals("订单详情", text(page, R.id.generic_home_page_title));

        choose(page, R.id.generic_home_page_activity_more_btn, "分配");
        Activity picker = next(page);
        ListView users = (ListView) picker.findViewById(R.id.assign_and_share_listview);
        waitFor(() -> users.getAdapter() != null);
        for (int i = 0; i < users.getCount(); i++) {
            users.setItemChecked(i, "张三".equals(users.getItemAtPosition(i)));
        }
        picker.findViewById(R.id.assign_and_share_done_btn).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        waitFor(() -> owner(order).equals("027-000000000000000000000000000000000002"));

        choose(page, R.id.generic_home_page_activity_more_btn, "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(page::isFinishing);
        assertEquals(3106, shadowOf(page).getResultCode());
        assertTrue(query("SELECT 1 FROM e__Order WHERE orderId = ?", order).isEmpty());
    }

    @Test
    public void anAccountsNewMenuWritesFollowUpsOnTheirScreenAndItsWorkFlowStepsRunInOrder() throws Exception {
        Activity page = accountPage("西湖茶业");
        String account = page.getIntent().getStringExtra("accountId");
        choose(page, R.id.account_home_page_activity_new_btn, "订单");
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("[------, 客户, 联系人, 订单]", String.valueOf(java.util.Arrays.asList(menu.getItemAtPosition(menu.getCount() - 4),
                menu.getItemAtPosition(menu.getCount() - 3), menu.getItemAtPosition(menu.getCount() - 2), menu.getItemAtPosition(menu.getCount() - 1))));
        assertEquals("e__Order", started(page).getStringExtra("entityName"));
        choose(page, R.id.account_home_page_activity_new_btn, "电话");
        assertEquals(EventActivity.class.getName(), started(page).getComponent().getClassName());

        AdapterView<?> steps = (AdapterView<?>) page.findViewById(R.id.account_home_page_activity_work_flow_layout_horizontal_listview);
        waitFor(() -> steps.getAdapter() != null);
        steps.performItemClick(null, 1, 1);
        assertEquals("请先完成上一步", ShadowToast.getTextOfLatestToast());
        steps.performItemClick(null, 0, 0);
        Intent form = started(page);
        assertEquals(ContactDetailActivity.class.getName(), form.getComponent().getClassName());
        post("mobileApp/create", "entityName", "Contact", "entityData", "{\"contactName\":\"陈静\",\"accountId\":\"" + account + "\"}",
                "flowStepId", form.getStringExtra("flowStepId"), "workFlowRelativeId", form.getStringExtra("workFlowRelativeId"));
        shadowOf(page).receiveResult(form, 2033, new Intent());
        waitFor(() -> {
            steps.performItemClick(null, 0, 0);
            return "该步骤已完成".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void anAccountIsSubmittedToItsAuditFlowFromItsHomePage() throws Exception {
        Activity page = accountPage("钱塘建材");
        String account = page.getIntent().getStringExtra("accountId");
        ViewFlipper audit = (ViewFlipper) page.findViewById(R.id.account_home_page_activity_audit_flow_marquee_view);
        waitFor(() -> audit.getChildCount() == 1);
        assertEquals("所属用户 待提交", shown(audit));
        choose(page, R.id.account_home_page_activity_audit_flow_layout, "客户审批");
        waitFor(() -> audit.getChildCount() == 2);
        assertEquals("审核流程提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals("部门经理审批 管理员 待审核", shown(audit));
        page.findViewById(R.id.account_home_page_activity_audit_flow_layout).performClick();
        assertEquals(account, started(page).getStringExtra("recordId"));
    }

    @Test
    public void anAccountsHomePageClosesItsLoadingDialogWhenItsMenusAreRefused() throws Exception {
        String account = create("Account", "{\"accountName\":\"断线茶庄\"}");
        WiseApplication.getInstance().setSession(null, null);
        Robolectric.buildActivity(AccountHomePageActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountHomePageActivity.class)
                .putExtra("accountId", account)).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    /** The step, auditors and state the audit strip shows. */
    private static String shown(ViewFlipper audit) {
        View row = audit.getCurrentView();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.custom_audit_flow_result_layout_flow_step_name, R.id.custom_audit_flow_result_layout_auditers_name,
                R.id.custom_audit_flow_result_layout_next_audit_state}) {
            TextView text = (TextView) row.findViewById(id);
            shown.append(text.getVisibility() != View.VISIBLE ? "" : (shown.length() == 0 ? "" : " ") + text.getText());
        }
        return shown.toString();
    }

    @Test
    public void anAccountMovedIntoAHighSeaIsClaimedReleasedAndTakenBackFromThePool() throws Exception {
        Activity page = accountPage("太湖渔业");
        String account = page.getIntent().getStringExtra("accountId");
        choose(page, R.id.account_home_page_activity_more_btn, "转公海");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(page::isFinishing);
        assertEquals(6000, shadowOf(page).getResultCode());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericHomePageActivity.class).putExtra("entityName", "AccountPool")
                .putExtra("entityId", account);
        Activity pool = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
        waitFor(() -> ((ViewPager) pool.findViewById(R.id.generic_home_page_activity_viewPager)).getAdapter() != null);
        choose(pool, R.id.generic_home_page_activity_more_btn, "申领");
        waitFor(() -> "申领成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[050-000000000000000000000000000000000001, 1, 027-000000000000000000000000000000000001]", pool(account));
        choose(pool, R.id.generic_home_page_activity_more_btn, "释放");
        waitFor(() -> "释放成功".equals(ShadowToast.getTextOfLatestToast()));
        choose(pool, R.id.generic_home_page_activity_more_btn, "转客户");
        waitFor(pool::isFinishing);
        assertEquals(6010, shadowOf(pool).getResultCode());
        assertEquals("[null, 0, 027-000000000000000000000000000000000001]", pool(account));
    }

    private static String pool(String account) throws java.sql.SQLException {
        return query("SELECT owningHighSea AS \"s\", applyStatus AS \"a\", ownerId AS \"o\" FROM Account WHERE accountId = ?", account)
                .get(0).values().toString();
    }

    @Test
    public void aContactsHomePageCountsItsTabsAndOffersToFinishTheOpenFollowUpBeforeANewOne() throws Exception {
        String contact = JsonUtils.toMap(post("mobileApp/create", "entityName", "Contact", "entityData", "{\"contactName\":\"周敏\","
                + "\"accountId\":\"002-000000000000000000000000000000000001\"}")).get("entityId");
        String toDo = JsonUtils.toMap(post("mobileApp/create", "entityName", "Activity", "entityData", "{\"systemTypeCode\":\"1\","
                + "\"content\":\"等待周敏回电\",\"contactId\":\"" + contact + "\",\"finished\":\"0\",\"trackProgress\":\"10\","
                + "\"beginTime\":\"2030-01-02 09:00:00\"}")).get("entityId");
        create("Activity", "{\"systemTypeCode\":\"4\",\"content\":\"寄资料给周敏\",\"contactId\":\"" + contact + "\",\"finished\":\"1\"}");
        create("Attachment", "{\"objectId\":\"" + toDo + "\",\"attachmentFileName\":\"名片.png\",\"attachmentFileSize\":\"100\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactHomePageActivity.class).putExtra("contactId", contact)
                .putExtra("accountId", "002-000000000000000000000000000000000001").putExtra("accountName", "北京华创科技有限公司");
        Activity page = Robolectric.buildActivity(ContactHomePageActivity.class, intent).setup().get();
        waitFor(() -> "跟进 1 任务 1 附件 1".equals(tabs(page, R.id.contact_home_page_activity_account_activities_label,
                R.id.contact_home_page_activity_account_activities_number, R.id.contact_home_page_activity_account_contacts_label,
                R.id.contact_home_page_activity_account_contacts_number, R.id.contact_home_page_activity_file_label,
                R.id.contact_home_page_activity_file_number)));
        assertEquals("周敏", text(page, R.id.contact_home_page_activity_account_contacts_name));

        choose(page, R.id.contact_home_page_activity_new_btn, "电话");
        waitFor(() -> "检测到您在该客户下有待办记录，是否结束该条待办记录？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity edit = next(page);
        waitFor(() -> text(edit, R.id.event_activity_content_et).equals("等待周敏回电"));
        edit.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(edit::isFinishing);
        assertEquals(1, ((Number) query("SELECT finished FROM Activity WHERE activityId = ?", toDo).get(0).get("finished")).intValue());
    }

    @Test
    public void aVisitWithAFileAndATaskWrittenFromAContactsPageAreListedUnderItsTabsItsAccountsAttachmentsAndTheFileModule() throws Exception {
        String account = create("Account", "{\"accountName\":\"千岛湖农庄\"}");
        String contact = create("Contact", "{\"contactName\":\"方圆\",\"accountId\":\"" + account + "\"}");
        String file = "拜访合同" + System.nanoTime() + ".pdf";
        Activity page = contactPage(contact, account, "方圆");
        write(page, R.id.contact_home_page_activity_new_btn, "拜访", "带合同拜访方圆", file);
        write(page, R.id.contact_home_page_activity_new_btn, "任务", "给方圆寄合同", null);

        Activity again = contactPage(contact, account, "方圆");
        waitFor(() -> "跟进 1 任务 1 附件 1".equals(tabs(again, R.id.contact_home_page_activity_account_activities_label,
                R.id.contact_home_page_activity_account_activities_number, R.id.contact_home_page_activity_account_contacts_label,
                R.id.contact_home_page_activity_account_contacts_number, R.id.contact_home_page_activity_file_label,
                R.id.contact_home_page_activity_file_number)));
        again.findViewById(R.id.contact_home_page_activity_account_file_btn).performClick();
        waitFor(() -> RecordFormTest.shown(again.getWindow().getDecorView(), file) != null);
        Activity accountPage = Robolectric.buildActivity(AccountHomePageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AccountHomePageActivity.class).putExtra("accountId", account)).setup().get();
        waitFor(() -> text(accountPage, R.id.account_home_page_activity_account_file_number).equals("1"));

        Activity files = Robolectric.setupActivity(FileActivity.class);
        ListView list = (ListView) files.findViewById(R.id.file_fragment_file_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        files.findViewById(R.id.file_extra).performClick();
        waitFor(() -> list.getAdapter().getCount() > 2 && file.equals(list.getAdapter().getItem(1)));
    }

    @Test
    public void anAccountsNewMenuUploadsAFileToItsAttachmentsAndSavesATaskUnderItsTasks() throws Exception {
        Activity page = accountPage("富春山居");
        choose(page, R.id.account_home_page_activity_new_btn, "文件");
        Intent pick = started(page);
        File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
        folder.mkdirs();
        new FileOutputStream(new File(folder, "富春报价.pdf")).close();
        LocalFilesActivity local = Robolectric.buildActivity(LocalFilesActivity.class, pick).setup().get();
        ListView list = (ListView) local.findViewById(R.id.local_file_lv);
        list.performItemClick(null, LocalFilesActivityTest.position(list, folder.getPath()), 0);
        list.performItemClick(null, LocalFilesActivityTest.position(list, folder.getPath() + "/富春报价.pdf"), 0);
        waitFor(() -> shadowOf(local).getResultCode() == 1005);
        shadowOf(page).receiveResult(pick, 1005, shadowOf(local).getResultIntent());
        waitFor(() -> text(page, R.id.account_home_page_activity_account_file_number).equals("1"));
        page.findViewById(R.id.account_home_page_activity_account_file_btn).performClick();
        waitFor(() -> RecordFormTest.shown(page.getWindow().getDecorView(), "富春报价.pdf") != null);

        write(page, R.id.account_home_page_activity_new_btn, "任务", "富春回访", null);
        choose(page, R.id.account_home_page_activity_account_more_btn, "任务");
        waitFor(() -> text(page, R.id.account_home_page_activity_account_more_number).equals("1")
                && RecordFormTest.shown(page.getWindow().getDecorView(), "富春回访") != null);
    }

    /** The contact's home page, once it shows the contact's name. */
    private static Activity contactPage(String contact, String account, String name) throws InterruptedException {
        Activity page = Robolectric.buildActivity(ContactHomePageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ContactHomePageActivity.class).putExtra("contactId", contact).putExtra("accountId", account)).setup().get();
        waitFor(() -> text(page, R.id.contact_home_page_activity_account_contacts_name).equals(name));
        return page;
    }

    /** Writes a follow-up of the kind picked under the page's "new" button, with a file when one is named, and saves it. */
    private static void write(Activity page, int button, String kind, String content, String file) throws Exception {
        forgetOpened();
        choose(page, button, kind);
        Intent opened = started(page);
        EventActivity form = Robolectric.buildActivity(EventActivity.class, opened).setup().get();
        ((EditText) form.findViewById(R.id.event_activity_content_et)).setText(content);
        if ("任务".equals(kind)) {
            form.findViewById(R.id.event_activity_principal_lay).performClick();
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("list", "[{\"userId\":\"027-000000000000000000000000000000000001\",\"displayName\":\"管理员\"}]"));
        }
        if (file != null) {
            form.findViewById(R.id.event_activity_bottom_tool_bar).findViewWithTag(5).performClick();
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, 1004,
                    new Intent().putExtra("filepath", picture(file)));
            waitFor(() -> ReflectionHelpers.<Boolean>getField(form, "canSave"));
        }
        form.findViewById(R.id.event_activity_save_btn).performClick();
        waitFor(form::isFinishing);
        shadowOf(page).receiveResult(opened, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /** The home page of a new account of the admin's with the name, once it shows the name. */
    private static Activity accountPage(String name) throws InterruptedException {
        String id = JsonUtils.toMap(post("mobileApp/create", "entityName", "Account", "entityData", "{\"accountName\":\"" + name + "\"}"))
                .get("entityId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountHomePageActivity.class).putExtra("accountId", id);
        Activity page = Robolectric.buildActivity(AccountHomePageActivity.class, intent).setup().get();
        waitFor(() -> text(page, R.id.account_home_page_activity_account_contacts_name).equals(name));
        return page;
    }

    /** What the page next opens for a result. */
    private static Intent started(Activity page) throws InterruptedException {
        waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        return shadowOf(page).getNextStartedActivityForResult().intent;
    }

    private static String owner(String order) {
        try {
            return String.valueOf(query("SELECT ownerId FROM e__Order WHERE orderId = ?", order).get(0).get("ownerId"));
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
