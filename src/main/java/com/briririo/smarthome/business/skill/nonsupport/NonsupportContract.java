/*
 * Declares the contract between the skill-not-supported screen and its presenter. The view shows
 * and hides a loading indicator and receives a firmware-update reply for a device. The presenter
 * adds nothing beyond MvpPresenter.
 */
package com.briririo.smarthome.business.skill.nonsupport;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;

public class NonsupportContract {
    interface NonsupportView extends MvpView {
        /**
         * 显示加载框
         */
        void showLoading();

        /**
         * 隐藏加载框
         */
        void hideLoading();

        /**
         * 显示固件升级信息
         *
         * @param device 设备连接实体类
         * @param resp   固件升级信息实体类
         */
        void showFirmwareUpdate(DeviceConnection device, FirmwareUpdateResp resp);
    }

    interface NonsupportPresenter extends MvpPresenter {

    }
}
