package com.norretro.modulation;

import android.text.TextUtils;

public class ModulationUrlUtils {

    /**
     * Adds a page's own query field (such as "pf=home") to a list URL; the URL is unchanged when
     * the field is empty or already there.
     */
    public static String appendPageField(String url, String pageField) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(pageField) || url.contains(pageField)) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + pageField;
    }
}
