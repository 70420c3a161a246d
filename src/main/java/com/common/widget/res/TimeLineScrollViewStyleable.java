package com.common.widget.res;

import com.olympia.babyruf.R;

/**
 * Styleable index array of TimeLineScrollView, as declared in res/values/attrs.xml.
 */
public final class TimeLineScrollViewStyleable {
    public static final int[] TimeLineScrollView = R.styleable.TimeLineScrollView;
}
