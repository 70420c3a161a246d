/*
 * onDraw sums the slice values, then gives each slice an angle in proportion to its value,
 * starting where the previous slice ended. Both setters only store and invalidate, so each draw
 * reads the list and start angle as they are at that moment.
 */
package com.briririo.smarthome.base.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie of slices sized by their share of the total, drawn clockwise from the start angle in the
 * order given.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private List<PieSlice> data = new ArrayList<>();
    private float mStartAngle;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmStartAngle(float startAngle) {
        this.mStartAngle = startAngle;
        invalidate();
    }

    public void setData(List<PieSlice> data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for (PieSlice slice : data) {
            total += slice.value;
        }
        // An empty list or a zero total draws nothing, which also keeps the division below from
        // being by zero.
        if (total <= 0) {
            return;
        }
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The square is centred in the padded area: a 300 by 200 view with no padding gives size
        // 200, left 50 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left, top, left + size, top + size);
        float angle = mStartAngle;
        for (PieSlice slice : data) {
            // E.g. values 1 and 3 give a total of 4 and sweeps of 90 and 270 degrees.
            float sweep = 360f * slice.value / total;
            paint.setColor(slice.color);
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
    }

    public static class PieSlice {
        private float value;
        private int color;

        public void setValue(float value) {
            this.value = value;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
