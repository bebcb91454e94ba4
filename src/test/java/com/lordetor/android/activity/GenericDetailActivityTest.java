package com.lordetor.android.activity;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.RecordFormTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lordetor.android.R;
import com.lordetor.android.activity.customizable.GenericDetailActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A detail row edited in place: its form, laid out by the server, hands the edited row back to its caller. */
@RunWith(RobolectricTestRunner.class)
public class GenericDetailActivityTest {

    @Test
    public void anEditedRowComesBackAsItsFormMapAndANewOneWithAnId() throws Exception {
        signInAsAdmin();
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("productName", "打印机");
        row.put("quantity", "2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDetailActivity.class).putExtra("entityName", "e__OrderItem")
                .putExtra("pageStatus", "EDITPAGE").putExtra("entityData", row);
        CustomizableLayoutActivity form = Robolectric.buildActivity(GenericDetailActivity.class, intent).setup().get();
        waitFor(() -> !form.components.isEmpty());
        assertEquals("打印机", field(form, "productName").getValue());
        field(form, "quantity").setValue("3");
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        assertEquals(3102, shadowOf(form).getResultCode());
        Map<String, String> edited = (Map<String, String>) shadowOf(form).getResultIntent().getSerializableExtra("dataMapObj");
        assertEquals("打印机", edited.get("productName"));
        assertEquals("3", edited.get("quantity"));

        CustomizableLayoutActivity added = Robolectric.buildActivity(GenericDetailActivity.class, new Intent(intent).putExtra("pageStatus", "NEWPAGE"))
                .setup().get();
        waitFor(() -> !added.components.isEmpty());
        field(added, "productName").setValue("硒鼓");
        added.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        assertEquals(3101, shadowOf(added).getResultCode());
        Map<String, String> created = (Map<String, String>) shadowOf(added).getResultIntent().getSerializableExtra("dataMapObj");
        assertEquals("硒鼓", created.get("productName"));
        assertTrue(created.get("orderItemId").matches("\\d{3}-\\d{36}"));
    }
}
