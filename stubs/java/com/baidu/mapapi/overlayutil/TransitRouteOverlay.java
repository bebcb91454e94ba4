package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.TransitRouteLine;

import java.util.List;

/**
 * Stand-in for the public transport route overlay of Baidu's map samples (outside code, not served by any
 * registry): markers along the route.
 */
public class TransitRouteOverlay extends OverlayManager {

    private TransitRouteLine route;

    public TransitRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setData(TransitRouteLine route) {
        this.route = route;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        return routeMarkers(route);
    }
}
