/*
 * setViewPager rebuilds the tabs from the pager's adapter each time it is called, so the pager
 * must already have its adapter and the tab width must be set first. Each tab keeps its own
 * position for its click. A page change listener added to the pager recolours the tabs, and the
 * last highlight call colours them for the page shown at once.
 */
package com.briririo.smarthome.base.wiget.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page with the page's title. Tapping a tab shows its
 * page, and the tab of the page shown is highlighted.
 */
public class SlidingTabLayout extends LinearLayout {

    private float tabWidthDp;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The width of each tab, in dp.
     */
    public void setTabWidth(float tabWidthDp) {
        this.tabWidthDp = tabWidthDp;
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A width of 0 or less, 0 being the default, fails the check below, and the tabs then
        // share the row equally by weight; a positive width is used as is.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabWidthDp,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // This padding is in raw pixels, not dp.
            tab.setPadding(0, 24, 0, 24);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(width > 0 ? width : 0, LayoutParams.WRAP_CONTENT, width > 0 ? 0 : 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlight(position);
            }
        });
        highlight(pager.getCurrentItem());
    }

    private void highlight(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // The cast holds because setViewPager adds only TextViews.
            TextView tab = (TextView) getChildAt(i);
            tab.setTextColor(i == position ? Color.parseColor("#3399FF") : Color.GRAY);
        }
    }
}
