package com.lordetor.android.activity.common;

import static com.lordetor.android.AppHelper.create;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.started;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.CustomerListTest.row;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lordetor.android.R;
import com.lordetor.android.activity.customizable.GenericActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Any other entity's list, opened from its home page tile: its records, one's home page, a new one's form. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest {

    @Test
    public void aCustomEntitysTileListsItsRecordsOpensOneAndANewOnesForm() throws Exception {
        signInAsAdmin();
        String id = create("e__Order", "{\"orderName\":\"蓝海试用订单\"}");
        Activity orders = openTile("e__Order");
        ListView list = orders.findViewById(R.id.customize_activity_lv);
        waitFor(() -> "订单".equals(text(orders, R.id.customize_activity_title)));
        row(list, "orderName", "蓝海试用订单").performClick();
        Intent home = started(orders, GenericHomePageActivity.class);
        assertEquals("e__Order", home.getStringExtra("entityName"));
        assertEquals(id, home.getStringExtra("entityId"));
        orders.findViewById(R.id.customize_activity_add_btn).performClick();
        Intent create = started(orders, GenericActivity.class);
        assertEquals("NEWPAGE", create.getStringExtra("pageStatus"));
        assertEquals("e__Order", create.getStringExtra("entityName"));
    }
}
