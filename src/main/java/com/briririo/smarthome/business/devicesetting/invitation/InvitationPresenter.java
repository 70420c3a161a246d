/*
 * Loads and deletes a device's share invitations through two POST requests, each tagged so that a
 * new call first cancels any earlier request of the same kind, and detachView cancels both. Both
 * requests send the session token read from the memory cache under "mcache_token". A list response
 * is unwrapped before it reaches the callback: any code other than "0" becomes an error, and null
 * data becomes an empty list. Results are pushed to the InvitationListView set through attachView
 * or setView, which must happen before a response arrives, since every callback dereferences view.
 */
package com.briririo.smarthome.business.devicesetting.invitation;

import android.content.Context;

import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.business.devicesetting.DeviceSettingContract;
import com.briririo.smarthome.business.devicesetting.DeviceSettingContract.InvitationListView;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.InvitationResult;
import com.google.gson.reflect.TypeToken;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class InvitationPresenter implements DeviceSettingContract.InvitationPresenter {

    /**
     * The tags group requests so that ViseHttp.cancelTag can cancel them by kind.
     */
    private final String deleteTag = "tag_req_invitation_delete";
    private final String listTag = "tag_req_invitation_list";

    private Context context;
    private InvitationListView view;

    public InvitationPresenter(Context context) {
        this.context = context;
    }

    public void loadInvitations(String devicePid) {
        // Cancels an earlier list request still pending, so only the latest devicePid's result
        // reaches the view.
        ViseHttp.cancelTag(listTag);
        PostRequest queryRequest = ViseHttp.POST("/api/userdevice/getInvitationsByDevicePid")
                .tag(listTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("devicePid", devicePid)
                .cacheMode(CacheMode.ONLY_REMOTE);

        // The TypeToken keeps the generic type, so the response is parsed as BaseResult holding a
        // List of InvitationResult.
        queryRequest.request(new TypeToken<BaseResult<List<InvitationResult>>>() {
        }.getType())
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return toResult(o);
                    }

                    public Observable<Object> toResult(Object result) {
                        BaseResult<List<InvitationResult>> r = (BaseResult<List<InvitationResult>>) result;
                        // The code is compared as the string "0", so a null code or any other
                        // value takes the error path, with the server message carried to onFail.
                        if (!"0".equals(r.getCode())) {
                            return Observable.error(new Throwable(r.getMsg()));
                        }
                        if (r.getData() == null) {
                            // Null data becomes an empty list, so showInvitations never receives
                            // null from this path.
                            return Observable.just((Object) new ArrayList<InvitationResult>());
                        }
                        return Observable.just((Object) r.getData());
                    }
                })
                .subscribe(new ApiCallbackSubscriber<List<InvitationResult>>(new ACallback<List<InvitationResult>>() {
                    @Override
                    public void onSuccess(List<InvitationResult> result) {
                        handleList(result);
                    }

                    public void handleList(List<InvitationResult> invitations) {
                        // showEmpty is called first on both the success and the failure path.
                        view.showEmpty();
                        view.showInvitations(invitations);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // A load failure is only logged; unlike a failed delete, no toast is
                        // shown.
                        view.showEmpty();
                        ViseLog.e(errMsg);
                    }
                }));
    }

    public void deleteInvitation(final String invitationId) {
        // A second delete issued before the first returns cancels the first one's request under
        // the same tag.
        ViseHttp.cancelTag(deleteTag);
        PostRequest deleteRequest = ViseHttp.POST("/api/userdevice/removeInvitation")
                .tag(deleteTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("invationId", invitationId)
                .cacheMode(CacheMode.ONLY_REMOTE);

        deleteRequest.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult o) {
                handleDeleteResult(o);
            }

            public void handleDeleteResult(BaseResult result) {
                view.showEmpty();
                // Any code other than "0" shows the server message as a toast and leaves the view
                // untouched apart from showEmpty.
                if (!"0".equals(result.getCode())) {
                    ToastUtil.showShort(result.getMsg());
                    return;
                }
                // Only on code "0" is the deleted id passed back to the view, through showError.
                view.showError(invitationId);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                ToastUtil.showShort(errMsg);
                view.showEmpty();
            }
        });
    }

    public void setView(InvitationListView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Cancels both kinds of request; the view reference itself is kept.
        ViseHttp.cancelTag(deleteTag);
        ViseHttp.cancelTag(listTag);
    }

    @Override
    public void attachView(MvpView view) {
        // The cast throws ClassCastException if the given view does not implement
        // InvitationListView.
        setView((InvitationListView) view);
    }

}
