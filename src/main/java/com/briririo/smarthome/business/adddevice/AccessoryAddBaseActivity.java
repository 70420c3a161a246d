/*
 * Base activity for adding an accessory: a subclass sets cameraDevice, calls startConnecting, and
 * learns the outcome through three abstract hooks. State changes for the matching gateway are
 * handled on the UI thread: 1 stores the new channel id and reports success 500 ms later, 5
 * reports rejection, and any other state counts as a timeout. A 10-second timer also reports a
 * timeout. Nothing in this class cancels the timer on a state callback; that is left to
 * cancelConnectTimeout calls from subclasses and to onDestroy.
 */
package com.briririo.smarthome.business.adddevice;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.common.log.AppLogger;
import com.vise.utils.handler.HandlerUtil;

/**
 * 添加外设基类
 */
public abstract class AccessoryAddBaseActivity extends BaseActivity implements CameraEventListener {

    protected DeviceConnection cameraDevice;
    protected int deviceHandle;

    private CountdownTimer connectTimeoutTimer;

    @Override
    public void onDeviceStateChanged(final DeviceConnection device, final int deviceState) {
        // Events that arrive before a subclass sets cameraDevice are dropped.
        if (cameraDevice == null) {
            return;
        }

        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraDevice.getDeviceId().equals(device.getDeviceId())) {

                    if (deviceState == 1) {
                        deviceHandle = device.getChannelId();
                        // State 1 and the failure branch unregister; state 5 keeps listening, so a
                        // later state for the same gateway can still arrive.
                        DeviceManager.removeListener(AccessoryAddBaseActivity.this);

                        HandlerUtil.runOnUiThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                onConnectSuccess();
                            }
                        }, 500);

                    } else if (deviceState == 5) {
                        onConnectRejected();
                    } else {
                        DeviceManager.removeListener(AccessoryAddBaseActivity.this);
                        onConnectTimeout();
                        AppLogger.debug("===Connect Fail=====");
                    }
                }
            }
        });
    }

    protected void startConnecting() {
        // Without a gateway, the timeout hook fires at once and no timer starts.
        if (cameraDevice == null) {
            onConnectTimeout();
            return;
        }
        cameraDevice.connectWithCallback();

        cancelConnectTimeout();
        connectTimeoutTimer = new CountdownTimer();
        connectTimeoutTimer.start(10 * 1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long remain) {
                onConnectTimeout();
            }
        });
    }

    protected void disconnectCamera() {
        if (cameraDevice == null) {
            return;
        }
        cameraDevice.disconnect();
    }

    protected void cancelConnectTimeout() {
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
        }
    }

    public abstract void onConnectSuccess();

    public abstract void onConnectTimeout();

    public abstract void onConnectRejected();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceManager.removeListener(this);
        cancelConnectTimeout();
    }
}
