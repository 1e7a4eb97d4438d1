package com.product.info.consts;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Addresses of the app's own server: likes and user info. The base URL comes from the system
 * property {@value #BASE_URL_KEY} (for example "http://127.0.0.1:8080"); without it the
 * placeholder host {@value #DEFAULT_BASE_URL} is used, which reaches nothing.
 */
public class ApiConfig {

    public static final String BASE_URL_KEY = "gamestore.api.url";
    public static final String DEFAULT_BASE_URL = "http://api.gamestore.example";

    /** Domains that get the login cookies: the host of the base URL, read once when the class loads. */
    public static final String[] COOKIE_DOMAINS = {hostOf(base())};

    private static String base() {
        String url = System.getProperty(BASE_URL_KEY);
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String hostOf(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /** POST "pnames=..&state=1|2" to like (1) or unlike (2). */
    public static String getLikeUrl() {
        return base() + "/like";
    }

    /** GET the logged-in user's liked apps. */
    public static String getLikesUrl() {
        return base() + "/likes";
    }

    /** GET the logged-in user's profile; "&type=" with the login type is appended. */
    public static String getUserInfoUrl() {
        return base() + "/userinfo?v=1";
    }
}
