package com.lordetor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a route's steps in the route screen's bottom drawer.
 */
public class GoHereRoutePlanListView extends ListView {

    public GoHereRoutePlanListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
