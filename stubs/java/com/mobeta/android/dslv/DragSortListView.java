package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for DragSortListView (a list whose rows are reordered by dragging), which no registry
 * serves. A row held for a long press and then moved is dragged: let go over another row, it is
 * dropped there (DropListener); let go beside the list, it is removed (RemoveListener).
 */
public class DragSortListView extends ListView {

    /** A row was dragged from one position to another. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** A row was dragged off the list. */
    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled;
    private int dragFrom = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        this.removeListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return startsDrag(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!startsDrag(event) && dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            int from = dragFrom;
            int to = pointToPosition((int) event.getX(), (int) event.getY());
            if (event.getX() < 0 || event.getX() > getWidth()) {
                if (removeListener != null) {
                    removeListener.remove(from);
                }
            } else if (dropListener != null) {
                dropListener.drop(from, to != INVALID_POSITION ? to : event.getY() < 0 ? 0 : getCount() - 1);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragFrom = INVALID_POSITION;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return true;
    }

    /** A move after a long press on a row starts dragging that row. */
    private boolean startsDrag(MotionEvent event) {
        if (dragEnabled && dragFrom == INVALID_POSITION && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
            dragFrom = pointToPosition((int) event.getX(), (int) event.getY());
        }
        return dragFrom != INVALID_POSITION;
    }
}
