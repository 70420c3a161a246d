/*
 * A ScrollView subclass that overrides nothing; its two constructors only pass their arguments on,
 * so it behaves exactly like ScrollView.
 */
package com.briririo.smarthome.business.liveview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The live view screen's vertical scroller.
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
