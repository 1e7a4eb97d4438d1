/*
 * Runs Volley requests through the HttpStack in a retry loop. Each attempt adds cache validation
 * headers, lets InterceptorManager edit the headers, and defaults Accept-Encoding to gzip and
 * deflate. A 304 is turned into the cached entry's data. A status below 200, at or above 400, or a
 * 3xx on a URL that VolleyHurlStack flags, is turned into an IOException and routed to the retry
 * policy as an auth, server or network error. An HttpsRetryException switches the URL to https and
 * loops again, and the recover URL interceptor runs once whenever performRequest exits.
 */
package com.android.volleypro.toolbox;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;
import com.android.volleypro.interceptor.InterceptorManager;
import com.qihoo.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.protocol.HTTP;

public class VolleyBasicNetwork extends BasicNetwork {

    /**
     * Debug logging
     */
    protected static final boolean DEBUG = VolleyLog.DEBUG;
    /**
     * A request is deemed slow if it takes more than this number of milliseconds.
     */
    private static int SLOW_REQUEST_THRESHOLD_MS = 3000;
    /**
     * The default size of the pool.
     */
    private static int DEFAULT_POOL_SIZE = 4096;

    public VolleyBasicNetwork(HttpStack httpStack) {
        this(httpStack, new ByteArrayPool(DEFAULT_POOL_SIZE));
    }

    public VolleyBasicNetwork(HttpStack httpStack, ByteArrayPool pool) {
        super(httpStack, pool);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // Taken once before the loop, so every networkTimeMs below counts all retries. For
        // example, a 2000 ms attempt that times out followed by a 500 ms success reports about
        // 2500 ms.
        long requestStart = SystemClock.elapsedRealtime();
        try {
            // The loop ends only by a return or a thrown error. Each retry helper either throws
            // when the policy has no attempts left or returns, which starts the next attempt.
            while (true) {
                // Per-attempt state, reset each time round, that the catch blocks read to see how
                // far the attempt got.
                HttpResponse httpResponse = null;
                int statusCode = 0;
                boolean parseSucceeded = false;
                byte[] responseContents = null;
                Map<String, String> responseHeaders = Collections.emptyMap();

                try {
                    // The VolleyError thrown here matches none of the catches below, so a
                    // cancelled request leaves at once through the finally block.
                    if (request != null && request.isCanceled()) {
                        LogUtils.e("VolleyUtils_Log", "request cancel url = " + request.getUrl());
                        throw new VolleyError("request isCanceled");
                    }

                    Map<String, String> headers = new HashMap<>();
                    // With an etag or last-modified date on the cached entry, the server may
                    // answer 304 instead of resending the body.
                    addCacheHeaders(headers, request.getCacheEntry());

                    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

                    // Interceptors run after the cache headers are added but before the default
                    // encoding below, so an Accept-Encoding they set is kept.
                    InterceptorManager.getInstance().processRequestInterceptor(request, headers);

                    if (!headers.containsKey("Accept-Encoding")) {
                        headers.put("Accept-Encoding", "gzip, deflate");
                    }

                    Log.e("VolleyBasicNetwork", "performRequest() begin url:  " + request.getUrl());
                    httpResponse = mHttpStack.performRequest(request, headers);

                    Log.e("VolleyBasicNetwork", "performRequest() end url:  " + request.getUrl());
                    StatusLine statusLine = httpResponse.getStatusLine();
                    statusCode = statusLine.getStatusCode();

                    // The map is case-insensitive, so later lookups such as Content-Type do not
                    // depend on the server's header casing.
                    responseHeaders = convertHeaders(httpResponse.getAllHeaders());

                    // These requests get a bodiless 304 result whatever the real status, with any
                    // body discarded and no response interceptors.
                    if (NoNeedResponseRequest.class.isAssignableFrom(request.getClass())) {
                        LogUtils.v("VolleyUtils_Log", String.format("NoNeedResponseRequest response code %d for %s", statusCode, request.getUrl()));
                        if (httpResponse.getEntity() != null) {
                            try {
                                httpResponse.getEntity().consumeContent();
                            } catch (IOException e) {
                                LogUtils.v("VolleyUtils_Log", String.format("Error occured when calling consumingContent"));
                            }
                        }
                        return new NetworkResponse(HttpStatus.SC_NOT_MODIFIED, null, responseHeaders, true, SystemClock.elapsedRealtime() - requestStart);
                    }

                    // Both 304 returns set notModified to true. The one with a cache entry merges
                    // the new headers over the cached ones, so a header present in both takes the
                    // response's value.
                    if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                        Cache.Entry entry = request.getCacheEntry();
                        if (entry == null) {
                            return new NetworkResponse(HttpStatus.SC_NOT_MODIFIED, null, responseHeaders, true,
                                    SystemClock.elapsedRealtime() - requestStart);
                        }

                        // A HTTP 304 response does not have all header fields. We
                        // have to use the header fields from the cache entry plus
                        // the new ones from the response.
                        entry.responseHeaders.putAll(responseHeaders);
                        return new NetworkResponse(HttpStatus.SC_NOT_MODIFIED, entry.data, entry.responseHeaders, true,
                                SystemClock.elapsedRealtime() - requestStart);
                    }

                    // Some responses such as 204s do not have content.  We must check.
                    if (httpResponse.getEntity() != null) {
                        // The body is decompressed only when isGZIP finds a gzip Content-Encoding;
                        // deflate bodies are read as they arrive.
                        responseContents = entityToBytes(httpResponse.getEntity(), isGZIP(httpResponse));
                    } else {
                        // Add 0 byte response as a way of honestly representing a
                        // no-content request.
                        responseContents = new byte[0];
                    }

                    // if the request is slow, log it.
                    long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
                    logSlowRequests(requestLifetime, request, responseContents, statusLine, responseHeaders);

                    // Set only once the body is fully read. The error branch below has already
                    // called the response interceptor, so the IOException catch sees true and does
                    // not call it a second time.
                    parseSucceeded = true;
                    // Statuses from 200 to 299 are accepted. 300 to 399 are accepted only when
                    // VolleyHurlStack does not flag the URL. For example, a 302 on an unflagged
                    // URL is returned as a normal response, while a 404 or 500 goes to the
                    // IOException catch.
                    if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_BAD_REQUEST
                            || (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE
                            && statusCode < HttpStatus.SC_BAD_REQUEST
                            && VolleyHurlStack.getInstance().isRedirectHttpVerifyPath(request.getUrl()))) {
                        InterceptorManager.getInstance()
                                .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);
                        // httpResponse and responseContents are both set by now. The IOException
                        // catch therefore builds a NetworkResponse from them and reports
                        // AuthFailureError for 401 or 403, or ServerError otherwise.
                        throw new IOException();
                    }

                    InterceptorManager.getInstance()
                            .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);

