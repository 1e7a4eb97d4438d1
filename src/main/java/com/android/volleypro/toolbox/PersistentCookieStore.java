package com.android.volleypro.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Cookie jar kept in SharedPreferences. Every call reads and writes the preferences themselves, so all
 * instances (the network's and the ones login code creates for a moment) see the same cookies.
 * One entry per name, domain and path.
 */
public class PersistentCookieStore {

    private static final String PREFS = "CookiePrefsFile";

    private final Context context;

    public PersistentCookieStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String keyOf(String name, String domain, String path) {
        return name + "|" + domain + "|" + path;
    }

    /** Stores the cookie, replacing one of the same name, domain and path; an expired cookie is removed instead. */
    public void addCookie(Cookie cookie) {
        String key = keyOf(cookie.getName(), cookie.getDomain(), cookie.getPath());
        if (cookie.isExpired(new Date())) {
            prefs().edit().remove(key).commit();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.isSecure());
            json.put("expiry", cookie.getExpiryDate() == null ? 0 : cookie.getExpiryDate().getTime());
        } catch (JSONException e) {
            return;
        }
        prefs().edit().putString(key, json.toString()).commit();
    }

    /** Removes the cookies of this name on this domain, whatever their path. */
    public void deleteCookie(String name, String domain) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Cookie cookie : getCookies()) {
            if (cookie.getName().equals(name) && Objects.equals(cookie.getDomain(), domain)) {
                editor.remove(keyOf(cookie.getName(), cookie.getDomain(), cookie.getPath()));
            }
        }
        editor.commit();
    }

    /** The stored cookies that have not expired. */
    public List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<>();
        Date now = new Date();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
                BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value"));
                cookie.setDomain(json.isNull("domain") ? null : json.getString("domain"));
                cookie.setPath(json.isNull("path") ? null : json.getString("path"));
                cookie.setSecure(json.optBoolean("secure"));
                long expiry = json.optLong("expiry");
                if (expiry > 0) {
                    cookie.setExpiryDate(new Date(expiry));
                }
                if (!cookie.isExpired(now)) {
                    cookies.add(cookie);
                }
            } catch (JSONException e) {
                // an entry that is not a cookie is skipped
            }
        }
        return cookies;
    }

    public void clear() {
        prefs().edit().clear().commit();
    }
}
