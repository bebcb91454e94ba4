package com.lordetor.android.activity;

import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.customizable.GenericActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A record's form (GenericActivity on CustomizableLayoutActivity), laid out by the server, in its three modes. */
@RunWith(RobolectricTestRunner.class)
public class RecordFormTest {

    private static final String ORDER = "701-000000000000000000000000000000000001";

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
    }

    private static CustomizableLayoutActivity open(String entityName, String pageStatus, String entityId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericActivity.class).putExtra("entityName", entityName)
                .putExtra("pageStatus", pageStatus).putExtra("entityId", entityId);
        CustomizableLayoutActivity form = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
        waitFor(() -> !form.components.isEmpty());
        return form;
    }

    static MobileBaseLayoutComponent field(CustomizableLayoutActivity form, String fieldName) {
        for (MobileBaseLayoutComponent component : form.components) {
            if (component.getFieldName().equals(fieldName)) {
                return component;
            }
        }
        throw new AssertionError(fieldName);
    }

    @Test
    public void anOrderIsCreatedEditedAndReadAsTheServerHoldsIt() throws Exception {
        CustomizableLayoutActivity form = open("e__Order", "NEWPAGE", null);
        assertEquals("订单名称", field(form, "orderName").getDisplayLable());
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        assertEquals("订单名称不能为空", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        field(form, "orderName").setValue("东方贸易首单");
        LookupComponent account = (LookupComponent) field(form, "accountId");
        account.setIdValue("002-000000000000000000000000000000000002");
        account.setValue("上海东方贸易公司");
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertEquals(GenericHomePageActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("002-000000000000000000000000000000000002", query("SELECT accountId FROM e__Order WHERE orderId = ?",
                started[0].getStringExtra("entityId")).get(0).get("accountId"));

        CustomizableLayoutActivity edit = open("e__Order", "EDITPAGE", ORDER);
        assertEquals("华创年度采购", field(edit, "orderName").getValue());
        field(edit, "orderName").setValue("华创年度采购（续）");
        edit.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        waitFor(edit::isFinishing);
        assertEquals("华创年度采购（续）", query("SELECT orderName FROM e__Order WHERE orderId = ?", ORDER).get(0).get("orderName"));

        CustomizableLayoutActivity read = open("Account", "READONLYPAGE", "002-000000000000000000000000000000000001");
        assertEquals("北京华创科技有限公司", field(read, "accountName").getValue());
    }
}
