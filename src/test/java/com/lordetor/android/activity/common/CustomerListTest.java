package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.create;
import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.openFromHome;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.started;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.RecordFormTest.field;
import static com.lordetor.android.activity.RecordFormTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.AccountContactCompositeCreateActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The customer lists reached from the home page: accounts and contacts, their filters and the pool. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {

    /** The view with the id once the screen has laid it out. */
    static <T extends View> T find(Activity screen, int id) throws InterruptedException {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return screen.findViewById(id) != null;
        });
        return screen.findViewById(id);
    }

    /** The accounts the list shows, by name. */
    static List<String> accounts(ExpandableListView list) {
        List<String> names = new ArrayList<String>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            names.add(((Map<String, String>) adapter.getGroup(i)).get("accountName"));
        }
        return names;
    }

    /** The records the list shows, without its header and footer. */
    public static ListAdapter rows(ListView list) {
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row of the list whose field holds the value. */
    public static View row(ListView list, String field, String value) {
        ListAdapter adapter = rows(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (value.equals(((Map<String, String>) adapter.getItem(i)).get(field))) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError(value + " not listed");
    }

    @Test
    public void customersOpenDialTextAndAreCreated() throws Exception {
        signInAsAdmin();
        Activity crm = openTile("Account");
        ExpandableListView accountList = find(crm, R.id.account_contact_list_activity_account_expandablelistview);
        waitFor(() -> accounts(accountList).size() > 0);
        List<String> accounts = accounts(accountList);
        assertTrue(accounts.toString(), accounts.indexOf("北京华创科技有限公司") < accounts.indexOf("上海东方贸易公司"));
        assertFalse(accounts.contains("3M中国"));
        int beijing = accounts.indexOf("北京华创科技有限公司");
        accountList.getExpandableListAdapter().getGroupView(beijing, false, null, accountList).performClick();
        Intent home = started(crm, AccountHomePageActivity.class);
        assertEquals("002-000000000000000000000000000000000001", home.getStringExtra("accountId"));

        crm.findViewById(R.id.account_contact_list_activity_viewpager_title_contact).performClick();
        ListView contacts = find(crm, R.id.account_contact_list_activity_contact_listview);
        row(contacts, "contactName", "张伟").findViewById(R.id.ContactDLV$ivDial).performClick();
        choose("13900000001  打电话");
        waitFor(() -> shadowOf(crm).peekNextStartedActivity() != null);
        assertEquals("tel:13900000001", shadowOf(crm).getNextStartedActivity().getDataString());
        row(contacts, "contactName", "张伟").findViewById(R.id.ContactDLV$ivDial).performClick();
        choose("13900000001  发短信");
        assertEquals("smsto:13900000001", shadowOf(crm).getNextStartedActivity().getDataString());

        crm.findViewById(R.id.account_contact_list_activity_title_layout_create_btn).performClick();
        choose("新建客户");
        Intent create = started(crm, AccountContactCompositeCreateActivity.class);
        assertEquals("NEWPAGE", create.getStringExtra("pageStatus"));
    }

    /** The field's values in the list's rows. */
    private static List<String> listed(ListView list, String field) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; rows(list) != null && i < rows(list).getCount(); i++) {
            values.add(((Map<String, String>) rows(list).getItem(i)).get(field));
        }
        return values;
    }

    /** Taps the letter on the list's letter bar (A to Z, then #). */
    private static void tapLetter(Activity screen, int bar, char letter) throws InterruptedException {
        View sideBar = find(screen, bar);
        float y = sideBar.getHeight() * ("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter) + 0.5f) / 27;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
    }

    @Test
    public void anAccountAndItsContactMadeHereAreListedUnderTheirLetters() throws Exception {
        signInAsAdmin();
        Activity crm = openTile("Account");
        ExpandableListView accountList = find(crm, R.id.account_contact_list_activity_account_expandablelistview);
        crm.findViewById(R.id.account_contact_list_activity_title_layout_create_btn).performClick();
        choose("新建客户");
        CustomizableLayoutActivity form = (CustomizableLayoutActivity) next(crm);
        laidOut(form);
        String suffix = String.valueOf(System.nanoTime() % 100000);
        field(form, "Account", "accountName").setValue("钱塘航运" + suffix);
        field(form, "Contact", "contactName").setValue("邱明" + suffix);
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        waitFor(form::isFinishing);

        tapLetter(crm, R.id.account_contact_list_activity_account_list_sidebar, 'Q');
        waitFor(() -> accounts(accountList).contains("钱塘航运" + suffix));
        assertFalse(accounts(accountList).contains("北京华创科技有限公司"));
        crm.findViewById(R.id.account_contact_list_activity_viewpager_title_contact).performClick();
        ListView contacts = find(crm, R.id.account_contact_list_activity_contact_listview);
        tapLetter(crm, R.id.account_contact_list_activity_contact_list_sidebar, 'Q');
        waitFor(() -> listed(contacts, "contactName").contains("邱明" + suffix));
        assertFalse(listed(contacts, "contactName").contains("张伟"));
    }

    @Test
    public void savedFiltersSortsAndSeveralIndustriesNarrowTheAccounts() throws Exception {
        signInAsAdmin();
        String id = create("Account", "{\"accountName\":\"最新互联网客户\",\"industry\":2}");
        Activity crm = openTile("Account");
        ExpandableListView list = find(crm, R.id.account_contact_list_activity_account_expandablelistview);
        waitFor(() -> accounts(list).contains("最新互联网客户"));
        crm.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay).performClick();
        choose("制造业客户");
        waitFor(() -> !accounts(list).contains("北京华创科技有限公司"));
        assertTrue(accounts(list).contains("深圳蓝海电子"));
        assertEquals("制造业客户", text(crm, R.id.account_contact_list_activity_title_layout_query_condition_lay_selector_name));
        crm.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay).performClick();
        choose("全部");
        waitFor(() -> accounts(list).contains("北京华创科技有限公司"));

        crm.findViewById(R.id.account_contact_list_activity_orderby_btn).performClick();
        choose("创建时间");
        waitFor(() -> accounts(list).indexOf("最新互联网客户") == 0);

        crm.findViewById(R.id.account_contact_list_activity_filter_btn).performClick();
        View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        filter.findViewWithTag("industry,1").performClick();
        filter.findViewWithTag("industry,2").performClick();
        ((EditText) filter.findViewById(R.id.generic_filter_activity_text_type_area_et)).setText("互联网");
        filter.findViewById(R.id.generic_filter_activity_sure_btn).performClick();
        waitFor(() -> accounts(list).size() == 1);
        assertEquals("最新互联网客户", accounts(list).get(0));
        assertEquals(id, ((Map<String, String>) list.getExpandableListAdapter().getGroup(0)).get("accountId"));
    }

    @Test
    public void anAccountNewSinceTheListOpenedTellsItHasNoContactsAfterAPull() throws Exception {
        signInAsAdmin();
        ExpandableListView list = find(openTile("Account"), R.id.account_contact_list_activity_account_expandablelistview);
        waitFor(() -> accounts(list).size() > 0);
        create("Account", "{\"accountName\":\"阿里新客户\"}");
        float[] ys = {10, 60, 120, 420, 420};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 50, ys[i], 0));
        }
        waitFor(() -> accounts(list).contains("阿里新客户"));
        View added = list.getExpandableListAdapter().getGroupView(accounts(list).indexOf("阿里新客户"), false, null, list);
        added.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts).performClick();
        assertEquals("该客户暂无联系人", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePoolListsItsAccountsAndOneIsPickedUp() throws Exception {
        signInAsAdmin();
        String id = create("Account", "{\"accountName\":\"公海待申领客户\",\"owningHighSea\":\"050-000000000000000000000000000000000002\"}");
        Activity crm = openTile("AccountPool");
        ListView pool = find(crm, R.id.high_seas_fragment_lv);
        waitFor(() -> pool.getAdapter() != null && pool.getAdapter().getCount() > 2);
        View row = row(pool, "accountName", "公海待申领客户");
        assertEquals("华南公海", ((TextView) row.findViewById(R.id.HighSea$owningHighSea)).getText().toString());
        row.performClick();
        Activity home = next(crm);
        assertEquals("AccountPool", home.getIntent().getStringExtra("entityName"));
        assertEquals(id, home.getIntent().getStringExtra("entityId"));
        waitFor(() -> ReflectionHelpers.getField(home, "entityData") != null);
        home.findViewById(R.id.generic_home_page_activity_more_btn).performClick();
        choose("申领");
        waitFor(() -> "申领成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> account = query("SELECT applyStatus, ownerId FROM Account WHERE accountId = ?", id).get(0);
        assertEquals(1, account.get("applyStatus"));
        assertEquals(WiseApplication.getCompanyId(), account.get("ownerId"));
    }

    @Test
    public void eachNumberOfAContactIsCalledAloneAndOnlyMobilesAreTexted() throws Exception {
        signInAsAdmin();
        create("Contact", "{\"contactName\":\"丁两号\",\"phone\":\"010-66668888\",\"mobilePhone\":\"13912345678\"}");
        create("Contact", "{\"contactName\":\"丁无号\"}");
        Activity crm = openTile("Account");
        find(crm, R.id.account_contact_list_activity_account_expandablelistview);
        crm.findViewById(R.id.account_contact_list_activity_viewpager_title_contact).performClick();
        ListView contacts = find(crm, R.id.account_contact_list_activity_contact_listview);
        waitFor(() -> rows(contacts) != null);
        row(contacts, "contactName", "丁无号").findViewById(R.id.ContactDLV$ivDial).performClick();
        assertEquals("该联系人没有电话号码", ShadowToast.getTextOfLatestToast());
        row(contacts, "contactName", "丁两号").findViewById(R.id.ContactDLV$ivDial).performClick();
        choose("13912345678  发短信");
        assertEquals("smsto:13912345678", shadowOf(crm).getNextStartedActivity().getDataString());
        assertEquals(null, shadowOf(crm).getNextStartedActivity());
        row(contacts, "contactName", "丁两号").findViewById(R.id.ContactDLV$ivDial).performClick();
        choose("010-66668888  打电话");
        waitFor(() -> shadowOf(crm).peekNextStartedActivity() != null);
        assertEquals("tel:010-66668888", shadowOf(crm).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(crm).getNextStartedActivity());
    }

    @Test
    public void thisWeeksNewCustomersFromTheHomePageHoldThePoolsWhichOpenAsPoolAccounts() throws Exception {
        signInAsAdmin();
        String pooled = create("Account", "{\"accountName\":\"本周入公海客户\",\"owningHighSea\":\"050-000000000000000000000000000000000002\"}");
        create("Account", "{\"accountName\":\"本周无联系人客户\"}");
        Activity crm = openFromHome(R.id.ll_left);
        ExpandableListView list = find(crm, R.id.account_contact_list_activity_account_expandablelistview);
        waitFor(() -> accounts(list).contains("本周入公海客户") && accounts(list).contains("本周无联系人客户"));
        assertEquals("本周新增客户", text(crm, R.id.account_contact_list_activity_title_layout_query_condition_lay_selector_name));
        assertFalse(accounts(list).contains("深圳蓝海电子"));
        View bare = list.getExpandableListAdapter().getGroupView(accounts(list).indexOf("本周无联系人客户"), false, null, list);
        bare.findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts).performClick();
        assertEquals("该客户暂无联系人", ShadowToast.getTextOfLatestToast());
        View pool = list.getExpandableListAdapter().getGroupView(accounts(list).indexOf("本周入公海客户"), false, null, list);
        assertEquals("公海", ((TextView) pool.findViewById(R.id.AccountDLV$tvOwningHighSea)).getText().toString());
        pool.performClick();
        Intent home = started(crm, GenericHomePageActivity.class);
        assertEquals("AccountPool", home.getStringExtra("entityName"));
        assertEquals(pooled, home.getStringExtra("entityId"));
    }
}
