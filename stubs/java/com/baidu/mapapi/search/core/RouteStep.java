package com.baidu.mapapi.search.core;

/**
 * Stand-in for the Baidu map SDK's route step (not served by any registry): from one node to the
 * next, with what to do there.
 */
public class RouteStep {

    private final RouteNode entrance;
    private final RouteNode exit;
    private final String instructions;
    private final int distance;

    public RouteStep(RouteNode entrance, RouteNode exit, String instructions, int distance) {
        this.entrance = entrance;
        this.exit = exit;
        this.instructions = instructions;
        this.distance = distance;
    }

    public RouteNode getEntrance() {
        return entrance;
    }

    public RouteNode getExit() {
        return exit;
    }

    public String getInstructions() {
        return instructions;
    }

    public int getDistance() {
        return distance;
    }
}
