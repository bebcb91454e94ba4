package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.create;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.pickDate;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.useServer;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.TestLoginActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.MyLoginActivity;
import com.lordetor.android.model.MobileNavMenu;
import com.lordetor.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's own information, registering by e-mail, the home grid's chooser and the server's figures and test account. */
@RunWith(RobolectricTestRunner.class)
public class PersonalScreensTest {

    private static final String ADMIN = "027-000000000000000000000000000000000001";

    @After
    public void restoreAdmin() throws Exception {
        query("UPDATE User SET userName = '管理员', gender = NULL, QQ = NULL, birthday = NULL WHERE userId = ?", ADMIN);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Activity edit(Activity page, ShadowActivity.IntentForResult[] request) {
        page.findViewById(R.id.my_home_page_edit_btn).performClick();
        request[0] = shadowOf(page).getNextStartedActivityForResult();
        return Robolectric.buildActivity(EditPersonalInformationActivity.class, request[0].intent).setup().get();
    }

    @Test
    public void personalInformationIsSavedAndShownAgain() throws Exception {
        signInAsAdmin();
        Activity main = Robolectric.setupActivity(MainGroupActivity.class);
        main.findViewById(R.id.main_group_activity_title).performClick();
        Activity page = next(main);
        waitFor(() -> text(page, R.id.my_home_page_name_tv).equals("管理员"));
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity edit = edit(page, request);
        ((EditText) edit.findViewById(R.id.edit_personal_information_name)).setText("管理员甲");
        ((EditText) edit.findViewById(R.id.edit_personal_information_qq)).setText("10086");
        edit.findViewById(R.id.edit_personal_information_gender).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        pickDate(edit.findViewById(R.id.edit_personal_information_birthday), 1990, 4, 20);
        edit.findViewById(R.id.edit_personal_information_savebtn).performClick();
        waitFor(edit::isFinishing);
        assertEquals("2 1990-05-20", query("SELECT gender, birthday FROM User WHERE userId = ?", ADMIN).get(0).values().stream()
                .map(String::valueOf).reduce((a, b) -> a + " " + b).get());

        shadowOf(page).receiveResult(request[0].intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> text(page, R.id.my_home_page_name_tv).equals("管理员甲"));
        Activity again = edit(page, request);
        assertEquals("10086", text(again, R.id.edit_personal_information_qq));
        assertEquals("女", text(again, R.id.edit_personal_information_gender));
        assertEquals("1990-05-20", text(again, R.id.edit_personal_information_birthday));
    }

    @Test
    public void aSaveTheServerCannotTakeClosesTheLoadingDialogAndKeepsTheScreen() throws Exception {
        signInAsAdmin();
        Activity main = Robolectric.setupActivity(MainGroupActivity.class);
        main.findViewById(R.id.main_group_activity_title).performClick();
        Activity edit = edit(next(main), new ShadowActivity.IntentForResult[1]);
        WiseApplication.setLoggedInState(true, WiseApplication.getServerUrl() + "/gone");
        edit.findViewById(R.id.edit_personal_information_savebtn).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void registrationRefusesAnUnlistedDomainAndGoesOnToTheCheckCodeForAGoodOne() throws Exception {
        useServer();
        Activity login = Robolectric.setupActivity(MyLoginActivity.class);
        login.findViewById(R.id.my_login_activity_register_tv).performClick();
        Activity choice = next(login);
        choice.findViewById(R.id.register_cloud_activity_email_tv).performClick();
        Activity register = next(choice);
        EditText address = (EditText) register.findViewById(R.id.email_reg_activity_reg_email_et);
        address.setText("li@company.cn");
        register.findViewById(R.id.email_reg_activity_email_btn).performClick();
        assertEquals(register.getString(R.string.register_init_data_activity_email_format_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());

        address.setText("new.user@qq.com");
        register.findViewById(R.id.email_reg_activity_email_btn).performClick();
        Activity check = next(register);
        assertTrue(check instanceof CheckCodeReceiveActivity);
        assertTrue(text(check, R.id.check_code_receive_activity_value_tv).contains("new.user@qq.com"));

        address.setText("New.User@qq.com");
        register.findViewById(R.id.email_reg_activity_email_btn).performClick();
        waitFor(() -> register.getString(R.string.register_init_data_activity_email_already_reg).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void drag(ListView list, int from, float toX, int toRow) {
        View row = list.getChildAt(from);
        long down = SystemClock.uptimeMillis();
        long held = down + ViewConfiguration.getLongPressTimeout();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, held, MotionEvent.ACTION_MOVE, 10, row.getTop() + 6, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, held + 50, MotionEvent.ACTION_UP, toX, list.getChildAt(toRow).getTop() + 5, 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeGridMenusAreReorderedAddedAndRemoved() {
        MobileNavMenu account = new MobileNavMenu("Account", "客户", "", "E7FD", false);
        MobileNavMenu activity = new MobileNavMenu("Activity", "跟进", "", "E0B9", false);
        MobileNavMenu approval = new MobileNavMenu("Approval", "审批", "", "E8E8", false);
        MobileNavMenu feed = new MobileNavMenu("Feed", "动态", "", "E8AF", false);
        Intent intent = new Intent().putExtra("searchFieldsList", new ArrayList<>(Arrays.asList(account, activity)))
                .putExtra("noSearchFieldsList", new ArrayList<>(Arrays.asList(approval, feed)));
        Activity chooser = Robolectric.buildActivity(HomePagerSettingActivity.class, intent).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.dslvList);
        drag(list, 3, 10, 0);
        drag(list, 2, -10, 2);
        chooser.findViewById(R.id.custom_add_filter_items_activity_save_btn).performClick();
        StringBuilder chosen = new StringBuilder();
        for (MobileNavMenu menu : (ArrayList<MobileNavMenu>) shadowOf(chooser).getResultIntent().getSerializableExtra("backFieldsList")) {
            chosen.append(menu.getMenuName()).append(' ');
        }
        assertEquals("Approval Account ", chosen.toString());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    @Test
    public void homeFiguresCountThisWeeksNewAccountsAndTheAccountsOfFinishedFollowUps() throws Exception {
        signInAsAdmin();
        String before = post("mobileApp/getHomeData");
        String account = JsonUtils.getValue(post("mobileApp/create", "entityName", "Account", "entityData", "{\"accountName\":\"周报客户\"}"), "entityId");
        for (String finished : new String[] {"1", "1", "0"}) {
            post("mobileApp/create", "entityName", "Activity", "entityData",
                    "{\"systemTypeCode\":\"1\",\"content\":\"回访\",\"finished\":\"" + finished + "\",\"accountId\":\"" + account + "\"}");
        }
        String after = post("mobileApp/getHomeData");
        assertEquals(Integer.parseInt(JsonUtils.getValue(before, "newAccountWeek")) + 1, Integer.parseInt(JsonUtils.getValue(after, "newAccountWeek")));
        assertEquals(Integer.parseInt(JsonUtils.getValue(before, "activeAccountWeek")) + 1, Integer.parseInt(JsonUtils.getValue(after, "activeAccountWeek")));
    }

    @Test
    public void theTestLoginSignsInToItsOwnOrganizationAndOpensItsCustomersAsItsUser() throws Exception {
        useServer();
        TestLoginActivity screen = Robolectric.setupActivity(TestLoginActivity.class);
        screen.findViewById(R.id.testLoginBtn).performClick();
        waitFor(() -> "演示管理员".equals(WiseApplication.getCurrentUserId()));
        create("Account", "{\"accountName\":\"演示客户\"}");
        Activity crm = next(screen);
        assertEquals(CRMActivity.class.getName(), crm.getClass().getName());
        ExpandableListView list = CustomerListTest.find(crm, R.id.account_contact_list_activity_account_expandablelistview);
        waitFor(() -> CustomerListTest.accounts(list).contains("演示客户"));
        assertFalse(CustomerListTest.accounts(list).contains("北京华创科技有限公司"));
        assertFalse(query("SELECT 1 FROM session s JOIN User u ON u.userId = s.user_id WHERE u.userName = '演示管理员'").isEmpty());
        assertTrue(JsonUtils.isError(post("mobileApp/login", "organizationName", "示例公司", "userName", "admin", "password", "YOUR_PASSWORD")));
    }
}
