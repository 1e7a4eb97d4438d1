package com.norretro.circular.progress.button;

import android.graphics.drawable.GradientDrawable;

/**
 * The button's background shape with its fill and stroke remembered, so a morph can start from
 * them.
 */
class ButtonBackgroundDrawable {
    private final GradientDrawable gradientDrawable;
    private int strokeColor;
    private int strokeWidth;

    ButtonBackgroundDrawable(GradientDrawable drawable) {
        gradientDrawable = drawable;
    }

    GradientDrawable getGradientDrawable() {
        return gradientDrawable;
    }

    void setStroke(int color, int width) {
        strokeColor = color;
        strokeWidth = width;
        gradientDrawable.setStroke(width, color);
    }

    void setFillColor(int color) {
        gradientDrawable.setColor(color);
    }

    void setStrokeWidth(int width) {
        setStroke(strokeColor, width);
    }
}
