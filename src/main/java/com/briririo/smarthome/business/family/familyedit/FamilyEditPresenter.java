/*
 * Sends the family edit screen's network requests and reports each result back to one attached
 * View2. Every request method first cancels any in-flight request under its own tag. It then
 * builds a ViseHttp call that reaches the server only, with most calls carrying the token read
 * from MemoryCache under mcache_token. A response must have the code "0" before the matching view
 * callback fires; otherwise most paths just hide the loading state and log. attachView or setView
 * must run before any request method, and detachView drops the view and cancels all ten tags.
 */
package com.briririo.smarthome.business.family.familyedit;

import android.content.Context;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.family.bean.FamilyInfoBean;
import com.briririo.smarthome.business.family.bean.ImageFileBean;
import com.briririo.smarthome.business.family.bean.RandomImgBean;
import com.briririo.smarthome.business.family.familyedit.scene.SceneInfo;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

public class FamilyEditPresenter implements FamilyEditContract.Presenter {
    /**
     * Read only in switchScene's failure path, to load the network error text.
     */
    private Context context;
    /**
     * Set by attachView or setView and cleared by detachView. Every request method and callback
     * calls it directly, so a view must be attached before a request starts.
     */
    private FamilyEditContract.View2 view;

    //更新家庭头像
    private final String pictureUpdateTag = "reqtag_family_picture_update";
    //查询家庭信息
    private final String familyInfoTag = "reqtag_family_info_query";
    //删除家庭
    private final String deleteFamilyTag="reqtag_family_delete";
    //删除家庭成员
    private final String memberDeleteTag="reqtag_family_member_delete";
    //删除家庭设备
    private final String deviceDeleteTag="reqtag_family_device_delete";
    //删除场景
    private final String sceneDeleteTag = "reqtag_family_scene_delete";
    //上传家庭图片
    private final String imageUploadTag = "reqtag_family_image_upload";
    //执行场景
    private final String sceneExecuteTag = "reqtag_family_sceneexecute";
    //场景开关控制
    private final String sceneSwitchTag = "reqtag_family_sceneswitch";
    //获取家庭随机背景
    private final String randomBgTag = "reqtag_get_family_random_bg";

    /**
     * Stores the context only; no view exists until attachView or setView is called.
     */
    public FamilyEditPresenter(Context context) {
        this.context=context;
    }

    @Override
    public void attachView(MvpView view) {
        // Throws ClassCastException if the view does not implement View2.
        setView((FamilyEditContract.View2) view);
    }

