package com.briririo.smarthome.base.wiget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A list that measures all its rows, for use inside a scroll view.
 */
public class FixListView extends CustomListView {

    public FixListView(Context context) {
        super(context);
    }

    public FixListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
