/*
 * Declares the MVP pair for choosing skill actions: the presenter is typed to ActionsView, and
 * ActionsView holds the callbacks through which the presenter reports loading state, the two
 * product lists, skills and error messages.
 */
package com.briririo.smarthome.business.skill.action;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;

import java.util.List;

/**
 * 设置技能的Contract.
 */
public class SkillActionContract {
    interface Presenter extends MvpPresenter<ActionsView> {}
    interface ActionsView extends MvpView {
        void showLoading();
        void hideLoading();
        void showCustomProds(List<SkillProd> prods);
        void showDeviceProds(List<SkillProd> prods);
        void showSkills(List<Skill> skills);
        void showMessage(String message);
    }
}
