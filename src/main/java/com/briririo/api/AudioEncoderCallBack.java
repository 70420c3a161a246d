package com.briririo.api;

/**
 * Receives what JNINativeDecode converts: G.711 u-law bytes from audioEncode, 16-bit PCM from
 * audioDecode.
 */
public interface AudioEncoderCallBack {

    void audioEncode(byte[] g711Data);

    void audioDecode(byte[] pcmData);

    /**
     * Takes one received video frame: the first length bytes of data, the stream tag from the
     * frame header, its timestamp and resolution. data is the receiver's buffer and is reused.
     */
    interface FrameCallback {
        void onFrame(byte[] data, int length, byte streamTag, int timestamp, byte resolution);
    }
}
