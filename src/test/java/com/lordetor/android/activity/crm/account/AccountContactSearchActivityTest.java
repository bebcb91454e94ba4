package com.lordetor.android.activity.crm.account;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.CustomerListTest.row;
import static com.lordetor.android.activity.common.CustomerListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lordetor.android.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The customer search: accounts with their contacts, or contacts, found by the server's search fields; the recently viewed. */
@RunWith(RobolectricTestRunner.class)
public class AccountContactSearchActivityTest {

    @Test
    public void accountsAreFoundWithTheirContactsAndTheOpenedOneIsRecentlyViewed() throws Exception {
        signInAsAdmin();
        Activity crm = openTile("Account");
        crm.findViewById(R.id.account_contact_list_activity_title_layout_search_btn).performClick();
        Activity search = next(crm);
        EditText box = search.findViewById(R.id.account_contact_search_activity_layout_searchbox);
        waitFor(() -> "搜索 客户名称/简称/电话".equals(String.valueOf(box.getHint())));
        ExpandableListView accounts = search.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
        waitFor(() -> accounts.getExpandableListAdapter() != null);
        box.setText("蓝海");
        waitFor(() -> accounts.getExpandableListAdapter().getGroupCount() == 1);
        ExpandableListAdapter found = accounts.getExpandableListAdapter();
        assertEquals("深圳蓝海电子", ((Map<String, String>) found.getGroup(0)).get("accountName"));
        assertEquals(query("SELECT COUNT(*) n FROM Contact WHERE accountId = ?", "002-000000000000000000000000000000000003").get(0).get("n"),
                (long) found.getChildrenCount(0));
        found.getGroupView(0, false, null, accounts).performClick();
        Intent home = shadowOf(search).getNextStartedActivity();
        assertEquals("002-000000000000000000000000000000000003", home.getStringExtra("accountId"));

        Activity again = Robolectric.buildActivity(AccountContactSearchActivity.class, search.getIntent()).setup().get();
        ExpandableListView viewed = again.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
        waitFor(() -> viewed.getExpandableListAdapter() != null && viewed.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("深圳蓝海电子", ((Map<String, String>) viewed.getExpandableListAdapter().getGroup(0)).get("accountName"));
    }

    @Test
    public void contactsAreFoundByMobileAndAContactOpenedTwiceIsViewedOnce() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountContactSearchActivity.class).putExtra("entity", "Account");
        Activity search = Robolectric.buildActivity(AccountContactSearchActivity.class, intent).setup().get();
        ListView contacts = search.findViewById(R.id.account_contact_list_activity_contact_listview);
        waitFor(() -> search.findViewById(R.id.account_contact_search_activity_contact_search_list).getVisibility() == View.INVISIBLE
                && contacts.getAdapter() != null);
        search.findViewById(R.id.account_contact_search_activity_entity_selector).performClick();
        EditText box = search.findViewById(R.id.account_contact_search_activity_layout_searchbox);
        waitFor(() -> "搜索 姓名/手机/电话".equals(String.valueOf(box.getHint())));
        for (int time = 0; time < 2; time++) {
            box.setText("13900000002");
            waitFor(() -> rows(contacts).getCount() == 1);
            row(contacts, "contactName", "李娜").performClick();
            Intent home = shadowOf(search).getNextStartedActivity();
            assertEquals("002-000000000000000000000000000000000001", home.getStringExtra("accountId"));
            assertEquals("北京华创科技有限公司", home.getStringExtra("accountName"));
        }
        Activity again = Robolectric.buildActivity(AccountContactSearchActivity.class).setup().get();
        ListView viewed = again.findViewById(R.id.account_contact_list_activity_contact_listview);
        waitFor(() -> rows(viewed) != null && rows(viewed).getCount() == 1);
        assertEquals("李娜", ((Map<String, String>) rows(viewed).getItem(0)).get("contactName"));
    }
}
