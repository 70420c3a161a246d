/*
 * Drops a click on a view when it follows that view's previous click by no more than the interval.
 * Subclasses receive all other clicks in onThrottledClick.
 */
package com.briririo.smarthome.base.wiget;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Describe:防抖动点击事件监听,不用重写onClick
 */

public abstract class ThrottledClickListener implements View.OnClickListener{
    private final long intervalMillis;
    private Map<View, Long> lastClickTimes;

    public ThrottledClickListener(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        this.lastClickTimes = new WeakHashMap<View, Long>();
    }

    @Override
    public void onClick(View v) {
        final Long previousClickTime = lastClickTimes.get(v);
        final long currentClickTime = SystemClock.uptimeMillis();

        // The time is recorded even for dropped clicks, so steady tapping stays blocked. With 500
        // ms, clicks at 0, 300 and 700 ms fire only the first, because 700 is just 400 after 300.
        lastClickTimes.put(v, currentClickTime);

        if (previousClickTime == null || Math.abs(currentClickTime - previousClickTime) > intervalMillis) {
            onThrottledClick(v);
        }
    }

    public abstract void onThrottledClick(View v);
}
