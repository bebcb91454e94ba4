package org.xclcharts.chart;

/**
 * Stand-in for the XCL-Charts library's pie slice (not served by any registry): a key, the label
 * drawn beside it, its value and its colour.
 */
public class PieData {

    private final String key;
    private final String label;
    private final double percentage;
    private final int sliceColor;

    public PieData(String key, String label, double percentage, int sliceColor) {
        this.key = key;
        this.label = label;
        this.percentage = percentage;
        this.sliceColor = sliceColor;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public double getPercentage() {
        return percentage;
    }

    public int getSliceColor() {
        return sliceColor;
    }
}
