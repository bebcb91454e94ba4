package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu geocoder (map servers, not served by any registry). It knows the places
 * held in the app's "map_places" preferences (an address, then its "latitude,longitude") and the
 * device's position in the "location_setting" preferences. An address is found when it names a
 * known place or a known place names it; a point gets the address of the nearest known place
 * within 500 m, or else its coordinates as text. The answer comes on the main thread.
 */
public class GeoCoder {

    private static final double NEAR = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        final GeoCodeResult result = new GeoCodeResult();
        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        for (Map.Entry<String, LatLng> place : places().entrySet()) {
            if (option.address != null && !option.address.isEmpty()
                    && (option.address.contains(place.getKey()) || place.getKey().contains(option.address))) {
                result.error = SearchResult.ERRORNO.NO_ERROR;
                result.address = place.getKey();
                result.location = place.getValue();
                break;
            }
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.location = option.location;
        result.address = String.format("北纬%.5f，东经%.5f", option.location.latitude, option.location.longitude);
        double nearest = NEAR;
        for (Map.Entry<String, LatLng> place : places().entrySet()) {
            double distance = DistanceUtil.getDistance(option.location, place.getValue());
            if (distance <= nearest) {
                nearest = distance;
                result.address = place.getKey();
            }
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }

    private static Map<String, LatLng> places() {
        Map<String, LatLng> places = new LinkedHashMap<String, LatLng>();
        Context context = SDKInitializer.getContext();
        if (context == null) {
            return places;
        }
        for (Map.Entry<String, ?> place : context.getSharedPreferences("map_places", Context.MODE_PRIVATE).getAll().entrySet()) {
            String[] latLng = String.valueOf(place.getValue()).split(",");
            places.put(place.getKey(), new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        }
        SharedPreferences device = context.getSharedPreferences("location_setting", Context.MODE_PRIVATE);
        if (device.contains("latitude") && !device.getString("address", "").isEmpty()) {
            places.put(device.getString("address", ""), new LatLng(Double.parseDouble(device.getString("latitude", "0")),
                    Double.parseDouble(device.getString("longitude", "0"))));
        }
        return places;
    }
}
