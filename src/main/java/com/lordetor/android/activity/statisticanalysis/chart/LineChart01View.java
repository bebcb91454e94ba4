package com.lordetor.android.activity.statisticanalysis.chart;

import android.content.Context;

import org.xclcharts.chart.LineChart;
import org.xclcharts.renderer.XChart;
import org.xclcharts.view.ChartView;

/**
 * A line chart of an analysis: from the server's answer, as the bar chart reads it, the values
 * joined in the order of their names.
 */
public class LineChart01View extends ChartView {

    private final LineChart chart = new LineChart();

    public LineChart01View(Context context, String response, String analysisName, String title) {
        super(context);
        BarChart01View.fill(chart, response, title);
    }

    @Override
    public XChart getChart() {
        return chart;
    }
}
