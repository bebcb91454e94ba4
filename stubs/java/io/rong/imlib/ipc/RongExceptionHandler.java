package io.rong.imlib.ipc;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for RongCloud's crash handler (the IM service is not served by any registry): it logs
 * an uncaught exception and hands it on to the handler that was there before.
 */
public class RongExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public RongExceptionHandler(Context context) {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("RongExceptionHandler", "uncaught", error);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
