/*
 * Groups the view and presenter interfaces that tie each of the three user-info screens to its
 * presenter.
 */
package com.briririo.smarthome.business.userinfo;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

public class UserInfoContract {

    interface UserInfoViewContract extends MvpView{
        void showLoading();
        void hideLoading();
        void showCountry(String country);
        void onTokenExpired();
    }

    interface UserInfoPresenterContract extends MvpPresenter<UserInfoViewContract>{
        void loadCountry();
        void logout();
    }

    interface ChangePwViewContract extends MvpView{
        void showLoading();
        void hideLoading();
        /**
         * type is the field to highlight: 1 old, 2 new, 3 confirmation.
         */
        void showError(int type,String content);
    }

    interface ChangePwPresenterContract extends MvpPresenter{}

    interface NickNameViewContract extends MvpView{}

    interface NickNamePresenterContract extends MvpPresenter{}

}
