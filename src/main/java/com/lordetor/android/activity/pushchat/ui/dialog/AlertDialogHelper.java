package com.lordetor.android.activity.pushchat.ui.dialog;

import android.content.Context;

import com.lordetor.android.widget.quickaction.QuickActionDialog;
import com.popup.dialog.listener.ConfirmCallback;

/**
 * Asks the user to choose between two actions, such as saving a draft or leaving.
 */
public class AlertDialogHelper {

    /** A dialog (not yet shown) with the message in the text size given and two buttons. */
    public static QuickActionDialog showConfirmDialog(Context context, String message, int textSize, String leftText,
                                                      String rightText, ConfirmCallback onLeft, ConfirmCallback onRight) {
        return new QuickActionDialog(context, message, textSize, leftText, rightText, onLeft, onRight);
    }
}
