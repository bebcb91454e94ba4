package com.lordetor.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * Holds the loading dialog the app shows at a time, so that it can be dismissed from anywhere, and
 * makes the app's confirm dialogs.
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

    /**
     * A dialog (not yet shown) asking to confirm the message: 确定 closes it and passes its button,
     * tagged with the tag given, to the listener; 取消 only closes it.
     */
    public static Dialog createConfirmDialog(Context context, String message, final String tag,
                                             final View.OnClickListener onConfirm) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ok.setTag(tag);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (onConfirm != null) {
                            onConfirm.onClick(v);
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
