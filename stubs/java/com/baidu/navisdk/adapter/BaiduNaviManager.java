package com.baidu.navisdk.adapter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu navigation engine (a device's turn-by-turn guidance, not served by any
 * registry). It records what it is told: it is set up at once (its key check always passes), and a
 * route of at least two points is planned at once, handing over to the guide; the points of the
 * last route are kept.
 */
public class BaiduNaviManager {

    /** Told how setting up the engine went. */
    public interface NaviInitListener {
        void onAuthResult(int status, String message);

        void initStart();

        void initSuccess();

        void initFailed();
    }

    /** Told how planning the route went. */
    public interface RoutePlanListener {
        void onJumpToNavigator();

        void onRoutePlanFailed();
    }

    private static final BaiduNaviManager instance = new BaiduNaviManager();
    private static boolean inited;
    private final List<BNRoutePlanNode> route = new ArrayList<BNRoutePlanNode>();

    public static BaiduNaviManager getInstance() {
        return instance;
    }

    public static boolean isNaviInited() {
        return inited;
    }

    public void init(Activity activity, String sdcardRoot, String appFolder, NaviInitListener listener, Object ttsCallback,
                     Object ttsHandler, Object ttsStateListener) {
        listener.onAuthResult(0, "");
        listener.initStart();
        inited = true;
        listener.initSuccess();
    }

    public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean realGps,
                                   RoutePlanListener listener) {
        route.clear();
        if (nodes == null || nodes.size() < 2) {
            listener.onRoutePlanFailed();
            return false;
        }
        route.addAll(nodes);
        listener.onJumpToNavigator();
        return true;
    }

    /** The points of the route last planned. */
    public List<BNRoutePlanNode> getRoute() {
        return route;
    }
}
