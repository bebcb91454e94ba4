package com.baidu.mapapi.search.geocode;

/**
 * Stand-in for the Baidu map SDK's coordinate search result (not served by any registry): the
 * address found for a point.
 */
public class ReverseGeoCodeResult extends GeoCodeResult {
}
