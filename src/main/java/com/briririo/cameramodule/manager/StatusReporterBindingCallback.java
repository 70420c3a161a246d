/*
 * Wraps a caller's ResultCallback: on failure it forwards at once, on success it first initializes
 * the device's status reporter with the context and sets its channel id, then forwards. A null
 * callback is simply skipped, while device and context must be set before a success arrives.
 */
package com.briririo.cameramodule.manager;

import android.content.Context;

import com.briririo.cameramodule.callback.ResultCallback;
import com.briririo.cameramodule.camera.DeviceConnection;

class StatusReporterBindingCallback implements ResultCallback{
    ResultCallback callback;
    DeviceConnection device;
    Context context;
    @Override
    public void onResult(boolean success, Object code) {
        if(!success){
            if(callback != null){
                callback.onResult(success,code);
            }
            return;
        }
        device.getStatusReporter().initPlayer(context);
        device.getStatusReporter().setChannelId(device.getChannelId());
        if(callback != null){
            callback.onResult(success,code);
        }
    }
}
