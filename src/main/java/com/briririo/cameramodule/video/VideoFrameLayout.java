/*
 * Lets the user pan and pinch-zoom a FrameLayout, and with it its children, by moving its pivot
 * and scale from its own touch listener. With one finger, each move shifts the pivot by the
 * finger's offset through movePivot, which clamps it to the layout. With two fingers, each move
 * adds the change in finger spacing, divided by the width, to the scale. setScale gives both axes
 * the same value and tells the optional ScaleListener.
 */
package com.briririo.cameramodule.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.briririo.common.log.AppLogger;

public class VideoFrameLayout extends FrameLayout implements View.OnTouchListener {
    private ScaleListener scaleListener;
    /**
     * When false, onTouch returns at once, and touchMode keeps its last value.
     */
    private boolean isCanTouch = true;
    // number of pointers down: 1 pans, 2 pinch-zooms
    private int touchMode = 0;
    private double firstDistance = 0.0d;
    private double secondDistance = 0.0d;
    private double touchX = 0.0d;
    private double touchY = 0.0d;
    private double downX = 0.0d;
    private double downY = 0.0d;
    private double moveX = 0.0d;
    private double moveY = 0.0d;

    public interface ScaleListener {
        void onScale(float scale);
    }

    public void setIsCanTouch(boolean canTouch) {
        this.isCanTouch = canTouch;
    }

    public void setScaleListener(ScaleListener listener) {
        this.scaleListener = listener;
    }

    public VideoFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both constructors take an AttributeSet and route here, which makes the layout its own
        // touch listener.
        setOnTouchListener(this);
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (!this.isCanTouch) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.touchMode = 1;
                this.downX = event.getX();
                this.downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                this.touchMode = 0;
                this.downX = 0.0d;
                this.downY = 0.0d;
                break;
            case MotionEvent.ACTION_MOVE:
                // A third finger makes touchMode 3, and in that mode moves do nothing.
                if (this.touchMode == 1) {
                    double startX = this.downX;
                    double x = event.getX();
                    double startY = this.downY;
                    double y = event.getY();
                    this.touchX = event.getX();
                    this.touchY = event.getY();
                    this.moveX = event.getRawX();
                    this.moveY = event.getRawY();
                    // downX/downY are updated on every move, so each move shifts the pivot by the
                    // offset since the last move.
                    movePivot((float) (startX - x), (float) (startY - y));
                    this.downX = x;
                    this.downY = y;
                    break;
                }
                if (this.touchMode == 2) {
                    this.secondDistance = getFingerSpacing(event);
                    // firstDistance is advanced on every move. Example: spread 200→500 px on a
                    // 1000 px wide layout adds 0.3 to the scale in total.
                    double delta = this.secondDistance - this.firstDistance;
                    this.firstDistance = this.secondDistance;
                    double scaleX = getScaleX();
                    double width = getWidth();
                    float scale = (float) (scaleX + (delta / width));
                    // A result of 3 or more, or exactly 1, leaves the scale as it is; a result
                    // below 1 snaps back to 1.
                    if (scale > 1.0f && scale < 3.0f) {
                        setScale(scale);
                        break;
                    }
                    if (scale < 1.0f) {
                        setScale(1.0f);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // With other than two pointers down, this baseline is 0, because getFingerSpacing
                // returns 0 in that case.
                this.firstDistance = getFingerSpacing(event);
                this.touchMode++;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers returns to pan mode. downX and downY still hold the
                // last single-finger point, so the first pan move measures from there.
                this.touchMode--;
                break;
            default:
                break;
        }
        // Returning false after handling lets the event continue to the layout's own onTouchEvent.
        return false;
    }

    private double getFingerSpacing(MotionEvent event) {
        // Example: pointers at (10, 10) and (70, 90) are 100 px apart.
        if (event.getPointerCount() != 2) {
            return 0.0d;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt((x * x) + (y * y));
    }

    /**
     * Shifts the pivot by the given offset, clamped to the view bounds.
     */
    private void movePivot(float x, float y) {
        float pivotX = getPivotX() + x;
        float pivotY = getPivotY() + y;
        // Every pan step logs the unclamped pivot and the layout size.
        AppLogger.log("setPivotX:" + pivotX + "  setPivotY:" + pivotY + "  getWidth:" + getWidth() + "  getHeight:" + getHeight());
        // The branches go by the signs of the new pivot. Both negative goes to the origin.
        // Positive X with negative Y caps X at the width and sets Y to 0. Negative X with positive
        // Y sets X to 0 and caps Y at the height. Any other case caps both coordinates at the
        // layout size. Example: (500, -20) on a 400×300 layout becomes (400, 0).
        if (pivotX < 0.0f && pivotY < 0.0f) {
            pivotX = 0.0f;
            pivotY = 0.0f;
        } else if (pivotX > 0.0f && pivotY < 0.0f) {
            if (pivotX > getWidth()) {
                pivotX = getWidth();
            }
            pivotY = 0.0f;
        } else if (!(pivotX < 0.0f) || !(pivotY > 0.0f)) {
            if (pivotX > getWidth()) {
                pivotX = getWidth();
            }
            if (pivotY > getHeight()) {
                pivotY = getHeight();
            }
        } else {
            if (pivotY > getHeight()) {
                pivotY = getHeight();
            }
            pivotX = 0.0f;
        }
        setPivot(pivotX, pivotY);
    }

    public void setPivot(float x, float y) {
        setPivotX(x);
        setPivotY(y);
    }

    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        // The listener is told of each applied scale, including the snap back to 1.
        if (this.scaleListener != null) {
            this.scaleListener.onScale(scale);
        }
    }
}
