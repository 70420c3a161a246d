/*
 * Loads the native decoding and IOTC/AV libraries when the class is first initialized and manages
 * the process-wide IOTC and AVAPIs lifecycle through one instance. init sets up IOTC and then
 * AVAPIs, each only if not already initialized; destroy tears down one device's channels and
 * session; close deinitializes AVAPIs before IOTC and resets both so init can run again. The three
 * lifecycle methods are synchronized on the instance, so they never interleave.
 */
package com.briririo.cameramodule.manager;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IOTCManager implements Serializable {
    //thread pool config
    public static ExecutorService executors = Executors.newCachedThreadPool();
    /**
     * Holds the last initialize return code; -1 or any negative value counts as not initialized,
     * so a failed init is retried on the next call. avAPIsInitial follows the same convention.
     */
    private int iotcInitial = -1;
    private int avAPIsInitial = -1;
    private final int MAC_NUM_ALLOW = 100;

    static {
        // A missing library throws UnsatisfiedLinkError here, failing class initialization before
        // any instance exists.
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary("avfilter");
        System.loadLibrary("ffmpegdecoder");
        System.loadLibrary("AVAPIs");
        System.loadLibrary("IOTCAPIs");
    }

    private static class InstanceHolder {
        private static final IOTCManager instance = new IOTCManager();
    }

    public static IOTCManager getInstance(){

        return InstanceHolder.instance;
    }

    private IOTCManager(){

    }

    /**
     * 初始化IOTC和AVAPIS，且IOTC的初始化需要在AVAPIS之前
     */
    public synchronized int init() {
        if (iotcInitial < 0) {
            // Session limit and keep-alive timeout are applied just before IOTC_Initialize2, and
            // only on a call where IOTC is not yet initialized.
            IOTCAPIs.IOTC_Set_Max_Session_Number(6);
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20);
            iotcInitial = IOTCAPIs.IOTC_Initialize2(0);
            AppLogger.info("IOTCAPIs initialize, ret: "+iotcInitial);
        } else {
            AppLogger.info("IOTCAPIs has been initial, do not init again.");
        }

        // When IOTC failed, its negative code is returned and AVAPIs is not touched.
        if (iotcInitial < 0) {
            return iotcInitial;
        }
        if(avAPIsInitial < 0){
            avAPIsInitial = AVAPIs.avInitialize(MAC_NUM_ALLOW);
            AppLogger.info("IOTCAPIs initialize, ret: "+iotcInitial);
        }else{
            AppLogger.info("AVAPIs has been initial, do not init again.");
        }
        // A non-negative result therefore means both layers are initialized.
        return avAPIsInitial;
    }

    /**
     * 关闭设备连接的AV通道、音频通道和会话
     */
    public synchronized void destroy(DeviceConnection deviceConnection) {
        // Stops the client channel, then the audio server channel only when the device has one,
        // then closes the session; the init state is left unchanged.
        AVAPIs.avClientStop(deviceConnection.getChannelId());
        AppLogger.info("[IPCamera AVClient Channel] ："+"("+deviceConnection.getChannelId()+")realse");
        Integer audioChannel = deviceConnection.getDevice().getAudioChannel();
        if(audioChannel != null){
            AVAPIs.avServStop(audioChannel);
            AppLogger.info("[IPCamera AVServer Channel] ："+"("+audioChannel+")realse");
        }
        IOTCAPIs.IOTC_Session_Close(deviceConnection.getSessionId());
        AppLogger.info("[IPCamera AVClient Session] ："+"("+deviceConnection.getSessionId()+")realse");
    }

    public synchronized void close() {
        // Each step runs only while its layer is initialized, so a repeated close does nothing.
        if (avAPIsInitial >= 0) {
            AVAPIs.avDeInitialize();
            avAPIsInitial = -1;
            AppLogger.info("AVAPIs DeInitialize.");
        }
        if (iotcInitial >= 0) {
            IOTCAPIs.IOTC_DeInitialize();
            iotcInitial = -1;
            AppLogger.info("IOTCAPIs DeInitialize.");
        }

    }

}
