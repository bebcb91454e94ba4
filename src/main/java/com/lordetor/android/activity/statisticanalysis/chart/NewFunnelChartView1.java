package com.lordetor.android.activity.statisticanalysis.chart;

import android.content.Context;
import android.graphics.Color;

import org.xclcharts.chart.FunnelChart;
import org.xclcharts.chart.FunnelData;
import org.xclcharts.renderer.XChart;
import org.xclcharts.view.ChartView;

import java.util.ArrayList;
import java.util.List;

/**
 * A funnel chart of an analysis: a stage a name, as wide as its value, in the colour given.
 */
public class NewFunnelChartView1 extends ChartView {

    private final FunnelChart chart = new FunnelChart();

    public NewFunnelChartView1(Context context) {
        super(context);
    }

    /** Names, values and colours ("#RRGGBB") by stage; the sum of the values. */
    public void setData(ArrayList<String> names, ArrayList<Double> values, double sum, ArrayList<String> colors) {
        List<FunnelData> stages = new ArrayList<FunnelData>();
        for (int i = 0; i < names.size(); i++) {
            stages.add(new FunnelData(names.get(i), values.get(i), Color.parseColor(colors.get(i))));
        }
        chart.setDataSource(stages);
    }

    public void render() {
        invalidate();
    }

    @Override
    public XChart getChart() {
        return chart;
    }
}
