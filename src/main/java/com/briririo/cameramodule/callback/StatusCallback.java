package com.briririo.cameramodule.callback;

/**
 * Whether a stream request succeeded.
 */
public interface StatusCallback {

    void onResult(boolean success);
}
