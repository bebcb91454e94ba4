package com.lordetor.android.adapter.crm.map;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The pages of the route screen, one a route found: its time ("transitTime") and length
 * ("transitDistance").
 */
public class RoutePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<Map<String, String>> routes;

    public RoutePagerAdapter(Context context, List<Map<String, String>> routes) {
        this.context = context;
        this.routes = routes;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        page.setTextSize(16);
        page.setText(routes.get(position).get("transitTime") + "  |  " + routes.get(position).get("transitDistance"));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == page;
    }
}
