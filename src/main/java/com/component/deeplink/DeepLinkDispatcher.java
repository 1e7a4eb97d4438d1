package com.component.deeplink;

import android.app.Activity;
import android.content.Intent;

import com.game.store.game.GameActivity;
import com.game.store.home.MainActivity;
import com.product.info.consts.PageNameConsts;
import com.qihoo.utils.DeepLinkAddress;
import com.qihoo.utils.IntentUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deep links of the form gamestore://page?key=value&...: init() registers the scheme and the pages,
 * open() starts the page's Activity with the link's parameters as string extras.
 */
public class DeepLinkDispatcher {

    public static final String SCHEME = "gamestore://";

    private static final Map<String, Class<? extends Activity>> PAGES = new LinkedHashMap<String, Class<? extends Activity>>();

    static {
        PAGES.put(PageNameConsts.START_PAGE, MainActivity.class);
        PAGES.put(PageNameConsts.GAME, GameActivity.class);
    }

    /**
     * Must run on the UI thread (DeepLinkAddress.initialize checks it).
     */
    public static void init() {
        DeepLinkAddress.initialize(SCHEME, new ArrayList<String>(PAGES.keySet()));
    }

    public static void open(Activity activity, DeepLinkAddress address) {
        Class<? extends Activity> cls = PAGES.get(address.getPage());
        if (cls != null) {
            Intent intent = IntentUtils.newIntent(cls);
            for (Map.Entry<String, String> entry : address.getParas().entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            IntentUtils.startActivity(activity, intent);
        }
    }
}
