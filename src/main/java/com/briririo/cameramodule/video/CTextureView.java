/*
 * Lets the user pan and pinch-zoom a TextureView by moving its pivot and scale, driven from its
 * own touch listener. With one finger, each move shifts the pivot by that move's offset, clamped
 * to the view. With two fingers, each move changes the scale by the change in finger spacing
 * divided by the view width; the scale is never set to 3 or more, and is snapped to 1 when it
 * would drop below. setScale applies the value to both axes and reports it to the optional
 * ScaleListener. setIsCanTouch(false) turns all of this off.
 */
package com.briririo.cameramodule.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

/**
 * TextureView wrapper that provides touch scaling and panning.
 */
public class CTextureView extends TextureView implements View.OnTouchListener {
    private ScaleListener scaleListener;
    /**
     * When false, onTouch returns false at once, so the event is not consumed and touchMode keeps
     * its last value.
     */
    private boolean isCanTouch = true;
    // number of pointers down: 1 pans, 2 pinch-zooms
    private int touchMode = 0;
    private double firstDistance = 0.0;
    private double secondDistance = 0.0;
    private double touchX = 0.0;
    private double touchY = 0.0;
    private double downX = 0.0;
    private double downY = 0.0;
    private double moveX = 0.0;
    private double moveY = 0.0;

    /**
     * Callback for scale changes.
     */
    public interface ScaleListener {
        void onScale(float scale);
    }

    public void setIsCanTouch(boolean canTouch) {
        this.isCanTouch = canTouch;
    }

    public void setScaleListener(ScaleListener listener) {
        this.scaleListener = listener;
    }

    public CTextureView(Context context) {
        this(context, null);
    }

    public CTextureView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CTextureView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // Because the view registers itself, onTouch sees every event first. Since onTouch returns
        // true whenever touch is enabled, the view's own onTouchEvent then never runs.
        setOnTouchListener(this);
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        double startX;
        double y;
        double currentScale;
        double width;
        if (!this.isCanTouch) {
            return false;
        }
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts in pan mode from the touched point.
                this.touchMode = 1;
                this.downX = motionEvent.getX();
                this.downY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the last finger ends the gesture; the pivot and scale stay where they
                // were.
                this.touchMode = 0;
                this.downX = 0.0;
                this.downY = 0.0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.touchMode != 1) {
                    // A third finger makes touchMode 3, and in that mode moves neither pan nor
                    // zoom.
                    if (this.touchMode == 2) {
                        this.secondDistance = getFingerSpacing(motionEvent);
                        // firstDistance is advanced on every move, so each move adds only the
                        // step in spread since the last move. Example: spread 200→500 px on a
                        // 1000 px wide view adds 0.3 in total.
                        double zoomFactor = this.secondDistance - this.firstDistance;
                        this.firstDistance = this.secondDistance;
                        currentScale = getScaleX();
                        width = getWidth();
                        float scale = (float) (currentScale + (zoomFactor / width));
                        // A result of 3 or more, or exactly 1, leaves the current scale unchanged.
                        // A result below 1 snaps back to 1, so pinching in stops at the unscaled
                        // size.
                        if (scale > 1.0f && scale < 3.0f) {
                            setScale(scale);
                            break;
                        } else if (scale < 1.0f) {
                            setScale(1.0f);
                            break;
                        }
                    }
                } else {
                    // downX/downY are updated on every move, so each move shifts the pivot by
                    // the offset since the last move. The pivot moves opposite to the finger.
                    startX = this.downX;
                    double x = motionEvent.getX();
                    double startY = this.downY;
                    y = motionEvent.getY();
                    this.touchX = motionEvent.getX();
                    this.touchY = motionEvent.getY();
                    this.moveX = motionEvent.getRawX();
                    this.moveY = motionEvent.getRawY();
                    float pivotX = getPivotX() + ((float) (startX - x));
                    float pivotY = getPivotY() + ((float) (startY - y));
                    this.downX = x;
                    this.downY = y;
                    // The branches go by the signs of the new pivot. Both negative resets it to
                    // the origin. Positive X with negative Y sets Y to 0 and caps X at the width.
                    // Negative X with positive Y sets X to 0 and caps Y at the height. Any other
                    // case caps each coordinate at the view size. Example: (-10, 50) becomes (0,
                    // 50).
                    if (pivotX >= 0.0f || pivotY >= 0.0f) {
                        if (pivotX > 0.0f && pivotY < 0.0f) {
                            if (pivotX > getWidth()) {
                                pivotX = getWidth();
                            }
                            pivotY = 0.0f;
                        } else if (pivotX >= 0.0f || pivotY <= 0.0f) {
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
                    } else {
                        pivotX = 0.0f;
                        pivotY = 0.0f;
                    }
                    setPivot(pivotX, pivotY);
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // getFingerSpacing returns 0 unless exactly two pointers are down, so this
                // baseline matches the spread only when the second finger lands.
                this.firstDistance = getFingerSpacing(motionEvent);
                this.touchMode++;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers returns to pan mode, which resumes from the last
                // single-finger point.
                this.touchMode--;
                break;
            default:
                break;
        }
        return true;
    }

    private double getFingerSpacing(MotionEvent motionEvent) {
        // Example: pointers at (0, 0) and (300, 400) are 500 px apart.
        if (motionEvent.getPointerCount() != 2) {
            return 0.0;
        }
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return Math.sqrt((x * x) + (y * y));
    }

    public void setPivot(float x, float y) {
        setPivotX(x);
        setPivotY(y);
    }

    /**
     * Both axes take the same value. The listener hears every applied value, including the snap
     * back to 1.
     */
    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        if (this.scaleListener != null) {
            this.scaleListener.onScale(scale);
        }
    }
}
