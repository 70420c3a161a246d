/*
 * Draws an on/off switch from two track bitmaps and a square thumb bitmap, keeping its own checked
 * flag in place of the checkbox's. A touch either drags the thumb, with a pending state set by
 * which half the thumb sits in, or counts as a tap when it is short and still. Both end in
 * slideTo, which steps the thumb every 5 ms through a Handler until it reaches an end. Only then
 * is setChecked scheduled, which swaps the track, snaps the thumb and notifies listeners. The view
 * measures to the scaled bitmap size and is drawn dimmed when disabled.
 */
package com.briririo.smarthome.base.wiget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.base.view.res.Styleable;
import com.olympia.babyruf.R;

public class UISwitchButton extends AppCompatCheckBox {
    private final int enabledAlpha = 255;
    private boolean pendingChecked;
    private Paint paint;
    private int alpha = enabledAlpha;
    private float switchWidth;
    private float switchHeight;
    private float thumbWidth;

    private float minOffset;
    private float maxOffset;

    private float downX;
    private float downY;
    private float downOffset;
    private int touchSlop;
    private int clickTimeout;

    private float thumbOffset;
    /**
     * Starts checked, so a new switch shows the on track with the thumb at maxOffset until told
     * otherwise.
     */
    private boolean checked = true;
    private boolean notifying;

    private OnCheckedChangeListener checkedListener;
    private OnCheckedChangeListener widgetCheckedListener;

    private Bitmap onBitmap;
    private Bitmap offBitmap;
    private Bitmap thumbNormalBitmap;
    private Bitmap thumbPressedBitmap;
    private Bitmap thumbBitmap;
    private Bitmap trackBitmap;
    private RectF bounds;

    private boolean animating;
    private float animPosition;
    private float animVelocity;
    private final float baseAnimDistance = 350;
    private float animRange;

    /**
     * Default switch size in raw pixels. These values also fix the 82:50 aspect ratio enforced on
     * sizes read from attributes.
     */
    private final int defaultWidth = 82;
    private final int defaultHeight = 50;

    private ClickRunnable pressRunnable;

    public UISwitchButton(Context context) {
        this(context, null);
    }

    public UISwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public UISwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {

        paint = new Paint();
        paint.setColor(Color.WHITE);

        Resources resources = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attrs,
                Styleable.SwitchButton);

        // Index 1 of the styleable array is read as the switch width and index 0 as its height.
        // When either is not positive, the built-in 82x50 size is used instead.
        int indexThumbDrawable = 1;

        int defaultThumbWidth = a.getDimensionPixelSize(
                indexThumbDrawable, 0);
        int defaultThumbHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();

        // Keep the default width/height ratio of the switch
        if (defaultThumbWidth > 0 && defaultThumbHeight > 0) {
            // A 100x50 size has ratio 2, wider than 1.64, so its width becomes 50 * 1.64 = 82. A
            // 60x50 size is narrower, so its height becomes 60 / 1.64, truncated to 36.
            float ratio = ((float) defaultThumbWidth) / (float) defaultThumbHeight;
            if (ratio > ((float) defaultWidth) / (float) defaultHeight) {
                defaultThumbWidth = (int) (((float) defaultThumbHeight) * (((float) defaultWidth) / (float) defaultHeight));
            } else if (ratio < ((float) defaultWidth) / (float) defaultHeight) {
                defaultThumbHeight = (int) (((float) defaultThumbWidth) / (((float) defaultWidth) / (float) defaultHeight));
            }
        } else {
            defaultThumbWidth = defaultWidth;
            defaultThumbHeight = defaultHeight;

        }

