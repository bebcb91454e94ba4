package com.lordetor.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * Holds the loading dialog the app shows at a time, so that it can be dismissed from anywhere.
 */
public class DialogUtils {

    private static Dialog dialog;

    public static Dialog createLoadingDialog(Activity activity) {
        dismissLoadingDialog();
        dialog = new Dialog(activity);
        dialog.setTitle("加载中...");
        dialog.setContentView(new ProgressBar(activity));
        return dialog;
    }

    public static void dismissLoadingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
