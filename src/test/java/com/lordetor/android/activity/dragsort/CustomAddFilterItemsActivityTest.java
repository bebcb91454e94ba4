package com.lordetor.android.activity.dragsort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.lordetor.android.R;
import com.lordetor.android.model.CustomizableLayoutField;
import com.lordetor.android.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Choosing the fields a list's filter shows. */
@RunWith(RobolectricTestRunner.class)
public class CustomAddFilterItemsActivityTest {

    private static ArrayList<CustomizableLayoutField> fields(String... names) {
        StringBuilder json = new StringBuilder();
        for (String name : names) {
            json.append(json.length() == 0 ? "[" : ",").append("{\"fieldName\":\"").append(name).append("\",\"displayLabel\":\"").append(name).append("\"}");
        }
        return JsonUtils.fromJson(json + "]", new TypeToken<ArrayList<CustomizableLayoutField>>() { });
    }

    @Test
    public void tappedFieldsCrossTheBarAndTheShownOnesComeBackInOrder() {
        Intent intent = new Intent().putExtra("searchFieldsList", fields("accountName", "city", "phone"))
                .putExtra("noSearchFieldsList", fields("industry", "createdOn")).putExtra("isAccountPage", true);
        Activity screen = Robolectric.buildActivity(CustomAddFilterItemsActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.dslvList);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 4, 4);
        screen.findViewById(R.id.custom_add_filter_items_activity_save_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        StringBuilder shown = new StringBuilder();
        for (CustomizableLayoutField field : (ArrayList<CustomizableLayoutField>) result.getSerializableExtra("backFieldsList")) {
            shown.append(field.getFieldName()).append(' ');
        }
        assertEquals("accountName phone industry ", shown.toString());
        assertTrue(result.getBooleanExtra("isAccountPage", false));
    }
}
