/*
 * Sends each scene-editing action to the family scene HTTP API and reports the outcome back to the
 * attached view. Every request method follows the same order: show loading, cancel any earlier
 * request under its own tag, send, then hide loading in both callbacks. A server code of "0" calls
 * the matching success callback on the view, any other code shows the server's message, and a
 * transport failure shows a generic network error string. The view field is shared by all
 * callbacks, so requests must be made between attachView and detachView.
 */
package com.briririo.smarthome.business.family.sceneedit;

import android.content.Context;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.family.bean.ImageFileBean;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.briririo.smarthome.business.skill.bean.SceneCreateDetails;
import com.briririo.smarthome.business.skill.bean.SceneDetails;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

/**
 * The view is reached only through the package-private field set by attachView or setView.
 */
public class SceneEditPresenterImpl implements SceneEditContract.SceneEditPresenter {
    private Context context;

    /**
     * These two tags are fields because detachView cancels them too. The other tags are written
     * out as literals in both places, so a renamed literal must be changed in both.
     */
    private final String uploadTag = "reqtag_mage_upload";
    private final String sceneUpdateTag = "reqtag_scene_info_update";

    public SceneEditPresenterImpl(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(MvpView view) {
        // The cast throws ClassCastException for any MvpView that is not a SceneEditView.
        this.setView((SceneEditContract.SceneEditView) view);
    }

    @Override
    public void detachView() {
        // view is null after this. Every request tag of this presenter is cancelled here.
        if (view != null) {
            view = null;
        }
        //取消网络访问
        ViseHttp.cancelTag("req_create_scene");
        ViseHttp.cancelTag("req_get_scene_detail");
        ViseHttp.cancelTag("req_get_scene_model_detail");
        ViseHttp.cancelTag("req_scene_change_trigger");
        ViseHttp.cancelTag("req_scene_delete_condition");
        ViseHttp.cancelTag("req_scene_delete_action");
        ViseHttp.cancelTag("reqtag_family_scene_delete");
        ViseHttp.cancelTag(sceneUpdateTag);

        ViseHttp.cancelTag(uploadTag);
    }

    /**
     * 创建场景
     */
    public void createScene(SceneCreateDetails sceneCreateDetails, String familyId) {
        // The token is read from the in-memory cache under "mcache_token" and the language from
        // the application. The scene itself goes as one JSON form field built by Gson from
        // sceneCreateDetails.
        view.showLoading();
        String jsonStr = GsonUtil.gson().toJson(sceneCreateDetails);
        AppLogger.debug("scene to submit : " + jsonStr);
        // Cancelling the tag before sending keeps at most one create request in flight, so a quick
        // second tap replaces the first request instead of adding to it.
        ViseHttp.cancelTag("req_create_scene");
        ViseHttp.POST("/api/family/addScene")
                .tag("req_create_scene")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("lang", MyApplication.getLanguage())
                .addParam("familyId", familyId)
                .addForm("scenePkg", jsonStr)
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> o) {
                        view.hideLoading();
                        // For example, code "0" calls onSceneCreated and returns early. A code
                        // such as "1" falls through and shows o.getMsg() instead.
                        if ("0".equals(o.getCode())) {
                            view.onSceneCreated();
                            return;
                        }
                        view.showError(o.getMsg());
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        // The view sees only the localized network error, while the library's
                        // errMsg goes to the log.
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                        AppLogger.error(errMsg);
                    }
                });
    }

    /**
     * 获取场景详情
     */
    public void getSceneDetail(String familyId, String sceneId) {
        view.showLoading();
        ViseHttp.cancelTag("req_get_scene_detail");
        ViseHttp.GET("/api/family/getScene")
                .tag("req_get_scene_detail")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .request(new ACallback<BaseResult<SceneDetails>>() {
                    @Override
                    public void onSuccess(BaseResult<SceneDetails> o) {
                        view.hideLoading();
                        if ("0".equals(o.getCode())) {
                            // Passes getData() through unchecked, so the view must cope with
                            // whatever the server puts there.
                            view.showSceneDetails(o.getData());
                        } else {
                            view.showError(o.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * 获取模板场景详情
     */
    public void getTemplateSceneDetail(String familyId, String sceneId) {
        // Same flow as getSceneDetail but against the template endpoint under its own tag, so a
        // scene load and a template load can be in flight together.
        view.showLoading();
        ViseHttp.cancelTag("req_get_scene_model_detail");
        ViseHttp.GET("/api/family/getTemplateScene")
                .tag("req_get_scene_model_detail")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .request(new ACallback<BaseResult<SceneDetails>>() {
                    @Override
                    public void onSuccess(BaseResult<SceneDetails> o) {
                        view.hideLoading();
                        if ("0".equals(o.getCode())) {
                            view.showTemplateDetails(o.getData());
                        } else {
                            view.showError(o.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * 修改触发模式
     */
    public void changeTriggerType(String familyId, String sceneId, final Integer triggerType) {
        // triggerType must not be null, since toString() is called on it while building the
        // request.
        view.showLoading();
        ViseHttp.cancelTag("req_scene_change_trigger");
        ViseHttp.POST("/api/family/changeSceneTriggerType")
                .tag("req_scene_change_trigger")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .addParam("triggerType", triggerType.toString())
                .request(new ACallback<BaseResult<SceneDetails>>() {
                    @Override
                    public void onSuccess(BaseResult<SceneDetails> o) {
                        view.hideLoading();
                        if ("0".equals(o.getCode())) {
                            // The value reported is the one captured from the arguments, not
                            // anything from the response data.
                            view.onTriggerTypeChanged(triggerType);
                        } else {
                            view.showError(o.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * 删除触发条件
     */
    public void removeCondition(String familyId, String sceneId,
                                final ConditionInfo conditionInfo) {
        // conditionInfo and its getCondition() must be non-null, because the id is read from them
        // before sending. The same object is handed back to onConditionRemoved, so the view can
        // drop exactly that entry.
        view.showLoading();
        ViseHttp.cancelTag("req_scene_delete_condition");
        ViseHttp.POST("/api/family/removeSceneCondition")
                .tag("req_scene_delete_condition")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .addParam("conditionId", conditionInfo.getCondition().getConditionId())
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> o) {
                        view.hideLoading();
                        if ("0".equals(o.getCode())) {
                            view.onConditionRemoved(conditionInfo);
                        } else {
                            view.showError(o.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * 删除执行动作
     */
    public void removeAction(String familyId, String sceneId, final ActionInfo actionInfo) {
        // actionInfo and its getAction() must be non-null for the same reason. On success that
        // same instance is returned through onActionRemoved.
        view.showLoading();
        ViseHttp.cancelTag("req_scene_delete_action");
        ViseHttp.POST("/api/family/removeSceneAction")
                .tag("req_scene_delete_action")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .addParam("actionId", actionInfo.getAction().getActionId())
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> o) {
                        view.hideLoading();
                        if ("0".equals(o.getCode())) {
                            view.onActionRemoved(actionInfo);
                        } else {
                            view.showError(o.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * 上传图片
     */
    public void uploadImage(byte[] bytes, String name) {
        // The bytes go as a multipart part named "upload" with the given file name, and no token
        // parameter is added. ONLY_REMOTE makes the library skip its cache and ask the server
        // every time.
        view.showLoading();
        ViseHttp.cancelTag(uploadTag);
        ViseHttp.UPLOAD("/api/file/upload")
                .tag(uploadTag)
                .addBytes("upload", bytes, name)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<ImageFileBean>>() {
                    @Override
                    public void onSuccess(BaseResult<ImageFileBean> result) {
                        view.hideLoading();
                        // A non-zero code shows the server's message and onImageUploaded is not
                        // called.
                        if (!"0".equals(result.getCode())) {
                            view.showError(result.getMsg());
                            return;
                        }
                        ImageFileBean imageFileBean = result.getData();
                        // The returned ImageFileBean is passed on as is, for the view to use in a
                        // later scene update.
                        view.onImageUploaded(imageFileBean);
                    }
                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // A failure is logged and the view gets the generic network error.
                        AppLogger.error(errMsg);
                        view.hideLoading();
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * 场景编辑保存
     */
    public void updateScene(String familyId, String sceneId, final String sceneName,
                            final String sceneBackground) {
        // sceneBackground is sent as given. Callers that may hold null must convert it first, as
        // the name screen does with "".
        view.showLoading();
        ViseHttp.cancelTag(sceneUpdateTag);
        ViseHttp.POST("/api/family/updScene")
                .tag(sceneUpdateTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("lang", MyApplication.getLanguage())
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .addParam("sceneName", sceneName)
                .addParam("sceneBackground", sceneBackground)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> result) {
                        view.hideLoading();
                        if (!"0".equals(result.getCode())) {
                            view.showError(result.getMsg());
                            return;
                        }
                        // Only the background is reported back, even though the name was saved in
                        // the same request.
                        view.onSceneBackgroundUpdated(sceneBackground);
                    }
                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * 删除场景
     */
    public void deleteScene(String familyId, String sceneId) {
        view.showLoading();
        // The tag literal matches the one cancelled in detachView, which is what lets detachView
        // stop a pending delete.
        final String deleteFamilySceneTag = "reqtag_family_scene_delete";
        ViseHttp.cancelTag(deleteFamilySceneTag);
        ViseHttp.POST("/api/family/delScene")
                .tag(deleteFamilySceneTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> result) {
                        view.hideLoading();
                        if (!"0".equals(result.getCode())) {
                            view.showError(result.getMsg());
                            return;
                        }
                        view.onSceneDeleted();
                    }
                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showError(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * This is null before attachView and after detachView, and every request method and callback
     * calls it directly.
     */
    SceneEditContract.SceneEditView view;

    public void setView(SceneEditContract.SceneEditView view) {
        this.view = view;
    }
}
