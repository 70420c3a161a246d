package com.briririo.cameramodule.callback;

/**
 * The live view's frame listener. The live view presenters take the frame under the names below
 * and pass it on through super to the base presenter's onFrameInfo, so each default hands on to
 * the next name and an override of any of them is reached.
 */
public interface ConnectionStatusListener extends FrameListener {

    @Override
    default void onDataReceived(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
        onFrameReport(timestamp, zoneOffset, streamMode, resolution, frameNumber);
    }

    default void onFrameReport(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
        onVideoFrame(timestamp, zoneOffset, streamMode, resolution, frameNumber);
    }

    default void onVideoFrame(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
        onStatusReceived(timestamp, zoneOffset, streamMode, resolution, frameNumber);
    }

    default void onStatusReceived(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
        onFrameInfo(timestamp, zoneOffset, streamMode, resolution, frameNumber);
    }
}
