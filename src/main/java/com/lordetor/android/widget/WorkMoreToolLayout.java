package com.lordetor.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordetor.android.utils.DensityUtils;

/**
 * The "more" panel of the compose toolbar: its items in one row, a little apart.
 */
public class WorkMoreToolLayout extends LinearLayout {

    public WorkMoreToolLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        LayoutParams params = super.generateLayoutParams(p);
        params.leftMargin = DensityUtils.dipToPx(getContext(), 20);
        return params;
    }
}
