package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu navigation SDK's turn-by-turn guide (a device's navigation, not served by
 * any registry). Its view names the route last planned; it records the lifecycle it is told of and
 * the layer items put on it; back ends the guidance.
 */
public class BNRouteGuideManager {

    /** Told when guidance ends and of the guide's other actions. */
    public interface OnNavigationListener {
        void onNaviGuideEnd();

        void notifyOtherAction(int actionType, int arg1, int arg2, Object obj);
    }

    /** A mark drawn on the guide's map. */
    public static class CustomizedLayerItem {

        final double longitude;
        final double latitude;

        public CustomizedLayerItem(double longitude, double latitude, BNRoutePlanNode.CoordinateType coordinateType,
                                   Drawable icon, int alignType) {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    private static final BNRouteGuideManager instance = new BNRouteGuideManager();
    private OnNavigationListener listener;
    private String state = "";
    private List<CustomizedLayerItem> layerItems = new ArrayList<CustomizedLayerItem>();
    private boolean layerShown;
    private BNRoutePlanNode endNode;

    public static BNRouteGuideManager getInstance() {
        return instance;
    }

    public View onCreate(Activity activity, OnNavigationListener listener) {
        this.listener = listener;
        state = "created";
        List<BNRoutePlanNode> route = BaiduNaviManager.getInstance().getRoute();
        TextView view = new TextView(activity);
        view.setText(route.size() < 2 ? "" : "导航：" + route.get(0).getName() + " → " + route.get(route.size() - 1).getName());
        return view;
    }

    public void onResume() {
        state = "resumed";
    }

    public void onPause() {
        state = "paused";
    }

    public void onStop() {
        state = "stopped";
    }

    public void onDestroy() {
        state = "destroyed";
    }

    /** What the guide was last told of its screen: created, resumed, paused, stopped or destroyed. */
    public String getState() {
        return state;
    }

    public void onBackPressed(boolean isNeedNotify) {
        if (listener != null) {
            listener.onNaviGuideEnd();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void setCustomizedLayerItems(List<CustomizedLayerItem> items) {
        layerItems = items;
    }

    public void showCustomizedLayer(boolean show) {
        layerShown = show;
    }

    public void resetEndNodeInNavi(BNRoutePlanNode node) {
        endNode = node;
    }
}
