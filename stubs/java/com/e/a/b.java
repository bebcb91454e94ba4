package com.e.a;

import android.content.Context;

/**
 * Stand-in for the analytics SDK under the name the code calls it by (not served by any
 * registry): it records nothing.
 */
public class b {

    public enum a_2 {
        E_UM_NORMAL
    }

    public static void a(Context context, a_2 scenarioType) {
    }

    public static void a(boolean enabled) {
    }
}
