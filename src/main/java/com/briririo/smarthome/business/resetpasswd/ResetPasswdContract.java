/*
 * Pairs the reset-request presenter with the view callbacks it drives: loading toggles and the two
 * navigation outcomes after the server replies.
 */
package com.briririo.smarthome.business.resetpasswd;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

// 重置输入界面
public class ResetPasswdContract {

    interface Presenter extends MvpPresenter {
    }

    interface View2 extends MvpView {
        void showLoading();

        void hideLoading();

        void navigateToNotVerification(String account);

        void navigateToReset(String account);
    }
}
