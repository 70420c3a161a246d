/*
 * start records the start time and posts run, which invalidates and reposts itself each frame
 * while running. draw works out every ring from the time elapsed, so no per-ring state is kept.
 * stop clears the flag, removes the pending post and redraws once, and draw then paints nothing.
 * Posting goes through the drawable's callback, so frames advance only while it is attached to a
 * view.
 */
package com.briririo.smarthome.base.wiget.wave;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The talk button's animation: rings that grow from the centre and fade, while it runs.
 */
public class WaveAnimation extends Drawable implements Animatable, Runnable {

    private static final long PERIOD = 1500;
    private static final long FRAME = 16;
    private static final int RINGS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;
    private boolean running;

    public WaveAnimation() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!running) {
            return;
        }
        Rect bounds = getBounds();
        float maxRadius = Math.min(bounds.width(), bounds.height()) / 2f;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        for (int i = 0; i < RINGS; i++) {
            // Rings are a third of a period apart: at 250 ms the phases are 0.17, 0.5 and 0.83,
            // giving those fractions of maxRadius and alphas of 212, 127 and 42, so each ring
            // fades as it grows.
            float phase = ((elapsed + i * PERIOD / RINGS) % PERIOD) / (float) PERIOD;
            paint.setAlpha((int) (255 * (1 - phase)));
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), maxRadius * phase, paint);
        }
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        startTime = SystemClock.uptimeMillis();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME);
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        if (running) {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME);
        }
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
