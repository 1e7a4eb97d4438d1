/*
 * Parses and builds links of the form scheme + page + ?key=value&..., checking against a scheme
 * and a page whitelist held in static fields. initialize must run first, on the UI thread as
 * checked by PredicateUtils; the parsing constructor calls startsWith with scheme, which throws on
 * null. Parsed page names and parameters are URL-decoded, but toString writes them back without
 * encoding.
 */
package com.qihoo.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 深度链接地址
 */
public class DeepLinkAddress {

    /**
     * 指定支持的Scheme
     */
    static String scheme;

    /**
     * 指定支持的Pages
     */
    static Set<String> pages = new HashSet<String>();

    public DeepLinkAddress() {

    }

    /**
     * 解析链接
     */
    public DeepLinkAddress(String url) {
        // A url that does not start with scheme leaves page null and params empty.
        if (!TextUtils.isEmpty(url) && url.startsWith(scheme)) {
            final int qmIndex = url.indexOf('?');
            if (qmIndex != -1) {
                page = EncodeUtils.decodeAsUtf8(url.substring(scheme.length(), qmIndex));
                if (url.length() > qmIndex + 1) {
                    String paras = url.substring(qmIndex + 1);
                    // A null result from getKeyVals is passed through, leaving params null.
                    params = decodeKeyVals(StringUtils.getKeyVals(paras));
                }
            } else {
                if (url.length() > scheme.length()) {
                    page = EncodeUtils.decodeAsUtf8(url.substring(scheme.length()));
                }
            }
        }
    }

    /**
     * 对拆分后的参数名称和参数值逐一解码
     */
    private static Map<String, String> decodeKeyVals(Map<String, String> raw) {
        if (raw == null) {
            return null;
        }
        Map<String, String> decoded = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            String val = entry.getValue();
            // Null values stay null rather than being decoded; if two keys decode to the same
            // text, the later one wins.
            decoded.put(EncodeUtils.decodeAsUtf8(entry.getKey()), val == null ? null : EncodeUtils.decodeAsUtf8(val));
        }
        return decoded;
    }

    /**
     * 初始化深度链接,指定scheme和所支持的pages
     */
    public static void initialize(String scheme, List<String> pages) {
        PredicateUtils.safeCheckUIThread("");
        DeepLinkAddress.scheme = scheme;
        // Pages are added to the existing set, so calling again extends the whitelist, while
        // scheme is overwritten.
        if (pages != null) {
            Iterator<String> pageIterator = pages.iterator();
            while (pageIterator.hasNext()) {
                final String page = pageIterator.next();
                DeepLinkAddress.pages.add(page);
            }
        }
    }

    /**
     * 地址中的页面
     */
    String page;

    /**
     * 地址中的参数
     */
    Map<String, String> params = new HashMap<String, String>();

    /**
     * 获取页面
     *
     * @return 页面
     */
    public String getPage() {
        return page;
    }

    /**
     * 判断当前页面是否有效
     */
    public boolean isPageValid() {
        // True only for a non-empty page that was registered through initialize.
        return !TextUtils.isEmpty(page) && pages.contains(page);
    }

    /**
     * 获取所有参数
     *
     * @return 参数集合
     */
    public Map<String, String> getParas() {
        return params;
    }

    /**
     * 根据参数名称获取参数值
     *
     * @return 参数值
     */
    public String getVal(String name) {
        return params.get(name);
    }

    /**
     * 设置页面
     */
    public DeepLinkAddress setPage(String page) {
        this.page = page;
        return this;
    }

    /**
     * 添加参数
     */
    public DeepLinkAddress put(String key, String val) {
        params.put(key, val);
        return this;
    }

    /**
     * 添加参数名称
     */
    public DeepLinkAddress put(String key) {
        // A key with an empty value is written as key= by toString.
        params.put(key, "");
        return this;
    }

    /**
     * 获取格式化后的地址
     */
    @Override
    public String toString() {
        // A null page is written as the text null.
        String retVal = scheme + page;
        if (params != null) {
            boolean first = true;
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                // The first entry gets '?' and the rest '&'; order follows HashMap iteration, not
                // insertion.
                final String split = first ? "?" : "&";
                first = first ? false : first;
                Map.Entry<String, String> entry = iterator.next();
                // Keys and values are appended as stored, with no URL encoding.
                retVal += split + entry.getKey() + "=" + entry.getValue();
            }
        }
        return retVal;
    }
}
