/*
 * Declares the view and presenter contract for the live device list: the view shows a list of
 * DeviceModel, toggles loading and takes Disposable subscriptions, while the presenter adds
 * nothing to MvpPresenter.
 */
package com.briririo.smarthome.business.workbench.livelist;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

import java.util.List;

public class LiveListContract {
    interface View2 extends MvpView {
        void showDeviceList(List<DeviceModel> devices);

        void addSubscription(io.reactivex.disposables.Disposable disposable);

        void showLoading();

        void hideLoading();
    }

    interface Presenter extends MvpPresenter {

    }
}
