package com.lordetor.android.widget.quickaction;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.utils.DensityUtils;
import com.popup.dialog.listener.ConfirmCallback;

/**
 * A dialog with a message and two buttons side by side; each button closes it and tells its
 * callback, if any.
 */
public class QuickActionDialog extends Dialog {

    public QuickActionDialog(Context context, String message, int textSize, String leftText, String rightText,
                             final ConfirmCallback onLeft, final ConfirmCallback onRight) {
        super(context);
        int padding = DensityUtils.dipToPx(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(padding, padding * 2, padding, padding * 2);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button(context, leftText, onLeft), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(button(context, rightText, onRight), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    private Button button(Context context, String text, final ConfirmCallback callback) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        return button;
    }
}
