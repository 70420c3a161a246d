/*
 * Groups the view and presenter interfaces for the firmware update screen; the view adds status,
 * loading, check and network-error callbacks.
 */
package com.briririo.smarthome.business.devicesetting.updatesoftware;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

public class UpdateContract {

    interface View2 extends MvpView {
        //显示状态
        void showStatus(int status);

        void showLoading();

        void hideLoading();

        void onCheckFinished();

        boolean isForUpgrade();

        void showNetworkError();

    }

    interface Presenter extends MvpPresenter {
    }
}
