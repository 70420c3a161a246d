package com.briririo.cameramodule.callback;

/**
 * A StatusCallback that takes the result under the name onStreamStarted.
 */
public interface StreamStatusCallback extends StatusCallback {

    void onStreamStarted(boolean success);

    @Override
    default void onResult(boolean success) {
        onStreamStarted(success);
    }
}
