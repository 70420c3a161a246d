/*
 * Sends firmware update commands to a camera over its command channel and reacts through the
 * attached view. sendUpdateInfo packs the download details and, on a non-negative reply status,
 * opens FirwareUpgradeActivity. queryUpgradeStatus shows the device's status byte. sendUpgradeFlag
 * sends a one-byte flag. A negative status byte or a channel error shows a failure dialog, and the
 * loading indicator is hidden on every reply or error.
 */
package com.briririo.smarthome.business.devicesetting.updatesoftware;

import android.content.Context;
import android.content.Intent;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.olympia.babyruf.R;
import com.vise.utils.handler.HandlerUtil;

public class UpdatePresenter implements UpdateContract.Presenter {

    private Context context;
    private IotcCommandChannel camera;
    private FirmwareUpdateResp firmwareInfo;
    private DeviceModel deviceModel;
    private UpdateContract.View2 view;

    public UpdatePresenter(Context context, DeviceConnection device, FirmwareUpdateResp firmwareUpdateResp) {
        this.context = context;
        deviceModel = device != null ? device.getDevice() : null;
        this.firmwareInfo = firmwareUpdateResp;
        this.camera = device != null ? device.getAudioController() : null;
    }

    /**
     * Packs the update into a 336-byte buffer: the URL at bytes 0 to 255, the file size from
     * ByteUtils.intToBeBytes at 256, and the version string at 288 to 335. Both strings are
     * encoded with the platform default charset.
     */
    public void sendUpdateInfo(int avIndex, String deviceID, FirmwareUpdateResp.Data.ProductModel updateInfo) {
        byte[] updateJsonBuf = new byte[336];
        byte[] urlBuffer = updateInfo.getUrl().getBytes();
        // The URL must fit in 256 bytes, otherwise it runs into the size field.
        System.arraycopy(urlBuffer, 0, updateJsonBuf, 0, urlBuffer.length);
        byte[] fileSizeBuf = ByteUtils.intToBeBytes(updateInfo.getFile_size());
        System.arraycopy(fileSizeBuf, 0, updateJsonBuf, 256, fileSizeBuf.length);
        byte[] versionBuf = updateInfo.getVersion().getBytes();
        System.arraycopy(versionBuf, 0, updateJsonBuf, 288, versionBuf.length);
        if (camera == null) {
            return;
        }
        view.showLoading();
        camera.sendCommand(avIndex, 45084, 45084, updateJsonBuf, new CommandCallback() {
            @Override
            public int onResponse(int avIndex, String deviceID, int command, final byte[] data) {
                view.hideLoading();
                // The first reply byte is a status. A negative value shows the failure dialog;
                // zero or more opens the upgrade screen with the device model, the firmware info
                // and the view's upgrade flag.
                final byte status = data[0];
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status < 0) {
                            showUpdateFailedDialog();
                        } else {
                            Intent upgradeIntent = new Intent(context, FirwareUpgradeActivity.class);
                            upgradeIntent.putExtra("device_model", deviceModel);
                            upgradeIntent.putExtra("device_version", firmwareInfo);
                            upgradeIntent.putExtra("is_forupgrade", view.isForUpgrade());
                            context.startActivity(upgradeIntent);
                        }
                    }
                });
                return -1;
            }

            @Override
            public void onError(String error) {
                view.hideLoading();
                showUpdateFailedDialog();
                view.showNetworkError();
            }
        });
    }

    public void queryUpgradeStatus(int avIndex, String deviceID) {
        if (camera == null) {
            return;
        }
        // Empty 8-byte query; the first reply byte is passed to the view as the status.
        byte[] status = new byte[8];
        view.showLoading();
        camera.sendCommand(avIndex, 45082, 45082, status, new CommandCallback() {
            @Override
            public int onResponse(int avIndex, String deviceID, int command, byte[] data) {
                byte status = data[0];
                view.hideLoading();
                if(status < 0) {
                    showUpdateFailedDialog();
                    return -1;
                }
                view.showStatus(status);
                view.onCheckFinished();
                return -1;
            }

            @Override
            public void onError(String error) {
                view.hideLoading();
                view.onCheckFinished();
                showUpdateFailedDialog();
            }
        });
    }

    public void sendUpgradeFlag(int avIndex, String deviceID, byte flag) {
        // 12-byte payload carrying only the flag, in its first byte; a non-negative reply needs no
        // action beyond hiding the loading indicator.
        byte[] upgrade = new byte[12];
        upgrade[0] = flag;
        camera.sendCommand(avIndex, 45083, 45083, upgrade, new CommandCallback() {
            @Override
            public int onResponse(int avIndex, String deviceID, int command, byte[] data) {
                byte status = data[0];
                view.hideLoading();
                if(status < 0) {
                    showUpdateFailedDialog();
                    return -1;
                }
                return -1;
            }

            @Override
            public void onError(String error) {
                view.hideLoading();
                showUpdateFailedDialog();
            }
        });
    }

    @Override
    public void attachView(MvpView view) {
        // Must be called before any send, since every callback uses the view.
        this.view = (UpdateContract.View2) view;
    }

    @Override
    public void detachView() {
        // Clears the queued channel requests before releasing the view.
        if (camera != null) {
            camera.clearAllRequests();
        }
        if (view != null) {
            view = null;
        }
    }

    /**
     * Creates and shows a new OK dialog with the generic failure text on each call.
     */
    private void showUpdateFailedDialog() {
        OkDialog okDialog = new OkDialog(context, context.getString(R.string.deviceSettingPromFailedContent), context.getString(R.string.commonOkBtnLabel));
        okDialog.show();
    }
}
