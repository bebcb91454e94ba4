package com.baidu.mapapi.search.route;

/**
 * Stand-in for the Baidu map SDK's transit route result (not served by any registry).
 */
public class TransitRouteResult extends RoutePlanResult {
}
