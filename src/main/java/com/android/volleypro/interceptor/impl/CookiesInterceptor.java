/*
 * Joins a PersistentCookieStore to HTTP requests. Before each attempt, onRequest builds a Cookie
 * header from stored cookies whose domain, path and secure flag fit the URL. After the response,
 * onResponse parses each Set-Cookie header and stores cookies whose domain covers the request
 * host. Both sides use domainMatches, so a cookie stored from one host is sent to that host and
 * its subdomains.
 */
package com.android.volleypro.interceptor.impl;

import com.android.volley.Request;
import com.android.volleypro.interceptor.RequestInterceptor;
import com.android.volleypro.interceptor.ResponseInterceptor;
import com.android.volleypro.toolbox.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.net.HttpCookie;
import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Sends the stored cookies that match the request's host, path and scheme; as a response interceptor, stores
 * the cookies the server sets.
 */
public class CookiesInterceptor implements RequestInterceptor, ResponseInterceptor {

    private final PersistentCookieStore cookieStore;

    public CookiesInterceptor(PersistentCookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void onRequest(Request<?> request, Map<String, String> headers) {
        URL url = parse(request.getUrl());
        if (url == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // An empty URL path counts as "/", so cookies with path "/" still match.
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        for (Cookie cookie : cookieStore.getCookies()) {
            // The path check is a plain prefix test: cookie path "/api" matches request path
            // "/api/v1".
            if (domainMatches(cookie.getDomain(), url.getHost())
                    && (cookie.getPath() == null || path.startsWith(cookie.getPath()))
                    && (!cookie.isSecure() || "https".equals(url.getProtocol()))) {
                sb.append(sb.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
            }
        }
        if (sb.length() > 0) {
            String existing = headers.get("Cookie");
            // Stored cookies are appended after any Cookie value already set, joined by "; ".
            headers.put("Cookie", existing == null || existing.isEmpty() ? sb.toString() : existing + "; " + sb);
        }
    }

    @Override
    public void onResponse(Request<?> request, HttpResponse response, Map<String, String> headers, byte[] body) {
        URL url = parse(request.getUrl());
        // A failed attempt gives a null response, and nothing is stored then.
        if (response == null || url == null) {
            return;
        }
        for (Header header : response.getHeaders("Set-Cookie")) {
            try {
                for (HttpCookie parsed : HttpCookie.parse(header.getValue())) {
                    BasicClientCookie cookie = new BasicClientCookie(parsed.getName(), parsed.getValue());
                    String domain = parsed.getDomain();
                    // A cookie whose domain does not cover the request host is dropped, e.g.
                    // domain "other.org" set by "a.example.com".
                    if (domain != null && !domainMatches(domain, url.getHost())) {
                        continue;
                    }
                    // With no Domain the cookie is tied to the request host. A leading dot is
                    // stripped, so ".example.com" is stored as "example.com".
                    cookie.setDomain(domain == null ? url.getHost() : domain.startsWith(".") ? domain.substring(1) : domain);
                    cookie.setPath(parsed.getPath() == null ? "/" : parsed.getPath());
                    cookie.setSecure(parsed.getSecure());
                    // A negative Max-Age leaves no expiry. Max-Age 0 gives an expiry of now, which
                    // addCookie treats as expired and so removes the stored cookie.
                    if (parsed.getMaxAge() >= 0) {
                        cookie.setExpiryDate(new Date(System.currentTimeMillis() + parsed.getMaxAge() * 1000));
                    }
                    cookieStore.addCookie(cookie);
                }
            } catch (IllegalArgumentException e) {
                // a malformed Set-Cookie is ignored
            }
        }
    }

    /** The host is the cookie's domain or lies under it; a leading dot of the domain is ignored. */
    private static boolean domainMatches(String domain, String host) {
        // A missing domain or host never matches.
        if (domain == null || host == null) {
            return false;
        }
        String d = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase();
        String h = host.toLowerCase();
        // The dot prefix stops partial names matching: "badexample.com" does not end with
        // ".example.com".
        return h.equals(d) || h.endsWith("." + d);
    }

    private static URL parse(String url) {
        try {
            return new URL(url);
        } catch (Exception e) {
            // Any malformed URL becomes null, and both interceptor methods then do nothing.
            return null;
        }
    }
}
