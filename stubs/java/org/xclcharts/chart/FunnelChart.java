package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.xclcharts.renderer.XChart;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XCL-Charts library's funnel chart (not served by any registry): the stages one
 * below the other, each a centred band as wide as its share of the largest value, labelled.
 */
public class FunnelChart extends XChart<FunnelData> {

    @Override
    protected void drawPlot(Canvas canvas, RectF plot) {
        List<Double> values = new ArrayList<Double>();
        for (FunnelData stage : dataSource) {
            values.add(stage.getValue());
        }
        double max = max(values);
        float band = plot.height() / Math.max(1, dataSource.size());
        for (int i = 0; i < dataSource.size(); i++) {
            FunnelData stage = dataSource.get(i);
            float half = (float) (stage.getValue() / max * plot.width() / 2);
            float top = plot.top + i * band;
            paint.setColor(stage.getColor());
            canvas.drawRect(plot.centerX() - half, top, plot.centerX() + half, top + band - 4, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(stage.getLabel(), plot.left, top + band / 2, paint);
        }
    }
}
