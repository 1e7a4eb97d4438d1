package android.webkit.safe;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * A WebView of the app; updateCookies writes into the cookie jar that every WebView shares.
 */
public class SafeWebView extends WebView {

    /** Gets the shared CookieManager to write into. */
    public interface UpdateCookies {
        void update(CookieManager cm);
    }

    public SafeWebView(Context context) {
        super(context);
    }

    /**
     * Turns cookies on, lets the caller write them, then flushes them to storage.
     */
    public static void updateCookies(Context context, UpdateCookies update) {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        update.update(cm);
        cm.flush();
    }
}
