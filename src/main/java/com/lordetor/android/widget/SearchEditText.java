package com.lordetor.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * A search box with suggestions; a tap on its icon at the right end (with all-drawable response
 * also at the left end, or anywhere when always-click is on) reaches the drawable click listener.
 */
public class SearchEditText extends AutoCompleteTextView {

    /** Told of a tap on the search box's icon. */
    public interface DrawableClickListener {
        void onClick(SearchEditText view);
    }

    private DrawableClickListener drawableClickListener;
    private boolean allDrawableTouchedResponse = true;
    private boolean alwaysClick;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    public void setAllDrawableTouchedResponse(boolean response) {
        allDrawableTouchedResponse = response;
    }

    public void setAlwaysClick(boolean alwaysClick) {
        this.alwaysClick = alwaysClick;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null && (alwaysClick || onDrawable(event))) {
            drawableClickListener.onClick(this);
        }
        return super.onTouchEvent(event);
    }

    private boolean onDrawable(MotionEvent event) {
        Drawable[] drawables = getCompoundDrawables();
        return drawables[2] != null && event.getX() > getWidth() - getTotalPaddingRight()
                || allDrawableTouchedResponse && drawables[0] != null && event.getX() < getTotalPaddingLeft();
    }
}
