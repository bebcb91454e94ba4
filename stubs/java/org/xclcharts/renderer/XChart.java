package org.xclcharts.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XCL-Charts library's chart base (not served by any registry): a titled area of
 * the given size showing its data; each chart kind draws its plot below the title, plainly.
 */
public abstract class XChart<T> {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected List<T> dataSource = new ArrayList<T>();
    private String title = "";
    private float width;
    private float height;

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getTitle() {
        return title;
    }

    public void setDataSource(List<T> dataSource) {
        this.dataSource = dataSource;
    }

    public List<T> getDataSource() {
        return dataSource;
    }

    public void setChartRange(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void render(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(Math.max(12, height / 24));
        canvas.drawText(title, 10, paint.getTextSize() + 10, paint);
        paint.setTextSize(Math.max(10, height / 36));
        drawPlot(canvas, new RectF(40, height / 8 + 10, width - 20, height - 40));
    }

    /** The largest of the values, at least 1, for scaling. */
    protected static double max(Iterable<Double> values) {
        double max = 1;
        for (Double value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    protected abstract void drawPlot(Canvas canvas, RectF plot);
}
