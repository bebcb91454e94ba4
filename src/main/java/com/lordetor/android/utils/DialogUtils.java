package com.lordetor.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Asks for confirmation, and holds the loading dialog the app shows at a time, so that it can be dismissed from anywhere.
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

    /** Asks to confirm the message; 确定 hands its button to onConfirm, 取消 only closes. */
    public static Dialog createConfirmDialog(Context context, String message, String action, final View.OnClickListener onConfirm) {
        final AlertDialog confirm = new AlertDialog.Builder(context).setMessage(message).setNegativeButton("取消", null).create();
        confirm.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onConfirm != null) {
                    onConfirm.onClick(confirm.getButton(which));
                }
            }
        });
        return confirm;
    }
}
