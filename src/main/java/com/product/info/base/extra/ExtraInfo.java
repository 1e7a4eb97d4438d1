package com.product.info.base.extra;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A local count added to an item's total, kept for the item's data key ("extra_count").
 */
public class ExtraInfo {
    private boolean enabled;
    private long count;

    public void update(String key, JSONObject jo, boolean enable) {
        enabled = enable && !TextUtils.isEmpty(key) && jo != null;
        count = enabled ? jo.optLong("extra_count") : 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getCount() {
        return count;
    }
}
