package com.lordetor.android.activity.crm.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lordetor.android.utils.DensityUtils;

/**
 * The A–Z letter bar beside a list ("#" for names that start with a digit). The letter under the
 * finger is highlighted, shown large in the given text view and handed to the listener.
 */
public class SideBar extends View {

    /** Told each time the finger comes onto another letter. */
    public interface LetterChangeListener {
        void onTouchingLetterChanged(String letter);
    }

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int chosen = -1;
    private TextView textView;
    private LetterChangeListener listener;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(LetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getHeight() / (float) LETTERS.length();
        paint.setTextSize(Math.min(cell * 0.8f, DensityUtils.dipToPx(getContext(), 12)));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length(); i++) {
            paint.setColor(i == chosen ? Color.parseColor("#FF3F8FD2") : Color.parseColor("#FF555555"));
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            setBackgroundColor(Color.TRANSPARENT);
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
        } else {
            int index = Math.max(0, Math.min(LETTERS.length() - 1, (int) (event.getY() / getHeight() * LETTERS.length())));
            setBackgroundColor(Color.parseColor("#22000000"));
            if (index != chosen) {
                chosen = index;
                String letter = LETTERS.substring(index, index + 1);
                if (textView != null) {
                    textView.setText(letter);
                    textView.setVisibility(View.VISIBLE);
                }
                if (listener != null) {
                    listener.onTouchingLetterChanged(letter);
                }
            }
        }
        invalidate();
        return true;
    }
}
