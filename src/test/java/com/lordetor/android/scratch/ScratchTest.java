package com.lordetor.android.scratch;

import static com.lordetor.android.AppHelper.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void account() throws Exception {
        signInAsAdmin();
        String acc = JsonUtils.toMap(post("mobileApp/create", "entityName", "Account", "entityData",
                "{\"accountName\":\"测试客户甲\"}")).get("entityId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.lordetor.android.activity.crm.account.AccountHomePageActivity.class).putExtra("accountId", acc);
        Activity page = Robolectric.buildActivity(com.lordetor.android.activity.crm.account.AccountHomePageActivity.class, intent).setup().get();
        waitFor(() -> text(page, R.id.account_home_page_activity_account_contacts_name).length() > 0);
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        page.findViewById(R.id.account_home_page_activity_more_btn).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("ITEM " + l.getAdapter().getItem(i));
        page.findViewById(R.id.account_home_page_activity_new_btn).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("NEW " + l.getAdapter().getItem(i));
        android.widget.AdapterView<?> wf = (android.widget.AdapterView<?>) page.findViewById(R.id.account_home_page_activity_work_flow_layout_horizontal_listview);
        System.out.println("WF " + (wf.getAdapter() == null ? null : wf.getAdapter().getCount()) + " vis " + page.findViewById(R.id.account_home_page_activity_work_flow_layout).getVisibility());
        System.out.println("AUDIT vis " + page.findViewById(R.id.account_home_page_activity_audit_flow_layout).getVisibility());
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contact() throws Exception {
        signInAsAdmin();
        String acc = "002-000000000000000000000000000000000001";
        String c = JsonUtils.toMap(post("mobileApp/create", "entityName", "Contact", "entityData",
                "{\"contactName\":\"测试甲\",\"accountId\":\"" + acc + "\"}")).get("entityId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.lordetor.android.activity.crm.account.ContactHomePageActivity.class).putExtra("contactId", c).putExtra("accountId", acc).putExtra("accountName", "北京华创科技有限公司");
        Activity page = Robolectric.buildActivity(com.lordetor.android.activity.crm.account.ContactHomePageActivity.class, intent).setup().get();
        waitFor(() -> text(page, R.id.contact_home_page_activity_account_contacts_name).length() > 0);
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("NAME " + text(page, R.id.contact_home_page_activity_account_contacts_name));
        page.findViewById(R.id.contact_home_page_activity_more_btn).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("ITEM " + l.getAdapter().getItem(i));
        page.findViewById(R.id.contact_home_page_activity_new_btn).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("NEW " + l.getAdapter().getItem(i));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void explore() throws Exception {
        signInAsAdmin();
        String order = JsonUtils.toMap(post("mobileApp/create", "entityName", "e__Order", "entityData",
                "{\"orderName\":\"蓝海样品单\",\"accountId\":\"002-000000000000000000000000000000000003\"}")).get("entityId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericHomePageActivity.class).putExtra("entityId", order).putExtra("entityName", "e__Order");
        Activity page = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
        waitFor(() -> text(page, R.id.generic_home_page_activity_account_contacts_name).length() > 0);
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("TITLE " + text(page, R.id.generic_home_page_title) + " / " + text(page, R.id.generic_home_page_activity_account_contacts_name));
        page.findViewById(R.id.generic_home_page_activity_more_btn).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("ITEM " + l.getAdapter().getItem(i));
        page.findViewById(R.id.generic_home_page_activity_new_btn).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("NEW " + l.getAdapter().getItem(i));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
    }
}
