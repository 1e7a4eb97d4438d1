package com.android.volleypro.interceptor;

import com.android.volley.Request;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interceptors that VolleyBasicNetwork runs around every attempt, in the order they were added.
 * One interceptor per class: adding another of the same class replaces it in place (set-up that runs
 * again, e.g. with a new Application, does not stack them).
 */
public class InterceptorManager {

    private static final InterceptorManager INSTANCE = new InterceptorManager();

    private final List<RequestInterceptor> requestInterceptors = new CopyOnWriteArrayList<>();
    private final List<ResponseInterceptor> responseInterceptors = new CopyOnWriteArrayList<>();

    public static InterceptorManager getInstance() {
        return INSTANCE;
    }

    public void addRequestInterceptor(RequestInterceptor interceptor) {
        put(requestInterceptors, interceptor);
    }

    public void addResponseInterceptor(ResponseInterceptor interceptor) {
        put(responseInterceptors, interceptor);
    }

    private static <T> void put(List<T> list, T interceptor) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClass() == interceptor.getClass()) {
                list.set(i, interceptor);
                return;
            }
        }
        list.add(interceptor);
    }

    public void processRequestInterceptor(Request<?> request, Map<String, String> headers) throws IOException {
        for (RequestInterceptor interceptor : requestInterceptors) {
            interceptor.onRequest(request, headers);
        }
    }

    /** The last argument is reserved and always null. */
    public void processResponseInterceptor(Request<?> request, HttpResponse response, Map<String, String> headers,
                                           byte[] body, Object reserved) {
        for (ResponseInterceptor interceptor : responseInterceptors) {
            interceptor.onResponse(request, response, headers, body);
        }
    }

    /**
     * Undoes the https switch of an https retry once the request is done, so the request reads its own URL again.
     */
    public void processRecoverUrlInterceptor(Request<?> request) {
        String url = request.getUrl();
        String origin = request.getOriginUrl();
        if (url != null && origin != null && !url.equals(origin)
                && url.equals(origin.replace("http://", "https://"))) {
            request.setRedirectUrl(null);
        }
    }
}
