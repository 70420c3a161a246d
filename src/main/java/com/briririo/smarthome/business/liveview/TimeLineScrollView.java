/*
 * Draws a horizontally scrolling 24-hour time ruler with coloured event bars and a fixed centre
 * indicator, and reports the time under the indicator once scrolling settles. The position is kept
 * as currentTime, in seconds of the day, and mirrored by scrollOffset in pixels. Drags and
 * Scroller flings move scrollOffset, and clampScrollOffset derives currentTime from it. Releasing
 * a drag starts an RxJava timer that waits for any fling to end and then calls dispatchTimeChange,
 * which snaps to or reports an event through OnTimeLineChangeListener. Callers supply events with
 * setEvents and the playback position with setTime or scrollToTime, which also fixes
 * dayStartMillis.
 */
package com.briririo.smarthome.business.liveview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.briririo.cameramodule.resp.EventPosinfo;
import com.briririo.smarthome.framework.util.DateTimeUtil;
import com.common.widget.res.TimeLineScrollViewStyleable;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 自定义时间轴.
 */
public class TimeLineScrollView extends View {

    /**
     * These values are matched against getEventProperty() in drawEvents to pick a bar colour; a
     * property outside these five keeps the colour of the previous bar.
     */
    private static byte eventTypeNone = 0x00;

    private static byte eventTypeOne = 0x01;

    private static byte eventTypeTwo = 0x02;

    private static byte eventTypeThree = 0x03;

    private static byte eventTypeFour = 0x04;

    /**
     * 各缩放级别对应的小步长间隔（秒）
     */
    private static int[] minorStepTable = {10, 10, 10, 10, 60, 60, 300, 300, 900, 900, 900, 900, 900, 900};

    /**
     * 各缩放级别对应的刻度文字间隔（秒）
     */
    private static int[] majorIntervalTable = {60, 60, 120, 240, 300, 600, 1200, 1800, 3600, 7200, 10800, 14400, 18000, 21600};

    private int viewWidth;
    private int viewHeight;
    /**
     * This is the indicator's pixel column; the ruler is shifted so that currentTime lands here.
     */
    private int centerX;
    /**
     * Pixel distance from second 0 of the day to currentTime, equal to currentTime *
     * pixelsPerMinute / stepSeconds; everything drawn is shifted left by it.
     */
    private float scrollOffset;
    /**
     * Set in onMeasure, this is the bottom of the event band and the top of the ticks; event bars
     * fill 0..tickBaseline and the indicator line ends here.
     */
    private float tickBaseline;
    private float majorTickBottom;
    private float minorTickBottom;
    /**
     * Half the width of a "00:00" label, used to centre each label on its tick.
     */
    private final float halfLabelWidth;
    private float textBaseline;
    private Paint linePaint;
    private TextPaint textPaint;
    private Path indicatorPath;
    private Scroller scroller;
    private VelocityTracker velocityTracker;

    /**
     * These hold the day-second positions of the first event's start and the last event's end,
     * taken in setEvents, which dispatchTimeChange compares with currentTime.
     */
    private long eventListStart;
    private long eventListEnd;
    long earliestTime;//时间轴最早时间 单位：秒
    long latestTime;//时间轴最晚时间 单位：秒
    /**
     * Holds the zone from the last setTime call. dispatchTimeChange reads it, so setTime must have
     * run before a dispatch reaches the today, in-event or autoSeek-off branches.
     */
    private TimeZone timeZone;
    /**
     * When true, a settled position outside every event is moved onto an event; a position inside
     * an event is reported the same way either way.
     */
    private boolean autoSeek = true;

    /**
     * Read only by the is-today test in dispatchTimeChange; it is set through
     * setTimeLineCurrentTimeZone.
     */
    private TimeZone currentTimeZone;

    public interface OnTimeLineChangeListener {
        /**
         * 时间轴发生改变时回调.
         *
         * @param timeMillis       当前线条所在位置时间
         * @param currentTimeZone  当前时区
         */
        void onTimeLineChanged(long timeMillis, boolean fromUser, TimeZone currentTimeZone);
    }

    /**
     * 区间属性变化
     */
    public interface OnEventTypeChangeListener {
        /**
         * 区间属性变化
         *
         * @param type        获取此段的区间属性
         */
        void onEventTypeChanged(int type);
    }

    private OnTimeLineChangeListener timeLineListener;
    private OnEventTypeChangeListener eventTypeListener;

