/*
 * Declares the view and presenter interfaces for this screen: the view toggles loading, shows
 * errors, shows a firmware update result for a model code and reacts to a removed device.
 */
package com.briririo.smarthome.business.family.familyedit.scene;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;

public class SceneEditContract {

    interface View2 extends MvpView {
        void showLoading();
        void hideLoading();
        void showFirmwareUpdate(String modelCode, FirmwareUpdateResp firmwareUpdateResp);

        void showError(String error);
        void onDeviceRemoved(DeviceModel device);
    }

    interface Presenter extends MvpPresenter {

    }
}
