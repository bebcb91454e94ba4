package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's route search (map servers, not served by any registry): it
 * answers from the two points it is given, as one straight stretch from start to end, timed at a
 * steady speed for the way of travel (driving 30 km/h, public transport 15 km/h, walking
 * 4.3 km/h). A driving or walking route ends with an arrival step. The answer comes on the main
 * thread, as the real search's does.
 */
public class RoutePlanSearch {

    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteResult result = new DrivingRouteResult();
        RouteNode start = new RouteNode(option.from.location, "起点");
        RouteNode end = new RouteNode(option.to.location, "终点");
        int distance = distance(start, end);
        List<RouteStep> steps = new ArrayList<RouteStep>();
        steps.add(new DrivingRouteLine.DrivingStep(start, end, "从起点向" + direction(start, end) + "方向行驶" + format(distance)
                + "，到达终点", distance, "起点-" + format(distance) + "（向" + direction(start, end) + "方向）", 1, bearing(start, end)));
        steps.add(new DrivingRouteLine.DrivingStep(end, end, "到达终点", 0, "到达终点", 1, 0));
        result.getRouteLines().add(new DrivingRouteLine(steps, distance, Math.round(distance / (30 / 3.6f))));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            }
        });
        return true;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final WalkingRouteResult result = new WalkingRouteResult();
        RouteNode start = new RouteNode(option.from.location, "起点");
        RouteNode end = new RouteNode(option.to.location, "终点");
        int distance = distance(start, end);
        List<RouteStep> steps = new ArrayList<RouteStep>();
        steps.add(new WalkingRouteLine.WalkingStep(start, end, "从起点向" + direction(start, end) + "方向步行" + format(distance)
                + "，到达终点", distance, "起点-" + format(distance) + "（向" + direction(start, end) + "方向）"));
        steps.add(new WalkingRouteLine.WalkingStep(end, end, "到达终点", 0, "到达终点"));
        result.getRouteLines().add(new WalkingRouteLine(steps, distance, Math.round(distance / 1.2f)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetWalkingRouteResult(result);
                }
            }
        });
        return true;
    }

    public boolean transitSearch(TransitRoutePlanOption option) {
        final TransitRouteResult result = new TransitRouteResult();
        if (option.city == null || option.city.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            RouteNode start = new RouteNode(option.from.location, "起点");
            RouteNode end = new RouteNode(option.to.location, "终点");
            int distance = distance(start, end);
            List<RouteStep> steps = new ArrayList<RouteStep>();
            steps.add(new TransitRouteLine.TransitStep(start, end, "乘公交车向" + direction(start, end) + "方向行驶" + format(distance),
                    distance, TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE));
            result.getRouteLines().add(new TransitRouteLine(steps, distance, Math.round(distance / (15 / 3.6f))));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetTransitRouteResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }

    private static int distance(RouteNode start, RouteNode end) {
        return (int) Math.round(DistanceUtil.getDistance(start.getLocation(), end.getLocation()));
    }

    /** Degrees clockwise from north, from start towards end. */
    private static int bearing(RouteNode start, RouteNode end) {
        LatLng from = start.getLocation();
        LatLng to = end.getLocation();
        double dx = (to.longitude - from.longitude) * Math.cos(Math.toRadians((from.latitude + to.latitude) / 2));
        double dy = to.latitude - from.latitude;
        return (int) Math.round((Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360);
    }

    private static String direction(RouteNode start, RouteNode end) {
        return DIRECTIONS[(int) Math.round(bearing(start, end) / 45.0) % 8];
    }

    private static String format(int metres) {
        return metres >= 1000 ? String.format("%.1f公里", metres / 1000.0) : metres + "米";
    }
}
