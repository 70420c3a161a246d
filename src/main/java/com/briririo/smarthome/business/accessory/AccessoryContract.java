/*
 * Groups the view and presenter interfaces for the accessory screens. The list view receives
 * devices plus loading signals, and the detail view reports a selected option id, progress and
 * errors. Both presenter interfaces add nothing beyond MvpPresenter.
 */
package com.briririo.smarthome.business.accessory;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

import java.util.List;

public class AccessoryContract {

    interface AccessoryListView extends MvpView {

        void showAccessories(List<DeviceModel> devices);

        void showLoading();

        void hideLoading();
    }

    public interface AccessoryDetailView extends MvpView {

        void onOptionSelected(int selectId);

        void showProgress();

        void hideProgress();

        void showError();

    }

    interface AccessoryListPresenterContract extends MvpPresenter {

    }

    public interface AccessoryModifyPresenterContract extends MvpPresenter {

    }

}
