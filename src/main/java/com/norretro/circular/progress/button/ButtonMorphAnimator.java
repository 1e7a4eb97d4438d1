/*
 * Interpolates the button background from a start shape to an end shape in a single run. Callers
 * set all the start and end values and the listener, then call start. On each frame, apply
 * recomputes bounds, corner radius, fill and stroke from the animated fraction and redraws the
 * view. cancel stops the run and keeps the end listener from being told.
 */
package com.norretro.circular.progress.button;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * Morphs the button background between two shapes: width (kept centred), corner radius, fill
 * colour, and stroke width and, for hollow buttons, stroke colour (indicator colour to indicator
 * background colour). The end listener runs when the morph finishes, not when it is cancelled.
 */
class ButtonMorphAnimator {
    private final TextView view;
    private final ButtonBackgroundDrawable background;
    private final ArgbEvaluator argb = new ArgbEvaluator();
    private ValueAnimator animator;
    /**
     * Set before the animator is cancelled, so the end callback that cancelling fires is ignored.
     */
    private boolean cancelled;
    private long duration;
    private float startCornerRadius;
    private float endCornerRadius;
    private int startWidth;
    private int endWidth;
    private int startStroke;
    private int endStroke;
    /**
     * Inset on every side at the narrower end of the morph: fully applied when shrinking ends or
     * growing starts.
     */
    private int paddingProgress;
    private int startColor;
    private int endColor;
    private int indicatorColor;
    private int indicatorBackgroundColor;
    private boolean hollow;
    private AnimationEndListener listener;

    ButtonMorphAnimator(TextView view, ButtonBackgroundDrawable background) {
        this.view = view;
        this.background = background;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    void setStartCornerRadius(float radius) {
        startCornerRadius = radius;
    }

    void setEndCornerRadius(float radius) {
        endCornerRadius = radius;
    }

    void setStartWidth(int width) {
        startWidth = width;
    }

    void setEndWidth(int width) {
        endWidth = width;
    }

    void setStartStroke(int width) {
        startStroke = width;
    }

    void setEndStroke(int width) {
        endStroke = width;
    }

    void setPaddingProgress(int padding) {
        paddingProgress = padding;
    }

    void setStartColor(int color) {
        startColor = color;
    }

    void setEndColor(int color) {
        endColor = color;
    }

    void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    void setIndicatorBackgroundColor(int color) {
        indicatorBackgroundColor = color;
    }

    void setHollow(boolean hollow) {
        this.hollow = hollow;
    }

    void setAnimationEndListener(AnimationEndListener listener) {
        this.listener = listener;
    }

    void start() {
        // A new 0-to-1 animator on each call; its fraction drives every property in apply.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                apply(animation.getAnimatedFraction());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator calls onAnimationEnd after a cancel too, so this flag is what
                // tells a finished morph from a cancelled one.
                if (!cancelled && listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    void cancel() {
        // Must be set before animator.cancel, which calls the end callback synchronously.
        cancelled = true;
        if (animator != null) {
            animator.cancel();
        }
    }

    private void apply(float f) {
        GradientDrawable drawable = background.getGradientDrawable();
        // Example: startWidth 200, endWidth 40, view width 200, f 0.5 gives width 120 and left 40,
        // keeping the shape centred.
        int width = (int) (startWidth + (endWidth - startWidth) * f);
        int left = (view.getWidth() - width) / 2;
        // Shrinking to the circle moves in by the progress padding; growing back moves out of it.
        int inset = (int) (paddingProgress * (startWidth > endWidth ? f : 1 - f));
        drawable.setBounds(left + inset, inset, left + width - inset, view.getHeight() - inset);
        drawable.setCornerRadius(startCornerRadius + (endCornerRadius - startCornerRadius) * f);
        // ArgbEvaluator blends each channel, alpha included.
        drawable.setColor((Integer) argb.evaluate(f, startColor, endColor));
        int strokeColor = (Integer) argb.evaluate(f, indicatorColor, indicatorBackgroundColor);
        // Solid buttons get stroke colour 0, which is transparent, while the stroke width still
        // interpolates.
        background.setStroke(hollow ? strokeColor : 0,
                (int) (startStroke + (endStroke - startStroke) * f));
        view.invalidate();
    }
}