        // A touch counts as a tap when it lasts less than the pressed-state duration plus the tap
        // timeout and moves less than the touch slop on both axes.
        clickTimeout = ViewConfiguration.getPressedStateDuration()
                + ViewConfiguration.getTapTimeout();

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Generate bitmap cache
        onBitmap = BitmapFactory.decodeResource(resources,
                R.mipmap.ic_switch_open);
        offBitmap = BitmapFactory.decodeResource(resources,
                R.mipmap.ic_switch_off);
        thumbNormalBitmap = BitmapFactory.decodeResource(resources, R.drawable.switch_btn_normal);
        thumbPressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.switch_btn_normal);

        // Tracks are scaled to the chosen size, and both thumbs to a square of the track height.
        // With the defaults this makes maxOffset 82 - 50 = 32 pixels.
        onBitmap = Bitmap.createScaledBitmap(onBitmap, defaultThumbWidth, defaultThumbHeight, true);
        offBitmap = Bitmap.createScaledBitmap(offBitmap, defaultThumbWidth, defaultThumbHeight, true);
        thumbNormalBitmap = Bitmap.createScaledBitmap(thumbNormalBitmap, defaultThumbHeight, defaultThumbHeight, true);
        thumbPressedBitmap = Bitmap.createScaledBitmap(thumbPressedBitmap, defaultThumbHeight, defaultThumbHeight, true);

        thumbBitmap = thumbNormalBitmap;

        trackBitmap = checked ? onBitmap : offBitmap;

        switchWidth = onBitmap.getWidth();
        switchHeight = onBitmap.getHeight();

        thumbWidth = thumbNormalBitmap.getWidth();

        minOffset = 0;
        maxOffset = switchWidth - thumbWidth;

        thumbOffset = checked ? maxOffset : minOffset;

        final float density = resources.getDisplayMetrics().density;
        // Slide speed in pixels per second, rounded. At density 2 this is 700, so each 5 ms step
        // moves the thumb 3.5 pixels.
        animRange = (int) (baseAnimDistance * density + 0.5f);

        bounds = new RectF(0, 0, switchWidth, switchHeight);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled switch is drawn at alpha 85 of 255, roughly one third opacity, through the
        // layer in onDraw.
        alpha = enabled ? enabledAlpha : 85;
        super.setEnabled(enabled);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void setCheckedDelayed(final boolean checked) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setChecked(checked);
            }
        }, 10);
    }

    @Override
    public void setChecked(boolean checked) {
        setCheckedInternal(checked, true);
    }

    /**
     * The thumb and track change only when the value differs from the current one, so setting the
     * same value does nothing. Passing false for animation updates the view without calling either
     * listener.
     */
    public void setCheckedInternal(boolean checked, boolean animation) {
        if (this.checked != checked) {
            this.checked = checked;

            thumbOffset = checked ? maxOffset : minOffset;
            trackBitmap = checked ? onBitmap : offBitmap;

            invalidate();

            // Avoid infinite recursions if setChecked() is called from a
            // listener
            if (notifying)
                return;
            notifying = true;

            if (animation) {
                if (checkedListener != null)
                    checkedListener.onCheckedChanged(this, this.checked);
                if (widgetCheckedListener != null)
                    widgetCheckedListener.onCheckedChanged(this, this.checked);
            }

            notifying = false;
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        widgetCheckedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        float deltaX = Math.abs(x - downX);
        float deltaY = Math.abs(y - downY);
        float deltaOffset;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops scrolling parents from taking over the gesture, so a horizontal drag stays
                // with the switch.
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);

                downX = x;
                downY = y;
                thumbBitmap = thumbPressedBitmap;
                downOffset = checked ? maxOffset : minOffset;
                pendingChecked = checked;

                break;
            case MotionEvent.ACTION_MOVE:
                float time = ev.getEventTime() - ev.getDownTime();
                // The thumb follows the finger from where it sat at touch-down. Its offset is
                // clamped between minOffset and maxOffset.
                deltaOffset = ev.getX() - downX;
                deltaOffset = downOffset + deltaOffset;
                thumbOffset = deltaOffset;
                if (thumbOffset >= maxOffset) {
                    thumbOffset = maxOffset;
                }
                if (thumbOffset <= minOffset) {
                    thumbOffset = minOffset;
                }
                // Past the midpoint, the release target becomes checked. With the defaults the
                // threshold is 41 - 25 = 16, half of maxOffset 32.
                pendingChecked = thumbOffset > (switchWidth / 2.0f - thumbWidth / 2.0f) ? true
                        : false;
                break;
            case MotionEvent.ACTION_UP:

                thumbBitmap = thumbNormalBitmap;

                time = ev.getEventTime() - ev.getDownTime();
                // A tap slides to the opposite state through performClick, which is posted to the
                // message queue, or run directly if posting fails. Any other release slides to the
                // state chosen while dragging.
                if (deltaY < touchSlop && deltaX < touchSlop
                        && time < clickTimeout) {
                    if (pressRunnable == null)
                        pressRunnable = new ClickRunnable();
                    if (!post(pressRunnable))
                        performClick();
                } else {
                    slideTo(pendingChecked);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                thumbBitmap = thumbNormalBitmap;
                slideTo(checked);
                break;
            default:
                break;
        }

        invalidate();
        // A disabled switch returns false, so after touch-down the rest of the gesture is not
        // delivered to this view.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // This only starts the slide. The checked flag changes when the slide reaches an end, so
        // isChecked() still returns the old value right after this call.
        slideTo(!checked);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.saveLayerAlpha(bounds, alpha, Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.drawBitmap(trackBitmap, 0, 0, paint);
        canvas.drawBitmap(thumbBitmap, thumbOffset, 0, paint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) switchWidth, (int) switchHeight);
    }

    private void slideTo(boolean checked) {
        animating = true;
        animVelocity = checked ? animRange : -animRange;
        animPosition = thumbOffset;

        new SlideRunnable().run();
    }

    private void endSlide() {
        animating = false;
    }

    private void advanceSlide() {
        int period = 5;
        // Moves the thumb by animVelocity pixels per second over one 5 ms step. Reaching either
        // end clamps the position, stops the slide and schedules the matching setChecked, which
        // notifies listeners only on a real change.
        animPosition += animVelocity * period / 1000;

        if (animPosition <= minOffset) {
            endSlide();
            animPosition = minOffset;
            setCheckedDelayed(false);
        } else if (animPosition >= maxOffset) {
            endSlide();
            animPosition = maxOffset;
            setCheckedDelayed(true);
        }

        thumbOffset = animPosition;
        invalidate();
    }

    private final class SlideRunnable implements Runnable {
        @Override
        public void run() {
            if (!animating)
                return;
            advanceSlide();
            // The runnable reposts itself even on the step that ended the slide. That extra run
            // returns at the animating check.
            postToHandler(this);
        }

    }

    private class ClickRunnable implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }


    public void postToHandler(Runnable runnable){
        Message msg = new Message();
        msg.what = 1000;
        msg.obj = runnable;
        handler.sendMessageDelayed(msg,5);
    }

    /**
     * Bound to the looper of the thread that constructs the view, so queued slide steps run on
     * that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1000:
                    if(msg.obj != null)
                        ((Runnable)msg.obj).run();
            }

        }
    };
}
