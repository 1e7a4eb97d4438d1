package com.android.volleypro.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volleypro.HttpResponseData;
import com.android.volleypro.interceptor.InterceptorManager;
import com.component.factory.ComponentSettings;
import com.qihoo.utils.LogUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's HTTP client: one RequestQueue over SafeDiskBasedCache and VolleyBasicNetwork, plus synchronous calls
 * through the same network. The set-up given to {@link #lazyInit} runs once, on the first real use.
 */
public class VolleyHttpClient {

    private static final String TAG = "VolleyHttpClient";
    private static final int CACHE_SIZE = 10 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 5;
    private static final Object LOCK = new Object();
    private static final VolleyHttpClient INSTANCE = new VolleyHttpClient();
    private static Runnable pendingInit;

    private final VolleyBasicNetwork network = new VolleyBasicNetwork(VolleyHurlStack.getInstance());
    private File cacheDir;
    private RequestQueue requestQueue;

    /** Keeps the set-up to run before the first request. */
    public static void lazyInit(Runnable init) {
        synchronized (LOCK) {
            pendingInit = init;
        }
    }

    public static VolleyHttpClient getInstance() {
        return INSTANCE;
    }

    private static void runPendingInit() {
        synchronized (LOCK) {
            Runnable init = pendingInit;
            if (init != null) {
                // Cleared first: the set-up itself calls back into this client.
                pendingInit = null;
                init.run();
            }
        }
    }

    /** The disk cache's directory; a queue built on another directory is replaced at its next use. */
    public void setCacheDir(File dir) {
        synchronized (LOCK) {
            if (requestQueue != null && !dir.equals(cacheDir)) {
                requestQueue.stop();
                requestQueue = null;
            }
            cacheDir = dir;
        }
    }

    public RequestQueue getRequestQueue() {
        runPendingInit();
        synchronized (LOCK) {
            if (requestQueue == null) {
                File dir = cacheDir != null ? cacheDir : ComponentSettings.getCacheDir();
                requestQueue = new RequestQueue(new SafeDiskBasedCache(dir, CACHE_SIZE), network);
                requestQueue.start();
            }
            return requestQueue;
        }
    }

    public void addToQueue(Request<?> request) {
        getRequestQueue().add(request);
    }

    /**
     * Runs the request on the calling thread, without the cache, and returns its body as a JSONObject; null when
     * the request fails or the body is not a JSON object.
     */
    public Object getSyncJsonResponseData(Request<?> request) {
        runPendingInit();
        try {
            NetworkResponse response = network.performRequest(request);
            if (response.data == null) {
                return null;
            }
            return new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        } catch (Exception e) {
            LogUtils.e(TAG, "getSyncJsonResponseData " + request.getUrl(), e);
            return null;
        }
    }

    /**
     * Sends the request on the calling thread, following redirects (also from http to https), and returns the
     * final response's entity with its body left unread; null on failure.
     */
    public HttpResponseData getSyncResponseSupport302(Request<?> request) {
        runPendingInit();
        try {
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                Map<String, String> headers = new HashMap<>();
                InterceptorManager.getInstance().processRequestInterceptor(request, headers);
                HttpResponse response;
                try {
                    response = VolleyHurlStack.getInstance().performRequest(request, headers);
                } catch (HttpsRetryException e) {
                    VolleyUtils.setRequestUrl(request, request.getUrl().replaceFirst("^http://", "https://"));
                    continue;
                }
                int code = response.getStatusLine().getStatusCode();
                Header location = response.getFirstHeader("Location");
                // Forgets the redirect the stack noted for this URL; here redirects are simply followed.
                VolleyHurlStack.getInstance().isRedirectHttpVerifyPath(request.getUrl());
                VolleyHurlStack.close(response);
                if (code >= 300 && code < 400 && location != null) {
                    VolleyUtils.setRequestUrl(request, new URL(new URL(request.getUrl()), location.getValue()).toString());
                    continue;
                }
                return new HttpResponseData(response.getEntity());
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getSyncResponseSupport302 " + request.getUrl(), e);
        }
        return null;
    }
}
