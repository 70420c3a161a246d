package com.briririo.cameramodule.callback;

/**
 * Header of each video frame VideoPlayer delivers through onDataReceived: timestamp in seconds,
 * the device's time-zone offset in seconds, stream mode (0 live, 1 playback), resolution and
 * frame number.
 */
public interface FrameListener {

    default void onDataReceived(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
        onFrameInfo(timestamp, zoneOffset, streamMode, resolution, frameNumber);
    }

    void onFrameInfo(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber);
}
