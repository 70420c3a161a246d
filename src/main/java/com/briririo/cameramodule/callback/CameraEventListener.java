package com.briririo.cameramodule.callback;

import com.briririo.cameramodule.camera.DeviceConnection;

/**
 * Connection state of a device: 1 connected, 2 wrong password, 3 unknown device, 4 failed or
 * stopped, 5 connecting. DeviceConnection reports through onStateChanged and DeviceManager passes
 * it on through onStatusChanged; the screens implement it under the names below, so each default
 * hands on to the next and an override of any of them receives the state.
 */
public interface CameraEventListener {

    default void onStateChanged(DeviceConnection connection, int state) {
        onStatusChanged(connection, state);
    }

    default void onStatusChanged(DeviceConnection connection, int state) {
        onDeviceStateChanged(connection, state);
    }

    default void onDeviceStateChanged(DeviceConnection connection, int state) {
        onDeviceStatusChanged(connection, state);
    }

    default void onDeviceStatusChanged(DeviceConnection connection, int state) {
        onConnectionStateChanged(connection, state);
    }

    default void onConnectionStateChanged(DeviceConnection connection, int state) {
        onStreamState(connection, state);
    }

    default void onStreamState(DeviceConnection connection, int state) {
        onConnectionStatusChanged(connection, state);
    }

    default void onConnectionStatusChanged(DeviceConnection connection, int state) {
    }
}
