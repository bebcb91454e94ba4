package com.lordetor.android.activity;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.RecordFormTest.field;
import static com.lordetor.android.activity.RecordFormTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.common.MainGroupActivity;
import com.lordetor.android.activity.crm.account.AccountDetailActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;
import com.lordetor.android.activity.crm.account.ContactDetailActivity;
import com.lordetor.android.layout.components.customizable.TextComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Accounts and contacts: an account made with its first contact, each edited and viewed, the account's organisation chart. */
@RunWith(RobolectricTestRunner.class)
public class AccountContactFormTest {

    @Before
    public void signIn() throws Exception {
        new RecordFormTest().signIn();
    }

    /** The account and first-contact form, opened from the home tab's new-account menu. */
    private static CustomizableLayoutActivity newAccountForm() throws Exception {
        MainGroupActivity main = Robolectric.buildActivity(MainGroupActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.homepage_fragment_new_contact_btn) != null);
        main.findViewById(R.id.homepage_fragment_new_contact_btn).performClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        waitFor(() -> {
            menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        CustomizableLayoutActivity form = (CustomizableLayoutActivity) next(main);
        laidOut(form);
        return form;
    }

    @Test
    public void anAccountIsMadeWithItsFirstContactFromTheHomeTab() throws Exception {
        CustomizableLayoutActivity form = newAccountForm();
        String name = "深圳星河科技-" + System.nanoTime();
        field(form, "Account", "accountName").setValue(name);
        field(form, "Account", "phone").setValue("0755-88886666");
        field(form, "Contact", "contactName").setValue("林晓");
        field(form, "Contact", "mobilePhone").setValue("13722223333");
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertEquals(AccountHomePageActivity.class.getName(), home[0].getComponent().getClassName());
        String accountId = home[0].getStringExtra("accountId");
        assertEquals(name, query("SELECT accountName FROM Account WHERE accountId = ?", accountId).get(0).get("accountName"));
        Map<String, Object> contact = query("SELECT * FROM Contact WHERE accountId = ?", accountId).get(0);
        assertEquals("林晓", contact.get("contactName"));
        assertEquals("13722223333", contact.get("mobilePhone"));
    }

    @Test
    public void theNewAccountFormShowsItsFieldsBelowAHeaderOfItsOwnHeight() throws Exception {
        CustomizableLayoutActivity form = newAccountForm();
        View header = (View) form.findViewById(R.id.customizable_layout_header_saveBtn).getParent();
        assertTrue(header.getHeight() > 0 && header.getHeight() < form.getWindow().getDecorView().getHeight() / 4);
        assertEquals(header.getBottom(), form.scrollView.getTop());
        assertTrue(form.scrollView.getHeight() > header.getHeight());
    }

    @Test
    public void aBusinessSearchOnTheNewAccountFormFillsTheAccountFromTheChosenCompany() throws Exception {
        waitFor(WiseApplication::isPushEnabled);
        CustomizableLayoutActivity form = newAccountForm();
        TextComponent name = (TextComponent) field(form, "Account", "accountName");
        name.setValue("华创");
        name.getBusinessImg().performClick();
        Activity search = next(form);
        ListView companies = search.findViewById(R.id.account_business_info_list);
        assertEquals("华创智能设备有限公司", ((Map<?, ?>) companies.getItemAtPosition(1)).get("name"));
        companies.performItemClick(null, 1, 1);
        waitFor(search::isFinishing);
        shadowOf(form).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("华创智能设备有限公司", name.getValue());
        assertEquals("0512-88880002", field(form, "Account", "phone").getValue());
    }

    @Test
    public void anAccountRepeatingAnotherCoversItAndGivesItTheNewContact() throws Exception {
        String name = "重复客户-" + System.nanoTime();
        String older = account(name, null);
        CustomizableLayoutActivity form = newAccountForm();
        field(form, "Account", "accountName").setValue(name);
        field(form, "Account", "phone").setValue("021-55550000");
        field(form, "Contact", "contactName").setValue("钱进");
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Activity repeat = next(form);
        ListView duplicates = (ListView) repeat.findViewById(R.id.customizable_repeat_activity_listview);
        shadowOf(duplicates).populateItems();
        duplicates.getChildAt(0).performClick();
        repeat.findViewById(R.id.customizable_repeat_activity_cover_btn).performClick();
        shadowOf(form).receiveResult(repeat.getIntent(), shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
        waitFor(form::isFinishing);
        assertEquals("021-55550000", query("SELECT phone FROM Account WHERE accountId = ?", older).get(0).get("phone"));
        assertEquals("钱进", query("SELECT contactName FROM Contact WHERE accountId = ?", older).get(0).get("contactName"));
        assertEquals(1, query("SELECT 1 FROM Account WHERE accountName = ?", name).size());
    }

    /** A new account's id, below the account parentId when given. */
    private static String account(String name, String parentId) throws Exception {
        return new JSONObject(post("mobileApp/create", "entityName", "Account", "entityData", new JSONObject().put("accountName", name)
                .put("parentAccountId", parentId == null ? "" : parentId).toString())).getString("entityId");
    }

    /** The account's home page, its more menu tapped at the item. */
    private static Activity moreMenu(String accountId, String item) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountHomePageActivity.class).putExtra("accountId", accountId);
        Activity home = Robolectric.buildActivity(AccountHomePageActivity.class, intent).setup().get();
        waitFor(() -> text(home, R.id.account_home_page_activity_account_contacts_name).length() > 0);
        waitFor(() -> {
            home.findViewById(R.id.account_home_page_activity_more_btn).performClick();
            ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (item.equals(menu.getAdapter().getItem(i))) {
                    menu.performItemClick(null, i, i);
                }
            }
            return shadowOf(home).peekNextStartedActivity() != null;
        });
        return next(home);
    }

    @Test
    public void anAccountIsEditedAndViewedAndAContactMadeForItEditedAndViewed() throws Exception {
        String accountId = account("宁波港联-" + System.nanoTime(), null);
        CustomizableLayoutActivity edit = (CustomizableLayoutActivity) moreMenu(accountId, RuntimeEnvironment.getApplication().getString(R.string.edit_record));
        laidOut(edit);
        field(edit, "Account", "phone").setValue("0574-66001234");
        edit.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        waitFor(edit::isFinishing);
        assertEquals("0574-66001234", query("SELECT phone FROM Account WHERE accountId = ?", accountId).get(0).get("phone"));
        CustomizableLayoutActivity view = open(AccountDetailActivity.class, "READONLYPAGE", "accountId", accountId);
        assertEquals("0574-66001234", field(view, "Account", "phone").getValue());

        CustomizableLayoutActivity contact = open(ContactDetailActivity.class, "NEWPAGE", "accountId", accountId);
        field(contact, "Contact", "contactName").setValue("郑伟");
        field(contact, "Contact", "mobilePhone").setValue(String.format("136%08d", System.nanoTime() % 100000000));
        contact.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        waitFor(contact::isFinishing);
        String contactId = (String) query("SELECT contactId FROM Contact WHERE accountId = ?", accountId).get(0).get("contactId");
        CustomizableLayoutActivity change = open(ContactDetailActivity.class, "EDITPAGE", "contactId", contactId);
        field(change, "Contact", "title").setValue("总经理");
        change.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        waitFor(change::isFinishing);
        CustomizableLayoutActivity card = open(ContactDetailActivity.class, "READONLYPAGE", "contactId", contactId);
        assertEquals("郑伟", field(card, "Contact", "contactName").getValue());
        assertEquals("总经理", field(card, "Contact", "title").getValue());
    }

    private static CustomizableLayoutActivity open(Class<? extends CustomizableLayoutActivity> screen, String pageStatus, String idName,
                                                   String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("pageStatus", pageStatus).putExtra(idName, id);
        CustomizableLayoutActivity form = Robolectric.buildActivity(screen, intent).setup().get();
        laidOut(form);
        return form;
    }

    @Test
    public void theOrganisationChartShowsTheAccountsFromTheTopDownAndOpensOne() throws Exception {
        String top = account("华东集团", null);
        String middle = account("华东集团上海分公司", top);
        String bottom = account("华东集团浦东办事处", middle);
        account("华东集团杭州分公司", top);
        Activity chart = moreMenu(bottom, "客户的组织结构图");
        ListView tree = (ListView) chart.findViewById(R.id.account_organization_structure_activity_listview);
        waitFor(() -> tree.getAdapter() != null);
        shadowOf(tree).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tree.getChildCount(); i++) {
            rows.add(((TextView) tree.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("▾ 华东集团", "▾ 华东集团上海分公司", "• 华东集团浦东办事处", "• 华东集团杭州分公司"), rows);
        assertTrue(tree.getChildAt(2).getPaddingLeft() > tree.getChildAt(1).getPaddingLeft());
        tree.performItemClick(tree.getChildAt(0), 0, 0);
        assertEquals(top, shadowOf(chart).getNextStartedActivity().getStringExtra("accountId"));
    }
}
