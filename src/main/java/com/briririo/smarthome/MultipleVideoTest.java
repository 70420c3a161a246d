/*
 * Builds one TextureView and one TextureVideoDecoder for each entry in DeviceManager.localDevices
 * at creation, stacks the views in the layout's LinearLayout, and starts live video for each
 * device. Starting is a chain of two commands on the device's audio controller. The first carries
 * the cached token, and whichever way it ends, the second asks for the stream; on success its
 * session id goes to startReceiving. Each session gets a VideoReceiveRunnable on the shared cached
 * thread pool, which pulls frames through AVAPIs and passes the accepted ones to that device's
 * decoder. onDestroy shuts the pool down, interrupting every receive loop.
 */
package com.briririo.smarthome;

import android.app.Activity;
import android.os.Bundle;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.briririo.api.AudioEncoderCallBack;
import com.briririo.api.DecodeStateListener;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.callback.ResultCallback;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.util.FileUtils;
import com.briririo.decoder.TextureVideoDecoder;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//测试多视频实况同时播放
public class MultipleVideoTest extends Activity implements DecodeStateListener {

    private LinearLayout videoContainer;
    /**
     * Created lazily by startReceiving and shared by all devices. A cached pool starts a new
     * thread whenever none is idle, and each receive loop runs until its session ends, so every
     * device gets its own thread.
     */
    private ExecutorService receiveExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_video);
        videoContainer = (LinearLayout) findViewById(R.id.ll_liveview_content);
        showCameraViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        if (receiveExecutor != null) {
            // shutdownNow interrupts the running loops, which stop at the next isInterrupted check
            // or when Thread.sleep throws, so the session threads end with the screen.
            receiveExecutor.shutdownNow();
        }
        super.onDestroy();
    }


    private void showCameraViews() {
        for (DeviceConnection device : DeviceManager.localDevices) {
            TextureView view = new TextureView(this);
            // Each view spans the container width and is 500 pixels high.
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
            TextureVideoDecoder decoder = new TextureVideoDecoder(this);
            decoder.setDecodeMode(0)
                    .setBufferSize(0x00C00000)
                    .setFrameRate(15)
                    .setQueueSize(3)
                    .setRenderMode(2)
                    .setDecodeStateListener(this);
            decoder.setTextureView(view);
            // The capture path is keyed by each device's id, so snapshots from different cameras
            // do not overwrite one another.
            decoder.setCapturePath(FileUtils.getAppDcimFilePath(this, device.getDevice().getDeviceId(), "captrue.jpg"));
            videoContainer.addView(view);
            // The decoder is passed as the frame callback, so frames received for this device go
            // straight to its own decoder; no ResultCallback is given, so success or failure is
            // not reported back here.
            startLiveView(device, null, decoder);
        }
    }

    public void startLiveView(DeviceConnection device, ResultCallback resultCallback, AudioEncoderCallBack.FrameCallback audioEncoderCallBack) {
        // Precondition: a token string must be stored under this key in the memory cache before
        // live view starts.
        String token = (String) MemoryCache.getInstance().get("mcache_token");
        byte[] bToken = token.getBytes();
        // The start-stream step runs from both onSuccess and onFailure, so the stream is requested
        // even when this token command fails.
        device.getAudioController().sendCommand(device.getChannelId(),
                45115,
                45115,
                bToken, new CommandCallback() {
                    @Override
                    public int onSuccess(int sessionId, String message, int msgLength, byte[] data) {
                        // Twelve zero bytes form the payload of the start-stream command on both
                        // paths.
                        byte[] bData = new byte[12];
                        sendStartStreamCommand(device, resultCallback, bData, audioEncoderCallBack);
                        return -1;
                    }

                    @Override
                    public void onFailure(String msg) {
                        byte[] bData = new byte[12];
                        sendStartStreamCommand(device, resultCallback, bData, audioEncoderCallBack);
                    }
                });
    }

    /**
     * Sends the start-stream command. On success, the session id from the reply becomes the AV
     * index for a new receive loop and resultCallback, if any, gets true; on failure no loop
     * starts and it gets false.
     */
    private void sendStartStreamCommand(final DeviceConnection device, final ResultCallback resultCallback, byte[] data, final AudioEncoderCallBack.FrameCallback audioEncoderCallBack) {
        ViseLog.i("发送开启实时视频流命令");
        device.getAudioController().sendCommand(device.getChannelId(),
                45091,
                45091,
                data, new CommandCallback() {
                    @Override
                    public int onSuccess(int sessionId, String message, int msgLength, byte[] data) {
                        ViseLog.i("开启实时视频流成功");
                        // startReceiving runs before the result is reported, so a caller told true
                        // already has a receive loop queued.
                        startReceiving(sessionId, audioEncoderCallBack);
                        if (resultCallback != null) {
                            resultCallback.onResult(true);
                        }
                        return -1;
                    }

                    @Override
                    public void onFailure(String msg) {
                        ViseLog.i("开启实时视频流失败");
                        if (resultCallback != null) {
                            resultCallback.onResult(false);
                        }
                    }
                });
    }


    /**
     * Recreates the pool if it was never made or was shut down, then queues one loop for this
     * session; avIndex is the session id from the start-stream reply.
     */
    private void startReceiving(int avIndex, AudioEncoderCallBack.FrameCallback decodeCallBack) {
        if (receiveExecutor == null || receiveExecutor.isShutdown()) {
            receiveExecutor = Executors.newCachedThreadPool();
            ViseLog.e("====Start new Thread to Receive Data=====");
        }
        receiveExecutor.execute(new VideoReceiveRunnable(avIndex, decodeCallBack));
    }

    /**
     * Pulls frames for one session in a loop until the session closes, times out, becomes invalid
     * or the thread is interrupted, and forwards each usable frame with its timestamp and
     * resolution to decodeCallBack.
     */
    class VideoReceiveRunnable implements Runnable {
        /**
         * Capacity handed to avRecvFrameData2; the actual length of each frame comes back in
         * frameSize[0].
         */
        private int frameBufferSize = 356000;
        private byte[] frameBuffer = new byte[frameBufferSize];

        private int infoSize = 16;
        private byte[] frameInfo = new byte[infoSize];

        /**
         * One-element arrays act as out-parameters that the native receive call fills for each
         * frame.
         */
        private int[] frameNumber = new int[1];
        private int[] frameSize = new int[1];
        private int[] frameTimestamp = new int[1];
        private int[] frameFlags = new int[1];

        private byte[] tempBytes = new byte[4];

        private int nowResolution = -1;
        /**
         * Nothing in this class clears this flag, so the loop ends through the break cases or an
         * interrupt of the receiving thread.
         */
        private boolean receiveFlag = true;
        private int avIndex = 0;
        private AudioEncoderCallBack.FrameCallback decodeCallBack;
        private int iFrameType = 1;

        public VideoReceiveRunnable(int avIndex, AudioEncoderCallBack.FrameCallback decodeCallBack) {
            this.avIndex = avIndex;
            this.decodeCallBack = decodeCallBack;
        }

        @Override
        public void run() {
            ViseLog.e("开启视频接收VideoReceiveRunnable");
            while (receiveFlag && !Thread.currentThread().isInterrupted()) {
                int ret = AVAPIs.avRecvFrameData2(
                        avIndex,
                        frameBuffer,
                        frameBufferSize,
                        frameSize,
                        frameTimestamp,
                        frameInfo,
                        infoSize,
                        frameFlags,
                        frameNumber);
                byte frameType = frameInfo[2];
                // No data yet: wait 10 ms and poll again; an interrupt during the sleep ends the
                // loop.
                if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        ViseLog.e(e.getMessage());
                        break;
                    }
                } else if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                    if (frameType == iFrameType) {
                        ViseLog.e("Lost video is I Frame");
                    }
                    // 重置分辨率，等待下一个I帧
                    nowResolution = -1;
                    ViseLog.e("Lost video frame number :" + frameNumber[0]);
                } else if (ret == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
                    ViseLog.e("Incomplete video frame number :" + frameNumber[0]);
                    if (frameType == iFrameType) {
                        ViseLog.i("Lost video is I Frame");
                    }
                    nowResolution = -1;
                } else if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                    // This and the next two cases mean the session is over, so the loop exits
                    // instead of polling again.
                    ViseLog.e("AV_ER_SESSION_CLOSE_BY_REMOTE");
                    break;
                } else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                    ViseLog.e("AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                    break;
                } else if (ret == AVAPIs.AV_ER_INVALID_SID) {
                    ViseLog.e("Session cant be used anymore");
                    break;
                } else {
                    //有数据
                    byte videoResolution = frameInfo[13];
                    if (nowResolution != videoResolution) {
                        //分辨率发生变化
                        if (frameType == iFrameType) {
                            nowResolution = videoResolution;
                            ViseLog.e("当前视频分辨率:" + nowResolution);
                        } else {
                            continue;//不是I帧则跳过
                        }
                    }

                    // Bytes 4 to 7 of frameInfo hold the timestamp passed to the callback;
                    // tempBytes is reused for each four-byte read.
                    System.arraycopy(frameInfo, 4, tempBytes, 0, 4);
                    int timeTamp = ByteUtils.bytesToInt(tempBytes);
                    System.arraycopy(frameInfo, 8, tempBytes, 0, 4);
                    ByteUtils.readInt(tempBytes, 0);
                    // Byte 14 of frameInfo is passed to the callback as frameInfoLength.
                    byte frameInfoLength = frameInfo[14];
                    // Only positive return values are forwarded; any other code not handled above
                    // falls through without reaching the decoder.
                    if (ret > 0 && receiveFlag) {
                        if (decodeCallBack != null) {
                            decodeCallBack.onFrame(frameBuffer, frameSize[0], frameInfoLength, timeTamp, videoResolution);
                        }
                    }
                }
            }
            ViseLog.e("退出视频接收VideoReceiveRunnable");
        }
    }


    /**
     * The decode-state hooks satisfy DecodeStateListener but take no action here.
     */
    @Override
    public void onDecodeStarted() {

    }

    @Override
    public void onDecodePaused() {

    }

    @Override
    public void onDecodeResumed() {

    }

    @Override
    public void onDecodeStopped() {

    }
}
