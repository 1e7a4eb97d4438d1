/*
 * Abstract list loader that holds one of four states (idle, error, loading, end reached) in an
 * AtomicInteger and declares the hooks for loading, URL handling, cancelling and paging.
 */
package com.norretro.modulation.fragment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 列表数据加载器
 */
public abstract class ListLoader {
    public final static int STATE_IDLE = 1;
    public final static int STATE_ERROR = 2;
    public final static int STATE_LOADING = 3;
    public final static int STATE_END_REACHED = 4;
    /**
     * Starts at STATE_IDLE; setState is final, so every subclass goes through this value.
     */
    private final AtomicInteger state = new AtomicInteger(STATE_IDLE);
    protected boolean cacheEnabled = false;

    public ListLoader(){
	setState(STATE_IDLE);
    }

    public void setCacheEnabled(boolean enabled){
	this.cacheEnabled = enabled;
    }

    /**
     * 加载下一批数据, 如果当前正在后台加载则忽略
     */
    public abstract void loadIfIdle();

    public final void setState(int state) {
        this.state.getAndSet(state);
    }

    public int getState() {
        return state.get();
    }

    /**
     * Does nothing here; PagedJsonLoader stores the size.
     */
    public void setPageSize(int size) {
        // template method
    }

    public abstract void setUrlAndReset(String url);

    public abstract void setUrl(String url);

    public abstract void setRawUrl(boolean isRaw);

    public abstract void cancel();

    public abstract String getUrl();

    /**
     * 重置为闲置状态并重新拉取数据
     */
    public abstract void refresh();

    public abstract boolean isEndReached();

    public abstract boolean hasMore();
}