                    return new NetworkResponse(statusCode, responseContents, responseHeaders, false,
                            SystemClock.elapsedRealtime() - requestStart);

                } catch (HttpsRetryException e) {
                    LogUtils.e("VolleyUtils_Log", "HttpsRetryException url = " + request.getUrl() + " e = " + e.getMessage());
                    // When this returns, the request URL has been changed to https and the loop
                    // sends the next attempt there.
                    attempHttpsRetry(e, request);
                } catch (SocketTimeoutException e) {
                    LogUtils.e("VolleyUtils_Log", "SocketTimeoutException url = " + request.getUrl() + " e = " + e.getMessage());
                    // A timeout can come while the body is still being read, so the interceptor is
                    // called with whatever state exists, which may include a null httpResponse.
                    if (!parseSucceeded) {
                        InterceptorManager.getInstance()
                                .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);
                    }
                    attemptRetryOnException("socket", request, new TimeoutError());
                } catch (ConnectTimeoutException e) {
                    LogUtils.e("VolleyUtils_Log", "ConnectTimeoutException url = " + request.getUrl() + " e = " + e.getMessage());
                    if (!parseSucceeded) {
                        InterceptorManager.getInstance()
                                .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);
                    }
                    attemptRetryOnException("connection", request, new TimeoutError());
                } catch (MalformedURLException e) {
                    // A bad URL is not retried and escapes as an unchecked exception.
                    throw new RuntimeException("Bad URL " + request.getUrl(), e);
                } catch (UnknownHostException e) {
                    LogUtils.e("VolleyUtils_Log", "UnknownHostException url = " + request.getUrl() + " e = " + e.getMessage());
                    if (!parseSucceeded) {
                        InterceptorManager.getInstance()
                                .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);
                    }
                    // An unknown host is handed to the retry policy as a TimeoutError, the same as
                    // a timeout.
                    attemptRetryOnException("UnknownHost", request, new TimeoutError());
                } catch (IOException e) {
                    LogUtils.e("VolleyUtils_Log", "IOException url = " + request.getUrl() + " e = " + e.getMessage());
                    NetworkResponse networkResponse;
                    // No response means the failure came before any status arrived, so it is
                    // retried as a connection timeout.
                    if (httpResponse == null) {
                        if (!parseSucceeded) {
                            InterceptorManager.getInstance()
                                    .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);
                        }
                        attemptRetryOnException("connection", request, new TimeoutError());
                    } else {
                        statusCode = httpResponse.getStatusLine().getStatusCode();
                        LogUtils.e("VolleyUtils_Log", String.format("Unexpected response code %d for %s", statusCode, request.getUrl()));
                        // responseContents is non-null only when the body was read, which is the
                        // error-status path above.
                        if (responseContents != null) {
                            networkResponse = new NetworkResponse(statusCode, responseContents, responseHeaders, false,
                                    SystemClock.elapsedRealtime() - requestStart);
                            if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
                                if (!parseSucceeded) {
                                    InterceptorManager.getInstance()
                                            .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);
                                }
                                attemptRetryOnException("auth", request, new AuthFailureError(networkResponse));
                            } else {
                                if (!parseSucceeded) {
                                    InterceptorManager.getInstance()
                                            .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);
                                }
                                attemptRetryOnException("socket", request, new ServerError(networkResponse));
                            }
                        } else {
                            if (!parseSucceeded) {
                                InterceptorManager.getInstance()
                                        .processResponseInterceptor(request, httpResponse, responseHeaders, responseContents, null);
                            }
                            // A response arrived but its body was never read, so the error carries
                            // no NetworkResponse.
                            attemptRetryOnException("socket", request, new NetworkError((NetworkResponse) null));
                        }
                    }
                }
            }
        } finally {
            // Runs once per performRequest on every exit, including returns and thrown errors, not
            // once per attempt.
            InterceptorManager.getInstance().processRecoverUrlInterceptor(request);
        }
    }

    private void logSlowRequests(long requestLifetime, Request<?> request,
                                 byte[] responseContents, StatusLine statusLine, Map<String, String> headers) {
        // With DEBUG off, only requests taking more than 3000 ms are logged. For example, one
        // taking 3200 ms is logged and one taking 2900 ms is not.
        if (DEBUG || requestLifetime > SLOW_REQUEST_THRESHOLD_MS) {
            LogUtils.d("VolleyUtils_Log",
                    String.format("HTTP response for request=<%s>\n"
                                    + "\t\t[responseCode=%d], [lifetime=%d], [size=%s], [retryCount=%s], \n"
                                    + "\t\t[header=%s] \n\t\t[content=%s]", request,
                            statusLine.getStatusCode(), requestLifetime,
                            responseContents != null ? String.valueOf(responseContents.length) : "null",
                            request.getRetryPolicy().getCurrentRetryCount(), headers,
                            responseContentsToString(headers, responseContents)));
        }
    }

    private String responseContentsToString(Map<String, String> headers, byte[] responseContents) {
        try {
            // The charset comes from the Content-Type header, defaulting to UTF-8. An unsupported
            // charset name falls back to the platform default charset.
            return new String(responseContents, HttpHeaderParser.parseCharset(headers, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            return new String(responseContents);
        }
    }

    /**
     * Switches the request's URL from http to https for a retry. If there are no more attempts
     * remaining in the request's retry policy, the retry policy's error is thrown.
     *
     * @param request The request to use.
     */
    private static void attempHttpsRetry(HttpsRetryException e, Request<?> request) throws VolleyError {
        String httpsUrl = null;
        String url = request.getUrl();
        if (!TextUtils.isEmpty(url) && url.startsWith("http://")) {
            httpsUrl = "https://" + url.substring("http://".length());
        }
        if (httpsUrl == null) {
            throw new RuntimeException("attempHttpsRetry httpsUrl null");
        }
        Log.e("AntiHijackInterceptor", "attempHttpsRetry " + httpsUrl);
        try {
            // This uses up one attempt of the retry policy, which throws once attempts run out,
            // leaving the URL unchanged.
            request.getRetryPolicy().retry(new VolleyError(e));
        } catch (VolleyError ex) {
            throw ex;
        }

        // The URL is rewritten only after the retry policy has allowed another attempt.
        VolleyUtils.setRequestUrl(request, httpsUrl);
    }

    /**
     * Attempts to prepare the request for a retry. If there are no more attempts remaining in the
     * request's retry policy, a timeout exception is thrown.
     *
     * @param request The request to use.
     */
    private static void attemptRetryOnException(String logPrefix, Request<?> request,
                                                VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        // Read before retry(), which may change the timeout, so the marker records the timeout of
        // the attempt that failed.
        int oldTimeout = request.getTimeoutMs();

        try {
            retryPolicy.retry(exception);
        } catch (VolleyError e) {
            // The request is marked as given up, and the policy's error ends performRequest.
            request.addMarker(
                    String.format("%s-timeout-giveup [timeout=%s]", logPrefix, oldTimeout));
            throw e;
        }
        request.addMarker(String.format("%s-retry [timeout=%s]", logPrefix, oldTimeout));
    }

    /**
     * Adds HTTP headers used for validating cache contents.
     *
     * @param headers    The {@link Map} to add headers to.
     * @param entry      The cache entry to add headers for.
     */
    public static void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
        // If there's no cache entry, we're done.
        if (entry != null) {
            if (entry.etag != null) {
                headers.put("If-None-Match", entry.etag);
            }

            // A lastModified of 0 or less means the date is unknown, and no If-Modified-Since
            // header is sent.
            if (entry.lastModified > 0) {
                headers.put("If-Modified-Since", DateUtils.formatDate(new Date(entry.lastModified)));
            }
        }
    }

    @Override
    protected void logError(String what, String url, long start) {
        long now = SystemClock.elapsedRealtime();
        // The elapsed time is measured from the start time passed in to now.
        LogUtils.v("VolleyUtils_Log", String.format("HTTP ERROR(%s) %d ms to fetch %s", what, (now - start), url));
    }

    /**
     * Reads the contents of HttpEntity into a byte[].
     */
    private byte[] entityToBytes(HttpEntity entity, boolean isGZIP) throws IOException, ServerError {
        // The stream grows as it is written, so the content length only sets its starting size.
        PoolingByteArrayOutputStream bytes =
                new PoolingByteArrayOutputStream(mPool, (int) entity.getContentLength());
        byte[] buffer = null;
        InputStream in = null;
        try {
            InputStream content = entity.getContent();
            if (content == null) {
                throw new ServerError();
            }
            // A pooled buffer is borrowed for the copy loop and returned to the pool in finally.
            buffer = mPool.getBuf(1024);
            int count;
            in = content;
            // The gzip wrapper decompresses while reading, so the returned bytes are the plain
            // body.
            if (isGZIP) {
                in = new GZIPInputStream(content);
            } else {
                in = content;
            }
            if (in != null) {
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            return bytes.toByteArray();
        } finally {
            try {
                // For gzip, closing the wrapper (or the raw stream if wrapping failed) closes the
                // content stream; otherwise consumeContent releases the entity.
                if (isGZIP) {
                    if (in != null) {
                        in.close();
                    }
                } else {
                    // Without gzip, the entity is consumed instead of closing a stream, which
                    // releases it for reuse.
                    try {
                        entity.consumeContent();
                    } catch (AssertionError e) {
                        // consumeContent may throw an assertion error caused by a failed
                        // getsockname call; that case is treated as an IOException.
                        if (isAndroidGetsocknameError(e)) {
                            throw new IOException(e);
                        } else {
                            throw e;
                        }
                    }
                }
            } catch (IOException e) {
                LogUtils.v("VolleyUtils_Log", String.format("Error occured when calling consumingContent"));
            }
            // The buffer and the output stream go back to the pool even when reading failed.
            mPool.returnBuf(buffer);
            bytes.close();

        }
    }

    public static boolean isGZIP(HttpResponse response) {
        boolean gzip = false;
        Header[] headers = response.getHeaders("Content-Encoding");
        for (Header header : headers) {
            // A value must equal gzip, ignoring case. For example, "GZIP" matches but "gzip, br"
            // or "deflate" does not.
            if (header.getValue().equalsIgnoreCase("gzip")) {
                gzip = true;
                break;
            }
        }
        return gzip;
    }

    /**
     * Checks the given assertion error to see if it is one which was caused by the
     * HttpEntity.getContent() method throwing an unwrapped IOException caused by a failed
     * getsockname call, and returns true if it is.
     *
     * @param e the assertion error to be examined
     * @return true if this assertion error is a result of getsockname returning -1, false otherwise.
     */
    public static boolean isAndroidGetsocknameError(AssertionError e) {
        // Both a cause and a message containing that text are required; an assertion error without
        // a cause returns false.
        return e.getCause() != null && e.getMessage() != null
                && e.getMessage().contains("getsockname failed");
    }

    /**
     * Converts Headers[] to Map<String, String>.
     */
    protected static Map<String, String> convertHeaders(Header[] headers) {
        // When a header name appears more than once, the later value overwrites the earlier. For
        // example, of two Set-Cookie headers only the second is kept.
        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }
}
