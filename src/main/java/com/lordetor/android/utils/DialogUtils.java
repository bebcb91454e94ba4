package com.lordetor.android.utils;

import android.app.Dialog;

/**
 * Holds the dialog the app shows at a time, so that it can be dismissed from anywhere.
 */
public class DialogUtils {

    private static Dialog dialog;

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
