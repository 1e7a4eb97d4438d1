/*
 * Draws a 90-degree stroked arc whose start angle is swept from 0 to 360 by a looping animator.
 * The animator's update listener stores each value in angle and asks for a redraw, and draw reads
 * angle. The arc turns only between start and stop.
 */
package com.norretro.circular.progress.button;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/** Indeterminate progress: a quarter arc turning round. */
class SpinnerDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int strokeWidth;
    /**
     * The only writer of angle; each frame's value flows through the update listener into draw.
     */
    private final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
    private float angle;

    SpinnerDrawable(int color, int strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        rotation.setDuration(1000);
        // Repeats forever at one turn per 1000 ms. The linear interpolator keeps the speed
        // constant at 0.36 degrees per ms, so the arc does not ease in and out at each loop
        // boundary.
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                // Without this the angle changes but the host is never told to repaint.
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        RectF oval = new RectF(getBounds());
        // The stroke is centred on the oval's edge, so insetting by half keeps it inside the
        // bounds; e.g. 100 px bounds with stroke 8 give an oval from 4 to 96.
        oval.inset(strokeWidth / 2f, strokeWidth / 2f);
        canvas.drawArc(oval, angle, 90f, false, paint);
    }

    @Override
    public void start() {
        rotation.start();
    }

    @Override
    public void stop() {
        // Cancel leaves angle at its last value, so the arc stays drawn where it stopped.
        rotation.cancel();
    }

    @Override
    public boolean isRunning() {
        return rotation.isRunning();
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
        // The arc covers only part of the bounds, so the rest is transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
