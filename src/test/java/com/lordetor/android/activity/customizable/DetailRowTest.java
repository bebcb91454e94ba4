package com.lordetor.android.activity.customizable;

import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.RecordFormTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lordetor.android.R;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One detail row of a record: viewed from the record's page, edited, its computed fields worked out again. */
@RunWith(RobolectricTestRunner.class)
public class DetailRowTest {

    @Test
    public void aDetailRowIsViewedEditedAndItsAmountWorkedOutAgain() throws Exception {
        signInAsAdmin();
        String orderId = new JSONObject(post("mobileApp/createWithDetail", "entityName", "e__Order", "entityData",
                "{\"orderName\":\"台灯订单\"}", "detailData", "[{\"productName\":\"台灯\",\"quantity\":\"2\",\"price\":\"100\"}]"))
                .getString("entityId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericHomePageActivity.class)
                .putExtra("entityName", "e__Order").putExtra("entityId", orderId);
        Activity home = Robolectric.buildActivity(GenericHomePageActivity.class, intent).setup().get();
        waitFor(() -> shown(home.getWindow().getDecorView(), "产品：台灯") != null);
        ((View) shown(home.getWindow().getDecorView(), "产品：台灯").getParent()).performClick();
        Activity row = next(home);
        waitFor(() -> shown(row.getWindow().getDecorView(), "台灯") != null);

        row.findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn).performClick();
        GenericSingleDetailEidtActivity edit = (GenericSingleDetailEidtActivity) next(row);
        waitFor(() -> !edit.getComponentsBySection().isEmpty());
        List<MobileBaseLayoutComponent> fields = edit.getComponentsBySection().values().iterator().next();
        fields.get(1).requestFocus();
        fields.get(1).setValue("3");
        fields.get(2).requestFocus();
        waitFor(() -> fields.get(3).getValue().startsWith("300"));
        edit.findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn).performClick();
        waitFor(edit::isFinishing);
        assertEquals(7003, shadowOf(edit).getResultCode());
        Map<String, Object> stored = query("SELECT quantity, amount FROM e__OrderItem WHERE orderId = ?", orderId).get(0);
        assertEquals(300, ((Number) stored.get("amount")).doubleValue(), 0);
        assertEquals(300, ((Number) query("SELECT amount FROM e__Order WHERE orderId = ?", orderId).get(0).get("amount")).doubleValue(), 0);
        shadowOf(row).receiveResult(edit.getIntent(), 7003, shadowOf(edit).getResultIntent());
        waitFor(() -> shown(row.getWindow().getDecorView(), "300.00") != null);
    }
}
