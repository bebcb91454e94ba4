package com.lordetor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.lordetor.android.utils.DensityUtils;

/**
 * A banner of rows, one shown at a time: the latest row added is the one shown.
 */
public class MarqueeView extends ViewFlipper {

    private int margin;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Space in dp kept above and below each row. */
    public void setViewMargin(int dip) {
        margin = DensityUtils.dipToPx(getContext(), dip);
    }

    public void addMarqueeView(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        params.bottomMargin = margin;
        addView(view, params);
        setDisplayedChild(getChildCount() - 1);
    }
}
