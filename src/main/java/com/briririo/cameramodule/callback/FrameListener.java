package com.briririo.cameramodule.callback;

/**
 * Header of each video frame VideoPlayer delivers through onDataReceived: timestamp in seconds,
 * the frame-rate field (the live view reads it as the device's zone offset), stream mode (0 live,
 * 1 playback), resolution and frame number.
 */
public interface FrameListener {

    default void onDataReceived(int timestamp, float frameRate, byte streamMode, byte resolution, int frameNumber) {
        onFrameInfo(timestamp, frameRate, streamMode, resolution, frameNumber);
    }

    void onFrameInfo(int timestamp, float frameRate, byte streamMode, byte resolution, int frameNumber);
}
