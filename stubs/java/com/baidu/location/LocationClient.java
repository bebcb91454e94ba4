package com.baidu.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location client (a device and its servers, not served by any registry).
 * It reports the position held in the "location_setting" preferences (latitude, longitude, city,
 * address) on the main thread: once on start, then every scan span (at least 1000 ms) until
 * stopped. With no position set it reports nothing.
 */
public class LocationClient {

    private final SharedPreferences setting;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started || !setting.contains("latitude")) {
                return;
            }
            BDLocation location = new BDLocation(Double.parseDouble(setting.getString("latitude", "0")),
                    Double.parseDouble(setting.getString("longitude", "0")),
                    setting.getString("city", ""), setting.getString("address", ""));
            for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        setting = context.getSharedPreferences("location_setting", Context.MODE_PRIVATE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        handler.post(report);
    }

    /** Asks for one more report now. */
    public void requestLocation() {
        if (started) {
            handler.post(report);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
