package com.lordetor.android.activity.statisticanalysis.chart;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.reflect.TypeToken;
import com.lordetor.android.utils.JsonUtils;

import org.xclcharts.chart.BarChart;
import org.xclcharts.chart.BarData;
import org.xclcharts.renderer.XChart;
import org.xclcharts.view.ChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A bar chart of an analysis: from the server's answer ("result": a name and a value a row,
 * "sName": what the values are), one bar a name.
 */
public class BarChart01View extends ChartView {

    private final BarChart chart = new BarChart();

    public BarChart01View(Context context, String response, String analysisName, String title) {
        super(context);
        fill(chart, response, title);
    }

    @Override
    public XChart getChart() {
        return chart;
    }

    /** Puts the answer's rows on the chart: their names as categories, their values as one series. */
    static void fill(BarChart chart, String response, String title) {
        List<HashMap<String, Object>> rows = JsonUtils.fromJson(JsonUtils.getValue(response, "result"),
                new TypeToken<ArrayList<HashMap<String, Object>>>() {
                });
        List<String> names = new ArrayList<String>();
        List<Double> values = new ArrayList<Double>();
        for (HashMap<String, Object> row : rows) {
            names.add(String.valueOf(row.get("name")));
            values.add(((Number) row.get("value")).doubleValue());
        }
        List<BarData> series = new ArrayList<BarData>();
        series.add(new BarData(JsonUtils.getValue(response, "sName"), values, Color.rgb(69, 181, 248)));
        chart.setTitle(title);
        chart.setCategories(names);
        chart.setDataSource(series);
    }
}
