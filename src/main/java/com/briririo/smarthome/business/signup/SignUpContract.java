/*
 * Groups the MVP view and presenter interfaces for the sign-up form and for the verification-code
 * screen. Both presenter interfaces add nothing to MvpPresenter, so each screen calls its
 * presenter's public methods directly.
 */
package com.briririo.smarthome.business.signup;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

public class SignUpContract {

    interface SignUpView extends MvpView {
        /**
         * field picks the input that turns red: 1 nickname, 2 account, 3 password, 4 confirmation.
         */
        void showError(int field, String msg);

        void navigateToVerification(String account, String identity, String password, String nickname);

        void showLoading();

        void hideLoading();
    }

    interface SignUpPresenter extends MvpPresenter {
    }

    interface AccountCreateView  extends MvpView{
        void showLoading();
        void hideLoading();
        void startCountDown();
        void showErrorDialog(String msg);
        void showSuccessDialog(String msg);
    }

    interface AccountCreatePresenter extends MvpPresenter{
    }
}
