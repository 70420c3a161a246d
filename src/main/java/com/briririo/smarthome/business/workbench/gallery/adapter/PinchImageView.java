/*
 * Adds two-finger zoom, clamped between 1x and 4x, and one-finger panning while zoomed to an
 * ImageView. All changes are kept in one Matrix that is applied at draw time. Every touch goes to
 * a ScaleGestureDetector first. Once a gesture zooms or uses two fingers, the parent is stopped
 * from intercepting and the ImageView's own handling is cancelled. An unzoomed one-finger touch
 * passes through normally, so a tap still reaches the click listener.
 */
package com.briririo.smarthome.business.workbench.gallery.adapter;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms with two fingers (up to four times) and pans while zoomed. A tap
 * still reaches its click listener.
 */
public class PinchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    /**
     * Calls back onScale as two fingers spread or pinch. Its focus point is the pivot for the
     * scaling.
     */
    private final ScaleGestureDetector scaleDetector;
    /**
     * Holds the current zoom and pan together. It is reset to identity whenever scale returns to
     * 1.
     */
    private final Matrix zoom = new Matrix();
    /**
     * Total zoom applied so far. It stays in the range 1 to MAX_SCALE.
     */
    private float scale = 1f;
    private float lastX;
    private float lastY;
    /**
     * Set once per touch stream after the view takes the gesture, so the cancel is sent only once.
     * Cleared on ACTION_DOWN.
     */
    private boolean gestureTaken;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the total stays between 1 and 4. For example, at scale 3 a
                // raw factor of 2 is cut to 4/3, giving scale 4. At scale 2 a raw factor of 0.3 is
                // raised to 1/2, giving scale 1.
                float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
    }

    private void applyZoom() {
        // Back at 1x, the matrix is reset so any leftover pan is dropped and the image returns to
        // its normal place. scale is snapped to exactly 1.
        if (scale <= 1f) {
            zoom.reset();
            scale = 1f;
        }
        // Used as the view's animation matrix, so the zoom applies to drawing only. invalidate
        // requests the redraw.
        setAnimationMatrix(zoom);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is current for the checks below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureTaken = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs zoom, one finger and no active pinch. Otherwise the image would
                // jump while a pinch is in progress.
                if (scale > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // Moves by the distance since the last event. For example, a move from x 100
                    // to x 130 shifts the image 30 pixels right.
                    zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyZoom();
                }
                // lastX and lastY are updated on every move, even without a pan, so the next pan
                // starts from the current point and not an old one.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // While zoomed or multi-touch, the parent is kept from intercepting so it cannot take the
        // drag.
        if (gestureTaken || scale > 1f || event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
            if (!gestureTaken) {
                gestureTaken = true;
                // A copy of the event as ACTION_CANCEL clears any press or click the ImageView had
                // begun. The copy is recycled straight after use.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        } else {
            // Unzoomed single-finger touches get the normal handling, which delivers clicks.
            super.onTouchEvent(event);
        }
        // Always claims the event so the rest of the touch stream keeps arriving here.
        return true;
    }
}
