package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

/**
 * Stand-in for the Baidu map SDK's public transport route (not served by any registry).
 */
public class TransitRouteLine extends RouteLine {

    public TransitRouteLine(List<RouteStep> steps, int distance, int duration) {
        super(steps, distance, duration);
    }

    /** A stretch by bus, underground or on foot. */
    public static class TransitStep extends RouteStep {

        public enum TransitRouteStepType {
            BUSLINE, SUBWAY, WAKLING
        }

        private final TransitRouteStepType stepType;

        public TransitStep(RouteNode entrance, RouteNode exit, String instructions, int distance, TransitRouteStepType stepType) {
            super(entrance, exit, instructions, distance);
            this.stepType = stepType;
        }

        public TransitRouteStepType getStepType() {
            return stepType;
        }
    }
}
