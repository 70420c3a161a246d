/*
 * Shows video in a SurfaceView that it creates and adds as a child, and sizes that child to the
 * aspect ratio of the video frame. Two paths read frameWidth and frameHeight. The layout-change
 * listener rewrites the child's layout params and centring margins when the frame size is known
 * and the layout is fixed and unzoomed. surfaceChanged computes drawRect, the letterboxed area
 * inside the surface, records it as the pan bounds and scales it by zoomLevel through applyZoom.
 * surfaceDestroyed stops and releases the codec if one is set, and the gesture and touch callbacks
 * do nothing and return false.
 */
package com.briririo.cameramodule.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.briririo.cameramodule.callback.MonitorStatusListener;

/**
 * Video monitor view that hosts an inner SurfaceView and fits it to the
 * aspect ratio of the video frames.
 */
public class Monitor extends LinearLayout implements GestureDetector.OnGestureListener, SurfaceHolder.Callback, View.OnTouchListener {

    // ---- Video dimensions ----
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;

    // ---- Surface state ----
    private boolean surfaceCreated = false;
    /**
     * When true, the layout listener refits the SurfaceView, and surfaceChanged leaves drawRect
     * covering the whole surface.
     */
    private boolean layoutSizeFixed = false;
    /**
     * Set just before the listener changes the SurfaceView's layout params. The next layout
     * callback, such as the one that change requests, then only clears it instead of fitting
     * again.
     */
    private boolean layoutAdjusted = false;

    // ---- Zoom / pan ----
    private boolean isZoomed = false;
    // bounds of the unzoomed draw rect
    private int panOffsetX;
    private int panOffsetY;
    /**
     * Despite the names, these two hold the right and bottom edges of the unzoomed rect, so its
     * width is panMaxRangeWidth - panOffsetX.
     */
    private int panMaxRangeWidth;
    private int panMaxRangeHeight;
    private Rect surfaceRect;
    private Rect drawRect;
    private PointF pointLastTouch;
    private PointF pointCurrent;
    private float zoomLevel = 1.0f;
    private float maxZoomLevel = 2.0f;
    private Paint framePaint;

    // ---- MediaCodec ----
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;

    // ---- Listener ----
    private MonitorStatusListener monitorStatusListener = null;

    // ---- Gesture timing ----
    private long lastTapTime = 0;
    private long lastScrollTime = 0;
    private long lastFlingTime = 0;
    private long lastLongPressTime = 0;
    private long lastTouchDownTime = 0;
    private long lastTouchUpTime = 0;

    private boolean layoutChanged = false;
    private View.OnLayoutChangeListener layoutChangeListener;
    private SurfaceHolder surfaceHolder;
    private final GestureDetector gestureDetector;
    /**
     * new Handler() binds to the Looper of the thread that builds the view.
     */
    private Handler handler;
    private SurfaceView surfaceView;

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.surfaceRect = new Rect();
        this.drawRect = new Rect();
        this.pointLastTouch = new PointF();
        this.pointCurrent = new PointF();
        this.framePaint = new Paint();
        this.zoomLevel = 1.0f;
        this.maxZoomLevel = 2.0f;
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.monitorStatusListener = null;
        this.layoutChanged = false;

