package org.xclcharts.chart;

/**
 * Stand-in for the XCL-Charts library's line chart (not served by any registry): each series'
 * values joined by lines over the categories.
 */
public class LineChart extends BarChart {

    public LineChart() {
        super(true);
    }
}
