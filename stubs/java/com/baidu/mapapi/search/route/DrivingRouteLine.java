package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

/**
 * Stand-in for the Baidu map SDK's driving route (not served by any registry).
 */
public class DrivingRouteLine extends RouteLine {

    public DrivingRouteLine(List<RouteStep> steps, int distance, int duration) {
        super(steps, distance, duration);
    }

    /** A stretch driven, with what the driver is told on leaving it and where it heads. */
    public static class DrivingStep extends RouteStep {

        private final String exitInstructions;
        private final int numTurns;
        private final int direction;

        public DrivingStep(RouteNode entrance, RouteNode exit, String instructions, int distance, String exitInstructions,
                           int numTurns, int direction) {
            super(entrance, exit, instructions, distance);
            this.exitInstructions = exitInstructions;
            this.numTurns = numTurns;
            this.direction = direction;
        }

        public String getExitInstructions() {
            return exitInstructions;
        }

        public int getNumTurns() {
            return numTurns;
        }

        public int getDirection() {
            return direction;
        }
    }
}
