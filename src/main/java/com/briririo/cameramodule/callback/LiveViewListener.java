package com.briririo.cameramodule.callback;

/**
 * A FrameListener that takes the frame header under the name onEvent.
 */
public interface LiveViewListener extends FrameListener {

    void onEvent(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber);

    @Override
    default void onFrameInfo(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
        onEvent(timestamp, zoneOffset, streamMode, resolution, frameNumber);
    }
}
