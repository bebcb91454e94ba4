package com.lordetor.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.MyLoginActivity;

/**
 * Holds the loading dialog the app shows at a time, so that it can be dismissed from anywhere, and
 * makes the app's confirm dialogs.
 */
public class DialogUtils {

    private static Dialog dialog;

    /** Told the text the user confirmed. */
    public interface InputCallback {
        void onInput(String text);
    }

    /** The loading dialog, shown at once; cancelable says whether the back key closes it. */
    public static Dialog showProgressDialog(Activity activity, boolean cancelable) {
        Dialog shown = createLoadingDialog(activity);
        shown.setCancelable(cancelable);
        shown.show();
        return shown;
    }

    /** A dialog (not yet shown) to confirm or change a time ("yyyy-MM-dd HH:mm"); 确定 hands it on. */
    public static Dialog createDateTimeDialog(Context context, String title, String time, final InputCallback callback) {
        final android.widget.EditText input = new android.widget.EditText(context);
        input.setText(time);
        return new AlertDialog.Builder(context).setTitle(title).setView(input).setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onInput(input.getText().toString());
                    }
                }).create();
    }

    /** A dialog (not yet shown) asking for a text; 确定 hands the listener its button, tagged with the text. */
    public static Dialog createInputDialog(Context context, String title, String hint, String text,
                                           final View.OnClickListener listener) {
        final android.widget.EditText input = new android.widget.EditText(context);
        input.setHint(hint);
        input.setText(text);
        return new AlertDialog.Builder(context).setTitle(title).setView(input).setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        View button = ((AlertDialog) d).getButton(which);
                        button.setTag(input.getText().toString());
                        listener.onClick(button);
                    }
                }).create();
    }

    public static Dialog createLoadingDialog(Context context) {
        dismissLoadingDialog();
        dialog = new Dialog(context);
        dialog.setTitle("加载中...");
        dialog.setContentView(new ProgressBar(context));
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
     * tagged with the tag given, to the listener; with no listener, the tag "createEvent" closes the
     * screen that asked (leaving an unsaved follow-up), "logoff" logs off. 取消 only closes it.
     */
    public static Dialog createConfirmDialog(final Context context, String message, final String tag,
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
                        } else if ("createEvent".equals(tag)) {
                            ((Activity) context).finish();
                        } else if ("logoff".equals(tag)) {
                            logOff(context);
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /** Ends the session, forgets the saved password and opens the login screen in place of the app's screens. */
    private static void logOff(Context context) {
        new LoginCredentials(context).put("password", "");
        WiseApplication.getInstance().setSession(null, null);
        WiseApplication.setLoggedInState(false, null);
        context.startActivity(new Intent(context, MyLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
