package com.lordetor.android.activity.crm.account;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordetor.android.model.crm.ProgressAxisBean;
import com.lordetor.android.utils.DensityUtils;

/**
 * A home page's progress-axis tab: the record's points from top to bottom, each reached one marked
 * with the date it was reached, those not yet reached greyed. The criteria and the pager the tab
 * sits in are not needed to draw it.
 */
public class ProgressAxisView {

    private final Activity activity;
    private ProgressAxisBean progressAxis;

    public ProgressAxisView(Activity activity, String criteria, String menuName, ViewPager viewPager) {
        this.activity = activity;
    }

    public void setProgressAxis(ProgressAxisBean progressAxis) {
        this.progressAxis = progressAxis;
    }

    public View build() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout points = new LinearLayout(activity);
        points.setOrientation(LinearLayout.VERTICAL);
        int padding = DensityUtils.dipToPx(activity, 12);
        for (ProgressAxisBean.Point point : progressAxis.getPoints()) {
            TextView row = new TextView(activity);
            row.setPadding(padding, padding, padding, padding);
            row.setText((point.isReached() ? "● " : "○ ") + point.getPointName()
                    + (point.isReached() ? "    " + point.getReachedOn() : "    未达成"));
            row.setTextColor(point.isReached() ? 0xFF1E88E5 : 0xFF9E9E9E);
            points.addView(row);
        }
        scroll.addView(points);
        return scroll;
    }
}
