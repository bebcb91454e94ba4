package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the overlay helpers of Baidu's map samples (outside code, not served by any
 * registry): a group of overlays put on a map together, and centred on.
 */
public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {

    protected final BaiduMap baiduMap;

    public OverlayManager(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    public abstract List<OverlayOptions> getOverlayOptions();

    public void addToMap() {
        for (OverlayOptions options : getOverlayOptions()) {
            baiduMap.addOverlay(options);
        }
    }

    /** Centres the map on the middle of the overlays' span. */
    public void zoomToSpan() {
        double north = -90, south = 90, east = -180, west = 180;
        for (OverlayOptions options : getOverlayOptions()) {
            LatLng point = ((MarkerOptions) options).getPosition();
            north = Math.max(north, point.latitude);
            south = Math.min(south, point.latitude);
            east = Math.max(east, point.longitude);
            west = Math.min(west, point.longitude);
        }
        if (north >= south) {
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng((north + south) / 2, (east + west) / 2)));
        }
    }

    @Override
    public boolean onMarkerClick(MarkerOptions marker) {
        return false;
    }

    /** A marker at the start of each step of the route and one at its end. */
    static List<OverlayOptions> routeMarkers(RouteLine route) {
        List<OverlayOptions> markers = new ArrayList<OverlayOptions>();
        if (route != null) {
            for (RouteStep step : route.getAllStep()) {
                markers.add(new MarkerOptions().position(step.getEntrance().getLocation()));
            }
            markers.add(new MarkerOptions().position(route.getTerminal().getLocation()));
        }
        return markers;
    }
}