    /**
     * Saves a new picture URL for the family. On code "0" the same URL is handed to
     * onPictureUpdated, so the view gets back the value it asked for.
     */
    public void updateFamilyPicture(String familyId, String pictureUrl) {
        view.showLoading();
        // Cancelling any earlier request with this tag first means two quick calls leave only the
        // latest one running.
        ViseHttp.cancelTag(pictureUpdateTag);
        ViseHttp
                .POST("/api/family/update")
                .tag(pictureUpdateTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("familyPicture", pictureUrl)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResultNullBaseResult) {
                        view.hideLoading();
                        // Only the string "0" counts as success; any other code, such as "1", is
                        // logged and the view gets nothing beyond hideLoading.
                        if (!"0".equals(baseResultNullBaseResult.getCode())) {
                            AppLogger.log(baseResultNullBaseResult.getMsg());
                            return;
                        }
                        view.onPictureUpdated(pictureUrl);
                    }

                    @Override
                    public void onFail(int i, String s) {
                        view.hideLoading();
                        AppLogger.log(s);
                    }
                });
    }

    /**
     * Fetches the family's details. If the code is not "0" or the data is null, the view hears
     * nothing beyond hideLoading.
     */
    public void queryFamilyInfo(String familyId) {
        view.showLoading();
        ViseHttp.cancelTag(familyInfoTag);
        ViseHttp
                .GET("/api/family/info")
                .tag(familyInfoTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<FamilyInfoBean>>() {
                    @Override
                    public void onSuccess(BaseResult<FamilyInfoBean> familyInfoBeanBaseResult) {
                        view.hideLoading();
                        if (!"0".equals(familyInfoBeanBaseResult.getCode())) {

                            return;
                        }
                        FamilyInfoBean data = familyInfoBeanBaseResult.getData();
                        if (data != null) {
                            view.showFamilyInfo(data);
                        }
                    }

                    @Override
                    public void onFail(int i, String s) {
                        AppLogger.log(s);
                        view.hideLoading();
                    }
                });
    }

    /**
     * Deletes the whole family. onFamilyDeleted fires only for code "0"; a non-zero code ends with
     * no message and no log.
     */
    public void deleteFamily(String familyId) {
        view.showLoading();
        ViseHttp.cancelTag(deleteFamilyTag);
        ViseHttp
                .POST("/api/family/delete")
                .tag(deleteFamilyTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResultNullBaseResult) {
                        view.hideLoading();
                        if (!"0".equals(baseResultNullBaseResult.getCode())) {

                            return;
                        }
                        view.onFamilyDeleted();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                     AppLogger.log(errMsg);
                     view.hideLoading();
                    }
                });
    }

    /**
     * Removes one member, sent as familyUserId. position is never sent; it is only handed back to
     * onMemberRemoved so the view knows which list row to drop.
     */
    public void removeMember(String familyId, String memberId,int position) {
        view.showLoading();
        ViseHttp.cancelTag(memberDeleteTag);
        ViseHttp
                .POST("/api/family/removeMember")
                .tag(memberDeleteTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("familyUserId", memberId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResultNullBaseResult) {
                        view.hideLoading();
                        if (!"0".equals(baseResultNullBaseResult.getCode())) {

                            return;
                        }
                        view.onMemberRemoved(position);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        AppLogger.log(errMsg);
                        view.hideLoading();
                    }
                });
    }

    /**
     * Follows the same pattern as removeMember for a device. The single id goes in the deviceIds
     * parameter, and position is echoed to onDeviceRemoved.
     */
    public void removeDevice(String familyId,String devicesId,int position) {
        view.showLoading();
        ViseHttp.cancelTag(deviceDeleteTag);
        ViseHttp
                .POST("/api/family/removeDevices")
                .tag(deviceDeleteTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("deviceIds", devicesId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResultNullBaseResult) {
                        view.hideLoading();
                        if (!"0".equals(baseResultNullBaseResult.getCode())) {

                            return;
                        }
                        view.onDeviceRemoved(position);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        AppLogger.log(errMsg);
                        view.hideLoading();
                    }
                });
    }

    //删除场景，只要是联网请求，就会显示loading框
    public void deleteScene(String familyId,String sceneId,int position) {
        // Unlike the member and device removals, a transport failure here surfaces errMsg through
        // showError. A non-zero code still ends quietly after hideLoading.
        view.showLoading();
        ViseHttp.cancelTag(sceneDeleteTag);
        ViseHttp
                .POST("/api/family/delScene")
                .tag(sceneDeleteTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId",familyId)
                .addParam("sceneId",sceneId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResultWifiSet) {
                        view.hideLoading();
                        if (!"0".equals(baseResultWifiSet.getCode())) {
                            return;
                        }

                        view.onSceneDeleted(position);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showError(errMsg);
                    }
                });
    }


    /**
     * Uploads raw image bytes as a multipart part keyed upload, passing filePath as the part's
     * name. On code "0" the server's file path from ImageFileBean goes to onImageUploaded.
     */
    public void uploadImage(byte[] byteArray, String filePath) {
        view.showLoading();
        ViseHttp.cancelTag(imageUploadTag);
        ViseHttp
                .UPLOAD("/api/file/upload")
                .tag(imageUploadTag)
                .addBytes("upload", byteArray, filePath)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<ImageFileBean>>() {
                    @Override
                    public void onSuccess(BaseResult<ImageFileBean> imageFileBeanBaseResult) {
                        view.hideLoading();
                        if (!"0".equals(imageFileBeanBaseResult.getCode())) {
                            return;
                        }

                        ImageFileBean imageFileBean = imageFileBeanBaseResult.getData();
                        // Assumes every "0" response includes a data object, since getFilePath is
                        // read from it directly.
                        view.onImageUploaded(imageFileBean.getFilePath());
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        AppLogger.log(errMsg);
                        view.hideLoading();
                    }
                });
    }

    /**
     * Fetches one banner image for the "family" keyword. It shows no loading indicator, and both a
     * non-zero code and a transport failure are only logged.
     */
    public void queryRandomBg() {
        ViseHttp.cancelTag(randomBgTag);
        ViseHttp
                .GET("/api/aBannerGroup/queryOneByMap")
                .tag(randomBgTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("keyWord","family")
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<RandomImgBean>>() {
                    @Override
                    public void onSuccess(BaseResult<RandomImgBean> familyRandomBgResBaseResult) {
                        if (!"0".equals(familyRandomBgResBaseResult.getCode())) {
                            AppLogger.log(familyRandomBgResBaseResult.getMsg());
                            return;
                        }

                        RandomImgBean familyRandomBgRes = familyRandomBgResBaseResult.getData();
                        // Unlike queryFamilyInfo, the data is passed on even when null, so
                        // showRandomBg must accept null.
                        view.showRandomBg(familyRandomBgRes);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        AppLogger.log(errMsg);
                    }
                });
    }

    /**
     * Runs a scene once, using the family and scene ids taken from the Scene object. A non-zero
     * code shows the server message through showError, while a transport failure is only logged.
     */
    public void executeScene(Scene scene) {
        view.showLoading();
        ViseHttp.cancelTag(sceneExecuteTag);
        ViseHttp
                .POST("/api/family/executeScene")
                .tag(sceneExecuteTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId",scene.getFamilyId())
                .addParam("sceneId",scene.getSceneId())
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<SceneInfo>>() {
                    @Override
                    public void onSuccess(BaseResult<SceneInfo> sceneInfoBaseResult) {
                        view.hideLoading();
                            if (!"0".equals(sceneInfoBaseResult.getCode())){
                                AppLogger.log(sceneInfoBaseResult.getMsg());
                                view.showError(sceneInfoBaseResult.getMsg());
                                return;
                            }

                            // The data may be null here and is passed as is to showSceneResult.
                            view.showSceneResult(sceneInfoBaseResult.getData());
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        AppLogger.log(errMsg);
                        view.hideLoading();
                    }
                });
    }

    //操作只要是联网，就显示loading框
    public void switchScene(Scene scene, Integer sceneStatus,boolean isEnable) {
        // Turns a scene on or off. The server receives sceneStatus as enable through toString, so
        // sceneStatus must not be null. isEnable is never sent; it is only echoed to
        // onSceneSwitched along with the scene id.
        view.showLoading();
        ViseHttp.cancelTag(sceneSwitchTag);
        ViseHttp
                .POST("/api/family/switchScene")
                .tag(sceneSwitchTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId",scene.getFamilyId())
                .addParam("sceneId",scene.getSceneId())
                .addParam("enable",sceneStatus.toString())
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResultEmptyBaseResult) {
                        view.hideLoading();
                        if (!"0".equals(baseResultEmptyBaseResult.getCode())){
                            view.showError(baseResultEmptyBaseResult.getMsg());
                        }else{
                            view.onSceneSwitched(scene.getSceneId(),isEnable);
                        }
                        // Runs after either branch, and onFail calls it too, so the view learns
                        // that the switch request ended on every completion path.
                        view.onSceneSwitchDone();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        // Shows a fixed network error string from resources instead of errMsg;
                        // this is the only place that reads context.
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                        view.onSceneSwitchDone();
                    }
                });
    }

    /**
     * Does the same as attachView without the cast. It replaces any previous view without
     * cancelling requests already sent.
     */
    public void setView(FamilyEditContract.View2 view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Clears the view, then cancels each of the ten request tags so no request started by this
        // presenter stays in flight after detaching.
        if(this.view !=null){
            this.view=null;
        }
        ViseHttp.cancelTag(pictureUpdateTag);
        ViseHttp.cancelTag(familyInfoTag);
        ViseHttp.cancelTag(deleteFamilyTag);
        ViseHttp.cancelTag(memberDeleteTag);
        ViseHttp.cancelTag(deviceDeleteTag);
        ViseHttp.cancelTag(sceneDeleteTag);
        ViseHttp.cancelTag(imageUploadTag);
        ViseHttp.cancelTag(randomBgTag);
        ViseHttp.cancelTag(sceneExecuteTag);
        ViseHttp.cancelTag(sceneSwitchTag);
    }
}