        this.layoutChangeListener = new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The view size is sampled only on callbacks that are not the follow-up to an
                // adjustment.
                if (!Monitor.this.layoutAdjusted) {
                    Monitor.this.viewWidth = v.getWidth();
                    Monitor.this.viewHeight = v.getHeight();
                    // Comparing old and new bounds skips layout passes in which the monitor did
                    // not move or resize. Zero frame sizes are excluded so that neither ratio
                    // becomes infinite.
                    if ((left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
                            && Monitor.this.layoutSizeFixed && !Monitor.this.isZoomed
                            && Monitor.this.frameWidth != 0 && Monitor.this.frameHeight != 0) {
                        // Landscape fits the frame to the view height first. Example: a 1280×720
                        // frame in a 2000×1000 view gets width 1777 and margins of 111 each side.
                        if (Monitor.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            double ratio = ((double) Monitor.this.frameWidth) / ((double) Monitor.this.frameHeight);
                            LinearLayout.LayoutParams params =
                                    (LinearLayout.LayoutParams) Monitor.this.surfaceView.getLayoutParams();
                            params.width = (int) (((double) Monitor.this.viewHeight) * ratio);
                            params.height = Monitor.this.viewHeight;
                            int margin = (Monitor.this.viewWidth - params.width) / 2;
                            params.setMargins(margin, 0, margin, 0);
                            // If the height-fitted width overflows, the frame is fitted to the
                            // width instead, replacing the negative side margins. Example: a
                            // 1280×720 frame in a 1000×1000 view first gets width 1777, then
                            // becomes 1000×562 with 219 above and below.
                            if (params.width > Monitor.this.viewWidth) {
                                double ratio2 = ((double) Monitor.this.frameHeight) / ((double) Monitor.this.frameWidth);
                                params.width = Monitor.this.viewWidth;
                                params.height = (int) (((double) Monitor.this.viewWidth) * ratio2);
                                int vMargin = (Monitor.this.viewHeight - params.height) / 2;
                                params.setMargins(0, vMargin, 0, vMargin);
                            }
                            Monitor.this.displayWidth = params.width;
                            Monitor.this.displayHeight = params.height;
                            Monitor.this.layoutAdjusted = true;
                            Monitor.this.surfaceView.setLayoutParams(params);
                        } else {
                            // Portrait always fills the width. Example: a 1280×720 frame in a
                            // 1080×1920 view gets height 607, with 656 above and below.
                            double ratio = ((double) Monitor.this.frameHeight) / ((double) Monitor.this.frameWidth);
                            LinearLayout.LayoutParams params =
                                    (LinearLayout.LayoutParams) Monitor.this.surfaceView.getLayoutParams();
                            params.width = Monitor.this.viewWidth;
                            params.height = (int) (((double) Monitor.this.viewWidth) * ratio);
                            int vMargin = (Monitor.this.viewHeight - params.height) / 2;
                            params.setMargins(0, vMargin, 0, vMargin);
                            Monitor.this.displayWidth = params.width;
                            Monitor.this.displayHeight = params.height;
                            Monitor.this.layoutAdjusted = true;
                            Monitor.this.surfaceView.setLayoutParams(params);
                        }
                    }
                } else {
                    Monitor.this.layoutAdjusted = false;
                }
            }
        };

        // Create the inner SurfaceView
        this.surfaceView = new SurfaceView(context);
        addView(this.surfaceView);
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);

        this.gestureDetector = new GestureDetector(context, this);
        this.handler = new Handler();

        setOnTouchListener(this);
        setLongClickable(true);
        addOnLayoutChangeListener(this.layoutChangeListener);
    }

    public void setMonitorStatusListener(MonitorStatusListener listener) {
        this.monitorStatusListener = listener;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.surfaceHolder = holder;
        // The rects and pan fields are rewritten together under this instance's lock.
        synchronized (this) {
            // A zero-sized change leaves the flag as it was rather than clearing it.
            if (width > 0 && height > 0) {
                this.surfaceCreated = true;
            }
            this.surfaceRect.set(0, 0, width, height);
            this.drawRect.set(0, 0, width, height);

            if (!this.layoutSizeFixed) {
                // Without a frame size, a 4:3 rect sized from the longer edge is centred, so it
                // can extend past the surface. Example: a 1920×1080 surface gives bottom 1440,
                // shifted up by 180 so the rect spans -180 to 1260.
                if (this.frameWidth == 0 || this.frameHeight == 0) {
                    if (height < width) {
                        this.drawRect.bottom = (width * 3) / 4;
                        this.drawRect.offset(0, (height - this.drawRect.bottom) / 2);
                    } else {
                        this.drawRect.right = (height * 4) / 3;
                        this.drawRect.offset((width - this.drawRect.right) / 2, 0);
                    }
                } else if (!this.isZoomed) {
                    this.drawRect.set(0, 0, this.surfaceRect.right, this.surfaceRect.bottom);
                    if (!this.isZoomed) {
                        // Example: a 1280×720 frame on a 2000×1000 surface gives width 1777,
                        // shifted right by 111 so the rect spans 111 to 1888.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            double ratio = ((double) this.frameWidth) / ((double) this.frameHeight);
                            this.drawRect.right = (int) (((double) this.surfaceRect.bottom) * ratio);
                            this.drawRect.offset((this.surfaceRect.right - this.drawRect.right) / 2, 0);
                            if (this.drawRect.right > this.surfaceRect.right) {
                                this.drawRect.right = this.surfaceRect.right;
                                double ratio2 = ((double) this.frameHeight) / ((double) this.frameWidth);
                                this.drawRect.bottom = (int) (((double) this.surfaceRect.right) * ratio2);
                                this.drawRect.offset(0, (this.surfaceRect.bottom - this.drawRect.bottom) / 2);
                            }
                        } else {
                            double ratio = ((double) this.frameHeight) / ((double) this.frameWidth);
                            this.drawRect.right = this.surfaceRect.right;
                            this.drawRect.bottom = (int) (((double) this.surfaceRect.right) * ratio);
                            // The rect is centred only when the surface is taller than the fitted
                            // rect; otherwise it stays at the top.
                            if (this.surfaceRect.bottom > this.drawRect.bottom) {
                                this.drawRect.offset(0, (this.surfaceRect.bottom - this.drawRect.bottom) / 2);
                            }
                        }
                    }
                }

                // The unfitted-or-fitted rect becomes the pan bounds before zooming, so applyZoom
                // measures against it. When the view is already zoomed and the frame size is
                // known, drawRect was left as the full surface, so the bounds cover the whole
                // surface.
                this.panOffsetX = this.drawRect.left;
                this.panOffsetY = this.drawRect.top;
                this.panMaxRangeWidth = this.drawRect.right;
                this.panMaxRangeHeight = this.drawRect.bottom;

                if (this.zoomLevel != 1.0f) {
                    applyZoom();
                } else {
                    this.zoomLevel = 1.0f;
                }

                // Both touch points restart at the centre of the bounds. For example, bounds 111
                // to 1888 by 0 to 1000 give (999.5, 500).
                setCenter(this.pointLastTouch, (float) this.panOffsetX, (float) this.panOffsetY,
                          (float) this.panMaxRangeWidth, (float) this.panMaxRangeHeight);
                setCenter(this.pointCurrent, (float) this.panOffsetX, (float) this.panOffsetY,
                          (float) this.panMaxRangeWidth, (float) this.panMaxRangeHeight);
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // If stop or release throws, the exception is only printed and codec keeps its reference.
        // The holder is cleared either way, since the surface it wraps is gone.
        if (this.codec != null) {
            try {
                this.codec.stop();
                this.codec.release();
                this.codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.surfaceHolder = null;
    }

    private void setCenter(PointF point, float left, float top, float right, float bottom) {
        point.set((left + right) / 2.0f, (top + bottom) / 2.0f);
    }

    /**
     * Apply zoom to the current draw rect.
     */
    private void applyZoom() {
        // Scales the pan bounds about the surface centre by zoomLevel. newRight and newBottom are
        // the scaled width and height, and maxW and maxH are three times the content size.
        // Example: with bounds 111 to 1888 by 0 to 1000 on a 2000×1000 surface and zoom 2, the
        // size becomes 3554×2000 and the left edge is 1000 - 889×2 = -778. The result is (-778,
        // -500, 2776, 1500), still centred.
        int maxW = (this.panMaxRangeWidth - this.panOffsetX) * 3;
        int maxH = (this.panMaxRangeHeight - this.panOffsetY) * 3;
        int newRight = (int) (((float) (this.panMaxRangeWidth - this.panOffsetX)) * this.zoomLevel);
        int newBottom = (int) (((float) (this.panMaxRangeHeight - this.panOffsetY)) * this.zoomLevel);
        int contentWidth = this.panMaxRangeWidth - this.panOffsetX;
        int contentHeight = this.panMaxRangeHeight - this.panOffsetY;
        int scaledLeft = (int) (((float) (this.surfaceRect.width() / 2)) - (((float) (this.surfaceRect.width() / 2 - this.drawRect.left)) * this.zoomLevel));
        int scaledTop = (int) (((float) (this.surfaceRect.height() / 2)) - (((float) (this.surfaceRect.height() / 2 - this.drawRect.top)) * this.zoomLevel));
        int right = scaledLeft + newRight;
        int bottom = scaledTop + newBottom;

        // These four checks push the scaled rect back over the unzoomed bounds, so no side of the
        // bounds is left uncovered when zoomed in.
        if (scaledLeft > this.panOffsetX) {
            scaledLeft = this.panOffsetX;
            right = scaledLeft + newRight;
        }
        if (scaledTop > this.panOffsetY) {
            scaledTop = this.panOffsetY;
            bottom = scaledTop + newBottom;
        }
        if (right < this.panMaxRangeWidth) {
            right = this.panMaxRangeWidth;
            scaledLeft = right - newRight;
        }
        if (bottom < this.panMaxRangeHeight) {
            bottom = this.panMaxRangeHeight;
            scaledTop = bottom - newBottom;
        }

        // The scaled rect is kept only when it is larger than the content on both axes; otherwise,
        // as with a zoom of 0.5, it falls back to the unzoomed bounds. Reaching three times the
        // content on either axis pins the rect at drawRect's current corner with a size three
        // times the content.
        if (newRight > contentWidth && newBottom > contentHeight) {
            if (newRight >= maxW || newBottom >= maxH) {
                scaledLeft = this.drawRect.left;
                scaledTop = this.drawRect.top;
                right = scaledLeft + maxW;
                bottom = scaledTop + maxH;
            }
        } else {
            scaledLeft = this.panOffsetX;
            scaledTop = this.panOffsetY;
            right = this.panMaxRangeWidth;
            bottom = this.panMaxRangeHeight;
        }

        this.drawRect.set(scaledLeft, scaledTop, right, bottom);
    }

    // GestureDetector.OnGestureListener and View.OnTouchListener stubs below

    public boolean onDown(MotionEvent e) { return false; }
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
    public void onLongPress(MotionEvent e) {}
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
    public void onShowPress(MotionEvent e) {}
    public boolean onSingleTapUp(MotionEvent e) { return false; }
    /**
     * Returning false leaves touch events to the view's own onTouchEvent.
     */
    public boolean onTouch(View v, MotionEvent event) { return false; }
}
