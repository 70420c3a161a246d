/*
 * Declares the view and presenter interfaces for the family edit screen. FamilyEditPresenter
 * drives View2: it calls showLoading and hideLoading around its requests and reports each result
 * through the other callbacks.
 */
package com.briririo.smarthome.business.family.familyedit;

import com.briririo.smarthome.base.MvpPresenter;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.family.bean.FamilyInfoBean;
import com.briririo.smarthome.business.family.bean.RandomImgBean;
import com.briririo.smarthome.business.family.familyedit.scene.SceneInfo;

public class FamilyEditContract {
    interface View2 extends MvpView{
        void showFamilyInfo(FamilyInfoBean familyInfoBean);//显示家庭信息
        void showRandomBg(RandomImgBean familyRandomBgRes);//显示单个banner信息
        void showSceneResult(SceneInfo sceneResult);//显示场景执行结果
        void onPictureUpdated(String pictureUrl);//家庭头像更新
        void onSceneSwitched(String sceneId,boolean isEnable); //场景开关切换成功
        void onImageUploaded(String fileUrl); //图片上传成功
        void showError(String msg);//显示错误信息
        void onMemberRemoved(int position);//成员删除成功
        void onDeviceRemoved(int position);//设备删除成功
        void onSceneDeleted(int position);//场景删除成功
        void onFamilyDeleted();//家庭删除成功
        void showLoading();//显示加载中
        void hideLoading();//隐藏加载中
        void onSceneSwitchDone();//场景开关切换请求结束
    }

    /**
     * Adds nothing to MvpPresenter. FamilyEditPresenter's attachView casts its argument to View2,
     * so any view passed there must implement View2.
     */
    interface Presenter extends MvpPresenter {

    }
}
