/*
 * Process-wide entry point that switches logging, forwards the audio flag to AudioFlags and starts
 * playback on a device. startPlayback hands the device's video controller a
 * StatusReporterBindingCallback, so the device's status reporter is bound before the caller's
 * callback runs.
 */
package com.briririo.cameramodule.manager;

import android.content.Context;

import com.briririo.cameramodule.callback.ResultCallback;
import com.briririo.common.log.AppLogger;
import com.briririo.common.log.printer.LogPrinter;
import com.briririo.cameramodule.camera.DeviceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraManager {
    private Map<String, String> properties = new HashMap<>();
    private List<DeviceConnection> devices = Collections.synchronizedList(new ArrayList<DeviceConnection>());

    private static class InstanceHolder {
        private static final CameraManager instance = new CameraManager();
    }

    public static CameraManager getInstance(){
        // InstanceHolder is initialized on the first call, and Java class initialization
        // guarantees one instance even under concurrent first calls.
        return InstanceHolder.instance;
    }

    private CameraManager(){

    }

    public void enableLogging(boolean enabled){
        AppLogger.settings().setEnabled(enabled).setVerbose(false);
        AppLogger.addPrinter(new LogPrinter());
    }

    /* whether enable audio */
    public void setAudioState(boolean open){
        AudioFlags.setSpeakerOn(open);
    }

    /**
     * Starts playback at the given time. On success the device's status reporter is bound to the
     * context and channel before callback hears of it.
     */
    public void startPlayback(Context context, DeviceConnection device, long time, ResultCallback callback){
        StatusReporterBindingCallback result = new StatusReporterBindingCallback();
        result.callback = callback;
        result.device = device;
        result.context = context;
        // device must not be null since its controller is fetched directly; callback may be null,
        // as the wrapper checks it before forwarding.
        device.getVideoController().startPlayback(device, time, result);
    }

}
