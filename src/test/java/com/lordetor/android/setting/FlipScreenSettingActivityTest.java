package com.lordetor.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordetor.android.R;
import com.lordetor.android.layout.components.FlatSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlipScreenSettingActivityTest {

    @Test
    public void switchesAreSavedAndShownAgain() {
        ActivityController<FlipScreenSettingActivity> controller = Robolectric.buildActivity(FlipScreenSettingActivity.class).setup();
        FlipScreenSettingActivity activity = controller.get();
        ((FlatSwitch) activity.findViewById(R.id.flip_screen_setting_activity_new_start_call_switch)).setChecked(true);
        controller.pause().stop().destroy();

        SharedPreferences prefs = activity.getSharedPreferences("popupOnCallSetting", Context.MODE_PRIVATE);
        assertEquals("true", prefs.getString("popupOnNewNumber", null));
        assertEquals("false", prefs.getString("popupOnOldAccount", null));

        FlipScreenSettingActivity again = Robolectric.setupActivity(FlipScreenSettingActivity.class);
        assertTrue(((FlatSwitch) again.findViewById(R.id.flip_screen_setting_activity_new_start_call_switch)).isChecked());
        assertFalse(((FlatSwitch) again.findViewById(R.id.flip_screen_setting_activity_contact_end_call_switch)).isChecked());
    }
}
