/*
 * Declares the view interface that FamilyDeviceAddActivity implements for the add-device screen,
 * plus an empty presenter interface.
 */
package com.briririo.smarthome.business.family.familyedit.device;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

import java.util.List;

/**
 * 添加家庭设备抽象定义
 */
public class FamilyDeviceContract {

    interface Presenter extends MvpPresenter {

    }

    interface View2 extends MvpView {

        void showProgress();

        void hideProgress();

        void showMessage(String message);

        void finishPage();

        /**
         * Receives the family's addable devices; the activity sorts this list and changes its
         * models in place.
         */
        void showDeviceList(List<DeviceModel> deviceModelList);
    }

}
