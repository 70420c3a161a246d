/*
 * Feeds the time zone screen from three sources: a local database table, a remote list, and the
 * device. start reads the cached table off the main thread. An empty cache triggers a remote fetch
 * with a loading indicator, while a non-empty one is shown at once and refreshed quietly. A
 * successful remote response replaces the table and is shown again. requestCurrentZone sends an
 * 8-byte query and passes the first parsed value to showStatus. The view must be set before any of
 * these run, since every callback uses it.
 */
package com.briririo.smarthome.business.devicesetting.timezone;

import android.content.Context;

import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.business.devicesetting.DeviceSettingContract;
import com.briririo.smarthome.db.DbHelper;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.api.AppApiService;
import com.briririo.smarthome.framework.network.response.TimezoneListResp;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.model.TimezoneModel;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimezonePresenter implements DeviceSettingContract.DeviceSettingCameraPresenter {

    /**
     * Used only to build the failure dialog.
     */
    private Context context;
    private Disposable disposable;
    private DeviceSettingContract.TimezoneSelectView view;

    public TimezonePresenter(Context context) {
        this.context = context;
    }

    /**
     * Called on first load and again from showStatus, so each call re-reads the table and starts
     * another remote fetch.
     */
    public void start() {
        loadFromLocal();
    }

    public void loadFromLocal() {
        // The table is read on Schedulers.io() and delivered on the main thread. Only the latest
        // subscription is kept for detachView to dispose.
        this.disposable = Observable.create(new ObservableOnSubscribe<List<TimezoneModel>>() {

            @Override
            public void subscribe(ObservableEmitter<List<TimezoneModel>> e) throws Exception {
                List<TimezoneModel> cacheList = DbHelper.getInstance().timeZone().loadAll();
                e.onNext(cacheList);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {

                    @Override
                    public void accept(Object o) throws Exception {
                        handleList((List<TimezoneModel>) o);
                    }

                    private void handleList(List<TimezoneModel> list) throws Exception{
                        // A null or empty table shows the loader while fetching. A cached list is
                        // shown immediately, and the fetch refreshes it without a loader.
                        if (null == list || list.size() == 0) {
                            ViseLog.i("===Timezone本地未缓存==");
                            // fetch from server
                            fetchRemote(true);
                        } else {
                            ViseLog.i("===Timezone本地已缓存==");
                            // fetch from server
                            fetchRemote(false);
                            // 先更新列表
                            view.showTimezones(list);
                        }
                    }
                });
    }

    /**
     * 请求Camera时区
     */
    public void requestCurrentZone(final int channelId,
                                   String deviceId,
                                   IotcCommandChannel commandChannel) {
        view.showLoading();
        // The query payload is eight zero bytes; command code 45080 fills both code arguments.
        byte[] data = new byte[8];
        commandChannel.sendCommand(channelId, 45080, 45080, data, new CommandCallback() {
            @Override
            public void onFailure(String topic) {
                view.hideLoading();
                showFailDialog();
            }

            @Override
            public int onResponse(int command, String topic, int length, byte[] data) {
                // The first value parsed from the reply is taken as the device's zone id and
                // passed to the view, which matches it against list ids.
                int status = IOContolRef.ByteRangeParser.parse(data).getFirst();
                view.hideLoading();
                // 更新选中时区
                view.showStatus(status);
                return -1;
            }
        });
    }

    private void fetchRemote(final boolean needLoading) {
        if (needLoading) {
            view.showLoading();
        }
        // Cancels any request still pending under this tag, so overlapping fetches from repeated
        // start calls deliver only the latest.
        ViseHttp.cancelTag("request_tag_timezone");
        // The same timestamp goes into the encrypted string and the params map.
        long timestamp = System.currentTimeMillis();
        String pst = "appkey=YOUR_APP_KEY&timestamp=" + timestamp;
        Map paramsMap = new HashMap<>();
        paramsMap.put("timestamp", "" + timestamp);
        ViseHttp.RETROFIT()
                .tag("request_tag_timezone")
                .baseUrl(AppConfig.serverAuthUrl)
                .create(AppApiService.class)
                .getTimezoneList(PasswordEncryptor.encrypt(pst), paramsMap)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiCallbackSubscriber(new ACallback<TimezoneListResp>() {
                    @Override
                    public void onSuccess(TimezoneListResp data) {
                        handleSuccess(data);
                    }

                    private void handleSuccess(TimezoneListResp resp) {
                        view.hideLoading();
                        // Any code other than "0000" is dropped silently; the cached list stays on
                        // screen.
                        if (!"0000".equals(resp.getCode())) {
                            return;
                        }
                        // 重新存入
                        boolean deleteResult = DbHelper.getInstance().timeZone().deleteAll();
                        if (deleteResult) {
                            DbHelper.getInstance().timeZone().insertInTx(resp.getData());
                        }
                        // 更新列表
                        view.showTimezones(resp.getData());
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // A failed fetch only shows the error message as a toast; any cached list
                        // already shown is kept.
                        view.hideLoading();
                        ToastUtil.showShort(errMsg);
                    }
                }));
    }

    @Override
    public void attachView(MvpView view) {
        // The cast accepts only a TimezoneSelectView; any other MvpView throws ClassCastException.
        this.setView((DeviceSettingContract.TimezoneSelectView) view);
    }

    @Override
    public void detachView() {
        // Stops the tagged fetch and the most recent table read; the view reference is kept and a
        // pending device command is not cancelled.
        ViseHttp.cancelTag("request_tag_timezone");
        if (null != this.disposable && !disposable.isDisposed()) {
            this.disposable.dispose();
        }
    }

    public void setView(DeviceSettingContract.TimezoneSelectView view) {
        this.view = view;
    }

    private void showFailDialog() {
        // Built with the presenter's context, so it needs an activity context to show.
        OkDialog dialog = new OkDialog(context, context.getString(R.string.deviceSettingPromFailedContent), context.getString(R.string.commonOkBtnLabel));
        dialog.show();
    }
}
