package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu map SDK's result of a search kind the app does not make (not served by
 * any registry).
 */
public class IndoorRouteResult extends SearchResult {
}
