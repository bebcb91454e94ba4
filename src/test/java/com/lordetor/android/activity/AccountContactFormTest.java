package com.lordetor.android.activity;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.RecordFormTest.field;
import static com.lordetor.android.activity.RecordFormTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.common.MainGroupActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;

import java.util.Map;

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
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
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
}
