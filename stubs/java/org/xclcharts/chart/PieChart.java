package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.xclcharts.renderer.XChart;

/**
 * Stand-in for the XCL-Charts library's pie chart (not served by any registry): a slice per value
 * in its share of the total, each key and label listed beside the pie in the slice's colour.
 */
public class PieChart extends XChart<PieData> {

    @Override
    protected void drawPlot(Canvas canvas, RectF plot) {
        double total = 0;
        for (PieData slice : dataSource) {
            total += slice.getPercentage();
        }
        float size = Math.min(plot.width() / 2, plot.height());
        RectF pie = new RectF(plot.left, plot.top, plot.left + size, plot.top + size);
        float start = -90;
        float line = paint.getTextSize() + 6;
        for (int i = 0; i < dataSource.size(); i++) {
            PieData slice = dataSource.get(i);
            float sweep = total <= 0 ? 0 : (float) (slice.getPercentage() / total * 360);
            paint.setColor(slice.getSliceColor());
            canvas.drawArc(pie, start, sweep, true, paint);
            start += sweep;
            canvas.drawRect(pie.right + 10, plot.top + i * line, pie.right + 10 + line / 2, plot.top + i * line + line / 2, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(slice.getKey() + " " + slice.getLabel().replace('\n', ' '), pie.right + 16 + line / 2,
                    plot.top + i * line + line / 2, paint);
        }
    }
}
