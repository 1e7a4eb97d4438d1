/*
 * Derives a lowercase signature by MD5-hashing the UrlSegment.getSegment(4) value, the package
 * name, version code, a tag picked by whether logging is enabled, the data and "100", then
 * re-hashing the first half of each digest; the loop runs versionCode % 8 + 1 times, e.g. 6 rounds
 * for versionCode 21.
 */
package com.product.info.consts;

import android.content.Context;

import com.qihoo.utils.DeviceUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.Md5Utils;
import com.qihoo.utils.UrlSegment;

/**
 * 生成无流量数据需要的签名
 */
public class FreeDataSignUtils {
    public static final String SO_NET_MD5_PREFIX = "free_data_so_net_md5_";

    /**
     * 生成签名：拼接后反复取 md5，次数由版本号决定
     *
     * @param data 原始需要加签的数据
     * @param signVersion 未使用
     * @return 签名后的字符串
     */
    public static String buildFreeDataSign(Context ctx, String data, String signVersion) {
        String packageName = ctx.getPackageName();
        int versionCode = DeviceUtils.getVersionCodeEx();
        String md5 = LogUtils.isEnable() ? "DEBUG_SIGN_MD5_PLACEHOLDER" : "RELEASE_SIGN_MD5_PLACEHOLDER";
        String result = null;
        String input = UrlSegment.getSegment(4) + packageName + versionCode + md5.toLowerCase() + data + "100";
        // A negative versionCode with a nonzero remainder makes the loop run zero times and
        // returns null.
        for (int i = 0; i <= (versionCode % 8); i++) {
            result = Md5Utils.md5(input).toLowerCase();
            input = result.substring(0, result.length() / 2);
        }
        return result;
    }

    /**
     * 获取签名版本号
     *
     * @param ctx Context
     * @return 签名版本号
     */
    public static int getSignVersion(Context ctx) {
        return 100;
    }
}
