/*
 * Defines the two roles of the condition-picking screen. The presenter fetches products and their
 * skills and stores a new condition. The view receives those results through its show, loading and
 * save callbacks.
 */
package com.briririo.smarthome.business.skill.condition;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.skill.bean.Condition;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;

import java.util.List;

public class ConditionContract {

    interface View2 extends MvpView {

        void showMessage(String message);

        void showCustomProds(List<SkillProd> prods);

        void showDeviceProds(List<SkillProd> prods);

        void showSkills(List<Skill> skills);

        void showLoading();

        void hideLoading();

        /**
         * Called once the server has stored a condition, so the view can close.
         */
        void onSaveSuccess();
    }

    interface Presenter extends MvpPresenter<View2> {

        void loadProds(String familyId, int sceneFrom);

        void loadProdSkills(String familyId, String prodId, int sceneFrom);

        void addCondition(String familyId, String sceneId, Condition condition);
    }
}
