/*
 * Serves the condition screen by calling the family API through ViseHttp and reporting back
 * through the attached View2. Each request sends the session token cached in MemoryCache under
 * "mcache_token" and carries a fixed tag. Before a request starts, any pending request with the
 * same tag is cancelled, so an older request of the same kind is dropped. detachView cancels all
 * three tags. A server reply counts as successful only when its code is the string "0".
 */
package com.briririo.smarthome.business.skill.condition;

import android.content.Context;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.skill.bean.Condition;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.util.ArrayList;
import java.util.List;

public class ConditionPresenter implements ConditionContract.Presenter {

    /**
     * Set by the constructor and by attachView, and nulled by detachView.
     */
    private ConditionContract.View2 view;

    /**
     * Used only to resolve the generic network-error string resource.
     */
    private Context context;

    public ConditionPresenter(Context context, ConditionContract.View2 view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void attachView(ConditionContract.View2 view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        if (view != null) {
            view = null;
        }
        // Drops every pending request this presenter can start, so no reply is delivered after the
        // view is detached.
        ViseHttp.cancelTag("req_condition_add");
        ViseHttp.cancelTag("req_get_condition_prod_list");
        ViseHttp.cancelTag("req_get_prod_skill_list");
    }

    @Override
    public void loadProds(String familyId, int sceneFrom) {
        // Cancels a product-list fetch that is still in flight before starting a new one.
        ViseHttp.cancelTag("req_get_condition_prod_list");
        ViseHttp.GET("/api/family/getConditionProdList")
                .tag("req_get_condition_prod_list")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneFrom", String.valueOf(sceneFrom))
                .request(new ACallback<BaseResult<List<SkillProd>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<SkillProd>> data) {
                        handleResult(data);
                    }

                    public void handleResult(BaseResult<List<SkillProd>> result) {
                        // Only a "0" code splits and shows the products; other codes and failed
                        // requests change neither list.
                        if ("0".equals(result.getCode())) {
                            dispatchProds(result.getData());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {

                    }
                });
    }

    // Products of type 0 are devices, all others are custom products
    public void dispatchProds(List<SkillProd> prods) {
        List<SkillProd> deviceProds = new ArrayList<>();
        List<SkillProd> customProds = new ArrayList<>();
        // Server order is kept inside each list. For example, types [0, 2, 0] give two device
        // products and one custom product.
        for (SkillProd prod : prods) {
            if (prod.getProdType() == 0) {
                deviceProds.add(prod);
            } else {
                customProds.add(prod);
            }
        }
        // Both lists are always delivered, even when empty, so the view can switch its no-device
        // placeholder.
        view.showCustomProds(customProds);
        view.showDeviceProds(deviceProds);
    }

    @Override
    public void loadProdSkills(String familyId, String prodId, int sceneFrom) {
        // The loading indicator is shown before the request, and both the success path and the
        // failure path hide it again.
        view.showLoading();
        ViseHttp.cancelTag("req_get_prod_skill_list");
        ViseHttp.GET("/api/family/getProdConditionSkillList")
                .tag("req_get_prod_skill_list")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("prodId", prodId)
                .addParam("sceneFrom", String.valueOf(sceneFrom))
                .request(new ACallback<BaseResult<List<Skill>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<Skill>> data) {
                        handleResult(data);
                    }

                    public void handleResult(BaseResult<List<Skill>> result) {
                        // Hidden before the code check, so the indicator clears on any server
                        // answer.
                        view.hideLoading();
                        if ("0".equals(result.getCode())) {
                            view.showSkills(result.getData());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        // The raw error is only logged; the user sees the generic network-error
                        // text.
                        AppLogger.log(errMsg);
                        view.showMessage(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    @Override
    public void addCondition(String familyId, String sceneId, Condition condition) {
        view.showLoading();
        // The condition is serialized twice with the same Gson instance: once for the log and once
        // as the "condition" form parameter.
        AppLogger.log(GsonUtil.gson().toJson(condition));
        ViseHttp.cancelTag("req_condition_add");
        ViseHttp.POST("/api/family/addSceneCondition")
                .tag("req_condition_add")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .addParam("condition", GsonUtil.gson().toJson(condition))
                .addParam("sceneType", Scene.SCENE_TYPE_HAND.toString())
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> data) {
                        handleResult(data);
                    }

                    public void handleResult(BaseResult<Object> result) {
                        view.hideLoading();
                        if ("0".equals(result.getCode())) {
                            view.onSaveSuccess();
                        } else {
                            // For codes other than "0", the server's own message is shown instead
                            // of closing.
                            view.showMessage(result.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showMessage(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }
}
