package com.lordetor.android.activity.crm.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * An expandable list that is pulled down to refresh and loads its next page of groups from a tap
 * on its footer.
 */
public class XExpandableListView extends ExpandableListView implements PullList {

    /** The screen's answers to a pull and to a tap on "more". */
    public interface ExpandableListPullListener {
        void onGroupRefresh();

        void onGroupLoadMore();
    }

    private final ListPull pull = new ListPull(this);

    public XExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListPull pull() {
        return pull;
    }

    public void setXListViewListener(final ExpandableListPullListener listener) {
        pull.setListener(listener::onGroupRefresh, listener::onGroupLoadMore);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pull.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
