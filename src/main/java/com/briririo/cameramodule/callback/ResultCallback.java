package com.briririo.cameramodule.callback;

/**
 * Outcome of a request, with a code or value that may be null (VideoPlayer passes the record
 * state of a playback, or -1 on failure).
 */
public interface ResultCallback {

    void onResult(boolean success, Object code);

    default void onResult(boolean success) {
        onResult(success, null);
    }
}
