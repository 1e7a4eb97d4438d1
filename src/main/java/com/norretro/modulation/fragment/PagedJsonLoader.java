/*
 * Paged loader that fetches JSON pages with Volley. loadIfIdle marks the loader as loading and
 * calls fetchPage, which builds the page URL and queues a request tagged with this loader. On
 * response it sets the state, advances or resets page, and passes the result of parseList to
 * onDataLoaded. Network errors, error responses and an empty URL set STATE_ERROR and call onError,
 * and with rawUrl set the URL is requested unchanged and the loader ends after one response.
 */
package com.norretro.modulation.fragment;

import android.text.TextUtils;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volleypro.toolbox.ForceCacheJsonObjectRequest;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.android.volleypro.toolbox.VolleyUtils;
import com.norretro.modulation.ModulationConstants;

import java.util.List;

import org.json.JSONObject;

public abstract class PagedJsonLoader<T> extends ListLoader {
    private int pageSize = 5;
    protected int page = 1;
    /**
     * Holds the page at the time the last response arrived, before page advances.
     */
    private int responsePage = page; // 响应返回页码
    protected boolean rawUrl;
    protected boolean firstPage = true;
    protected boolean endReached = false;
    protected String url;

    public PagedJsonLoader(String url, boolean isRaw, boolean useCache) {
	super();
	this.url = url;
	this.rawUrl = isRaw;
	this.cacheEnabled = useCache;
    }
    
    public PagedJsonLoader(String url, boolean isRaw) {
	super();
	this.url = url;
	this.rawUrl = isRaw;
    }

    
    /**
     * A single URL makes a raw loader, which loads one page and then stops.
     */
    public PagedJsonLoader(String url) {
	this(url, true);
    }

    public boolean isFirstPage(){
	return firstPage;
    }

    @Override
    public void setPageSize(int size) {
        this.pageSize = size;
    }

    /**
     * 拉取下一页数据
     */
    protected void fetchPage() {

        String buildedUrl = buildUrl();
        if (buildedUrl != null && !TextUtils.isEmpty(buildedUrl)) {

            JsonObjectRequest request = new ForceCacheJsonObjectRequest(buildedUrl, getPriority(),
		    null, new Response.Listener<Pair<Boolean, JSONObject>>() {

		@Override
		public void onResponse(Pair<Boolean, JSONObject> response) {

		    // response.first is the end flag from the request; endReached keeps it for
		    // isEndReached and for the page rule below.
		    endReached = response.first;
		    responsePage = page;
		    // 优先判断是否出错
		    if (isErrorResponse(response.second)) {
			setState(STATE_ERROR);
			onError(new VolleyError("error response"));
		    } else {
			// A raw URL or an end state stops paging and resets page to 1. Otherwise page grows
			// unless this was the first page with endReached set; for example, a first page with
			// endReached true stays at page 1.
			if (rawUrl || isEndState(response.second)) {
			    setState(STATE_END_REACHED);
			    page = 1;
			} else {
			    setState(STATE_IDLE);
			    if(!isFirstPage()||!endReached){
				page++;
			    }
			}
			List<T> list = parseList(response.second);
			// The page size is passed as the second argument.
			onDataLoaded(list, pageSize);
		    }
		}
	    }, new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
		    setState(STATE_ERROR);
		    onError(error);
		}
	    });
            // Only the first page may be cached, and only when cacheEnabled is set.
            request.setShouldCache(page <= 1 && cacheEnabled);
            request.setTag(PagedJsonLoader.this);
            // firstPage records the page of the request in flight, which isFirstPage reads in its
            // response.
            firstPage = page > 1 ? false : true;

            VolleyHttpClient.getInstance().addToQueue(request);
        } else {
	    setState(STATE_ERROR);
            onError(new VolleyError("loaderTask url empty"));

        }
    }

    /**
     * 解析并返回所有列表项
     */
    protected abstract List<T> parseList(JSONObject json);

    /**
     * 当加载完成，对数据的处理
     */
    protected void onDataLoaded(List<T> list, int errorCode) {
	// 子类具体实现
    }

    protected boolean isErrorResponse(JSONObject json) {
        // A missing errno defaults to "0", so only null JSON or errno "-1" counts as an error.
        return json == null || json.optString("errno", "0").equals("-1");
    }

    protected boolean isEndState(JSONObject json) {
        // A missing end_state counts as the end; only a value other than "1", such as "0", lets
        // paging continue.
        return json.optString("end_state", "1").equals("1");
    }

    /**
     * 加载出错
     */
    protected abstract void onError(VolleyError error);

    /**
     * 必要时子类可以覆盖该方法返回其他Priority
     */
    protected Request.Priority getPriority() {
        return Request.Priority.HIGH;
    }

    @Override
    public void loadIfIdle() {
	// Starts from idle or error; a loader that is loading or has ended ignores the call.
	if(getState()!=STATE_LOADING&&getState()!=STATE_END_REACHED){
	    this.startLoad();
	}
    }

    protected void startLoad() {
        // The state is LOADING before the request is built, so repeated calls wait. An exception
        // while building calls onError and then sets STATE_ERROR.
        setState(STATE_LOADING);
        try {
            fetchPage();
        } catch (Exception e) {
            onError(new VolleyError(e));
            setState(STATE_ERROR);
        }
    }

    public void cancelRequests() {
	// Cancels every queued request that fetchPage tagged with this loader.
	VolleyHttpClient.getInstance().getRequestQueue().cancelAll(this);
    }

    @Override
    public void cancel() {
	cancelRequests();
    }

    @Override
    public void setUrlAndReset(String url) {
	this.url = url;
	// Resets paging without loading; the next loadIfIdle fetches page 1 of the new URL.
	this.page = 1;
	setState(STATE_IDLE);
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    public int getResponsePage() {
        return responsePage;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * 把base url + 分页字段
     */
    protected String buildUrl() {
    	String newUrl = "";
        // A null or empty URL yields "", which fetchPage turns into an error.
        if (this.url != null && !this.url.isEmpty()) {
            if (rawUrl) {
        	// 原始URL, 没有分页字段
        	newUrl = this.url;
            } else {
        	// From page 2 on, the page parameters are stripped from the stored URL itself before
        	// the new page is appended, so page 2 gives the URL plus "&page=2". Joining with '&'
        	// requires the URL to already carry a query string.
        	if (page > 1) {
        	    this.url = VolleyUtils.removeParams(this.url, ModulationConstants.PAGE_PARAMS);
        	}
		// 拼装分页字段
		newUrl = decorateUrl(this.url + "&page=" + page);
            }
        }
        return newUrl;
    }

    /**
     * 可以在子类中根据需求给URL拼装一些页面特殊参数。
     */
    protected String decorateUrl(String baseUrl) {
        return baseUrl;
    }

    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public void refresh() {
	// Forcing idle first makes loadIfIdle start in every case, even after the end was reached.
	page = 1;
	setState(ListLoader.STATE_IDLE);
	loadIfIdle();
    }

    @Override
    public void setRawUrl(boolean isRaw) {
        this.rawUrl = isRaw;
    }

}
