package com.lordetor.android.activity.statisticanalysis.chart;

import android.content.Context;

import org.xclcharts.chart.PieChart;
import org.xclcharts.chart.PieData;
import org.xclcharts.renderer.XChart;
import org.xclcharts.view.ChartView;

import java.util.ArrayList;

/**
 * A pie chart of an analysis: the slices given, each its share of the total.
 */
public class PieChart01View extends ChartView {

    private final PieChart chart = new PieChart();

    public PieChart01View(Context context, int style, ArrayList<PieData> slices, String analysisName, String title, double total) {
        super(context);
        chart.setTitle(title);
        chart.setDataSource(slices);
    }

    @Override
    public XChart getChart() {
        return chart;
    }
}
