package com.android.volleypro.toolbox;

import com.android.volley.Request;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class VolleyUtils {

    /** Sends the request's next attempts to this URL (its cache key stays the original URL). */
    public static void setRequestUrl(Request<?> request, String url) {
        request.setRedirectUrl(url);
    }

    /**
     * Reads one cache file's header and enters it into the cache's index, as DiskBasedCache.initialize does for
     * each file. A read failure is thrown as a RuntimeException whose cause is the InvocationTargetException, so
     * the real error (IOException, NegativeArraySizeException, OutOfMemoryError) is at getCause().getCause().
     */
    public static void putEntry(DiskBasedCache cache, InputStream in, long length) {
        try {
            Class<?> headerClass = Class.forName("com.android.volley.toolbox.DiskBasedCache$CacheHeader");
            Method readHeader = headerClass.getDeclaredMethod("readHeader", InputStream.class);
            readHeader.setAccessible(true);
            Object header = readHeader.invoke(null, in);
            Field size = headerClass.getDeclaredField("size");
            size.setAccessible(true);
            size.setLong(header, length);
            Field key = headerClass.getDeclaredField("key");
            key.setAccessible(true);
            Method putEntry = DiskBasedCache.class.getDeclaredMethod("putEntry", String.class, headerClass);
            putEntry.setAccessible(true);
            putEntry.invoke(cache, key.get(header), header);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL without the query parameters of these names; the '?' is kept. */
    public static String removeParams(String url, String[] params) {
        if (url == null || params == null) {
            return url;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        int hash = url.indexOf('#', q);
        String fragment = hash < 0 ? "" : url.substring(hash);
        String query = hash < 0 ? url.substring(q + 1) : url.substring(q + 1, hash);
        List<String> names = Arrays.asList(params);
        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (pair.isEmpty() || names.contains(name)) {
                continue;
            }
            kept.append(kept.length() == 0 ? "" : "&").append(pair);
        }
        // The '?' stays, so that a caller appending "&name=value" still builds a valid query.
        return url.substring(0, q + 1) + kept + fragment;
    }
}
