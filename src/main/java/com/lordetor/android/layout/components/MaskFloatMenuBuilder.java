package com.lordetor.android.layout.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.utils.DensityUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A menu floating over a dimmed mask on the screen: one row per entry (its label shown, its tag
 * handed to the listener as the tapped view's tag). A tap on the mask closes it. One menu shows at
 * a time.
 */
public class MaskFloatMenuBuilder {

    private static View mask;

    public static boolean menuIsShowing() {
        return mask != null && mask.getParent() != null;
    }

    /** Shows the menu in the middle of the screen; itemHeight is each row's height in dp. */
    public static void showCenterMaskFloatMenu(Context context, int itemHeight, LinkedHashMap<String, String> items,
                                               View.OnClickListener listener) {
        show((Activity) context, Gravity.CENTER, itemHeight, items, listener);
    }

    /** Shows the menu at the bottom of the screen that holds the layout. */
    public static void showBottomMaskFloatMenu(ViewGroup layout, int itemHeight, LinkedHashMap<String, String> items,
                                               View.OnClickListener listener) {
        show((Activity) layout.getContext(), Gravity.BOTTOM, itemHeight, items, listener);
    }

    public static void hideMaskFloatMenu(ViewGroup layout) {
        hideMaskFloatMenu();
    }

    public static void hideMaskFloatMenu() {
        if (menuIsShowing()) {
            ((ViewGroup) mask.getParent()).removeView(mask);
        }
        mask = null;
    }

    private static void show(Activity activity, int gravity, int itemHeight, Map<String, String> items,
                             View.OnClickListener listener) {
        hideMaskFloatMenu();
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(Color.parseColor("#80000000"));
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMaskFloatMenu();
            }
        });
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(Color.WHITE);
        for (Map.Entry<String, String> item : items.entrySet()) {
            TextView row = new TextView(activity);
            row.setText(item.getKey());
            row.setTag(item.getValue());
            row.setGravity(Gravity.CENTER);
            row.setTextColor(Color.parseColor("#FF212121"));
            row.setOnClickListener(listener);
            menu.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dipToPx(activity, itemHeight)));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        int margin = gravity == Gravity.CENTER ? DensityUtils.dipToPx(activity, 40) : 0;
        params.setMargins(margin, 0, margin, 0);
        frame.addView(menu, params);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(frame,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mask = frame;
    }
}
