package com.alverel.widget;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Holds a SwipeRefreshLayout and its refresh listener, and starts a refresh from code as a swipe
 * would: the spinner shows and the listener is called.
 */
public class SwipeRefreshLayoutControl {
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * Also installed on the layout, so user swipes call it. Set the layout first.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        onRefreshListener = listener;
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void triggerRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        onRefreshListener.onRefresh();
    }

    /**
     * The same as triggerRefresh, posted to the layout, so it runs once the view is attached.
     */
    public void triggerRefreshDelayed() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                triggerRefresh();
            }
        });
    }
}
