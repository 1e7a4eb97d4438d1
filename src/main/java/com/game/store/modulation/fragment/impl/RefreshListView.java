/*
 * Adds two things to a ListView: a pull-down gesture that shows a header and calls a refresh
 * listener, and a footer that asks for the next page when it scrolls into view. Touch events drive
 * the pull through downY and refreshing, and scroll events drive load-more through loadMoreState.
 * Any adapter data change or load-state change ends a refresh. The list takes its own scroll
 * callbacks and passes them on to an optional intercept listener.
 */
package com.game.store.modulation.fragment.impl;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.game.store.R;

/**
 * A ListView with pull-to-refresh (drag down at the top) and load-more (scroll to the last row),
 * each switched on separately. The footer shows the load-more state: 1 more to load, 2 failed (tap
 * to retry), 3 no more.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadNextPageListener {
        void onLoadNextPage();
    }

    public interface OnInterceptScrollListener {
        void onScrollStateChanged(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static final int LOAD_MORE = 1;
    public static final int LOAD_FAILED = 2;
    public static final int LOAD_END = 3;

    private final TextView header;
    private final TextView footer;
    /**
     * Pull threshold in pixels: 60dp times the screen density, e.g. 120 px at density 2.0.
     */
    private final int pullDistance;
    private boolean pullRefreshEnabled;
    private boolean pullLoadEnabled;
    private boolean refreshing;
    private int loadMoreState = LOAD_MORE;
    /**
     * Touch-down y while a pull may start; -1 means no pull is tracked.
     */
    private float downY = -1;
    private OnRefreshListener refreshListener;
    private OnLoadNextPageListener loadNextPageListener;
    private OnInterceptScrollListener interceptScrollListener;

    /**
     * Registered on each adapter that is set, so any notifyDataSetChanged hides the header and
     * ends the refresh.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            stopRefresh();
        }
    };

    public RefreshListView(Context context) {
        super(context);
        pullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        addHeaderView(header, null, false);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setVisibility(GONE);
        // A tap retries only in LOAD_FAILED; the state goes back to LOAD_MORE first, so the footer
        // shows the loading text and scroll-based loading works again.
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadMoreState == LOAD_FAILED && loadNextPageListener != null) {
                    setLoadMoreState(LOAD_MORE);
                    loadNextPageListener.onLoadNextPage();
                }
            }
        });
        addFooterView(footer, null, false);
        // Takes its own scroll events; a caller's listener goes through
        // setOnInterceptScrollListener, since replacing this one would stop load-more.
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        footer.setVisibility(enable ? VISIBLE : GONE);
        // Re-applies the current state to update the footer text; this also ends any running
        // refresh.
        setLoadMoreState(loadMoreState);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadNextPageListener(OnLoadNextPageListener listener) {
        loadNextPageListener = listener;
    }

    public void setOnInterceptScrollListener(OnInterceptScrollListener listener) {
        interceptScrollListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void stopRefresh() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    public void setLoadMoreState(int state) {
        loadMoreState = state;
        // Any load outcome also ends a pull refresh.
        stopRefresh();
        footer.setText(state == LOAD_END ? R.string.Ending : state == LOAD_FAILED ? R.string.RetryMessge : R.string.Downloading);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pullRefreshEnabled && !refreshing) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull is tracked only if the first row, the header, is on screen at
                    // touch-down.
                    downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downY >= 0 && ev.getY() - downY > pullDistance) {
                        header.setText("Release to refresh");
                        header.setVisibility(VISIBLE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Example: down at y 100 with a 120 px threshold, then up at y 230, is a 130
                    // px pull and starts a refresh; the header stays until stopRefresh.
                    if (downY >= 0 && ev.getY() - downY > pullDistance && refreshListener != null) {
                        refreshing = true;
                        header.setText("Refreshing…");
                        header.setVisibility(VISIBLE);
                        refreshListener.onRefresh();
                    } else {
                        header.setVisibility(GONE);
                    }
                    downY = -1;
                    break;
                default:
                    break;
            }
        }
        // Always passed on, so the list scrolls normally during a pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (interceptScrollListener != null) {
            interceptScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (interceptScrollListener != null) {
            interceptScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // The footer row is on screen: ask for the next page unless the end or a failure shows.
        if (pullLoadEnabled && loadMoreState == LOAD_MORE && loadNextPageListener != null
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // totalItemCount includes the header and footer: with 10 rows the total is 12, and 7
            // visible rows starting at 5 give 5 + 7 = 12, which triggers a load. This runs on
            // every scroll event while these conditions hold, so the listener must ignore calls
            // while a page is loading.
            loadNextPageListener.onLoadNextPage();
        }
    }
}
