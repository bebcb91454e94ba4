package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.xclcharts.renderer.XChart;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XCL-Charts library's bar chart (not served by any registry): per category a bar
 * for each series, its height to scale, with the category below and the value above; as a line
 * chart it joins each series' values by lines instead.
 */
public class BarChart extends XChart<BarData> {

    private List<String> categories = new ArrayList<String>();
    private final boolean lines;

    public BarChart() {
        this(false);
    }

    protected BarChart(boolean lines) {
        this.lines = lines;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<String> getCategories() {
        return categories;
    }

    @Override
    protected void drawPlot(Canvas canvas, RectF plot) {
        List<Double> all = new ArrayList<Double>();
        for (BarData series : dataSource) {
            all.addAll(series.getDataSet());
        }
        double max = max(all);
        paint.setColor(Color.GRAY);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        float slot = plot.width() / Math.max(1, categories.size());
        float bar = slot * 0.7f / Math.max(1, dataSource.size());
        for (int c = 0; c < categories.size(); c++) {
            float x = plot.left + c * slot;
            paint.setColor(Color.DKGRAY);
            canvas.drawText(categories.get(c), x + 2, plot.bottom + paint.getTextSize() + 4, paint);
            for (int s = 0; s < dataSource.size(); s++) {
                List<Double> values = dataSource.get(s).getDataSet();
                if (c >= values.size()) {
                    continue;
                }
                float top = plot.bottom - (float) (values.get(c) / max * plot.height());
                paint.setColor(dataSource.get(s).getColor());
                if (lines) {
                    float cx = x + slot / 2;
                    canvas.drawCircle(cx, top, 4, paint);
                    if (c > 0 && c - 1 < values.size()) {
                        float previous = plot.bottom - (float) (values.get(c - 1) / max * plot.height());
                        canvas.drawLine(cx - slot, previous, cx, top, paint);
                    }
                } else {
                    canvas.drawRect(x + slot * 0.15f + s * bar, top, x + slot * 0.15f + (s + 1) * bar, plot.bottom, paint);
                }
                paint.setColor(Color.DKGRAY);
                canvas.drawText(format(values.get(c)), x + slot * 0.15f + s * bar, top - 4, paint);
            }
        }
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
