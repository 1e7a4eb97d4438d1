/*
 * Base fragment for paged lists: it builds a ListView through subclass hooks, wraps it in a
 * ContentWrapperLayout, and lays a refresh layout over it whose stubs (loading, retry, no content)
 * are inflated on first use. A ListLoader from createLoader supplies the data. reload and
 * requestLoad add the page field to the loader URL once and ask the loader to load, and then
 * refreshList2 reads the loader state to choose between the refresh layout and the list with its
 * footer. Loads are triggered by scrolling to the last row while idle, by becoming visible, by
 * retry clicks and by regaining the network. onDestroyView drops the views and the loader, so the
 * next onCreateView rebuilds them.
 */
package com.norretro.modulation.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ListView;

import com.norretro.R;
import com.norretro.modulation.ModulationUrlUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.net.NetworkMonitor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 所以列表加载页面的基类
 */
public abstract class BaseListFragment extends BaseFragment implements View.OnClickListener,
	AbsListView.OnScrollListener, NetworkMonitor.NetworkMonitorObserver {

    /** log Tag */
    private static final String TAG = "BaseListFragment";

    /** 列表项数据加载器 */
    protected com.norretro.modulation.fragment.ListLoader loader;

    /** 列表资源集合 Views */
    protected ListView listView;

    /** 可以被上层页面修改 */
    protected View contentView;

    /** 刷新状态页面 */
    protected View refreshStub;

    /**
     * Wrapper returned from onCreateView; attachRefreshStub adds the refresh stub to it.
     */
    protected ViewGroup rootContainer;

    /** 状态页面 */
    protected View refreshLayout;

    /** 列表底部 Views */
    protected View footerView;

    /** 列表状态: 滚动、停住、放开等 */
    protected int scrollState;

    /**
     * First visible position and its pixel offset (savedTopOffset), saved in onPause and on scroll
     * idle and applied in onResume.
     */
    private int savedFirstPosition;

    private int pendingPosition = -1;
    private int savedTopOffset;
    /**
     * List state from ListView.onSaveInstanceState, kept here because ContentWrapperLayout freezes
     * only itself and not the list.
     */
    private Parcelable savedListState;
    /**
     * showRetry allows the footer retry view on error; showEndFooter shows an end footer and keeps
     * the footer visible once the loader reaches the end.
     */
    protected boolean showRetry = true;
    protected boolean showEndFooter = false;
    /**
     * Set once applyPageField has rewritten the loader URL, and cleared together with the loader
     * in onDestroyView.
     */
    protected boolean appliedPageField;
    /**
     * Makes onFirstVisible run once per fragment instance; nothing resets it, not even
     * onDestroyView.
     */
    private boolean started = false;

    /* 是否自动处理刷新逻辑 */
    protected boolean autoRefresh = true;

    /* 存根是否已解析 */
    protected boolean stubsInflated = false;

    public ListView getListView() {
	return listView;
    }

    public int getSavedTopOffset() {
	return savedTopOffset;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// The list is built only while listView is null, which holds on first creation and after
	// onDestroyView clears it. With shouldShowFooter false (the default) the footer is added here,
	// before initViews.
	if (null == listView) {
	    listView = createListView();
	    listView.setOnScrollListener(this);
	    scrollState = SCROLL_STATE_IDLE;

	    if (!shouldShowFooter()) addFooterView();
	    initViews();
	}

	// Registered for each created view and removed in onDestroyView, so network changes only reach
	// a fragment that has a live view.
	NetworkMonitor.getInstance().addNetworkMonitorObserver(this);

	onContentReady(contentView);

	// Subclasses can set contentView in initViews or onContentReady to wrap a larger layout
	// instead of the bare list.
	rootContainer = ContentWrapperLayout.wrapView((contentView != null ? contentView : listView));
	return rootContainer;
    }

    /**
     * 列表自动滚动到顶部
     */
    public final boolean scrollToTop() {
	// Returns true only when a smooth scroll was started, that is when row 0 was not already the
	// first visible row.
	if (getListView() != null && getListView().getFirstVisiblePosition() != 0) {
	    getListView().smoothScrollToPosition(0);
	    return true;
	}

	return false;
    }

    public void onContentReady(View content) {
    }

    /**
     * Runs onFirstVisible once; onResume and setUserVisibleHint call it only when the fragment is
     * visible to the user.
     */
    protected void notifyFirstVisible() {
	if (!started) {
	    started = true;
	    onFirstVisible();
	}
    }

    protected void onFirstVisible() {
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	// The refresh root is inflated once per view, since onDestroyView clears refreshStub. It is
	// added after the list, so the RelativeLayout wrapper draws it on top.
	if (refreshStub == null) {
	    refreshStub = LayoutInflater.from(getActivity()).inflate(
		    R.layout.common_listview_refreshroot_stub, null);
	    refreshLayout = refreshStub.findViewById(R.id.refresh_layout); // stub解析用
	}
	attachRefreshStub();
    }

    protected void attachRefreshStub() {
	// Nothing is added when onCreateView produced no wrapper; otherwise the stub fills the whole
	// wrapper.
	if (rootContainer != null) {
	    ((ViewGroup) rootContainer).addView(refreshStub, new ViewGroup.LayoutParams(
		    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// Returning false lets touches still reach the list's own handling.
	listView.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		return false;
	    }
	});

	// The loader is created after the view exists and is kept until onDestroyView.
	if (loader == null) {
	    loader = createLoader();
	}
    }

    /**
     * 判断网络是否变化, 如果变化并且数据处于错误状态，尝试再拉取数据
     */
    private void reloadIfError() {
	// Called on reconnection; only a loader left in the error state is retried.
	if (loader != null && loader.getState() == ListLoader.STATE_ERROR) {
	    reload();
	}
    }

    protected void refreshIfNeeded() {
	// A loader that is not loading and reports more data is forced to idle, so that loadIfIdle
	// starts even after an error. Without a loader, refreshList2(true) only shows the refresh
	// state and returns before reading any loader state.
	if (loader != null) {
	    if (loader.getState() != ListLoader.STATE_LOADING && loader.hasMore()) {
		loader.setState(ListLoader.STATE_IDLE);
		reload();
	    }
	} else {
	    refreshList2(true);
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	if (this.getUserVisibleHint()) notifyFirstVisible();
	// The saved list state is restored first, and the later setSelectionFromTop sets the final
	// position.
	if (listView != null && savedListState != null) {
	    listView.onRestoreInstanceState(savedListState);
	}
	if (listView != null) listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);

	/* 自动刷新逻辑 */
	if (autoRefresh && this.getUserVisibleHint()) {
	    refreshIfNeeded();
	}
    }

    @Override
    public void onPause() {
	if (listView != null) {
	    // Saves the position of the first visible row and its top in pixels, or 0 when no child is
	    // laid out; a row scrolled half off screen gives a negative offset.
	    savedFirstPosition = listView.getFirstVisiblePosition();
	    final View firstChild = listView.getChildAt(0);
	    savedTopOffset = firstChild == null ? 0 : firstChild.getTop();
	}
	if (listView != null) {
	    savedListState = listView.onSaveInstanceState();
	}
	super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
	super.setUserVisibleHint(isVisibleToUser);
	// notifyFirstVisible needs the fragment to be visible already. Loading needs both a loader and
	// a view, so hints that arrive before onActivityCreated do not load.
	if (isVisibleToUser && isVisible()) {
	    notifyFirstVisible();
	}
	if (isVisibleToUser && this.loader != null && this.getView() != null) {
	    refreshIfNeeded();
	}
    }

    @Override
    public void onDestroyView() {
	// Subclass views are cleared first. The loader is then cancelled and dropped together with
	// appliedPageField, so the next loader gets the page field again, and the scroll listener is
	// detached before listView is released.
	clearViews();
	if (loader != null) {
	    loader.cancel();
	    loader = null;
	    appliedPageField = false;
	}
	if (listView != null) {
	    listView.setOnScrollListener(null);
	    listView = null;
	}
	refreshStub = null;
	refreshLayout = null;
	stubsInflated = false;
	footerView = null;
	NetworkMonitor.getInstance().removeNetworkMonitorObserver(this);
	super.onDestroyView();
    }

    /**
     * true 表示由子类通过 ensureFooter 自行添加 footer, false 表示创建视图时即添加
     */
    protected boolean shouldShowFooter() {
	return false;
    }

    /**
     * 显示底部加载提示
     */
    protected void setFooterVisible(boolean visible) {
	if (visible) {
	    if (footerView == null) {
		addFooterView();
	    }
	    footerView.setVisibility(View.VISIBLE);
	} else {
	    // Hiding uses GONE, which leaves the footer attached so it can be shown again.
	    if (footerView != null) {
		footerView.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * 添加并初始化底部点击加载
     */
    protected void addFooterView() {
	// The footer is added at most once per list, and its retry button is routed to onClick.
	if (footerView == null && listView != null) {
	    footerView = LayoutInflater.from(getActivity()).inflate(
		    R.layout.common_list_foot_refresh, null);
	    listView.addFooterView(footerView);
	    // The params are set after addFooterView with the normal footer height; refreshList2 later
	    // switches between the normal and end heights.
	    footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		    getResources().getDimensionPixelOffset(R.dimen.comment_list_foot_height)));
	    footerView.findViewById(R.id.footer_refresh_retry).setOnClickListener(this);
	    if (isFooterEnabled()) {
	    }
	}
    }

    protected boolean isFooterEnabled() {
	return false;
    }

    /**
     * 刷新列表
     * 
     * @param clear
     *            是否刷新状态页面
     */
    protected void refreshList2(boolean clear) {
	if (LogUtils.isEnable()) {
	    LogUtils.d(TAG, "speedUp refreshList() " + this + " " + LogUtils.getRunningTime());
	}
	// With clear set, the stubs are inflated and onRefreshStart runs even when there is no loader
	// or URL yet.
	if (clear) {
	    inflateStubs();
	    onRefreshStart();
	    LogUtils.e(TAG, LogUtils.getStackTrace("refresh"));
	}

	// Without a loader URL, the state views are left as they are.
	if (loader == null || TextUtils.isEmpty(loader.getUrl())) return;

	final int state = loader.getState();
	// firstPage takes the value of hasMore: true shows refreshLayout and hides the list, while
	// false shows the list with its footer.
	final boolean firstPage = hasNextPage();
	final boolean loading = state == ListLoader.STATE_LOADING;
	final boolean loadingError = state == ListLoader.STATE_ERROR;
	final boolean endReached = state == ListLoader.STATE_END_REACHED;

	/* 外部可以修改updateStateViews逻辑 */
	updateStateViews(firstPage, loading, loadingError);
	/* 默认定式 */
	setViewVisible(refreshLayout, firstPage);
	setViewVisible(listView, !firstPage);
	// The footer shows with the list unless the end is reached and showEndFooter is false. For
	// example, endReached with showEndFooter true gives visible, and endReached with it false
	// gives hidden.
	setFooterVisible(!firstPage && ((showEndFooter && endReached) || !endReached));
	if (footerView != null && !firstPage) {
	    final int endFooterHeight = (int) getResources().getDimension(
		    R.dimen.comment_list_foot_end_height);
	    final int footerHeight = (int) getResources().getDimension(
		    R.dimen.comment_list_foot_height);
	    // The progress view shows only while loading with no error and no end, and the footer then
	    // takes its normal height.
	    setViewVisible(footerView.findViewById(R.id.RefreshProgress), !endReached && !loadingError && loading);
	    if (!endReached && !loadingError && loading) {
		setFooterHeight(footerHeight);
	    }
	    // Retry appears only on error, and only when showRetry allows it.
	    if (showRetry) {
		setViewVisible(footerView.findViewById(R.id.RefreshRetry), loadingError);
	    } else {
		setViewVisible(footerView.findViewById(R.id.RefreshRetry), false);
	    }
	    if (showEndFooter) {
		setViewVisible(footerView.findViewById(R.id.EndFooter), endReached && !loadingError && !loading);
	    }
	    // 已经结束
	    if (endReached && !loadingError && !loading) {
		// Once the end is reached, the footer shrinks to the end height, but only when the end
		// footer is shown.
		if (showEndFooter) {
		    setFooterHeight(endFooterHeight);
		}
	    }
	}
    }

    /**
     * The params are replaced rather than edited, and the width stays MATCH_PARENT.
     */
    private void setFooterHeight(int footerHeight) {
	footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
    }

    /**
     * Only for subclasses whose shouldShowFooter returns true; all others already got the footer
     * in onCreateView.
     */
    protected void ensureFooter() {
	if (shouldShowFooter()) {
	    addFooterView();
	}
    }

    /**
     * 解析各种存根, 用到了什么资源才解析什么
     */
    protected void inflateStubs() {
	// The flag is set before inflating, so the stubs are inflated only once per view. RefreshLinear must be
	// inflated first because the other stubs are found through it after it is inflated.
	if (refreshLayout != null && !stubsInflated) {
	    stubsInflated = true;
	    // RefreshLinear存根是其他存根的依赖
	    View v = refreshLayout.findViewById(R.id.RefreshLinear);
	    // Each of the following stubs is inflated only if it is found, and a missing one is
	    // skipped; the click listeners below expect the retry and goto views to exist.
	    if (v != null) {
		((ViewStub) v).inflate();
		// retry
		v = refreshLayout.findViewById(R.id.common_retry_layout);
		if (v != null) {
		    ((ViewStub) v).inflate();
		}
		// not_content（没有内容加载页面）
		v = refreshLayout.findViewById(R.id.common_not_content);
		if (v != null) {
		    ((ViewStub) v).inflate();
		}
		// not_content_feedback（没有内容加载页面，带反馈）
		v = refreshLayout.findViewById(R.id.common_not_content_feedback);
		if (v != null) {
		    ((ViewStub) v).inflate();
		}
		// 点击重新加载事件
		refreshLayout.findViewById(R.id.common_refresh_retry).setOnClickListener(this);
		// 去精华事件
		refreshLayout.findViewById(R.id.common_goto_essential).setOnClickListener(this);
	    }
	}
    }

    protected void updateStateViews(boolean firstPage, boolean loading, boolean loadingError) {

	// inflateStubs is called here too, because refreshList2(false) reaches this method without it;
	// refreshLayout must already be set by onViewCreated. On the first page exactly one of
	// loading, retry or no content shows; for example, loading false and loadingError false shows
	// no content.
	inflateStubs();

	setViewVisible(refreshLayout.findViewById(R.id.RefreshLinear_layout), firstPage && loading);

	setViewVisible(refreshLayout.findViewById(R.id.common_retry_layout_inflator), firstPage
		&& loadingError);

	setViewVisible(refreshLayout.findViewById(R.id.common_not_content_inflator), firstPage
		&& !loading && !loadingError);
    }

    /**
     * 判断列表是否还有下一页. 视觉表现如: { 刷新页面 or footView }
     */
    protected boolean hasNextPage() {
	// Inside refreshList2 this runs only after loader has been checked for null.
	return loader.hasMore();
    }

    protected void setViewVisible(View view, boolean visible) {
	if (view != null) {
	    view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
    }

    @Override
    public void onClick(View v) {
	final int id = v.getId();
	// Both retry buttons, the one in the footer and the one in the retry layout, reload; the
	// essential button reloads only while the activity is alive and not finishing.
	if (id == R.id.footer_refresh_retry || id == R.id.common_refresh_retry) {
	    reload();
	} else if (id == R.id.common_goto_essential) {
	    if (getActivity() != null && !getActivity().isFinishing()) {
		reload();
	    }
	}
    }

    protected void reload() {
	// A reload keeps the current state views; requestLoad(true) also shows the refresh state.
	requestLoad(false);
    }

    protected void requestLoad(boolean clear) {
	// applyPageField must run before loadIfIdle so that the first request uses the URL with the
	// page field. refreshList2 then shows whatever state loadIfIdle left, such as LOADING.
	if (loader != null) {
	    applyPageField();
	    loader.loadIfIdle();
	}
	refreshList2(clear);
    }

    protected abstract ListView createListView();

    protected abstract void initViews();

    protected abstract void clearViews();

    protected abstract void onRefreshStart();

    protected abstract ListLoader createLoader();

    private void applyPageField() {
	// This runs once per loader, because onDestroyView clears the flag when it drops the loader.
	if (appliedPageField) return;
	appliedPageField = true;
	// The rewritten URL goes through setUrlAndReset, which in PagedJsonLoader also returns to page
	// 1 and idle. An empty URL leaves the loader unchanged, but the flag stays set.
	final String url = loader.getUrl();
	if (!TextUtils.isEmpty(url)) {
	    final String pagefiled = getPageField();
	    String resetUrl = ModulationUrlUtils.appendPageField(url, pagefiled);
	    loader.setUrlAndReset(resetUrl);
	}
    }

    @Override
    public void onScroll(AbsListView listview, int first, int visibleItemCount, int totalItemCount) {
	if (listView != null
		&& totalItemCount <= listView.getHeaderViewsCount() + listView.getFooterViewsCount()) {
	}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
	this.scrollState = scrollState;
	// Each time scrolling stops, the position is saved. When the last visible row is the list's
	// last item, footer included, and the loader is idle, the next page is requested with a page
	// size of 6.
	if (scrollState == SCROLL_STATE_IDLE && listView != null) {
	    savedFirstPosition = listView.getFirstVisiblePosition();
	    final View firstChild = listView.getChildAt(0);
	    savedTopOffset = firstChild == null ? 0 : firstChild.getTop();

	    if (loader != null && loader.getState() == ListLoader.STATE_IDLE
		    && listView.getLastVisiblePosition() == listView.getCount() - 1) {
		loader.setPageSize(6);
		reload();
	    }

	    onScrollIdle();

	}
    }

    /**
     * 滚动空闲，子类可以实现该方法
     */
    protected void onScrollIdle() {
    }

    @Override
    public void onNetworkStatusChanged(boolean isConnected) {
	// Only reconnection triggers anything; a disconnection changes nothing.
	if (isConnected) {
	    reloadIfError();
	}
    }

    /**
     * Acts only during a fling: it reads the private mFlingRunnable field of AbsListView by
     * reflection and calls its endFling. Any Throwable, such as a missing field, is swallowed and
     * the fling goes on.
     */
    public void stopFling() {
	try {
	    if (listView != null) {
		if (scrollState == SCROLL_STATE_FLING) {
		    Field mFlingRunnable = AbsListView.class.getDeclaredField("mFlingRunnable");
		    mFlingRunnable.setAccessible(true);
		    Method endFling = mFlingRunnable.getType().getDeclaredMethod("endFling");
		    endFling.setAccessible(true);
		    endFling.invoke(mFlingRunnable.get(listView));
		}
	    }
	} catch (Throwable e) {

	}
    }

}
