package com.lordetor.android.activity.crm.listview;

/**
 * What the screens call on a list that pulls to refresh and loads more (XListView,
 * XExpandableListView); the work is its ListPull's.
 */
public interface PullList {

    ListPull pull();

    default void setPullRefreshEnable(boolean enable) {
        pull().setRefreshEnabled(enable);
    }

    default void setPullLoadEnable(boolean enable) {
        pull().setLoadEnabled(enable);
    }

    default void stopRefresh() {
        pull().stopRefresh();
    }

    default void stopLoadMore() {
        pull().stopLoadMore();
    }

    default void setRefreshTime(String time) {
        pull().setRefreshTime(time);
    }

    /** The last page has come: the footer says so and no longer loads. */
    default void showNoMoreData() {
        pull().setMore(false);
    }

    default void enableLoadMore() {
        pull().setMore(true);
    }

    /** A page of rows has come: pulling and loading stop, and "more" stays while pages come full. */
    default void pageLoaded(int rows, int pageSize) {
        stopRefresh();
        stopLoadMore();
        if (rows < pageSize) {
            showNoMoreData();
        } else {
            enableLoadMore();
        }
    }
}