    /**
     * 缩放比例表
     */
    private float[] zoomScales = {6.0f, 3.6f, 1.8f, 1.5f, 0.8f, 0.4f, 0.25f, 0.125f, 0.07f, 0.04f, 0.03f, 0.025f, 0.02f, 0.015f};
    /**
     * 当前缩放比例.
     */
    private float zoomFactor = 1.0f;
    /**
     * 当前缩放级别
     */
    private int zoomLevel = 4;
    /**
     * 小步长间距对应时间（秒）
     */
    private int stepSeconds = minorStepTable[zoomLevel];
    /**
     * 以像素为单位.
     */
    private final float pixelsPerSecond = dpToPx(12) / 60F;
    /**
     * 小步长间距对应的像素距离.
     */
    private float pixelsPerMinute = pixelsPerSecond * 60F;


    private final int touchSlop;//轻触敏感度 单位：像素
    private final int minFlingVelocity;//最小惯性滚动速度 单位：像素/秒
    private final int maxFlingVelocity;//最大惯性滚动速度 单位：像素/秒

    /**
     * Holds scrollOffset at the last release or explicit positioning. ACTION_UP compares against
     * it to treat a release without movement as a tap, which skips both the fling and the
     * dispatch.
     */
    private float lastScrollOffset;
    private boolean isTouching = false;//屏幕是否在点击状态
    private boolean isScrolling = false;//屏幕是否在滚动状态
    private boolean isDragging;//屏幕是否在拖动状态
    private boolean isMultiTouch;//屏幕是否多指控制状态
    private int downX;//接触屏幕瞬间的横轴位置 单位：像素
    private int lastX;//最近事件的横轴位置 单位：像素
    private int lastY;//最近事件的纵轴位置 单位：像素
    /**
     * Stays within 0..86400 after clampScrollOffset; setCurrentTime and scrollToTime write it
     * directly.
     */
    private int currentTime;//线条所在时间 单位：秒
    private int backgroundColor;
    private int lineColor;
    private float lineWidth;//时间轴线条宽度.
    private float majorTickLength;//大步长刻度线长度.
    private float minorTickLength;//小步长刻度线长度.
    private float bottomPadding;//底部边距.
    private int textColor;//时间轴文字颜色.
    private float textSize;//时间轴文字大小.
    private float textTopMargin;//时间轴文字顶部相对刻度线底部边距.
    private int indicatorColor;//目标指示线颜色.
    private float indicatorWidth;//时间轴目标指示线尖部宽度.
    private float indicatorStrokeWidth;//时间轴目标指示线粗细.

    /**
     * The list is copy-on-write, so drawEvents and dispatchTimeChange iterate a snapshot even if
     * setEvents clears and refills it meanwhile.
     */
    private List<EventPosinfo> events = new CopyOnWriteArrayList<>();
    /**
     * Handle of the pending settle timer; when it is set and not disposed a dispatch is still due,
     * and setTime then treats the view as busy.
     */
    private Disposable timerDisposable;
    /**
     * Epoch milliseconds of midnight for the day last set by scrollToTime; adding currentTime *
     * 1000 gives the absolute time of the indicator.
     */
    private long dayStartMillis;

    public TimeLineScrollView(Context context) {
        this(context, null);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: readAttributes supplies the textSize and textColor that initPaints uses,
     * textPaint must exist before halfLabelWidth is measured, and updateScrollOffset turns the
     * attribute's currentTime into pixels.
     */
    public TimeLineScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints(context);
        halfLabelWidth = textPaint.measureText("00:00") * .5F;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        updateScrollOffset();
    }

