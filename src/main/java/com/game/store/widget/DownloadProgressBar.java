package com.game.store.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat download progress bar: a grey track filled to the progress (0-100), green while the
 * download runs and amber while it waits or is paused. Smooth changes move at most a few percent
 * per frame.
 */
public class DownloadProgressBar extends View {
    private static final int STEP = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private int target;

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        setStatus(false);
    }

    public void setStatus(boolean running) {
        fillPaint.setColor(running ? Color.rgb(0x2E, 0xB8, 0x5C) : Color.rgb(0xF0, 0xA0, 0x20));
        invalidate();
    }

    public void setProgressDirectly(int progress) {
        this.progress = this.target = clamp(progress);
        invalidate();
    }

    public void setProgressBySmoothly(int progress) {
        target = clamp(progress);
        invalidate();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress != target) {
            progress += Math.max(-STEP, Math.min(STEP, target - progress));
            postInvalidateOnAnimation();
        }
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, trackPaint);
        canvas.drawRect(0, 0, w * progress / 100f, h, fillPaint);
    }
}
