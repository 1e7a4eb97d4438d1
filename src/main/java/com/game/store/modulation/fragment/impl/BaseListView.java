/*
 * Shows a RefreshListView that loads paged JSON from a URL. load resets the state and forces a
 * first-page request; the pull-to-refresh and next-page listeners ask for refresh and load-more
 * requests, and requestPage lets only one request run at a time. Each response, and a 6-second
 * timeout, goes to a WeakHandler, which calls handleResponse or handleTimeout on its own thread.
 * handleResponse lets the ResponseParser judge and parse the reply, merges the items by request
 * type and sets the list's load-more state; a response, a timeout or load clears the loading flag.
 * setResponseParser must be called before load.
 */
package com.game.store.modulation.fragment.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qihoo.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BaseListView extends LinearLayout implements View.OnClickListener,
        RefreshListView.OnInterceptScrollListener {
    private static final String TAG = "BaseListView";
    private static final boolean DEBUG_ENABLED = LogUtils.isEnable();

    private static final int FIRST_PAGE = 1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_EMPTY = 4;

    protected Activity activity;
    protected RefreshListView listView;
    /**
     * Updated by onScrollStateChanged so subclasses can read the current scroll state.
     */
    protected int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Next page number to ask for, sent as "&page=N". load resets it to 1, each page that yields
     * items raises it by one, and a load-more that reaches the end of data resets it to 1.
     */
    private int page = 1;
    private String url;
    private PageRequest request;
    /**
     * Set by compareAndSet in requestPage and cleared by handleResponse, handleTimeout and load;
     * while it is true, further requests are ignored.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * The handler holds the view only through a WeakReference, so a pending delayed message does
     * not keep the view reachable.
     */
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * Accumulated items of all pages; mergeList adds to it in place and the result goes to
     * parser.onItemsUpdated.
     */
    private List items = new ArrayList();
    private ResponseParser parser;

    public BaseListView(Context context) {
        super(context);
        initViews(context);
    }

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BaseListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setResponseParser(ResponseParser p) {
        this.parser = p;
    }

    /**
     * Throws if no parser is set. The running request is cancelled and loading cleared first, so
     * the forced request below passes requestPage's guard. The URL must already carry a query
     * string, since "&page=1" is appended to it.
     */
    public void load(String url, boolean refreshEnabled, boolean appendOnScroll) {
        if (parser == null) {
            throw new UnsupportedOperationException("mResponseParser is null");
        }
        listView.setPullRefreshEnable(refreshEnabled);
        listView.setPullLoadEnable(appendOnScroll);
        if (request != null) {
            request.cancel();
            request = null;
        }
        loading.set(false);
        if (items != null) items.clear();
        this.url = url;
        this.page = 1;
        updateFooter(STATE_IDLE);
        updateFooter(STATE_LOADING);
        requestPage(REQ_TYPE_FORCE);
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (request != null) {
            request.cancel();
        }
        // Dropping the activity reference on detach; the request is cancelled so no new response
        // is started.
        activity = null;
        super.onDetachedFromWindow();
    }

    private void initViews(final Context context) {
        // The view must be created with an Activity context; any other context makes every
        // constructor throw.
        if (context == null || !(context instanceof Activity)) {
            throw new UnsupportedOperationException("The context of AppSearchView is wrong");
        }
        activity = (Activity) context;

        listView = new RefreshListView(getContext());
        // Both pull gestures stay off until load enables them as asked.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (DEBUG_ENABLED) {
                    Log.d(TAG, "onRefresh");
                }
                requestPage(REQ_TYPE_REFRESH);
            }

        });

        listView.setOnLoadNextPageListener(new RefreshListView.OnLoadNextPageListener() {

            @Override
            public void onLoadNextPage() {
                if (DEBUG_ENABLED) {
                    Log.d(TAG, "onLoadNextPage");
                }
                requestPage(REQ_TYPE_LOAD_MORE);
            }
        });
        listView.setOnInterceptScrollListener(this);
        updateFooter(STATE_IDLE);
        addView(listView);
    }

    /**
     * The sign of the action carries its meaning: 0 is a forced first load, negative a pull
     * refresh, positive a load-more. handleResponse, handleTimeout and mergeList branch on the
     * sign by comparing with REQ_TYPE_FORCE.
     */
    private static final int REQ_TYPE_FORCE = 0;
    private static final int REQ_TYPE_REFRESH = -1;
    private static final int REQ_TYPE_LOAD_MORE = 1;

    private void requestPage(final int action) {
        // A call is dropped when a request is still unfinished or loading is already true; for
        // example, a pull refresh made during a load-more does nothing.
        if ((request == null || request.isFinished()) && loading.compareAndSet(false, true)) {
            // A forced load stops a pull-refresh that is still showing.
            if (action == REQ_TYPE_FORCE && listView != null && listView.isRefreshing()) {
                listView.stopRefresh();
            }

            final Message timeoutMsg = handler.obtainMessage();
            timeoutMsg.what = WeakHandler.MSG_TIMEOUT;
            timeoutMsg.arg1 = action;
            // All earlier messages, including delayed responses and old timeouts, are removed
            // before the new 6000 ms timeout tagged with this action is queued.
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(timeoutMsg, 6 * 1000);

            final long startTime = System.currentTimeMillis();
            request = PageRequest.create(url + "&page=" + page, new PageRequest.Callback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    Message msg = handler.obtainMessage();
                    msg.what = WeakHandler.MSG_RESPONSE;
                    msg.obj = response;
                    msg.arg1 = action;

                    // 刷新时至少等待600ms再回调
                    long delayTime = System.currentTimeMillis() - startTime;
                    // Only refresh (action -1) is held back: a reply after 250 ms is posted 350 ms
                    // later, so the refresh lasts at least 600 ms. First loads and load-more
                    // replies are posted at once.
                    if (action < REQ_TYPE_FORCE && delayTime < 600) {
                        handler.sendMessageDelayed(msg, 600 - delayTime);
                    } else {
                        handler.sendMessage(msg);
                    }
                }
            });
            request.start();
        }
    }

    static class WeakHandler extends Handler {
        public static final int MSG_RESPONSE = 0;
        public static final int MSG_TIMEOUT = 1;

        private final WeakReference<BaseListView> activityRef;

        public WeakHandler(BaseListView activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the view has been collected, both message kinds are dropped.
            final BaseListView activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_RESPONSE:
                        // A response cancels its timeout. If the timeout fires first it clears
                        // loading, and the late response is still handled when it arrives.
                        removeMessages(MSG_TIMEOUT);
                        activity.handleResponse(msg);
                        break;
                    case MSG_TIMEOUT:
                        activity.handleTimeout(msg);
                        break;
                }
            }
        }
    }

    protected void handleResponse(Message msg) {
        if (DEBUG_ENABLED) {
            Log.d(TAG, "handleResponse");
        }
        if (msg != null) {
            JSONObject response = (JSONObject) msg.obj;
            int msgArg1 = msg.arg1;
            if (DEBUG_ENABLED) {
                Log.d(TAG, "handleResponse action:" + msgArg1 + " response:" + response);
            }
            // For each response the parser is asked, in this order, whether data has ended, what
            // the items are, and whether the list is valid.
            boolean isEndOfData = parser.isEndOfData(response);
            List currentList = parser.parseItems(response);
            boolean isValidList = parser.isValidList(currentList);

            // First load: end of data with items appends them, marks LOAD_END and moves page on;
            // end of data with none marks LOAD_END; otherwise a valid non-empty list appends and
            // moves page on, and an empty or invalid one marks LOAD_FAILED.
            if (msgArg1 == REQ_TYPE_FORCE) {
                // 首次请求
                if (isEndOfData) {
                    if (currentList != null && currentList.size() > 0) {
                        items = mergeList(items, currentList, msgArg1);
                        parser.onItemsUpdated(items);
                        updateFooter(STATE_LOADED);
                        listView.setLoadMoreState(RefreshListView.LOAD_END);
                        page++;
                    } else {
                        listView.setLoadMoreState(RefreshListView.LOAD_END);
                        updateFooter(STATE_EMPTY);
                    }
                } else {
                    if (isValidList) {
                        // 请求成功，有数据
                        if (currentList != null && currentList.size() > 0) {
                            items = mergeList(items, currentList, msgArg1);
                            parser.onItemsUpdated(items);
                            updateFooter(STATE_LOADED);
                            page++;
                        } else {
                            listView.setLoadMoreState(RefreshListView.LOAD_FAILED);
                            updateFooter(STATE_ERROR);
                        }

                    } else {
                        // 请求出错
                        if (!isValidList) {
                            listView.setLoadMoreState(RefreshListView.LOAD_FAILED);
                            updateFooter(STATE_ERROR);
                        }
                    }
                }
            } else if (msgArg1 < REQ_TYPE_FORCE) {
                // 下拉刷新
                if (isEndOfData) {
                    // A refresh that reports end of data keeps none of its items and only marks
                    // LOAD_FAILED.
                    listView.setLoadMoreState(RefreshListView.LOAD_FAILED);
                } else {
                    if (isValidList) {
                        // 请求成功
                        if (currentList != null && currentList.size() > 0) {
                            // Refreshed items go to the front of the list, and page still
                            // advances.
                            items = mergeList(items, currentList, msgArg1);
                            parser.onItemsUpdated(items);
                            page++;
                        } else {
                            listView.setLoadMoreState(RefreshListView.LOAD_FAILED);
                        }
                    } else {
                        // 请求出错
                        if (!isValidList) {
                            listView.setLoadMoreState(RefreshListView.LOAD_FAILED);
                        }
                    }
                }
            } else if (msgArg1 > REQ_TYPE_FORCE) {
                // 上拉加载更多
                if (isEndOfData) {
                    // 没有更多数据
                    if (currentList != null && currentList.size() > 0) {
                        items = mergeList(items, currentList, msgArg1);
                        parser.onItemsUpdated(items);
                        // The last page is merged, then page returns to 1 and the list is marked
                        // LOAD_END.
                        page = 1;
                    }
                    listView.setLoadMoreState(RefreshListView.LOAD_END);
                } else {
                    if (isValidList) {
                        // 请求成功
                        if (currentList != null && currentList.size() > 0) {
                            items = mergeList(items, currentList, msgArg1);
                            parser.onItemsUpdated(items);
                            // Only a non-final load-more with items keeps the list in LOAD_MORE so
                            // the next page can be asked for.
                            listView.setLoadMoreState(RefreshListView.LOAD_MORE);
                            page++;
                        } else {
                            listView.setLoadMoreState(RefreshListView.LOAD_FAILED);
                        }
                    } else {
                        // 请求出错
                        if (!isValidList) {
                            listView.setLoadMoreState(RefreshListView.LOAD_FAILED);
                        }
                    }
                }
            }
            // Runs on every branch, so any handled response frees requestPage for the next call.
            loading.set(false);
        }
    }

    private void handleTimeout(Message msg) {
        if (DEBUG_ENABLED) {
            Log.d(TAG, "handleTimeout");
        }
        if (msg != null) {
            int arg1 = msg.arg1;
            // A timed-out first load shows the error footer and a timed-out load-more marks
            // LOAD_FAILED; a refresh timeout only clears the flag.
            if (arg1 == REQ_TYPE_FORCE) {
                updateFooter(STATE_ERROR);
            } else if (arg1 > REQ_TYPE_FORCE) {
                listView.setLoadMoreState(RefreshListView.LOAD_FAILED);
            }
            loading.set(false);
        }
    }

    private void updateFooter(int type) {
        // 此视图不显示加载状态
    }

    /**
     * Retries as a forced load using the current url and page; unlike load it keeps the items and
     * page, and it is ignored while a request is pending.
     */
    @Override
    public void onClick(View v) {
        updateFooter(STATE_LOADING);
        requestPage(REQ_TYPE_FORCE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
    }

    /**
     * Adds to listSource in place and returns it; a null addition leaves it unchanged. With source
     * [a, b] and addition [c], a refresh gives [c, a, b], while a first load or load-more gives
     * [a, b, c].
     */
    protected List mergeList(List listSource, List listAppened, int action) {
        if (listAppened == null) {
            return listSource;
        }
        if (action == REQ_TYPE_FORCE) {
            listSource.addAll(listAppened);
        } else if (action < REQ_TYPE_FORCE) {
            // 刷新， 数据放置在前面
            listSource.addAll(0, listAppened);
        } else if (action > REQ_TYPE_FORCE) {
            // 加载更多，追加数据
            listSource.addAll(listAppened);
        }

        return listSource;
    }

    /**
     * Supplies all the parsing and validity rules: handleResponse calls isEndOfData, parseItems
     * and isValidList on each reply, then onItemsUpdated with the whole merged list after each
     * merge.
     */
    public interface ResponseParser<T> {
        boolean isValidList(List<T> list);

        boolean isEndOfData(JSONObject response);

        List<T> parseItems(JSONObject response);

        void onItemsUpdated(List<T> list);
    }

}
