/*
 * Fetches action products and per-product skills over HTTP and hands the results to the
 * ActionsView. Each request sends the cached token, the family id and sceneFrom as a string, and
 * first cancels any pending request under the same tag. loadActionProds splits its result into
 * custom and device lists through dispatchProds, while loadProdSkills wraps its call in
 * showLoading and hideLoading and passes the skills to showSkills.
 */
package com.briririo.smarthome.business.skill.action;

import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.GetRequest;

import java.util.ArrayList;
import java.util.List;

public class SetActionsPresenter implements SkillActionContract.Presenter {
    private SkillActionContract.ActionsView view;

    public SetActionsPresenter(SkillActionContract.ActionsView view) {
        this.view = view;
    }

    public void loadActionProds(String familyId, final int sceneFrom) {
        // One fixed tag per request kind, so that cancelTag can find an earlier request of the
        // same kind.
        String tag = "req_get_action_prod_list";
        ViseHttp.cancelTag(tag);
        ((GetRequest) ViseHttp.GET("/api/family/getActionProdList")
                .tag(tag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneFrom", String.valueOf(sceneFrom)))
                .request(new ACallback<BaseResult<List<SkillProd>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<SkillProd>> result) {
                        handleProdList(result);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                    }

                    /**
                     * 处理prod列表加载的结果.
                     * @param result           result
                     */
                    public void handleProdList(BaseResult<List<SkillProd>> result) {
                        // Only code "0" reaches the view; any other code leaves both lists as they
                        // were.
                        if ("0".equals(result.getCode())) {
                            dispatchProds(result.getData());
                        }
                    }
                });
    }

    /**
     * 区分化prod列表数据并显示.
     * @param prods            prods.
     */
    public void dispatchProds(List<SkillProd> prods) {
        List<SkillProd> customList = new ArrayList<>();
        List<SkillProd> deviceList = new ArrayList<>();
        // A prodType of 0 goes to the device list and any other value to the custom list, with
        // order kept; types 0, 2, 0, for example, give two device items and one custom item.
        for (SkillProd prod : prods) {
            if (prod.getProdType() == 0) {
                deviceList.add(prod);
            } else {
                customList.add(prod);
            }
        }
        // Both lists are always delivered, even when empty, so the view can show its no-device
        // placeholder.
        view.showCustomProds(customList);
        view.showDeviceProds(deviceList);

    }

    public void loadProdSkills(String familyId, String prodId, int sceneFrom) {
        // Balanced by hideLoading in both onFail and handleSkillList, whatever the result code.
        view.showLoading();
        String tag = "req_get_prod_skill_list";
        ViseHttp.cancelTag(tag);
        ((GetRequest) ViseHttp.GET("/api/family/getProdActionSkillList")
                .tag(tag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("prodId", prodId)
                .addParam("sceneFrom", String.valueOf(sceneFrom)))
                .request(new ACallback<BaseResult<List<Skill>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<Skill>> result) {
                        handleSkillList(result);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showMessage(errMsg);
                    }

                    /**
                     * 处理Skill列表结果.
                     * @param result         returned result
                     */
                    public void handleSkillList(BaseResult<List<Skill>> result) {
                        view.hideLoading();
                        // A non-zero code only hides loading and shows no skills or message.
                        if ("0".equals(result.getCode())) {
                            view.showSkills(result.getData());
                        }
                    }
                });
    }

    /**
     * The view arrives only through the constructor; these lifecycle hooks keep no state.
     */
    @Override
    public void attachView(SkillActionContract.ActionsView view) {
    }

    @Override
    public void detachView() {
    }
}
