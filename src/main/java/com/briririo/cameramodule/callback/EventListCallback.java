package com.briririo.cameramodule.callback;

import com.briririo.cameramodule.resp.EventPosinfo;

import java.util.List;

/**
 * Events found by EventListQuery, sorted by start time. isLast tells whether the device sent its
 * last packet; timeout is true when the query ran out of time with what had come so far.
 */
public interface EventListCallback {

    default void onEventList(List<EventPosinfo> events, boolean isLast, boolean timeout) {
        onResult(events, isLast, timeout);
    }

    default void onResult(List<EventPosinfo> events, boolean isLast, boolean timeout) {
    }
}
