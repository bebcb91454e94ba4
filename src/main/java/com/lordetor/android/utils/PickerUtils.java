package com.lordetor.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lordetor.android.R;

/**
 * Choosers shown in a dialog. The city chooser lists the provinces (res array city_picker: each
 * item "省|市,市,…"), then the cities of the one chosen, and writes "省市" into the box.
 */
public class PickerUtils {

    public static void showCityPicker(final Context context, final EditText target, final Runnable onPicked) {
        final String[] items = context.getResources().getStringArray(R.array.city_picker);
        final String[] provinces = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            provinces[i] = items[i].substring(0, items[i].indexOf('|'));
        }
        new AlertDialog.Builder(context).setTitle(R.string.city_picker_province)
                .setItems(provinces, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int province) {
                        final String[] cities = items[province].substring(items[province].indexOf('|') + 1).split(",");
                        new AlertDialog.Builder(context).setTitle(R.string.city_picker_city)
                                .setItems(cities, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int city) {
                                        target.setText(provinces[province] + cities[city]);
                                        if (onPicked != null) {
                                            onPicked.run();
                                        }
                                    }
                                }).show();
                    }
                }).show();
    }
}
