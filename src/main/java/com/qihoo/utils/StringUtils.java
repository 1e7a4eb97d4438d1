/*
 * String helpers for parsing query strings, trimming a set of characters from both ends, and
 * turning null into "".
 */
package com.qihoo.utils;

import java.util.HashMap;
import java.util.Map;

public class StringUtils {

    /** "a=1&b=2" -> {a=1, b=2}; never null. A key without '=' maps to "". */
    public static Map<String, String> getKeyVals(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        // Empty pairs from "&&" are skipped, a repeated key keeps its last value, and values are
        // not URL-decoded.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so "a=b=c" maps a to "b=c".
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(pair, "");
            } else {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    /** Strips any of the given characters from both ends. */
    public static String trim(String s, String chars) {
        if (s == null || chars == null) {
            return s;
        }
        int start = 0;
        int end = s.length();
        // chars is a set, not a sequence: trim("xyhixy", "xy") gives "hi"; if every character
        // matches, start reaches end and "" comes back.
        while (start < end && chars.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    public static String checkNullPointer(String s) {
        return s == null ? "" : s;
    }
}
