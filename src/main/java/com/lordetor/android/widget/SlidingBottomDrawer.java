package com.lordetor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A drawer at the bottom of a screen: its first child is the handle, always shown; a tap on the
 * handle opens or closes the rest.
 */
public class SlidingBottomDrawer extends LinearLayout {

    private boolean expanded;

    public SlidingBottomDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        collapse();
    }

    public void expand() {
        show(true);
    }

    public void collapse() {
        show(false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void show(boolean open) {
        expanded = open;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(open ? VISIBLE : GONE);
        }
    }
}
