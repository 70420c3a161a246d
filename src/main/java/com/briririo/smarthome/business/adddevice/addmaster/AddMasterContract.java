package com.briririo.smarthome.business.adddevice.addmaster;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.model.BindInfoModel;

/**
 * The view and presenter of the Bluetooth setup of a gateway camera.
 */
public class AddMasterContract {

    /**
     * Told each step of the setup exchange with the device.
     */
    public interface AddMasterView extends MvpView {

        void onScanFinished(long scanTime);

        void onResetStatusReceived();

        void onDeviceResetNeeded();

        void onDevicePasswordSet();

        void onSendingWifi();

        void onWifiPasswordSet();

        void onApInfo(APInfo apInfo);

        void onBindInfo(BindInfoModel bindInfo, String deviceName);

        void onSetupDone();
    }

    public interface DevicePresenter extends MvpPresenter {
    }
}
