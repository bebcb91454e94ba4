package com.lordetor.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.lordetor.android.R;

import static com.lordetor.android.AppHelper.draw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    private static boolean gestureOpen(Activity activity) {
        return activity.getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE).getBoolean("OpenGesture", false);
    }

    @Test
    public void tooShortGestureIsNotTakenAndTheLockStaysOff() {
        GestureSettingActivity activity = Robolectric.setupActivity(GestureSettingActivity.class);
        draw(activity.findViewById(R.id.setting_gesture), 0, 1, 2, 5);
        assertFalse(gestureOpen(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gestureSetThenUnlocksAndAWrongOneIsRefused() {
        GestureSettingActivity setting = Robolectric.setupActivity(GestureSettingActivity.class);
        draw(setting.findViewById(R.id.setting_gesture), 0, 1, 2, 5, 8);
        assertTrue(gestureOpen(setting));
        assertTrue(setting.isFinishing());

        GestureVerifyActivity verify = Robolectric.setupActivity(GestureVerifyActivity.class);
        View gesture = verify.findViewById(R.id.gesture_verify_activity_gesture);
        draw(gesture, 0, 3, 6, 7, 8);
        assertFalse(verify.isFinishing());
        assertEquals(verify.getString(R.string.gesture_verify_activity_wrong), ShadowToast.getTextOfLatestToast());
        draw(gesture, 0, 1, 2, 5, 8);
        assertTrue(verify.isFinishing());
    }
}
