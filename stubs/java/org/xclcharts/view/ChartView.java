package org.xclcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.xclcharts.renderer.XChart;

/**
 * Stand-in for the XCL-Charts library's chart view (not served by any registry): a view that
 * draws its chart at its own size.
 */
public abstract class ChartView extends View {

    public ChartView(Context context) {
        super(context);
    }

    public abstract XChart<?> getChart();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getChart().setChartRange(getWidth(), getHeight());
        getChart().render(canvas);
    }
}
