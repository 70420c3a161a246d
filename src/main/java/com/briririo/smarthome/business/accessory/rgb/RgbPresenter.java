/*
 * Turns the light screen's actions into commands on the gateway's IotcCommandChannel and reports
 * the replies to the RgbView. Every command uses the stored channel, which the fragment replaces
 * through setChannel after a reconnect. Most payloads are the text of a leading digit, model code
 * and device id, with the first byte overwritten by a raw value. Replies and several methods call
 * the view directly, so setView or attachView must run before any command. Removal posts an unbind
 * request over HTTP; on a success code it drops the device from DeviceManager's lists, sends one
 * more command and tells the view.
 */
package com.briririo.smarthome.business.accessory.rgb;

import android.content.Context;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

public class RgbPresenter implements RgbContract.Presenter {
    /**
     * Command controller of the gateway, taken from the fragment and used for every light command.
     */
    private IotcCommandChannel camera;
    private Context context;
    private DeviceModel device;
    private RgbContract.RgbView view;
    /**
     * Channel id passed with each command; updated by setChannel.
     */
    private int channel;

    @Override
    public void attachView(MvpView mvpView) {
        // The cast throws ClassCastException for a view that is not an RgbView.
        this.setView((RgbContract.RgbView) mvpView);
    }

    public RgbPresenter(Context context, DeviceModel device, int channel, IotcCommandChannel camera) {
        this.context = context;
        this.device = device;
        this.channel = channel;
        this.camera = camera;
    }

