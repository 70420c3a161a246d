/*
 * The surface follows the finger through its translation only, and onLayout pins the action view
 * to the right edge so it waits under the surface. onInterceptTouchEvent watches a gesture until
 * it moves sideways past the touch slop, then claims it; onTouchEvent moves the surface and on
 * release snaps it open or shut. Swiping runs only while both flags are on and a separate action
 * view was given; turning either flag off closes the row.
 */
package com.briririo.smarthome.base.wiget.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that slides aside to show the actions laid beneath it. The last child is the
 * surface; the view given to addDrag lies under its right edge and shows when the surface is
 * swiped left.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left, Right
    }

    private final int touchSlop;
    private View rightView;
    private boolean swipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    private float downX;
    /**
     * The surface's translation when the finger went down, so a drag that starts on an open row
     * continues from there instead of jumping.
     */
    private float downOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Only the right edge is swiped in this app; another edge is ignored.
     */
    public void addDrag(DragEdge edge, View child) {
        if (edge == DragEdge.Right) {
            rightView = child;
        }
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            close();
        }
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
        if (!enabled) {
            close();
        }
    }

    public void close() {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(0);
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private boolean canSwipe() {
        return swipeEnabled && rightSwipeEnabled && rightView != null && getSurfaceView() != rightView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (rightView != null) {
            int width = rightView.getMeasuredWidth();
            // Keeps the child's vertical place from super's layout and only moves it sideways: in
            // a row 400 px wide, an action 120 px wide spans 280 to 400.
            rightView.layout(right - left - width, rightView.getTop(), right - left, rightView.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downOffset = getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    // From here the parent, such as a scrolling list, cannot take the gesture
                    // back.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onTouchEvent(ev);
        }
        View surface = getSurfaceView();
        float openOffset = -rightView.getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downOffset = surface.getTranslationX();
                // Returning true on a down keeps the rest of the gesture coming here when no child
                // took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                float offset = downOffset + ev.getX() - downX;
                // Clamped between fully open and shut: with a 120 px action the offset runs from
                // -120 to 0.
                surface.setTranslationX(Math.max(openOffset, Math.min(0, offset)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared so the next gesture must pass the slop again. With -120 open the
                // threshold is -60: released at -70 the row opens to -120, at -50 it shuts.
                dragging = false;
                // Past half the actions' width the row stays open, otherwise it closes.
                surface.setTranslationX(surface.getTranslationX() < openOffset / 2 ? openOffset : 0);
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
