/*
 * The setup calls (setMode, setBufferSize, setFrameRate) only store values that onFrame reads when
 * it builds the codec, so a change takes effect after the next release. setTextureView registers
 * this object for the view's surface events; the surface field is set when the view becomes
 * available and cleared when it is destroyed, and onFrame decodes only while it is set. Decoding,
 * pausing, release and surface creation and destruction share the object's lock, so a surface
 * cannot be torn down in the middle of a decode.
 */
package com.briririo.player;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;

import com.briririo.api.AudioEncoderCallBack;
import com.briririo.api.DecodeStateListener;
import com.briririo.api.SurfaceCallback;
import com.briririo.cameramodule.util.FileUtils;
import com.briririo.common.log.AppLogger;

import java.nio.ByteBuffer;

/**
 * Decodes the received video frames with MediaCodec straight onto a TextureView's surface. The
 * codec is made at the first frame that finds the surface ready and is dropped with the surface.
 * Frames are decoded on the thread that delivers them, so there is no queue and one decoder.
 */
public abstract class Player implements AudioEncoderCallBack.FrameCallback, TextureView.SurfaceTextureListener {
    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private int bufferSize;
    private int frameRate;
    private boolean paused;
    private TextureView textureView;
    private Surface surface;
    private MediaCodec codec;
    /**
     * Reused by every drain, which only happens inside the locked onFrame.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private SurfaceCallback surfaceCallback;
    protected DecodeStateListener decodeStateListener;
    /**
     * When set, the last picture shown is saved there as the surface goes away.
     */
    protected String capturePath;

    /**
     * 0 decodes H.264, any other value H.265.
     */
    public Player setMode(int mode) {
        // Read only when a codec is built, so switching mode while a codec is running has no
        // effect until it is released.
        mimeType = mode == 0 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC;
        return this;
    }

    /**
     * Largest frame in bytes.
     */
    public Player setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public Player setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    /**
     * Frames are not queued here, so the size is not needed.
     */
    public Player setQueueSize(int queueSize) {
        return this;
    }

    /**
     * One codec does all the decoding, so the count is not needed.
     */
    public Player setDecoderCount(int decoderCount) {
        return this;
    }

    public Player setSurfaceCallback(SurfaceCallback surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
        return this;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(this);
        if (textureView.isAvailable()) {
            // A view that is already available gets its surface here as well as through
            // onSurfaceTextureAvailable.
            surface = new Surface(textureView.getSurfaceTexture());
        }
    }

    /**
     * A new stream starts: frames are shown again and those of the old stream are dropped.
     */
    public synchronized void start() {
        paused = false;
        if (codec != null) {
            // flush discards the old stream's buffered input and output but keeps the configured
            // codec.
            codec.flush();
        }
    }

    public synchronized void setPaused(boolean paused) {
        // The listener hears only real changes, so calling setPaused(true) twice reports one
        // pause.
        if (this.paused != paused && decodeStateListener != null) {
            if (paused) {
                decodeStateListener.onDecodePaused();
            } else {
                decodeStateListener.onDecodeResumed();
            }
        }
        this.paused = paused;
    }

    public synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                AppLogger.error(e.toString());
            } finally {
                // The codec is released even when stop throws, and nulling codec below lets the
                // next frame build a new one.
                codec.release();
            }
            codec = null;
            // onDecodeStopped fires only when a codec existed, so repeated release calls stay
            // silent.
            if (decodeStateListener != null) {
                decodeStateListener.onDecodeStopped();
            }
        }
    }

    @Override
    public synchronized void onFrame(byte[] data, int length, byte streamTag, int timestamp, byte resolution) {
        // Frames that arrive while paused or before a surface exists are lost, not buffered.
        if (paused || surface == null || length <= 0) {
            return;
        }
        try {
            if (codec == null) {
                // The size passed is always 1280x720; the frame's resolution byte is not used.
                MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1280, 720);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                codec = MediaCodec.createDecoderByType(mimeType);
                codec.configure(format, surface, null, 0);
                codec.start();
                if (decodeStateListener != null) {
                    decodeStateListener.onDecodeStarted();
                }
            }
            // Waits at most 10 ms (10000 microseconds) for an input buffer; if none frees up, this
            // frame is dropped.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                buffer.clear();
                buffer.put(data, 0, length);
                // The presentation time is the arrival time in microseconds, and the frame's own
                // timestamp is ignored.
                codec.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
            }
            // Drains every ready output without waiting; negative codes such as format changes are
            // skipped, and the loop runs until nothing is ready.
            while ((index = codec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index >= 0) {
                    codec.releaseOutputBuffer(index, true);
                }
            }
        } catch (Exception e) {
            AppLogger.error("Video decode failed: " + e);
            // Any decode error drops the codec, so the next frame starts a fresh one.
            release();
        }
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceChanged();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceUpdated();
        }
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The picture is read before release, and only while a codec exists, so the file keeps the
        // last decoded frame.
        if (capturePath != null && codec != null) {
            FileUtils.saveBitmap(capturePath, textureView.getBitmap());
        }
        release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceCallback != null) {
            surfaceCallback.onSurfaceDestroyed();
        }
        // Returning true tells TextureView that it may release the SurfaceTexture itself.
        return true;
    }
}
