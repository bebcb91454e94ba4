package com.lordetor.android.activity.crm.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that is pulled down to refresh and loads its next page from a tap on its footer. Its pull
 * header is the first item, so item positions start at 1.
 */
public class XListView extends ListView implements PullList {

    /** The screen's answers to a pull and to a tap on "more". */
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final ListPull pull = new ListPull(this);

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListPull pull() {
        return pull;
    }

    public void setXListViewListener(final XListViewListener listener) {
        pull.setListener(listener::onRefresh, listener::onLoadMore);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pull.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
