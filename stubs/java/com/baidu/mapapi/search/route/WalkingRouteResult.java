package com.baidu.mapapi.search.route;

/**
 * Stand-in for the Baidu map SDK's walking route result (not served by any registry).
 */
public class WalkingRouteResult extends RoutePlanResult {
}
