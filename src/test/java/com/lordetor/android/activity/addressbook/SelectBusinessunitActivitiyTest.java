package com.lordetor.android.activity.addressbook;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.lordetor.android.R;
import com.lordetor.android.model.crm.account.BusinessBean;
import com.lordetor.android.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The department picker the share screens open. */
@RunWith(RobolectricTestRunner.class)
public class SelectBusinessunitActivitiyTest {

    @Test
    public void checkedDepartmentsComeBackAsResult1009() throws Exception {
        signInAsAdmin();
        SelectBusinessunitActivitiy picker = Robolectric.buildActivity(SelectBusinessunitActivitiy.class,
                new Intent().putExtra("selectBussinessActivity", "EventActivity")).setup().get();
        picker.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.select_businessunit_content).getView();
        waitFor(() -> list.getAdapter() != null && list.getCount() == 3);
        for (int row : new int[] {0, 1, 2, 0}) {
            list.performItemClick(null, row, row);
        }
        picker.findViewById(R.id.select_businessunit_save_btn).performClick();
        assertEquals(1009, shadowOf(picker).getResultCode());
        List<BusinessBean> chosen = JsonUtils.fromJson(shadowOf(picker).getResultIntent().getStringExtra("list"),
                new TypeToken<List<BusinessBean>>() { });
        assertEquals(2, chosen.size());
        assertEquals(list.getItemAtPosition(1), chosen.get(0).getName());
        assertEquals(list.getItemAtPosition(2), chosen.get(1).getName());
    }
}
