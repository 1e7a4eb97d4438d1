/*
 * Parses color strings with a fallback and blends two colors. getGradientColor splits each color
 * into four hex bytes with getColorTones, interpolates each byte, and reassembles them through
 * convertHexString into a '#' string for Color.parseColor.
 */
package com.qihoo.utils;

import android.graphics.Color;

public class ColorUtils {

    public static int parseColor(String color, int defaultColor) {
        try {
            defaultColor = Color.parseColor(color);
        } catch (Exception e) {
            // invalid color string: keep the default
        }
        return defaultColor;
    }
    
    public static int getGradientColor(int start, int end, float persent){
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        int[] startTones = getColorTones(start);
        int[] endTones = getColorTones(end);
        for (int i = 0; i < startTones.length; i++) {
            int s = startTones[i];
            int e =endTones[i]; 
            // Linear blend per byte: with s = 0x00, e = 0xFF and persent 0.5, c = 0 + (int)(255 *
            // 0.5) = 127, written as 7f.
            int c = s+(int)((e-s)*persent);
            sb.append(convertHexString(c));
        }
        return Color.parseColor(sb.toString());
    }

    private static String convertHexString(int value) {
        String ret;
        if (value == 0) {
            ret = "00";
        } else {
            ret = Integer.toHexString(value);
        }
        // Pads to two digits, e.g. 0x0a becomes 0a, so each byte keeps its slot in the eight-digit
        // string.
        return ret.length() == 1 ? "0" + ret : ret;
    }
    
    private static int[] getColorTones(int color) {
        // Setting bit 32 and dropping the leading 1 yields exactly eight hex digits with leading
        // zeros: 0x0000FF00 becomes 10000ff00, then 0000ff00.
        String colorDeep = Long.toHexString((color & 0xFFFFFFFFL) | 0x100000000L).substring(1);
        int len = colorDeep.length();
        if (len <= 6) {
            return  new int[] {0, 0, 0, 0};
        } else {
            int r,g,b,a;
            // The bytes are read in AARRGGBB order, so r actually holds alpha; getGradientColor
            // writes them back in the same order, which keeps the result correct.
            r=Integer.parseInt(colorDeep.substring(0, 2),16);
            g=Integer.parseInt(colorDeep.substring(2, 4),16);
            b=Integer.parseInt(colorDeep.substring(4, 6),16);
            a=Integer.parseInt(colorDeep.substring(6, colorDeep.length()),16);
            return new int[] {r, g, b, a};
        }
    }
}
