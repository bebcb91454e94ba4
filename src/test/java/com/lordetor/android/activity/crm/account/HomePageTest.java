package com.lordetor.android.activity.crm.account;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.lordetor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A record's home page: its name, and its tabs from the server's menus with their counts. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Test
    public void anAccountsHomePageShowsItsTabsWithTheirCounts() throws Exception {
        signInAsAdmin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountHomePageActivity.class)
                .putExtra("accountId", "002-000000000000000000000000000000000001");
        Activity page = Robolectric.buildActivity(AccountHomePageActivity.class, intent).setup().get();
        waitFor(() -> text(page, R.id.account_home_page_activity_account_contacts_number).length() > 0);
        assertEquals("北京华创科技有限公司", text(page, R.id.account_home_page_activity_account_contacts_name));
        assertEquals("联系人", text(page, R.id.account_home_page_activity_account_activities_label));
        assertEquals("审批", text(page, R.id.account_home_page_activity_account_contacts_label));
        assertEquals("下级客户", text(page, R.id.account_home_page_activity_account_file_title));
        waitFor(() -> text(page, R.id.account_home_page_activity_account_file_number).equals("2"));
        assertEquals("2", text(page, R.id.account_home_page_activity_account_activities_number));
        assertEquals("1", text(page, R.id.account_home_page_activity_account_contacts_number));
    }
}
