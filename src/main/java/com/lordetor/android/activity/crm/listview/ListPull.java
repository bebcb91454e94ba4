package com.lordetor.android.activity.crm.listview;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.utils.DensityUtils;

/**
 * The pull-to-refresh header and the load-more footer of a list: pulled down from its top and let
 * go far enough, the list asks for a refresh; a tap on the footer asks for the next page.
 */
public class ListPull {

    private final ListView list;
    private final TextView header;
    private final TextView footer;
    private final int threshold;
    private Runnable refresh;
    private Runnable loadMore;
    private boolean refreshEnabled;
    private boolean loadEnabled;
    private boolean refreshing;
    private boolean loading;
    private boolean more = true;
    private float lastY = -1;
    private String refreshTime = "";

    ListPull(ListView list) {
        this.list = list;
        threshold = DensityUtils.dipToPx(list.getContext(), 60);
        header = new TextView(list.getContext());
        header.setGravity(Gravity.CENTER);
        footer = new TextView(list.getContext());
        footer.setGravity(Gravity.CENTER);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadEnabled && more && !loading && loadMore != null) {
                    loading = true;
                    showFooter();
                    loadMore.run();
                }
            }
        });
        list.addHeaderView(header, null, false);
        list.addFooterView(footer, null, false);
        showHeader(0);
        showFooter();
    }

    void setListener(Runnable refresh, Runnable loadMore) {
        this.refresh = refresh;
        this.loadMore = loadMore;
    }

    void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    void setLoadEnabled(boolean enabled) {
        loadEnabled = enabled;
        showFooter();
    }

    void stopRefresh() {
        refreshing = false;
        showHeader(0);
    }

    void stopLoadMore() {
        loading = false;
        showFooter();
    }

    void setRefreshTime(String time) {
        refreshTime = time;
        showHeader(header.getLayoutParams().height);
    }

    void setMore(boolean more) {
        this.more = more;
        showFooter();
    }

    /** Follows a pull down from the list's top: let go far enough down, it asks for a refresh. */
    void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || lastY == -1) {
            lastY = event.getRawY();
        }
        int height = header.getLayoutParams().height;
        if (action == MotionEvent.ACTION_MOVE) {
            float dy = event.getRawY() - lastY;
            lastY = event.getRawY();
            if (refreshEnabled && !refreshing && list.getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
                showHeader(Math.max(0, (int) (height + dy / 2)));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastY = -1;
            if (!refreshing) {
                refreshing = action == MotionEvent.ACTION_UP && height >= threshold;
                showHeader(refreshing ? threshold : 0);
                if (refreshing && refresh != null) {
                    refresh.run();
                }
            }
        }
    }

    private void showHeader(int height) {
        int state = refreshing ? R.string.xlistview_refreshing
                : height >= threshold ? R.string.xlistview_release : R.string.xlistview_pull;
        header.setText(list.getContext().getString(state) + "\n"
                + list.getContext().getString(R.string.xlistview_last_time, refreshTime));
        setHeight(header, height);
    }

    private void showFooter() {
        footer.setText(loading ? R.string.xlistview_loading : more ? R.string.xlistview_more : R.string.xlistview_no_more);
        int height = loadEnabled ? DensityUtils.dipToPx(list.getContext(), 48) : 0;
        setHeight(footer, height);
    }

    /** Keeps the list's own layout params once it has given them, so that it never recycles the header or footer as a row. */
    private static void setHeight(View view, int height) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }
    }
}
