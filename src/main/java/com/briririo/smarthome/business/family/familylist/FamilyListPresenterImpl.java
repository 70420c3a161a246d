/*
 * Sends the four family-list requests through ViseHttp, to load the list, create a family, set the
 * default and answer an invitation, and reports each result to the attached view. Every request
 * first shows the loading indicator and cancels any earlier request under the same tag, and both
 * its success and fail callbacks hide the indicator. A result counts as a success only when its
 * code is the string "0"; the token comes from MemoryCache under mcache_token. attachView must be
 * called before any request, as each one uses view at once.
 */
package com.briririo.smarthome.business.family.familylist;

import android.content.Context;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.List;

public class FamilyListPresenterImpl implements FamilyListContract.FamilyListPresenter {
    private FamilyListContract.FamilyListView view;
    private Context context;

    /**
     * One tag per request kind lets each method cancel its own earlier call, and lets detachView
     * cancel all four.
     */
    private final String tagFamilyList = "reqtag_family_list";
    private final String tagFamilyCreate = "reqtag_family_create";
    private final String tagFamilySetup = "reqtag_familt_setup";
    private final String tagInviteResponse = "reqtag_familt_invite_response";

    public FamilyListPresenterImpl(Context context) {
        this.context = context;
    }

    public void loadFamilies() {
        view.showLoading();
        ViseHttp.cancelTag(tagFamilyList);
        ViseHttp.GET("/api/family/getList")
                .tag(tagFamilyList)
                .addParam("token", ((String)MemoryCache.getInstance().get("mcache_token")))
                .request(new ACallback<BaseResult<List<FamilyBean>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<FamilyBean>> baseResult) {
                        handleFamilyList(baseResult);
                    }

                    private void handleFamilyList(BaseResult<List<FamilyBean>> baseResult) {
                        view.hideLoading();

                        // Unlike the other calls, a failed code still passes the returned data to
                        // renderFamilies after the message is shown.
                        boolean success = "0".equals(baseResult.getCode());
                        if (!success) {
                            view.showMessage(baseResult.getMsg());
                        }
                        view.renderFamilies(baseResult.getData());
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showMessage(errMsg);
                        // A transport failure shows errMsg and leaves the list as it was.
                        AppLogger.logError(errMsg);
                    }
                });
    }

    public void createFamily(String familyName) {
        view.showLoading();
        ViseHttp.cancelTag(tagFamilyCreate);
        ViseHttp.POST("/api/family/create")
                .tag(tagFamilyCreate)
                .addParam("token", ((String)MemoryCache.getInstance().get("mcache_token")))
                .addParam("familyName", familyName)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<FamilyBean>>() {
                    @Override
                    public void onSuccess(BaseResult<FamilyBean> baseResult) {
                        handleCreate(baseResult);
                    }

                    private void handleCreate(BaseResult<FamilyBean> baseResult) {
                        view.hideLoading();

                        // On failure only the message is shown; on success the typed name and the
                        // returned id open the edit page.
                        boolean success = "0".equals(baseResult.getCode());
                        if (!success) {
                            view.showMessage(baseResult.getMsg());
                            return;
                        }

                        String familyId = ((FamilyBean)(baseResult.getData())).getFamilyId();
                        view.openEditAfterCreate(baseResult.getMsg(), familyName, familyId);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showMessage(errMsg);
                        AppLogger.logError(errMsg);
                    }
                });
    }

    /**
     * family is final so the success callback can hand that same object back to
     * view.setDefaultFamily, which the activity removes from its list with remove, matching by
     * equals.
     */
    public void setDefaultFamily(final FamilyBean family) {
        view.showLoading();
        ViseHttp.cancelTag(tagFamilySetup);
        ViseHttp.POST("/api/family/setDefault")
                .tag(tagFamilySetup)
                .addParam("token", ((String)MemoryCache.getInstance().get("mcache_token")))
                .addParam("familyId", family.getFamilyId())
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> baseResult) {
                        handleSetDefault(baseResult);
                    }

                    private void handleSetDefault(BaseResult<String> baseResult) {
                        view.hideLoading();

                        // 设置失败时不做提示
                        boolean success = "0".equals(baseResult.getCode());
                        if (!success) {
                            return;
                        }

                        view.setDefaultFamily(family);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // A transport failure is only logged; the view keeps its current default.
                        AppLogger.logError(errMsg);
                        view.hideLoading();
                    }
                });
    }

    /**
     * accept is sent as the isAccept form field; on success it returns unchanged as the state for
     * updateItemState, so 0 means refused and 1 accepted.
     */
    public void respondInvite(String familyId, final int accept, final int position) {
        view.showLoading();
        ViseHttp.cancelTag(tagInviteResponse);
        ViseHttp.POST("/api/family/checkInvite")
                .tag(tagInviteResponse)
                .addParam("token", ((String)MemoryCache.getInstance().get("mcache_token")))
                .addParam("familyId", familyId)
                .addForm("isAccept", accept)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        handleInviteResponse(baseResult);
                    }

                    private void handleInviteResponse(BaseResult baseResult) {
                        view.hideLoading();

                        // 处理失败时不做提示
                        boolean success = "0".equals(baseResult.getCode());
                        if (!success) {
                            return;
                        }

                        view.updateItemState(position, accept);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Only logged: the row keeps its buttons, so the user can answer again.
                        AppLogger.logError(errMsg);
                        view.hideLoading();
                    }
                });
    }

    /**
     * Casts the generic view; a view that is not a FamilyListView throws ClassCastException.
     */
    @Override
    public void attachView(MvpView mvpView) {
        attachView((FamilyListContract.FamilyListView) mvpView);
    }

    public void attachView(FamilyListContract.FamilyListView view) {
        this.view = view;
    }

    /**
     * Leaves view null, so any request method called afterwards would fail until attachView runs
     * again.
     */
    @Override
    public void detachView() {
        if (view != null) {
            view = null;
        }
        // 取消未完成的请求
        ViseHttp.cancelTag(tagFamilyList);
        ViseHttp.cancelTag(tagFamilyCreate);
        ViseHttp.cancelTag(tagFamilySetup);
        ViseHttp.cancelTag(tagInviteResponse);
    }
}
