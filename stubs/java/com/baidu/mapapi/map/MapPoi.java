package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's point of interest tapped on the map (not served by any
 * registry); the stand-in map has none.
 */
public class MapPoi {
}
