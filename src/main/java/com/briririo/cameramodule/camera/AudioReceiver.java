/*
 * Pulls audio frames from an AV session on a single worker thread and plays them through the
 * shared AudioDevice player. startReceive queues a ReceiveTask, which polls avCheckAudioBuf and
 * reads one frame at a time with avRecvAudioData. Each frame goes to JNINativeDecode.g711ToPCM,
 * whose callback writes the PCM to the player. The caller's thread and the worker share the
 * volatile flags playing and paused and the currentTask reference. initPlayer must run before
 * startReceive, or the task neither sets up nor feeds playback.
 */
package com.briririo.cameramodule.camera;

import android.content.Context;

import com.briririo.api.AudioEncoderCallBack;
import com.briririo.api.JNINativeDecode;
import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.manager.AudioDevice;
import com.briririo.cameramodule.manager.IOTCManager;
import com.tutk.IOTC.AVAPIs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioReceiver implements AudioEncoderCallBack {
    /**
     * Used by the task passed to startReceive and by resume when it clears the buffer;
     * setChannelId sets it without starting anything.
     */
    private int sessionId;
    private String deviceUid;
    private volatile boolean playing;
    private volatile boolean paused;
    /**
     * Only the task held here keeps looping. A later startReceive replaces it, so an older loop
     * ends even if playing is still true.
     */
    private volatile ReceiveTask currentTask;
    private ExecutorService executor;

    private AudioDevice player;

    public AudioReceiver(String uid) {
        deviceUid = uid;
    }

    public void initPlayer(Context context) {
        player = AudioDevice.getInstance(context);
    }

    public void setChannelId(int channelId) {
        sessionId = channelId;
    }

    /**
     * Synchronized together with the task's exit block on this object. A second call while playing
     * returns without restarting, so it cannot switch sessionId mid-stream.
     */
    synchronized public void startReceive(int sessionId) {
        if (this.playing) {
            return;
        }
        this.sessionId = sessionId;

        this.playing = true;
        this.paused = false;
        // The executor has one thread, so a newly queued task only starts after the previous
        // task's run has returned.
        if (this.executor == null || this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        // Constructing the task calls initPlayback on the caller's thread, before the task is
        // queued.
        ReceiveTask task = new ReceiveTask(sessionId, true);
        currentTask = task;
        this.executor.execute(task);
    }

    /**
     * Clearing playing ends the loop on its next check. The player is stopped by the task's exit
     * block, not here. avIndex is used only for the buffer clean, which runs on
     * IOTCManager.executors so the caller does not wait on it.
     */
    public void stopReceive(final int avIndex) {
        if (!this.playing) {
            return;
        }
        this.playing = false;
        this.paused = true;

        IOTCManager.executors.execute(new Runnable() {
            @Override
            public void run() {
                AVAPIs.avClientCleanAudioBuf(avIndex);

            }
        });
    }

    /**
     * Clears the buffer of the stored sessionId off the caller's thread, so frames queued during
     * the pause are not played back late.
     */
    public void resume() {
        this.paused = false;
        IOTCManager.executors.execute(new Runnable() {
            @Override
            public void run() {
                AVAPIs.avClientCleanAudioBuf(sessionId);
            }
        });

    }

    /**
     * Only sets the flag; the loop keeps running and the player stays set up, so resume needs no
     * new task.
     */
    public void pause() {
        this.paused = true;
    }

    @Override
    public void audioEncode(byte[] pcm) {
    }

    @Override
    public void audioDecode(byte[] pcm) {
        if (player != null)
            player.writeAudio(pcm);
    }

    class ReceiveTask implements Runnable {
        /**
         * Each read fills at most 320 payload bytes and a 16-byte header. Both arrays are reused
         * for every frame of this task.
         */
        final int bufferSize = 320;
        final int headerSize = 16;
        final byte[] header = new byte[headerSize];
        final byte[] buffer = new byte[bufferSize];
        private int sessionId;

        public ReceiveTask(int sessionId, boolean communication) {
            this.sessionId = sessionId;
            if (player != null)
                player.initPlayback(8000, true, false, 2560 * 1, communication);
        }

        @Override
        public void run() {
            AVAPIs.avClientCleanAudioBuf(sessionId);
            AppLogger.info("开启回放音频接收:" + (playing ? "Success" : "Fail") + "(" + Thread.currentThread().getName() + ")");
            // Both checks happen once per pass, so stopping or replacing the task takes effect
            // after the current sleep or read.
            while (playing && currentTask == this) {
                // While paused the loop sleeps in 100 ms steps. An interrupt here just continues,
                // whereas an interrupt in the short-buffer wait below ends the task.
                if (paused) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                }
                int frameCount = AVAPIs.avCheckAudioBuf(sessionId);
                if (frameCount >= 0) {
                    // With fewer than 3 frames buffered the loop waits 120 ms instead of reading.
                    // For example, a count of 2 sleeps and a count of 3 reads one frame.
                    if (frameCount < 3) {
                        try {
                            Thread.sleep(120);

                        } catch (InterruptedException e) {
                            AppLogger.debug(e.getMessage());
                            break;
                        }
                    } else {
                        int[] FrameNumber = new int[1];
                        // A non-negative ret is the payload length in buffer, and it is passed on
                        // as the decode length.
                        int ret = AVAPIs.avRecvAudioData(sessionId, buffer, bufferSize, header, headerSize, FrameNumber);
                        if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                            AppLogger.info("AV_ER_SESSION_CLOSE_BY_REMOTE");
                            break;
                        } else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                            AppLogger.info("AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                            break;
                        } else if (ret == AVAPIs.AV_ER_INVALID_SID) {
                            AppLogger.info("Session cant be used anymore");
                            break;
                        } else if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                            AppLogger.info("Audio frame losed [" + FrameNumber[0] + "]");
                        } else if (ret < 0) {
                            AppLogger.info("avRecvAudioData() failed:" + ret);
                        } else {
                            // The callback is built anew for every frame and does what the outer
                            // audioDecode does.
                            JNINativeDecode.g711ToPCM(buffer, ret, new AudioEncoderCallBack() {
                                @Override
                                public void audioEncode(byte[] pcm) {

                                }

                                @Override
                                public void audioDecode(byte[] pcm) {
                                    if (player != null)
                                        player.writeAudio(pcm);
                                }
                            });
                        }
                    }
                } else {
                    AppLogger.info("avCheckAudioBuf() failed:");
                    break;
                }
            }
            // Only the task that is still current stops playback and clears playing. A replaced
            // task leaves the newer task's player and flag alone.
            synchronized (AudioReceiver.this) {
                if (currentTask == this) {
                    if (player != null)
                        player.stopPlayback();
                    playing = false;
                }
            }

            AppLogger.info("退出回放音频接收:" + (!playing ? "Success" : "Fail") + "(" + Thread.currentThread().getName() + ")");
        }
    }

    // The names the screens call these methods by.
    public void prepare(Context context) { initPlayer(context); }
    public void startChannel(int sessionId) { startReceive(sessionId); }
    public void stopChannel(int avIndex) { stopReceive(avIndex); }
    /**
     * start and stop map to resume and pause, so stop keeps the worker alive; only stopChannel
     * ends receiving.
     */
    public void start() { resume(); }
    public void stop() { pause(); }
}
