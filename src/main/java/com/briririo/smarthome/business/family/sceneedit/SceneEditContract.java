/*
 * Pairs the scene-editing screen with its presenter. The view side receives one callback per
 * finished request, plus loading and error hooks.
 */
package com.briririo.smarthome.business.family.sceneedit;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.family.bean.ImageFileBean;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.briririo.smarthome.business.skill.bean.SceneDetails;

/**
  场景编辑
 */

public class SceneEditContract {
    interface SceneEditView extends MvpView {
        void onSceneCreated();
        void showError(String errMsg);
        void showSceneDetails(SceneDetails details);
        void showTemplateDetails(SceneDetails details);
        void onSceneBackgroundUpdated(String background);
        /**
         * Receives the same trigger type the caller sent, echoed back once the server accepts it.
         */
        void onTriggerTypeChanged(Integer triggerType);
        void onConditionRemoved(ConditionInfo conditionInfo);
        void onActionRemoved(ActionInfo actionInfo);

        void onImageUploaded(ImageFileBean imageFileBean);

        void showLoading();
        void hideLoading();

        void onSceneDeleted();
    }

    /**
     * Declares nothing of its own, so the request methods are public only on the implementing
     * class.
     */
    interface SceneEditPresenter extends MvpPresenter {

    }
}
