package com.lordetor.android.utils;

import android.view.View;

/**
 * Ids for views made in code.
 */
public class IdUtils {

    /**
     * Hands out view ids that no other view of the app uses.
     */
    public static class IdGenerator {

        public static int nextId() {
            return View.generateViewId();
        }
    }
}
