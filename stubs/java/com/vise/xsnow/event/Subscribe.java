// Replacement for XSnow's @Subscribe (com.vise.xsnow.event): marks a one-argument method that
// BusManager calls with each posted event of that argument's type.
package com.vise.xsnow.event;

import com.vise.xsnow.event.inner.ThreadMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    ThreadMode threadMode() default ThreadMode.MAIN_THREAD;
}
