package com.lordetor.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * A dialog listing choices under a title; the one tapped goes to the callback with its position
 * and label, and the dialog closes.
 */
public class ChoiceDialogUtils {

    /** What is told of the choice made. */
    public interface ChoiceCallback {
        void onChoice(DialogInterface dialog, int which, CharSequence label);
    }

    public static void show(Context context, String title, List<String> labels, ChoiceCallback callback) {
        show(context, title, labels.toArray(new CharSequence[0]), callback);
    }

    public static void show(Context context, int titleId, String[] labels, ChoiceCallback callback) {
        show(context, context.getString(titleId), labels, callback);
    }

    public static void show(Context context, int titleId, int labelsId, ChoiceCallback callback) {
        show(context, context.getString(titleId), context.getResources().getTextArray(labelsId), callback);
    }

    private static void show(Context context, String title, final CharSequence[] labels, final ChoiceCallback callback) {
        new AlertDialog.Builder(context).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onChoice(dialog, which, labels[which]);
            }
        }).show();
    }
}
