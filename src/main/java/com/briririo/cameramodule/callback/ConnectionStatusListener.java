package com.briririo.cameramodule.callback;

/**
 * The live view's frame listener. onDataReceived hands on to onFrameInfo.
 */
public interface ConnectionStatusListener extends FrameListener {

    default void onDataReceived(int timestamp, float frameRate, byte streamMode, byte resolution, int frameNumber) {
        onFrameInfo(timestamp, frameRate, streamMode, resolution, frameNumber);
    }
}
