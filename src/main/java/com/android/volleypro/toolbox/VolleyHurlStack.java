package com.android.volleypro.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's HttpStack. HttpURLConnection follows same-scheme redirects itself; a redirect it leaves to us is
 * either the server asking for the same URL over https (thrown as {@link HttpsRetryException}) or a redirect
 * to another address, remembered so that {@link #isRedirectHttpVerifyPath} can tell a redirect to another
 * host (a network's hijack or verification page) from one within the site.
 */
public class VolleyHurlStack extends HurlStack {

    private static final VolleyHurlStack INSTANCE = new VolleyHurlStack();

    private final Map<String, String> redirects = new ConcurrentHashMap<>();

    public static VolleyHurlStack getInstance() {
        return INSTANCE;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpResponse response = super.performRequest(request, additionalHeaders);
        int code = response.getStatusLine().getStatusCode();
        Header location = response.getFirstHeader("Location");
        if (code >= 300 && code < 400 && location != null) {
            String url = request.getUrl();
            String target = new URL(new URL(url), location.getValue()).toString();
            if (url.startsWith("http://") && target.equals("https://" + url.substring("http://".length()))) {
                close(response);
                throw new HttpsRetryException("redirected to " + target);
            }
            redirects.put(url, target);
        }
        return response;
    }

    /** Whether the 3xx just received for this URL leads to another host. */
    public boolean isRedirectHttpVerifyPath(String url) {
        String target = redirects.remove(url);
        if (target == null) {
            return false;
        }
        try {
            return !new URL(url).getHost().equalsIgnoreCase(new URL(target).getHost());
        } catch (IOException e) {
            return true;
        }
    }

    static void close(HttpResponse response) {
        try {
            if (response.getEntity() != null) {
                InputStream in = response.getEntity().getContent();
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException ignored) {
        }
    }
}
