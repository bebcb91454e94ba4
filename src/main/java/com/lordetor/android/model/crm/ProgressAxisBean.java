package com.lordetor.android.model.crm;

import java.util.List;

/**
 * A record's progress axis (mobileProgressAxis/getProgressAxis): its points in order, each
 * reached on the date given, or not yet.
 */
public class ProgressAxisBean {

    private List<Point> points;

    public List<Point> getPoints() {
        return points;
    }

    /** One point of the axis. */
    public static class Point {

        private String pointName;
        private String reachedOn;
        private boolean reached;

        public String getPointName() {
            return pointName;
        }

        public String getReachedOn() {
            return reachedOn;
        }

        public boolean isReached() {
            return reached;
        }
    }
}
