package org.xclcharts.chart;

/**
 * Stand-in for the XCL-Charts library's funnel stage (not served by any registry): a label, its
 * value and its colour.
 */
public class FunnelData {

    private final String label;
    private final double value;
    private final int color;

    public FunnelData(String label, double value, int color) {
        this.label = label;
        this.value = value;
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public double getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }
}
