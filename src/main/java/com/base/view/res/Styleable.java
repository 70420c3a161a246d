package com.base.view.res;

import com.olympia.babyruf.R;

/**
 * Styleable index arrays of the base widgets, as declared in res/values/attrs.xml.
 */
public final class Styleable {
    public static final int[] SwitchButton = R.styleable.SwitchButton;
    public static final int[] UpdateAppProgress = R.styleable.UpdateAppProgress;
}
