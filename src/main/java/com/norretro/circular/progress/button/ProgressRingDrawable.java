/*
 * Draws a fixed-size progress ring at the top-left of its bounds: a full background circle first,
 * then a progress arc on top. The owner sets the sweep and status before drawing.
 */
package com.norretro.circular.progress.button;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Determinate progress: a background ring and an arc from the top, clockwise. While the status
 * is not CircularProgressButton.STATUS_LOADING the arc is drawn faded.
 */
class ProgressRingDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private final int strokeWidth;
    private final int color;
    private final int bgColor;
    private int status;
    private float sweepAngle;

    ProgressRingDrawable(int size, int strokeWidth, int color, int bgColor) {
        this.size = size;
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.bgColor = bgColor;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    void setStatus(int status) {
        this.status = status;
    }

    /**
     * Degrees clockwise from the top; 360 draws a full ring.
     */
    void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    @Override
    public void draw(Canvas canvas) {
        float left = getBounds().left + strokeWidth / 2f;
        float top = getBounds().top + strokeWidth / 2f;
        // Inset by half the stroke so the stroke stays inside a size-by-size box: size 48 and
        // stroke 4 give an oval from left+2 to left+46.
        RectF oval = new RectF(left, top, left + size - strokeWidth, top + size - strokeWidth);
        paint.setColor(bgColor);
        canvas.drawArc(oval, 0f, 360f, false, paint);
        paint.setColor(color);
        // The arc's alpha is set here on each draw: full while loading, half otherwise.
        paint.setAlpha(status == CircularProgressButton.STATUS_LOADING ? 255 : 128);
        canvas.drawArc(oval, -90f, sweepAngle, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
