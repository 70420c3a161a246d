package com.briririo.cameramodule.callback;

/**
 * Result of AudioController.startTalk and stopTalk. The screens implement it under the names
 * onTalkResult and onTalkStopped, which onStart and onStop hand on to.
 */
public interface AudioCallback {

    default void onStart(boolean success) {
        onTalkResult(success);
    }

    default void onStop(boolean success) {
        onTalkStopped(success);
    }

    default void onTalkResult(boolean success) {
    }

    default void onTalkStopped(boolean success) {
    }
}
