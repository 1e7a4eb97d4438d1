/*
 * Converts between strings and numbers or booleans, defaulting to 0 or false, and copies a string
 * map into a Bundle. Each parse method treats null or empty input as the default. On a parse
 * failure it reports through PredicateUtils.safeCheck (and, for most of them, CrashHandler), then
 * either returns the default or rethrows when LogUtils is enabled.
 */
package com.qihoo.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.utils.crash.CrashHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ConvertUtils {

    /**
     * Unboxing a null Long throws NullPointerException.
     */
    public static String long2String(Long l) {
        return Long.toString(l);
    }

    public static long string2Long(String s) {
        long l = 0;

        if (!TextUtils.isEmpty(s)) {
            try {
                l = Long.parseLong(s);
            } catch (NumberFormatException e) {
                // string2Long only reports and prints and never rethrows, so bad input always
                // yields 0.
                PredicateUtils.safeCheck(false, e.toString());
                e.printStackTrace();
            }
        }

        return l;
    }

    public static String int2String(int i) {
        return Integer.toString(i);
    }

    public static int string2Int(String s) {
        // Decimal parse: "42" gives 42, while "" or null gives 0.
        return string2Int(s, 10);
    }

    public static int string2Int(String s, int radix) {
        int i = 0;

        if (!TextUtils.isEmpty(s)) {
            try {
                i = Integer.parseInt(s, radix);
            } catch (NumberFormatException e) {
                PredicateUtils.safeCheck(false, e.toString());
                CrashHandler.getInstance().tryCatch(e, "val: " + s);
                e.printStackTrace();
                // With logging enabled the exception reaches the caller; otherwise the caller gets
                // 0.
                if (LogUtils.isEnable()) {
                    throw e;
                }
            }
        }

        return i;
    }
    
    public static boolean string2Boolean(String s) {
        boolean i = false;

        if (!TextUtils.isEmpty(s)) {
            try {
                // Boolean.parseBoolean does not throw; it is true only for "true" ignoring case,
                // so "yes" or "1" give false.
                i = Boolean.parseBoolean(s);
            } catch (NumberFormatException e) {
                PredicateUtils.safeCheck(false, e.toString());
                CrashHandler.getInstance().tryCatch(e, "val: " + s);
                e.printStackTrace();
                if (LogUtils.isEnable()) {
                    throw e;
                }
            }
        }

        return i;
    }
    public static float string2Float(String s) {
        float i = 0;  

        if (!TextUtils.isEmpty(s)) {
            try {
                // Float.parseFloat also accepts forms such as "1e3" or "NaN"; only text it rejects
                // reaches the catch.
                i = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                PredicateUtils.safeCheck(false, e.toString());
                CrashHandler.getInstance().tryCatch(e, "val: " + s);
                e.printStackTrace();
                if (LogUtils.isEnable()) {
                    throw e;
                }
            }
        }

        return i;
    }

	/**
	 * map must be non-null. Entries with a null key are skipped, while null values are stored as
	 * null.
	 */
	public static Bundle mapToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();

        Set<Map.Entry<String, String>> set = map.entrySet();
        Iterator<Entry<String, String>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            if (entry != null && entry.getKey() != null) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }
}
