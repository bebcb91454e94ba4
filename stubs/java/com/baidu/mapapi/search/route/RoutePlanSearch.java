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
        Stretch way = new Stretch(option.from, option.to);
        List<RouteStep> steps = new ArrayList<RouteStep>();
        steps.add(new DrivingRouteLine.DrivingStep(way.start, way.end, way.instructions("行驶"), way.distance, way.exitInstructions(),
                1, way.bearing));
        steps.add(new DrivingRouteLine.DrivingStep(way.end, way.end, "到达终点", 0, "到达终点", 1, 0));
        result.getRouteLines().add(new DrivingRouteLine(steps, way.distance, way.seconds(30)));
        handler.post(() -> {
            if (listener != null) {
                listener.onGetDrivingRouteResult(result);
            }
        });
        return true;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final WalkingRouteResult result = new WalkingRouteResult();
        Stretch way = new Stretch(option.from, option.to);
        List<RouteStep> steps = new ArrayList<RouteStep>();
        steps.add(new WalkingRouteLine.WalkingStep(way.start, way.end, way.instructions("步行"), way.distance, way.exitInstructions()));
        steps.add(new WalkingRouteLine.WalkingStep(way.end, way.end, "到达终点", 0, "到达终点"));
        result.getRouteLines().add(new WalkingRouteLine(steps, way.distance, way.seconds(4.3f)));
        handler.post(() -> {
            if (listener != null) {
                listener.onGetWalkingRouteResult(result);
            }
        });
        return true;
    }

    public boolean transitSearch(TransitRoutePlanOption option) {
        final TransitRouteResult result = new TransitRouteResult();
        if (option.city == null || option.city.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            Stretch way = new Stretch(option.from, option.to);
            List<RouteStep> steps = new ArrayList<RouteStep>();
            steps.add(new TransitRouteLine.TransitStep(way.start, way.end, "乘公交车" + way.instructions("行驶"), way.distance,
                    TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE));
            result.getRouteLines().add(new TransitRouteLine(steps, way.distance, way.seconds(15)));
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onGetTransitRouteResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }

    /** The straight stretch from one point to another: its length and heading. */
    private static class Stretch {

        final RouteNode start;
        final RouteNode end;
        final int distance;
        final int bearing;

        Stretch(PlanNode from, PlanNode to) {
            start = new RouteNode(from.location, "起点");
            end = new RouteNode(to.location, "终点");
            distance = (int) Math.round(DistanceUtil.getDistance(from.location, to.location));
            LatLng a = from.location;
            LatLng b = to.location;
            double dx = (b.longitude - a.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2));
            bearing = (int) Math.round((Math.toDegrees(Math.atan2(dx, b.latitude - a.latitude)) + 360) % 360);
        }

        String direction() {
            return DIRECTIONS[(int) Math.round(bearing / 45.0) % 8];
        }

        String length() {
            return distance >= 1000 ? String.format("%.1f公里", distance / 1000.0) : distance + "米";
        }

        /** "从起点向东北方向行驶1.2公里，到达终点" for the verb "行驶". */
        String instructions(String verb) {
            return "从起点向" + direction() + "方向" + verb + length() + "，到达终点";
        }

        String exitInstructions() {
            return "起点-" + length() + "（向" + direction() + "方向）";
        }

        /** Seconds at a steady speed in km/h. */
        int seconds(float kmPerHour) {
            return Math.round(distance / (kmPerHour / 3.6f));
        }
    }
}
