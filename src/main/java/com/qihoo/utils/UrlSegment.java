package com.qihoo.utils;

/**
 * STAND-IN. The product's UrlSegment holds hidden string segments (FreeDataSignUtils reads its signing salt
 * from it). They are not part of this build and are not reconstructed: this table holds no segments and
 * every lookup answers "".
 */
public class UrlSegment {

    public static String getSegment(int index) {
        return "";
    }
}
