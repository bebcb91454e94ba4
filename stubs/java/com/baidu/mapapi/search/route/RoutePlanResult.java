package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for what the Baidu map SDK's route results share (not served by any registry): the
 * routes found.
 */
class RoutePlanResult extends SearchResult {

    private final List<RouteLine> routeLines = new ArrayList<RouteLine>();

    public List<RouteLine> getRouteLines() {
        return routeLines;
    }
}
