package com.lordetor.android.widget.multimedia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of points on which the user draws an unlock gesture. In MODE_SET the drawn gesture
 * is stored; in MODE_VERIFY it is compared with the stored one. The result goes to the
 * GestureCallBack: RESULT_OK, RESULT_TOO_SHORT or RESULT_WRONG.
 */
public class GestureView extends View {

    public static final int MODE_SET = 101;
    public static final int MODE_VERIFY = 102;
    public static final int RESULT_OK = 100;
    public static final int RESULT_TOO_SHORT = 200;
    public static final int RESULT_WRONG = 201;

    public interface GestureCallBack {
        void onGestureResult(int requestCode, List<GesturePoint> gestures, String path, boolean polyline);
    }

    public static class GesturePoint {
        public final int index;
        float x;
        float y;

        GesturePoint(int index) {
            this.index = index;
        }
    }

    private final List<GesturePoint> points = new ArrayList<GesturePoint>();
    private final List<GesturePoint> chosen = new ArrayList<GesturePoint>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureCallBack callBack;
    private int mode = MODE_VERIFY;
    private int minPointNums = 4;
    private float radius;

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 9; i++) {
            points.add(new GesturePoint(i));
        }
        paint.setStrokeWidth(8);
    }

    public void setGestureCallBack(GestureCallBack callBack) {
        this.callBack = callBack;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMinPointNums(int minPointNums) {
        this.minPointNums = minPointNums;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cell = Math.min(w, h) / 3f;
        radius = cell / 4;
        for (GesturePoint point : points) {
            point.x = (w - 3 * cell) / 2 + (point.index % 3 + 0.5f) * cell;
            point.y = (h - 3 * cell) / 2 + (point.index / 3 + 0.5f) * cell;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (GesturePoint point : points) {
            if (!chosen.contains(point) && Math.hypot(event.getX() - point.x, event.getY() - point.y) < radius) {
                chosen.add(point);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finishGesture();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen.clear();
        }
        invalidate();
        return true;
    }

    private void finishGesture() {
        StringBuilder path = new StringBuilder();
        for (GesturePoint point : chosen) {
            path.append(point.index);
        }
        SharedPreferences prefs = getContext().getSharedPreferences("OPEN_GESTRUE", Context.MODE_PRIVATE);
        int result;
        if (chosen.size() < minPointNums) {
            result = RESULT_TOO_SHORT;
        } else if (mode == MODE_SET) {
            prefs.edit().putString("GesturePath", path.toString()).commit();
            result = RESULT_OK;
        } else {
            result = path.toString().equals(prefs.getString("GesturePath", null)) ? RESULT_OK : RESULT_WRONG;
        }
        List<GesturePoint> gestures = new ArrayList<GesturePoint>(chosen);
        chosen.clear();
        if (callBack != null) {
            callBack.onGestureResult(result, gestures, path.toString(), gestures.size() > 1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.rgb(0x3F, 0x8F, 0xD2));
        for (int i = 1; i < chosen.size(); i++) {
            canvas.drawLine(chosen.get(i - 1).x, chosen.get(i - 1).y, chosen.get(i).x, chosen.get(i).y, paint);
        }
        for (GesturePoint point : points) {
            paint.setColor(chosen.contains(point) ? Color.rgb(0x3F, 0x8F, 0xD2) : Color.GRAY);
            canvas.drawCircle(point.x, point.y, radius / 2, paint);
        }
    }
}