    /**
     * Each style value is read by its index in the styleable array, falling back to the dp, sp or
     * colour default when the attribute is absent.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, TimeLineScrollViewStyleable.TimeLineScrollView);
        backgroundColor = ta.getColor(10, getResources().getColor(R.color.white));
        lineColor = ta.getColor(11, getResources().getColor(R.color.color_E8E8E8));
        lineWidth = ta.getDimension(4, dpToPx(1.5f));
        majorTickLength = ta.getDimension(9, dpToPx(3));
        minorTickLength = ta.getDimension(7, dpToPx(5));
        bottomPadding = ta.getDimension(5, dpToPx(10));
        textColor = ta.getColor(1, getResources().getColor(R.color.textColor));
        textSize = ta.getDimension(3, spToPx(12));
        textTopMargin = ta.getDimension(2, dpToPx(5));
        currentTime = ta.getInt(0, 0);
        indicatorWidth = ta.getDimension(6, dpToPx(22));
        indicatorStrokeWidth = ta.getDimension(13, dpToPx(2));
        indicatorColor = ta.getColor(12, getResources().getColor(R.color.gray_a8a4a4));
        ta.recycle();
    }

    /**
     * Converts currentTime to pixels. Example: where 12dp is 36 px, pixelsPerMinute is 36 and
     * stepSeconds is 60, giving 0.6 px per second, so currentTime 3600 gives scrollOffset 2160. It
     * also resets lastScrollOffset so that a following tap is recognised.
     */
    private void updateScrollOffset() {
        scrollOffset = currentTime * (pixelsPerMinute / stepSeconds);
        lastScrollOffset = scrollOffset;
    }

