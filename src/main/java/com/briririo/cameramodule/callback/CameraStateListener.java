package com.briririo.cameramodule.callback;

import com.briririo.cameramodule.camera.DeviceConnection;

/**
 * A CameraEventListener that takes the state under the name onCameraStateChanged.
 */
public interface CameraStateListener extends CameraEventListener {

    void onCameraStateChanged(DeviceConnection connection, int state);

    @Override
    default void onConnectionStatusChanged(DeviceConnection connection, int state) {
        onCameraStateChanged(connection, state);
    }
}
