// Replacement for XSnow's ThreadMode (com.vise.xsnow.event.inner): where BusManager calls a
// subscriber, on the main thread or on the thread that posted the event.
package com.vise.xsnow.event.inner;

public enum ThreadMode {
    MAIN_THREAD,
    SINGLE
}
