/*
 * Draws a horizontal progress bar as two filled rounded rectangles: a full-size background and a
 * foreground whose width is the given fraction of the view width. Colours and stroke width come
 * from styled attributes, with resource defaults. The size is cached in onMeasure for use by
 * setProgress and onDraw.
 */
package com.briririo.smarthome.base.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.base.view.res.Styleable;
import com.olympia.babyruf.R;

public class UpdateAppProgress extends View {

    private int progressColor;
    private int backgroundColor;
    private float progress = 0f;
    private float density;
    private int viewWidth;
    private int viewHeight;

    private float strokeWidth;

    public UpdateAppProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    public UpdateAppProgress(Context context) {
        this(context, null);
    }

    public UpdateAppProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        density = getResources().getDisplayMetrics().density;
        // Index 0 gives the progress colour, index 2 the background colour and index 1 the stroke
        // width, which defaults to 3 dp.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.UpdateAppProgress);
        progressColor = a.getColor(0, getResources().getColor(R.color.color_progress_downing));
        backgroundColor = a.getColor(2, getResources().getColor(R.color.color_progress_bottom));
        strokeWidth = a.getDimension(1,density * 3);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are taken whatever the measure mode, so wrap_content fills the space
        // offered.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL);
        RectF bottomRectF = new RectF(0f, 0f, viewWidth, viewHeight);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(bottomRectF,20f,20f,paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressColor);
        // Both rectangles use a 20-pixel corner radius.
        RectF topRectF = new RectF(0, 0, progress, viewHeight);
        canvas.drawRoundRect(topRectF, 20f, 20f, paint);
    }

    public void setProgress(float newProgress){
        // Expects a fraction: 0.25 on a 400-pixel view fills 100 pixels. Before the first measure
        // viewWidth is 0, so the bar stays empty until setProgress is called again.
        progress = viewWidth * newProgress;
        invalidate();
    }
}
