package com.briririo.cameramodule.callback;

/**
 * Header of each video frame VideoPlayer delivers: timestamp in seconds, the frame-rate field
 * (the live view reads it as the device's zone offset), stream mode (0 live, 1 playback),
 * resolution and frame number.
 */
public interface FrameListener {

    void onFrameInfo(int timestamp, float frameRate, byte streamMode, byte resolution, int frameNumber);
}
