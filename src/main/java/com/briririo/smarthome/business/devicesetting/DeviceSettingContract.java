/*
 * Groups the view and presenter interfaces for the device settings screens. DeviceSettingActivity
 * implements DeviceSettingView. Every presenter interface here only extends MvpPresenter and adds
 * no methods. The other view interfaces declare callbacks for invitation lists, time zone
 * selection and parameter progress.
 */
package com.briririo.smarthome.business.devicesetting;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.network.response.InvitationResult;
import com.briririo.smarthome.model.TimezoneModel;

import java.util.List;

public interface DeviceSettingContract {

    /**
     * In DeviceSettingActivity, showOnline and showOffline swap panels, and 5 is the only code
     * passed to showOffline that does not trigger onOffline.
     */
    interface DeviceSettingView extends MvpView {

        void showOffline(int code);

        void onOffline();

        void reconnect();

        void showOnline();

        void showSnapshot(String filePath);

        void showFirmware(FirmwareUpdateResp resp);

        void showVersion(String version);

        void hideLoading();

        void showNotification(Integer on);

    }

    interface DeviceSettingCameraPresenter extends MvpPresenter {}

    interface DeviceSettingTaskPresenter extends MvpPresenter {}


    interface InvitationListView extends MvpView {
        void showInvitations(List<InvitationResult> results);

        void showError(String message);

        void showEmpty();
    }

    interface InvitationPresenter extends MvpPresenter {
    }


    interface TimezonePresenter extends MvpPresenter {
    }

    interface TimezoneSelectView extends MvpView {
        void showLoading();

        void hideLoading();

        void showStatus(int status);

        void showTimezones(List<TimezoneModel> results);
    }

    interface ParamSettingView extends MvpView {
        void showProgress(float progress);

        void showTitle(String message);

        void showCode(int code);

        void showMessage(String message);

        void showIdle();

        void showRate(float rate);
    }
}
