package com.login.manager;

import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Locale;

/**
 * A login cookie (Q, T, qid) for the HTTP cookie store, kept under its normalized domain.
 */
class LoginCookie extends BasicClientCookie {

    LoginCookie(String name, String value, String domain, String path, boolean secure) {
        super(name, value);
        setDomain(normalizeDomain(domain));
        setPath(path);
        setSecure(secure);
    }

    /** Lower case, without a leading dot: "host.example" for ".Host.example". */
    static String normalizeDomain(String domain) {
        if (domain == null) {
            return null;
        }
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        return d.toLowerCase(Locale.ROOT);
    }
}
