/*
 * Player calls these when decoding starts, pauses, resumes or stops.
 */
package com.briririo.api;

public interface DecodeStateListener {

    void onDecodeStarted();

    void onDecodePaused();

    void onDecodeResumed();

    void onDecodeStopped();
}
