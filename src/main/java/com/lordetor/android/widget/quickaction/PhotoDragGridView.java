package com.lordetor.android.widget.quickaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid of photos whose order can be changed: press an item long, then drag it over another
 * place; each step of the move is reported to the change listener, which reorders the data.
 */
public class PhotoDragGridView extends GridView {

    /** Told that the item at from moves to to. */
    public interface OnChangeListener {
        void onChange(int from, int to);
    }

    private boolean allowDrag;
    private OnChangeListener onChangeListener;
    private int dragPosition = INVALID_POSITION;

    public PhotoDragGridView(Context context) {
        this(context, null);
    }

    public PhotoDragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!allowDrag) {
                    return false;
                }
                dragPosition = position;
                return true;
            }
        });
    }

    public void setIsAllowDrag(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int to = pointToPosition((int) event.getX(), (int) event.getY());
            if (to != INVALID_POSITION && to != dragPosition && onChangeListener != null) {
                onChangeListener.onChange(dragPosition, to);
                dragPosition = to;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragPosition = INVALID_POSITION;
        }
        return true;
    }
}
