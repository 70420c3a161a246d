/*
 * ViewPager whose touch paging can be switched off. While slide is false, which is the default,
 * both touch handlers return false without reaching ViewPager, so swipes never move pages;
 * setCurrentItem still changes pages from code.
 */
package com.briririo.smarthome.business.launch;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * @ClassName: ViewPagerSlide
 * @Description: 可关闭手势滑动的ViewPager
 */

public class ViewPagerSlide extends ViewPager {
    private boolean slide = false;

    public ViewPagerSlide(Context context) {
        super(context);
    }

    public ViewPagerSlide(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setSlide(boolean slide) {
        this.slide = slide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so ViewPager's handler is not even called while sliding is off.
        return this.slide && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.slide && super.onTouchEvent(event);
    }
}
