/*
 * Declares the presenter and view pair for the light screen; the view methods are the callbacks
 * the presenter uses to push device state, loading and removal results.
 */
package com.briririo.smarthome.business.accessory.rgb;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

public class RgbContract {

    interface Presenter extends MvpPresenter{

    }

    interface RgbView extends MvpView{
        void onPowerStateChanged(int powerState);

        void onAutoStateChanged(int autoState);

        void onBrightnessChanged(int brightness);

        void showLoading();

        void hideLoading();

        void onRemoveSuccess();

        void onAutoSetFailed(int autoSet);
    }
}
