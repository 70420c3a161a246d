package com.briririo.cameramodule.callback;

/**
 * Whether a stream is running.
 */
public interface StreamStateCallback extends StatusCallback {
}
