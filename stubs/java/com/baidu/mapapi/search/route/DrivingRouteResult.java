package com.baidu.mapapi.search.route;

/**
 * Stand-in for the Baidu map SDK's driving route result (not served by any registry).
 */
public class DrivingRouteResult extends RoutePlanResult {
}
