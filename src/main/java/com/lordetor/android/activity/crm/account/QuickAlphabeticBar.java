package com.lordetor.android.activity.crm.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The A–Z bar beside a list of names: touching a letter scrolls the list to the first name under
 * that letter (by pinyin) and shows the letter large in the screen's position view.
 */
public class QuickAlphabeticBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView positionView;
    private ListView listView;
    private Map<String, Integer> letterPositions = new HashMap<String, Integer>();
    private int height;

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Finds the screen's view that shows the touched letter. */
    public void init(Activity activity) {
        positionView = (TextView) activity.findViewById(R.id.select_contacts_tosend_activity_fast_position);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setHight(int height) {
        this.height = height;
    }

    /** The list position of the first name under each letter. */
    public void setLetterPositions(Map<String, Integer> letterPositions) {
        this.letterPositions = letterPositions;
    }

    private float cellHeight() {
        return (float) (height > 0 ? height : getHeight()) / LETTERS.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellHeight();
        paint.setTextSize(cell * 0.7f);
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (positionView != null) {
                positionView.setVisibility(View.GONE);
            }
            return true;
        }
        int index = Math.max(0, Math.min(LETTERS.length - 1, (int) (event.getY() / cellHeight())));
        String letter = LETTERS[index];
        if (positionView != null) {
            positionView.setText(letter);
            positionView.setVisibility(View.VISIBLE);
        }
        Integer position = letterPositions.get(letter);
        if (position != null) {
            listView.setSelection(position + listView.getHeaderViewsCount());
        }
        return true;
    }
}
