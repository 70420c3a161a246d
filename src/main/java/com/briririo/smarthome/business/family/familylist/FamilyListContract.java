/*
 * Declares the calls between the family-list screen and its presenter: the view methods receive
 * load results, invite outcomes and default-family changes, while the presenter interface adds
 * nothing to MvpPresenter.
 */
package com.briririo.smarthome.business.family.familylist;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.family.bean.FamilyBean;

import java.util.List;

public class FamilyListContract {
    interface FamilyListView extends MvpView {
        void showLoading();
        void hideLoading();

        void renderFamilies(List<FamilyBean> families);

        void openEditAfterCreate(String msg, String familyName, String familyId);

        void showMessage(String msg);

        void updateItemState(int position, int state);

        void setDefaultFamily(FamilyBean family);
    }

    interface FamilyListPresenter extends MvpPresenter {

    }
}
