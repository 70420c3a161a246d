/*
 * Defines the login contract: a presenter, and a view that toggles loading, fills the saved
 * account and prompts for a country.
 */
package com.briririo.smarthome.business.login;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;

public class LoginContract {
	interface Presenter extends MvpPresenter {
	}

	interface View2 extends MvpView {
		void showLoading();

		void hideLoading();

		void fillAccount(String userName);

		void promptCountryChoice(String account, String countryCode);
	}
}
