package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

/**
 * Stand-in for the Baidu map SDK's walking route (not served by any registry).
 */
public class WalkingRouteLine extends RouteLine {

    public WalkingRouteLine(List<RouteStep> steps, int distance, int duration) {
        super(steps, distance, duration);
    }

    /** A stretch walked, with what the walker is told on leaving it. */
    public static class WalkingStep extends RouteStep {

        private final String exitInstructions;

        public WalkingStep(RouteNode entrance, RouteNode exit, String instructions, int distance, String exitInstructions) {
            super(entrance, exit, instructions, distance);
            this.exitInstructions = exitInstructions;
        }

        public String getExitInstructions() {
            return exitInstructions;
        }
    }
}