    public void setView(RgbContract.RgbView view) {
        this.view = view;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    //获取灯设备所有信息
    public void fetchLightInfo() {
        view.showLoading();
        // The payload is the device id followed by the model code, the reverse of the order used
        // by the other commands.
        String str = device.getDeviceId() + device.getModelCode();
        ViseLog.e(str);
        byte[] btSendData = str.getBytes();
        ViseLog.e(btSendData);
        // The same code is passed as both command values. The reply is read as byte 0 power, byte
        // 1 auto mode and byte 2 brightness, so it must hold at least three bytes.
        camera.sendCommand(channel, 45125, 45125, btSendData, new CommandCallback() {
            @Override
            public int onResponse(int devHandle, String devId, int commandId, byte[] data) {
                view.hideLoading();
                ViseLog.e(data);
                //开关状态
                byte powerState = data[0];
                // Power is pushed before auto mode, so onPowerStateChanged still sees the previous
                // auto flag; the onAutoStateChanged call right after it then settles the dimming.
                view.onPowerStateChanged(powerState);
                //自动模式 设置状态
                byte autoMode = data[1];
                view.onAutoStateChanged(autoMode);
                //亮度
                byte brightness = data[2];
                view.onBrightnessChanged(brightness);
                return -1;
            }

            @Override
            public void onError(String s) {
                // On failure only the loading dialog is closed; the controls keep their current
                // state.
                view.hideLoading();
                ViseLog.e("发送获取灯所有信息命令失败");
            }
        });
    }

    //开/关灯
    public void switchPower(final int onOrOff) {
        // The string starts with the digit for onOrOff, e.g. "1" for on. The next line replaces
        // that character with the raw value 1 and leaves the model code and device id as text.
        String str = onOrOff + device.getModelCode() + device.getDeviceId();
        ViseLog.e(str);
        byte[] btSendData = str.getBytes();
        btSendData[0] = (byte) onOrOff;
        ViseLog.e(btSendData);
        camera.sendCommand(channel, 45117, 45117, btSendData, new CommandCallback() {
            @Override
            public int onResponse(int devHandle, String devId, int commandId, byte[] data) {
                ViseLog.e(data);
                // A zero first reply byte counts as success, and the view gets the requested
                // state; any other reply or an error leaves the icon unchanged.
                if (data[0] == 0) {
                    view.onPowerStateChanged(onOrOff);
                } else {
                    return -1;
                }
                return -1;
            }

            @Override
            public void onError(String s) {
                ViseLog.e("发灯开/关命令失败");
            }
        });
    }

    //设置灯手动/自动模式
    public void setAutoMode(int openOrClodeAuto) {
        // Copy captured by the callback, used to report success or to roll back.
        final int autoSet = openOrClodeAuto;
        String str = openOrClodeAuto + device.getModelCode() + device.getDeviceId();
        ViseLog.e(str);
        byte[] btSendData = str.getBytes();
        btSendData[0] = (byte) openOrClodeAuto;
        ViseLog.e(btSendData);
        camera.sendCommand(channel, 45119, 45119, btSendData, new CommandCallback() {
            @Override
            public int onResponse(int devHandle, String devId, int commandId, byte[] data) {
                ViseLog.e(data);
                // A zero first byte confirms the new mode; any other value, like onError, makes
                // the view restore the previous switch position.
                if (data[0] == 0) {
                    //自动状态设置成功
                    view.onAutoStateChanged(autoSet);
                } else {
                    view.onAutoSetFailed(autoSet);
                }
                return 0;
            }

            @Override
            public void onError(String s) {
                view.onAutoSetFailed(autoSet);
            }
        });
    }

    //设置灯的亮度
    public void setBrightness(int brightness) {
        // The "0" only reserves the first byte, which the next line overwrites with the brightness
        // cast to a byte. The cast keeps the low eight bits, so 200 is stored as -56.
        String str = "0" + device.getModelCode() + device.getDeviceId();
        ViseLog.e(str);
        byte[] btSendData = str.getBytes();
        btSendData[0] = (byte) brightness;
        ViseLog.e(btSendData);
        camera.sendCommand(channel, 45121, 45121, btSendData, new CommandCallback() {
            @Override
            public int onResponse(int devHandle, String devId, int commandId, byte[] data) {
                ViseLog.e(data);
                return 0;
            }

            @Override
            public void onError(String s) {
            }
        });
    }

    public void unbindDevice(DeviceModel device) {
        view.showLoading();
        // Cancels any earlier unbind still in flight under the same tag, so repeated confirms
        // leave one request.
        ViseHttp.cancelTag("tag_delect_light");
        // Sends the cached session token and the device pid, with a remote-only cache mode.
        PostRequest request = (PostRequest) ViseHttp.POST("/api/userdevice/unbind")
                .tag("tag_delect_light")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("pid", device.getPid())
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult data) {
                handleResult(data);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                view.hideLoading();
                // On failure, loading is hidden and the server message is shown; the screen stays
                // open.
                new OkDialog(context, errMsg,
                        context.getString(R.string.commonOkBtnLabel)).show();
            }
        });

    }

    public void handleResult(BaseResult result) {
        view.hideLoading();
        // Success is the string code "0"; any other code shows the server message and returns
        // before the lists are touched.
        if (!"0".equals(result.getCode())) {
            new OkDialog(context, result.getMsg(),
                    context.getString(R.string.commonOkBtnLabel)).show();
            return;

        }
        // Removes the first entry with the same pid from each list. Breaking right after remove
        // stops the for-each before its iterator would throw ConcurrentModificationException.
        for (DeviceConnection subDevice : DeviceManager.subDevices) {
            if (device.getPid().equals(subDevice.getDevice().getPid())) {
                DeviceManager.subDevices.remove(subDevice);
                break;
            }
        }

        for (DeviceConnection subDevice : DeviceManager.familySubDevices) {
            if (device.getPid().equals(subDevice.getDevice().getPid())) {
                DeviceManager.familySubDevices.remove(subDevice);
                break;
            }
        }
        // An eight-byte buffer left at its default values is sent without a callback, so its
        // outcome is not checked before the view closes the screen.
        byte[] btSendData = new byte[8];
        camera.sendCommand(channel, 45100, 45100, btSendData, null);
        view.onRemoveSuccess();
    }

}