    private void initPaints(Context context) {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        indicatorPath = new Path();
        scroller = new Scroller(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // With a wrap_content height the view takes a fixed 60dp instead of the whole available
        // height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            viewHeight = dpToPx(60);
        }
        centerX = viewWidth >> 1;
        setMeasuredDimension(viewWidth, viewHeight);
        // From the bottom up, the text row of textSize is at the bottom with textTopMargin above
        // it. Ticks hang from tickBaseline down to majorTickBottom, which is bottomPadding plus
        // lineWidth below tickBaseline.
        tickBaseline = viewHeight - bottomPadding - lineWidth - textTopMargin - textSize;
        majorTickBottom = viewHeight - textTopMargin - textSize;
        minorTickBottom = majorTickBottom - minorTickLength;
        textBaseline = viewHeight - textSize / 2F;
        // Clearing the path makes drawIndicator rebuild the triangle for the new size.
        indicatorPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The tracker is created on the first event and reused for all later gestures.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN://第一个手指按在屏幕上
                isTouching = true;
                isDragging = false;
                downX = x;

                // A new touch cancels a pending settle dispatch and stops a running fling, so the
                // finger takes over from any animation in progress.
                if (timerDisposable != null && !timerDisposable.isDisposed()) {
                    timerDisposable.dispose();
                    isScrolling = false;
                }

                if (!scroller.isFinished()) {
                    //强制终止动画
                    scroller.forceFinished(true);
                }

                break;
            // The masked action for any non-last pointer lifting has this constant's value. Drag
            // tracking restarts from whichever of the first two pointers remains down.
            case MotionEvent.ACTION_POINTER_1_UP://有手指抬起，多点触控
                isMultiTouch = false;
                downX = (int) event.getX(index == 0 ? 1 : 0);

                break;
            case MotionEvent.ACTION_POINTER_DOWN://第二个手指按在屏幕上，多点触控
                isMultiTouch = true;
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE://按下状态下移动
                // No dragging is allowed while two fingers are down or before any events are
                // loaded.
                if (isMultiTouch || events.size() == 0) {
                    break;
                }
                int dx = x - lastX;
                if (!isDragging) {
                    int dy = y - lastY;
                    // A drag starts only once the finger is more than touchSlop from downX and
                    // this step is more horizontal than vertical; until then the ruler stays put.
                    if (Math.abs(x - downX) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        isDragging = true;
                    } else {
                        break;
                    }
                }
                // A finger moving right (dx > 0) lowers the offset, which brings earlier times
                // under the indicator.
                scrollOffset -= dx;
                clampScrollOffset();
                break;
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                break;
            case MotionEvent.ACTION_UP:
                isTouching = false;
                if (isMultiTouch) {//多点触控手指抬起直接放弃后续操作
                    break;
                }
                // A release with no drag and no offset change since the last release counts as a
                // tap, so no fling and no dispatch follow.
                if (!isDragging && scrollOffset == lastScrollOffset) {
                    ViseLog.e("is Moving");
                    break;
                }
                lastScrollOffset = scrollOffset;
                // Velocity is measured in pixels per second and capped at maxFlingVelocity. The
                // fling is given -velocityX because the offset grows as the content moves left.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityX = (int) velocityTracker.getXVelocity();
                if (Math.abs(velocityX) >= minFlingVelocity) {
                    isScrolling = true;
                    //后拖动快速滑动
                    int maxX = (int) (86400.0F / pixelsPerMinute * pixelsPerMinute);
                    scroller.fling((int) scrollOffset, 0, -velocityX, 0, 0, maxX, 0, 0);
                    invalidate();
                }
                // Only one settle timer runs at a time, and it dispatches after the fling has
                // ended.
                if (timerDisposable == null || timerDisposable.isDisposed()) {
                    startTimer();
                    ViseLog.e("===doScrollTimer===");
                }
                break;
        }
        // Updated for every action, so ACTION_DOWN seeds the first move delta.
        lastX = x;
        lastY = y;
        // Always consumes the event so that later move and up events keep arriving.
        return true;
    }

    /**
     * Limits the offset to 0..86400 / stepSeconds * pixelsPerMinute, which is the whole day (51840
     * at 36 px per step), then derives currentTime from it by truncation. Example at 0.6 px per
     * second: offset 2161 gives currentTime 3601.
     */
    private void clampScrollOffset() {
        scrollOffset = Math.min(86400 / stepSeconds * pixelsPerMinute, Math.max(0, scrollOffset));
        currentTime = (int) (scrollOffset / (pixelsPerMinute / stepSeconds));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawing order puts event bars over the ticks and the indicator over both.
        canvas.drawColor(backgroundColor);
        drawTicks(canvas);
        drawEvents(canvas);
        drawIndicator(canvas);
    }

    @Override
    public void computeScroll() {
        // The framework calls this during drawing. While the Scroller runs, the invalidate in
        // clampScrollOffset requests the next frame; when it stops, isScrolling is cleared so the
        // settle timer can dispatch.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            clampScrollOffset();
        } else {
            //滑动结束
            isScrolling = false;
        }
    }

    private void drawTicks(Canvas canvas) {
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        //画上分割线
        canvas.drawLine(0, 0, viewWidth, 0, linePaint);
        //画下分割线
        canvas.drawLine(0, tickBaseline, viewWidth, tickBaseline, linePaint);
        // x starts at the pixel of second 0, and each step of stepSeconds adds pixelsPerMinute, so
        // second i lands at centerX - scrollOffset + i * pixelsPerMinute / stepSeconds.
        float x = centerX - scrollOffset;
        //刻度线标题的时间间隔
        int majorInterval = majorIntervalTable[zoomLevel];
        // Multiples of 600 get the long tick reaching majorTickBottom, and other multiples of 300
        // get a tick minorTickLength shorter. Labels go every majorInterval, which is 300 s at
        // zoomLevel 4. The loop includes 86400, labelled "24:00".
        for (int i = 0; i <= 86400; i += stepSeconds) {
            if (i % 600 == 0) {
                canvas.drawLine(x, tickBaseline, x, majorTickBottom, linePaint);
            } else if (i % 300 == 0) {
                canvas.drawLine(x, tickBaseline, x, minorTickBottom, linePaint);
            }
            if (i % majorInterval == 0) {
                canvas.drawText(formatTime(i), x - halfLabelWidth, textBaseline, textPaint);
            }
            x += pixelsPerMinute;
        }
    }

    private void drawIndicator(Canvas canvas) {
        linePaint.setColor(indicatorColor);
        linePaint.setStrokeWidth(indicatorStrokeWidth);
        canvas.drawLine(centerX, 0, centerX, tickBaseline, linePaint);
        // Rebuilt on the first draw after each measure, from the current centerX and tickBaseline.
        if (indicatorPath.isEmpty()) {
            // Builds an upward triangle whose base, indicatorWidth wide, is centred on centerX at
            // tickBaseline, with the apex sin(60°) times half the width above it. Example: a width
            // of 66 px gives a base from centerX-33 to centerX+33 and an apex about 28.6 px up.
            float offset = indicatorWidth * .5F;
            indicatorPath.moveTo(centerX - offset, tickBaseline);
            indicatorPath.rLineTo(indicatorWidth, 0);
            indicatorPath.rLineTo(-offset, -(float) (Math.sin(Math.toRadians(60)) * offset));
            indicatorPath.close();
        }
        linePaint.setStrokeWidth(1);
        canvas.drawPath(indicatorPath, linePaint);
    }

    private void drawEvents(Canvas canvas) {
        if (events.isEmpty()) {
            return;
        }
        // This is pixels per second; startMinute and endMinute are placed and compared here as
        // seconds of the day, the same as currentTime.
        float density = pixelsPerMinute / stepSeconds;
        // A line as thick as tickBaseline, centred at half that height with butt caps, fills the
        // band from the top edge down to tickBaseline, so each event shows as a block.
        linePaint.setStrokeWidth(tickBaseline);
        float y = tickBaseline * .5F;
        for (EventPosinfo event : events) {
            int startMinute = event.getStartMinute();
            int endMinute = event.getEndMinute();
            //判断当前时间轴处于哪一区间属性
            if (startMinute <= currentTime && endMinute >= currentTime) {
                if (eventTypeListener != null)
                    eventTypeListener.onEventTypeChanged(event.getEventProperty());
            }
            if (eventTypeNone == event.getEventProperty()) {
                linePaint.setColor(getResources().getColor(R.color.color_ff6633));
            } else if (eventTypeOne == event.getEventProperty()) {
                linePaint.setColor(getResources().getColor(R.color.color_697cd2));
            } else if (eventTypeTwo == event.getEventProperty()) {
                linePaint.setColor(getResources().getColor(R.color.color_29f1ef));
            } else if (eventTypeThree == event.getEventProperty()) {
                linePaint.setColor(getResources().getColor(R.color.color_fb1004));
            } else if (eventTypeFour == event.getEventProperty()) {
                linePaint.setColor(getResources().getColor(R.color.color_ecf9fe));
            }
            // Uses the same mapping as the ticks: the offset-shifted centre plus day-seconds times
            // pixels per second.
            float startX = centerX - scrollOffset + startMinute * density;
            float endX = centerX - scrollOffset + endMinute * density;
            canvas.drawLine(startX, y, endX, y, linePaint);
        }
    }

    /**
     * 开始定时器
     * 滚动停止后分发时间变化
     */
    public void startTimer() {
        // The first check comes 700 ms after release and then every 100 ms on the main thread. The
        // first tick that finds no fling running disposes the subscription and dispatches once.
        Observable.interval(700, 100L,
                TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the handle lets a new touch, setTime's idle check and
                        // onDetachedFromWindow see or cancel the pending dispatch.
                        timerDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        onTick(aLong);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void onTick(Long aLong) {
                        if (!isScrolling) {
                            timerDisposable.dispose();
                            dispatchTimeChange();
                        }
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping the settle timer and the fling means no dispatch or scroll frame follows
        // detaching.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        scroller.forceFinished(true);
        isScrolling = false;
    }

    private boolean isTimerIdle() {
        return timerDisposable == null || timerDisposable.isDisposed();
    }

    /**
     * Turns the settled position into one reported time, clearing isScrolling on every path. Past
     * the last event with autoSeek on, it jumps to the latest time if the day is today, otherwise
     * to the last event's start. Before the first event it jumps to the earliest time. Inside an
     * event it reports that time in the event's zone. In a gap it snaps to the next event's start,
     * and with autoSeek off it reports the raw time.
     */
    private synchronized void dispatchTimeChange() {
        if (timeLineListener == null || events == null || events.isEmpty()) {
            isScrolling = false;
            return;
        }
        // Absolute time of the indicator, made from the midnight of the last scrollToTime plus the
        // seconds of the day.
        long millis = currentTime * 1000L + dayStartMillis;
        //判断缩放尺停留在录像区间最后一段之后
        if (currentTime > eventListEnd && DateTimeUtil.isToday(currentTimeZone, millis) && autoSeek) {
            ViseLog.i("开始请求实时视频记录 ： " + DateTimeUtil.formatMillis(currentTimeZone, latestTime * 1000L, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
            scrollToTime(latestTime * 1000L, timeZone);
            timeLineListener.onTimeLineChanged(latestTime * 1000L, false, timeZone);
            isScrolling = false;
            return;
        } else if (currentTime < eventListStart && autoSeek) {
            // The zone is rebuilt from the event's own offset, so the jump follows that device's
            // wall clock rather than timeZone.
            TimeZone deviceTimeZone = DateTimeUtil.timeZoneFromOffset(events.get(0).getEventOffset());
            ViseLog.i("开始请求最早历史视频记录 ： " + DateTimeUtil.formatMillis(deviceTimeZone, earliestTime * 1000L, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
            scrollToTime(earliestTime * 1000L, deviceTimeZone);
            timeLineListener.onTimeLineChanged(earliestTime * 1000L, true, deviceTimeZone);
            isScrolling = false;
            return;
        } else if (currentTime > eventListEnd && autoSeek) {
            // This jumps to the start, not the end, of the last event.
            long lastEventTime = events.get(events.size() - 1).getStartTime() * 1000L;
            TimeZone deviceTimeZone = DateTimeUtil.timeZoneFromOffset(events.get(events.size() - 1).getEventOffset());
            ViseLog.i("开始请求最后历史视频记录 ： " + DateTimeUtil.formatMillis(deviceTimeZone, lastEventTime, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
            scrollToTime(lastEventTime, deviceTimeZone);
            timeLineListener.onTimeLineChanged(lastEventTime, true, deviceTimeZone);
            isScrolling = false;
            return;
        }
        // The first event whose span contains currentTime, inclusive at both ends, is used; this
        // branch runs whether autoSeek is set or not.
        for (EventPosinfo event : events) {
            long startMinute = event.getStartMinute();
            long endMinute = event.getEndMinute();
            if (currentTime < startMinute || currentTime > endMinute) {
                continue;
            }
            TimeZone eventDeviceTimeZone = DateTimeUtil.timeZoneFromOffset(event.getEventOffset());
            ViseLog.e("开始请求区间录像记录视频Start: " + DateTimeUtil.formatMillis(eventDeviceTimeZone, event.getStartTime() * 1000L, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
            ViseLog.e("开始请求区间录像记录视频End： " + DateTimeUtil.formatMillis(eventDeviceTimeZone, event.getEndTime() * 1000L, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
            ViseLog.e("请求区间录像事件类型:" + (int) event.getEventProperty());
            //currentTime 表达的是当前 timezone 的实际一天内的秒数, 转换为当前时间戳再通知
            long absoluteMillis = millis;
            // Only raw offsets are compared, so zones differing just by daylight saving keep
            // millis. Otherwise the time is rebuilt from midnight of the shown date in the
            // event's zone.
            if (eventDeviceTimeZone.getRawOffset() != timeZone.getRawOffset()) {
                // Example: timeZone UTC+8, event zone UTC, currentTime 3600, so millis is 17:00
                // UTC on the previous day. Shifting by +8 h gives 01:00 UTC on the shown date;
                // that date's midnight plus 3600 s is 01:00 UTC, the same wall-clock time in the
                // event's zone.
                Calendar eventCal = Calendar.getInstance(eventDeviceTimeZone);
                eventCal.setTimeInMillis(millis + timeZone.getOffset(millis) - eventDeviceTimeZone.getOffset(millis));
                eventCal.set(Calendar.HOUR_OF_DAY, 0);
                eventCal.set(Calendar.MINUTE, 0);
                eventCal.set(Calendar.SECOND, 0);
                eventCal.set(Calendar.MILLISECOND, 0);
                absoluteMillis = eventCal.getTimeInMillis() + this.currentTime * 1000L;
            }
            timeLineListener.onTimeLineChanged(absoluteMillis, true, eventDeviceTimeZone);
            isScrolling = false;
            return;
        }
        // With autoSeek off, a position in a gap is reported unchanged in timeZone.
        if (!autoSeek) {
            timeLineListener.onTimeLineChanged(millis, true, timeZone);
            isScrolling = false;
            return;
        }
        // Events are taken in list order, so the first one ending after currentTime is treated as
        // the next event. The indicator moves to its start without changing dayStartMillis, and
        // its start time is reported.
        for (EventPosinfo event : events) {
            long startMinute = event.getStartMinute();
            long endMinute = event.getEndMinute();
            if (currentTime >= endMinute) {
                continue;
            } else if (currentTime <= startMinute && autoSeek) {
                TimeZone eventDeviceTimeZone = DateTimeUtil.timeZoneFromOffset(event.getEventOffset());
                ViseLog.e("开始请求下一个记录视频Start：" + DateTimeUtil.formatMillis(eventDeviceTimeZone, event.getStartTime() * 1000L, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
                ViseLog.e("开始请求区间录像记录视频End： " + DateTimeUtil.formatMillis(eventDeviceTimeZone, event.getEndTime() * 1000L, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
                ViseLog.e("请求区间录像事件类型:" + (int) event.getEventProperty());
                setCurrentTime(event.getStartMinute());
                timeLineListener.onTimeLineChanged(event.getStartTime() * 1000L, true, eventDeviceTimeZone);
                break;
            }
        }
        isScrolling = false;
    }

    /**
     * Formats seconds of the day as HH:mm, dropping the seconds and clamping negatives to 0.
     * Example: 3725 gives "01:02", and 86400 gives "24:00".
     */
    public static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        final StringBuilder sb = new StringBuilder();
        if (h < 10) {
            sb.append('0');
        }
        sb.append(h).append(':');
        if (m < 10) {
            sb.append('0');
        }
        sb.append(m);
        return sb.toString();
    }

    /**
     * Truncates to whole pixels, so 12dp at density 2.625 gives 31 px.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * 设置时间轴变化监听.
     *
     * @param timeLineListener 时间轴变化监听参数.
     */
    public void setOnTimeLineChangeListener(OnTimeLineChangeListener timeLineListener) {
        this.timeLineListener = timeLineListener;
    }

    /**
     * Drops both callbacks so that later dispatches and draws reach neither listener.
     */
    public void clearListeners() {
        if (timeLineListener != null)
            timeLineListener = null;
        if (eventTypeListener != null)
            eventTypeListener = null;
    }

    /**
     * 设置区间属性变化监听.
     *
     * @param eventTypeListener 区间属性变化监听参数.
     */
    public void setOnEventTypeChangeListener(OnEventTypeChangeListener eventTypeListener) {
        this.eventTypeListener = eventTypeListener;
    }

    /**
     * An empty list clears the bars but keeps the colours and the previous span bounds. Null
     * clears the list and greys the ticks, text and indicator. Any other list is copied and
     * recolours them. The span bounds come from the first and last entries, so the list must be in
     * time order.
     */
    public void setEvents(List<EventPosinfo> events) {
        if (events != null && events.size() <= 0) {
            this.events.clear();
            postInvalidate();
            return;
        }
        this.events.clear();
        if (events == null) {
            indicatorColor = lineColor = textColor = getResources().getColor(R.color.gray_a8a4a4);
        } else {
            indicatorColor = getResources().getColor(R.color.material_blue_500);
            lineColor = getResources().getColor(R.color.color_E8E8E8);
            textColor = getResources().getColor(R.color.color_F56161);
            this.events.addAll(events);
        }
        textPaint.setColor(textColor);
        if (this.events.size() > 0) {
            eventListStart = this.events.get(0).getStartMinute();
            eventListEnd = this.events.get(this.events.size() - 1).getEndMinute();
            earliestTime = this.events.get(0).getStartTime();
            latestTime = this.events.get(this.events.size() - 1).getEndTime();
        }
        postInvalidate();
    }

    /**
     * The zone is always recorded, but the ruler moves only when no fling, settle timer or finger
     * is active, so a playback update arriving mid-gesture is dropped.
     */
    public void setTime(long timeMillis, TimeZone deviceTimeZone) {
        this.timeZone = deviceTimeZone;
        if (!isScrolling && isTimerIdle() && !isTouching) {
            scrollToTime(timeMillis, deviceTimeZone);
        }
    }

    /**
     * Reads the wall-clock time in deviceTimeZone as seconds of the day and keeps the rest as
     * dayStartMillis, without notifying any listener. Example: 10:30:15 gives currentTime 37815,
     * and dayStartMillis is 37815000 ms earlier, that day's midnight.
     */
    public void scrollToTime(long timeMillis, TimeZone deviceTimeZone) {
        Calendar cal = DateTimeUtil.getCalendarForZone(deviceTimeZone);
        cal.setTimeInMillis(timeMillis);
        currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND);
        dayStartMillis = timeMillis - currentTime * 1000L;
        updateScrollOffset();
        postInvalidate();
    }

    /**
     * Takes seconds of the day and leaves dayStartMillis unchanged, so the date stays the same; no
     * listener is called.
     */
    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
        updateScrollOffset();
        postInvalidate();
    }

    public void setTimeLineCurrentTimeZone(TimeZone currentTimeZone) {
        this.currentTimeZone = currentTimeZone;
    }

    /**
     * Epoch milliseconds of the indicator position, built from the day set by scrollToTime.
     */
    public long getCurrentScrollTime() {
        return dayStartMillis + currentTime * 1000L;
    }

    /**
     * Returns the day-second position of the last event's end as stored by setEvents, not an epoch
     * value.
     */
    public long getEventListEndTime() {
        return eventListEnd;
    }

    public void setAutoSeek(boolean autoSeek) {
        this.autoSeek = autoSeek;
    }

    public boolean hasEvents() {
        return this.events.size() > 0;
    }
}
