package com.briririo.decoder;

import android.content.Context;

import com.briririo.api.DecodeStateListener;
import com.briririo.player.FileRecordPlayer;

/**
 * The frame decoder of the multi-view test screen: a FileRecordPlayer set up through its own
 * names, which also reports its decoding state. Decoding starts with the first frame.
 */
public class TextureVideoDecoder extends FileRecordPlayer {

    public TextureVideoDecoder(Context context) {
        super(context);
    }

    public TextureVideoDecoder setDecodeMode(int mode) {
        setMode(mode);
        return this;
    }

    @Override
    public TextureVideoDecoder setBufferSize(int bufferSize) {
        super.setBufferSize(bufferSize);
        return this;
    }

    @Override
    public TextureVideoDecoder setFrameRate(int frameRate) {
        super.setFrameRate(frameRate);
        return this;
    }

    @Override
    public TextureVideoDecoder setQueueSize(int queueSize) {
        super.setQueueSize(queueSize);
        return this;
    }

    public TextureVideoDecoder setRenderMode(int renderMode) {
        setDecoderCount(renderMode);
        return this;
    }

    public TextureVideoDecoder setDecodeStateListener(DecodeStateListener listener) {
        decodeStateListener = listener;
        return this;
    }
}
