package com.baidu.mapapi.search.core;

import java.util.List;

/**
 * Stand-in for the Baidu map SDK's route (not served by any registry): its steps, length in metres
 * and time in seconds.
 */
public class RouteLine {

    private final List<RouteStep> steps;
    private final int distance;
    private final int duration;

    public RouteLine(List<RouteStep> steps, int distance, int duration) {
        this.steps = steps;
        this.distance = distance;
        this.duration = duration;
    }

    public List<RouteStep> getAllStep() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public RouteNode getStarting() {
        return steps.get(0).getEntrance();
    }

    public RouteNode getTerminal() {
        return steps.get(steps.size() - 1).getExit();
    }
}
