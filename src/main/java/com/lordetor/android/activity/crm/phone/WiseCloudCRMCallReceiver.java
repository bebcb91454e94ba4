package com.lordetor.android.activity.crm.phone;

import android.content.Context;
import android.view.View;

/**
 * Shows the app's floating window over a phone call; a screen that the window opened hides it
 * while it is in front and restores it when it closes.
 */
public class WiseCloudCRMCallReceiver {

    private static View callWindow;

    public static void restoreAppWindow(Context context) {
        if (callWindow != null) {
            callWindow.setVisibility(View.VISIBLE);
        }
    }
}
