/*
 * Runs a three-step wizard for adding a device by QR code, with step fragments swapped into one
 * container and a row of step indicators repainted to match. A WifiConfigEvent from the event bus
 * hands Wi-Fi details to step 2 and shows it. Showing step 2 requests a bind session, decodes its
 * Base64 id into sessionId and has step 2 draw it as a QR code. It then polls queryBindResult
 * every 3 seconds through one CountdownTimer, whose outcome moves the wizard to step 3 or
 * refreshes the session. currentStep, sessionId, elapsedSeconds and countdownTimer are shared by
 * the timer, the event handlers and the request callbacks. Bus registration in onCreate is paired
 * with unregistration in onDestroy.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.util.CallbackExecutor;
import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.framework.event.RetryEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.exception.ApiException;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import java.lang.reflect.Type;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

/**
 * 二维码添加设备。
 */

public class SetupQRCodeDeviceActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private TextView titleLeftView;

    private View line1View;
    private View line2View;

    private TextView firstStepTopView;
    private TextView secondStepTopView;
    private TextView thirdStepTopView;

    private TextView firstStepBottomView;
    private TextView secondStepBottomView;
    private TextView thirdStepBottomView;

    /**
     * The values currentStep can hold; showStep switches on them, and the timer and poll callbacks
     * compare against them.
     */
    private final int STEP_FIRST = 1;
    private final int STEP_SECOND = 2;
    private final int STEP_THIRD = 3;

    /**
     * Decides what a timeout or poll result does. At step 2 an expired session is replaced with a
     * new one, while at step 3 a bind failure is shown.
     */
    private int currentStep;

    private LinearLayout scaleImageContainer;
    private ImageView scaleImageView;

    private SetupQRCodeDeviceStep1 step1Fragment;
    private SetupQRCodeDeviceStep2 step2Fragment;
    private SetupQRCodeDeviceStep3 step3Fragment;

    /**
     * Given to both step 1 and step 3. getStringExtra returns null when the extra is absent, so
     * this can become null despite the "" default.
     */
    private String deviceCode = "";

    /**
     * Set before super.onCreate and cleared in onDestroy. The delayed runnable in receiveEvent
     * checks it so that no countdown starts after the activity is gone.
     */
    private boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isActive = true;
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_setup_qrcodedevice);
        BusManager.getBus().register(this);
        //网络变化时，把当前WiFi的SSID传给第一步，未连接WiFi时传空字符串
        setNetworkListener(new BaseActivity.NetworkListener() {
            @Override
            public void onNetworkChanged(NetworkInfo.State state, com.github.pwittchen.reactivenetwork.library.rx2.Connectivity connectivity) {
                // Non-empty only when the network is connected or connecting, step 1 exists, the
                // type name is "WIFI" and extraInfo has text. Quotes are stripped, so "\"Home\""
                // becomes Home.
                String ssid = (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)
                        && step1Fragment != null && "WIFI".equals(connectivity.typeName())
                        && !TextUtils.isEmpty(connectivity.extraInfo()) ? connectivity.extraInfo().replace("\"", "") : "";
                step1Fragment.fillSsid(ssid);
            }
        });
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        titleLeftView = findView(R.id.tv_toolbar_title_left);

        line1View = findView(R.id.view_adddevice_line1);
        line2View = findView(R.id.view_adddevice_line2);

        firstStepTopView = findView(R.id.tv_nav_first_top);
        secondStepTopView = findView(R.id.tv_nav_second_top);
        thirdStepTopView = findView(R.id.tv_nav_three_top);

        firstStepBottomView = findView(R.id.tv_nav_first_bottom);
        secondStepBottomView = findView(R.id.tv_nav_second_bottom);
        thirdStepBottomView = findView(R.id.tv_nav_three_bottom);

        scaleImageView = findView(R.id.iv_scale_image);
        scaleImageContainer = findView(R.id.ll_scale_iamge);

        firstStepBottomView.setText(getString(R.string.qrcodeAddDeviceStep1));
        secondStepBottomView.setText(getString(R.string.qrcodeAddDeviceStep2));
        thirdStepBottomView.setText(getString(R.string.qrcodeAddDeviceStep3));

        toolbar.setTitle("");
        titleView.setText(getString(R.string.qrcodeAddDeviceTitle));
        titleLeftView.setText(getString(R.string.qrcodeAddDeviceCancel));

        // Cancel does the same teardown as onBackPressed and onDestroy: it dismisses the dialog,
        // stops polling and cancels both tagged requests before finishing.
        titleLeftView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                if (null != messageDialog) {
                    messageDialog.dismiss();
                }
                stopCountdown();
                ViseHttp.cancelTag(resultTag);
                ViseHttp.cancelTag(sessionTag);
                finish();
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Up is enabled but its icon is removed, so the left title text is the visible way out.
        toolbar.setNavigationIcon(null);

        // Each fragment is created once and reused on every showStep. initData and onResume call
        // into step1Fragment, so this must run first.
        step1Fragment = SetupQRCodeDeviceStep1.newInstance();
        step2Fragment = SetupQRCodeDeviceStep2.newInstance();
        step3Fragment = SetupQRCodeDeviceStep3.newInstance();

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void initData() {

        Intent intent = getIntent();
        if (null != intent) {
            deviceCode = intent.getStringExtra("devicecodekey");
        }

        step1Fragment.setDeviceModel(deviceCode);
        showStep(STEP_FIRST);
    }

    /**
     * Each case paints the indicators the same way. Steps up to the current one turn blue and the
     * rest turn gray, and a connecting line turns blue once both of its ends are reached. Unknown
     * values fall to default and leave currentStep unchanged.
     */
    private void showStep(int step) {
        switch (step) {
            case STEP_FIRST:
                currentStep = STEP_FIRST;
                firstStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                secondStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                thirdStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));

                line1View.setBackgroundColor(getResources().getColor(R.color.textColor));
                line2View.setBackgroundColor(getResources().getColor(R.color.textColor));

                firstStepBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));
                secondStepBottomView.setTextColor(getResources().getColor(R.color.textBlackBlue));
                thirdStepBottomView.setTextColor(getResources().getColor(R.color.textBlackBlue));

                switchFragment(R.id.fl_setup_container, step1Fragment);
                break;
            case STEP_SECOND:
                currentStep = STEP_SECOND;
                firstStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                secondStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                thirdStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));

                line1View.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                line2View.setBackgroundColor(getResources().getColor(R.color.textColor));

                firstStepBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));
                secondStepBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));
                thirdStepBottomView.setTextColor(getResources().getColor(R.color.textBlackBlue));

                switchFragment(R.id.fl_setup_container, step2Fragment);

                // Every entry into step 2 asks for a fresh session, so coming back here or hitting
                // a timeout replaces the QR code and restarts polling.
                requestBindSession();
                break;

            case STEP_THIRD:
                currentStep = STEP_THIRD;
                firstStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                secondStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                thirdStepTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));

                line1View.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                line2View.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                firstStepBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));
                secondStepBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));
                thirdStepBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));

                // Entering step 3 relabels the third indicator with the Step4 string, the same
                // text showStep4Label sets.
                thirdStepBottomView.setText(getString(R.string.qrcodeAddDeviceStep4));

                switchFragment(R.id.fl_setup_container, step3Fragment);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, whatever the current step. The Wi-Fi settings dialog is requested
        // each time the activity returns while Wi-Fi is still off.
        if (!isWifiEnabled2()) {
            step1Fragment.showWifiSettingsDialog();
        }
    }

    private boolean isWifiEnabled2() {
        return ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * At most one error dialog is kept: showErrorDialog dismisses the previous one before
     * replacing it.
     */
    private OkDialog messageDialog;

    /**
     * retry also subscribes to IEvent, so each posted event reaches both methods and each filters
     * by its own type.
     */
    @Subscribe
    public void receiveEvent(IEvent e) {
        if (e == null) {
            return;
        }
        if (e instanceof WifiConfigEvent) {
            //WIFI配网
            step2Fragment.setWifiInfo((WifiConfigEvent) e);
            showStep(STEP_SECOND);
        } else if (e instanceof NextStepEvent) {
            //二维码配网
            stopCountdown();
            // Stops any step-2 session polling before switching. Polling restarts 500 ms later
            // with a 60-second budget, and because currentStep is then STEP_THIRD, running out
            // shows a bind failure instead of a session refresh.
            step3Fragment.setDeviceModel(deviceCode);
            showStep(STEP_THIRD);
            //延迟500毫秒后开始轮询绑定结果，超过60秒仍未绑定则显示失败
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActive) {
                        return;
                    }
                    startCountdown(60);
                }
            }, 500L);
        }
    }

    /**
     * Zeroing elapsedSeconds here means every new countdown counts its budget from zero. It can be
     * called when no timer has been created yet.
     */
    public void stopCountdown() {
        elapsedSeconds = 0;
        if (null != countdownTimer) {
            countdownTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        if (null != messageDialog) {
            messageDialog.dismiss();
        }
        stopCountdown();
        ViseHttp.cancelTag(resultTag);
        ViseHttp.cancelTag(sessionTag);
        BusManager.getBus().unregister(this);
    }

    private CountdownTimer countdownTimer;

    /**
     * Each request cancels its own tag before sending, so at most one session request and one
     * result query are in flight. Teardown cancels both.
     */
    private final String sessionTag = "get_add_devices_session";
    private final String resultTag = "get_add_devices_result";

    private String sessionId = "";

    //轮询最长持续一天（秒）
    private final int SESSION_TIMEOUT_SECONDS = 86400;
    /**
     * Serves both as the tick interval (3000 ms) and as the seconds added to elapsedSeconds per
     * tick. With the one-day budget that is up to 28800 ticks.
     */
    private final int POLL_STEP = 3;

    private int elapsedSeconds = 0;

    /**
     * Returns without doing anything unless the activity is resumed. The token goes in a header
     * here, whereas queryBindResult sends it as a form parameter.
     */
    private void requestBindSession() {
        if (!resumed) {
            return;
        }
        showLoading2();
        ViseHttp.cancelTag(sessionTag);
        PostRequest postRequest = ViseHttp.POST("/api/userdevice/applyBindSession").tag(sessionTag).addHeader("token", (String) MemoryCache.getInstance().get("mcache_token"));
        Type type = new TypeToken<BaseResult<String>>() {
        }.getType();
        postRequest.request(type)
                .flatMap(new Function<Object, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Object t) throws Exception {
                        BaseResult<String> result = (BaseResult<String>) t;
                        // Code "0" yields the data, or "" when the data is null. Any other code
                        // becomes an error carrying the server message, which reaches onFail.
                        if ("0".equals(result.getCode())) {
                            if (result.getData() != null) {
                                return Observable.just(result.getData());
                            } else {
                                return Observable.just("");
                            }
                        }
                        return Observable.error(new Throwable(result.getMsg()));
                    }
                }).subscribe(new ApiCallbackSubscriber(new ACallback<String>() {
            @Override
            public void onSuccess(String sn) {
                hideLoading2();
                // An empty string decodes to zero bytes, giving an empty sessionId. The bytes are
                // turned into text with the platform default charset.
                byte[] b = Base64.decode(sn, Base64.DEFAULT);
                sessionId = new String(b);
                AppLogger.log(sessionId);
                //生产二维码，并显示
                step2Fragment.generateQrCode(sessionId);
                //超过一天之后就停止继续查询
                startCountdown(SESSION_TIMEOUT_SECONDS);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading2();
                // These two library messages are replaced with the localized no-network tip before
                // being shown.
                if ("UNKNOWN".equals(errMsg) || "TIMEOUT_ERROR".equals(errMsg)) {
                    errMsg = SetupQRCodeDeviceActivity.this.context.getString(R.string.commonNoNetworkTips);
                }
                showErrorDialog(errMsg);
            }
        }));
    }

    /**
     * Stopping first guarantees a single timer and restarts elapsedSeconds at 0. Each tick adds 3
     * seconds and queries until the budget is reached. With 60, ticks 1 to 19 query (3 to 57 s)
     * and tick 20 reaches 60 and hits the timeout branch. With 86400, there are 28799 queries
     * before a refresh.
     */
    private void startCountdown(final int timeoutSeconds) {
        stopCountdown();
        countdownTimer = new CountdownTimer();
        countdownTimer.schedule(1000 * POLL_STEP, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                elapsedSeconds = elapsedSeconds + POLL_STEP;
                if (elapsedSeconds >= timeoutSeconds) {
                    elapsedSeconds = 0;
                    stopCountdown();
                    // At step 1 a timeout only stops the timer.
                    if (currentStep == STEP_THIRD) {
                        step3Fragment.showBindFailed();
                    } else if (currentStep == STEP_SECOND) {
                        AppLogger.logStatus("二维码即将过期，重新刷新..");
                        requestBindSession();
                    }
                } else {
                    //通过接口获取是否绑定成功
                    queryBindResult();
                }
            }
        });
    }


    /**
     * Reuses the current sessionId to redraw the QR code without requesting a new session, and
     * restarts the one-day polling budget from zero.
     */
    @Subscribe
    public void retry(IEvent e) {
        if (null == e) {
            return;
        }
        if (e instanceof RetryEvent) {
            step2Fragment.generateQrCode(sessionId);
            startCountdown(SESSION_TIMEOUT_SECONDS);
        }
    }

    /**
     * Called on each timer tick and cancels the previous query first, so a slow response is
     * dropped in favor of the newest one. ONLY_REMOTE keeps a cached answer from standing in for
     * the live bind state.
     */
    public void queryBindResult() {
        ViseHttp.cancelTag(resultTag);
        PostRequest postRequest = ViseHttp.POST("/api/userdevice/queryBindResult").tag(resultTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("sessionId", sessionId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                ;

        Type type = new TypeToken<BaseResult<DeviceModel>>() {
        }.getType();

        postRequest.request(type)
                .flatMap(new Function<Object, Observable<Object>>() {
                    @Override
                    public Observable<Object> apply(Object t) {
                        BaseResult<DeviceModel> result = (BaseResult<DeviceModel>) t;
                        if ("0".equals(result.getCode())) {
                            // When the data is null the whole result is emitted, so onSuccess
                            // always gets a non-null object.
                            return Observable.<Object>just(result.getData() != null ? result.getData() : result);
                        }
                        // A non-numeric server code is carried into the ApiException as -1.
                        int errorCode = -1;
                        try {
                            errorCode = Integer.parseInt(result.getCode());
                        } catch (Exception e) {
                        }
                        return Observable.error(new ApiException(new Throwable(result.getMsg()), errorCode));
                    }
                }).subscribe(new ApiCallbackSubscriber(new ACallback<Object>() {
            @Override
            public void onSuccess(Object deviceModel) {
                //绑定成功，停止循环查询，刷新当前的页面显示
                stopCountdown();
                // A success while the QR code is still showing jumps straight to step 3 marked as
                // succeeded. At step 3 (the NextStepEvent path) the page just shows success.
                if (currentStep == STEP_SECOND) {
                    step3Fragment.setBindAction("action.success");
                    step3Fragment.setDeviceModel(deviceCode);
                    showStep(STEP_THIRD);
                } else {
                    stopCountdown();
                    step3Fragment.showBindSuccess();
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                AppLogger.logStatus("onFail");
                // 523 is the expired case: step 3 shows failure and step 2 fetches a new session.
                // 525 only logs, and the timer keeps running, so polling continues.
                if (523 == errCode) {
                    //二维码过期
                    stopCountdown();
                    if (currentStep == STEP_THIRD) {
                        step3Fragment.showBindFailed();
                    } else if (currentStep == STEP_SECOND) {
                        AppLogger.logStatus("二维码过期，重新刷新..");
                        requestBindSession();
                    }
                } else if (525 == errCode) {
                    AppLogger.logStatus("等待设备添加..");
                } else if (526 == errCode) {
                    AppLogger.logStatus("设备类型不支持..");
                    //步骤三的绑定失败
                    stopCountdown();
                    // 526 stops polling and moves a step-2 flow to step 3 marked as failed. The
                    // failure message is then shown 2000 ms later whatever the step.
                    if (currentStep == STEP_SECOND) {
                        step3Fragment.setBindAction("action.failed");
                        step3Fragment.setDeviceModel(deviceCode);
                        showStep(STEP_THIRD);
                    }
                    //2秒后显示绑定失败提示
                    final long timeWaitMilliseconds = 2000;
                    CallbackExecutor.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            step3Fragment.showBindFailed();
                        }
                    }, timeWaitMilliseconds);
                } else {
                    // Any other code stops polling. At step 2 it moves to step 3 marked as failed;
                    // at step 3 no further page call is made.
                    stopCountdown();
                    if (currentStep == STEP_SECOND) {
                        step3Fragment.setBindAction("action.failed");
                        step3Fragment.setDeviceModel(deviceCode);
                        showStep(STEP_THIRD);
                    }
                }
            }
        }));
    }

    /**
     * Turns on fullscreen and no-limits window flags, then shows the bitmap in the overlay.
     * Tapping the overlay calls hideScaleImage, which clears exactly these flags and removes the
     * listener.
     */
    public void showScaleImage(Bitmap b) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attributes);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        scaleImageContainer.setVisibility(View.VISIBLE);
        scaleImageView.setImageBitmap(b);
        scaleImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideScaleImage();
            }
        });
    }

    public void hideScaleImage() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attributes);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        scaleImageContainer.setVisibility(View.GONE);
        scaleImageContainer.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        // While the overlay is open, back only closes it. Otherwise it does the same teardown as
        // the cancel button before the default handling.
        if (null != scaleImageContainer && scaleImageContainer.getVisibility() == View.VISIBLE) {
            hideScaleImage();
            return;
        }
        if (null != messageDialog) {
            messageDialog.dismiss();
        }
        stopCountdown();
        ViseHttp.cancelTag(resultTag);
        ViseHttp.cancelTag(sessionTag);
        super.onBackPressed();
    }

    private void showErrorDialog(String errMsg) {
        if (null != messageDialog) {
            messageDialog.dismiss();
        }
        messageDialog = new OkDialog(context, errMsg, context.getString(R.string.commonOkBtnLabel));
        messageDialog.show();
    }

    public void showStep4Label() {
        thirdStepBottomView.setText(getString(R.string.qrcodeAddDeviceStep4));
    }

    public void showStep5Label() {
        // Step5 and Step6 labels also stop polling, whereas showStep4Label leaves the timer
        // running.
        stopCountdown();
        thirdStepBottomView.setText(getString(R.string.qrcodeAddDeviceStep5));
    }

    public void showStep6Label() {
        stopCountdown();
        thirdStepBottomView.setText(getString(R.string.qrcodeAddDeviceStep6));
    }

}
