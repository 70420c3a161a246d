package com.briririo.cameramodule.callback;

/**
 * Reply to one IO-control command sent through IotcCommandChannel: onSuccess with the AV index,
 * the device uid, the reply id and the payload, or onFailure with the device uid. Callers
 * implement these under other names too; each default hands on to the next name, so an override
 * of any one of them is reached.
 */
public interface CommandCallback {

    default int onSuccess(int avIndex, String uid, int commandId, byte[] data) {
        return onResponse(avIndex, uid, commandId, data);
    }

    default int onResponse(int avIndex, String uid, int commandId, byte[] data) {
        return onResult(avIndex, uid, commandId, data);
    }

    default int onResult(int avIndex, String uid, int commandId, byte[] data) {
        return onCommandResult(avIndex, uid, commandId, data);
    }

    default int onCommandResult(int avIndex, String uid, int commandId, byte[] data) {
        return -1;
    }

    default void onFailure(String uid) {
        onError(uid);
    }

    default void onError(String uid) {
        onCommandError(uid);
    }

    default void onCommandError(String uid) {
        onTimeout(uid);
    }

    default void onTimeout(String uid) {
        onMessage(uid);
    }

    default void onMessage(String uid) {
    }
}
