package com.baidu.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.trace.model.OnTraceListener;

/**
 * Stand-in for the Baidu track service client (a device's position uploads and their servers, not
 * served by any registry). It records what it is told: whether the track is started, whether
 * positions are gathered, for whom and at which intervals. Each request succeeds (status 0); the
 * answer comes on the main thread.
 */
public class LBSTraceClient {

    private static Trace tracing;
    private static boolean gathering;
    private static int gatherInterval;
    private static int packInterval;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LBSTraceClient(Context context) {
    }

    public void setInterval(int gatherInterval, int packInterval) {
        LBSTraceClient.gatherInterval = gatherInterval;
        LBSTraceClient.packInterval = packInterval;
    }

    public void startTrace(Trace trace, final OnTraceListener listener) {
        tracing = trace;
        handler.post(() -> listener.onStartTraceCallback(0, "成功"));
    }

    public void stopTrace(Trace trace, final OnTraceListener listener) {
        tracing = null;
        gathering = false;
        handler.post(() -> listener.onStopTraceCallback(0, "成功"));
    }

    public void startGather(final OnTraceListener listener) {
        gathering = true;
        handler.post(() -> listener.onStartGatherCallback(0, "成功"));
    }

    public void stopGather(final OnTraceListener listener) {
        gathering = false;
        handler.post(() -> listener.onStopGatherCallback(0, "成功"));
    }

    /** The track being recorded, or null. */
    public static Trace getTracing() {
        return tracing;
    }

    public static boolean isGathering() {
        return gathering;
    }
}
