package com.briririo.smarthome.business.adddevice.addmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.framework.event.ConnectEvent;
import com.briririo.smarthome.framework.event.NotifyDataEvent;
import com.briririo.smarthome.framework.event.SendWifiEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.model.BindInfoModel;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a gateway camera over Bluetooth: step one finds and prepares the camera, step two sends it
 * the Wi-Fi it should join, step three binds it to the account. The exchange with the camera runs
 * in AddMasterPresenter, which reports each answer back here.
 */
public class SetUpCameraActivity extends BaseActivity implements AddMasterContract.AddMasterView {
    private Toolbar toolbar;
    private TextView titleView;
    private TextView cancelView;
    private TextView[] stepTopViews;
    private TextView[] stepBottomViews;
    private View[] lineViews;

    private GatewayStep1Frag stepOneFrag;
    private GatewayStep2Frag stepTwoFrag;
    private GatewayStep3Frag stepThreeFrag;

    private AddMasterPresenter presenter;
    private final String bindTag = "req_tag_bind_camera";
    private final List<APInfo> wifiList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_peripher_activity);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        cancelView = (TextView) findView(R.id.tv_toolbar_title_left);
        stepTopViews = new TextView[]{(TextView) findView(R.id.tv_nav_first_top),
                (TextView) findView(R.id.tv_nav_second_top), (TextView) findView(R.id.tv_nav_three_top)};
        stepBottomViews = new TextView[]{(TextView) findView(R.id.tv_nav_first_bottom),
                (TextView) findView(R.id.tv_nav_second_bottom), (TextView) findView(R.id.tv_nav_three_bottom)};
        lineViews = new View[]{findView(R.id.view_adddevice_line1), findView(R.id.view_adddevice_line2)};
        stepBottomViews[0].setText(getString(R.string.addDeviceLabelSearch));
        stepBottomViews[1].setText(getString(R.string.addMasterWifiListTitle));
        stepBottomViews[2].setText(getString(R.string.addDoorSensorBindLabel));

        toolbar.setTitle("");
        titleView.setText(getString(R.string.addMasterTitle));
        cancelView.setText(getString(R.string.addMasterCancelLabel));
        cancelView.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                confirmExit();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(null);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        presenter = new AddMasterPresenter(this);
        presenter.attachView(this);
        showStep(1);
        // Without Bluetooth on, the presenter asks for it and the answer comes to onActivityResult.
        if (presenter.checkBluetoothEnabled()) {
            presenter.requestLocationPermission();
        }
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    /**
     * Hands the Bluetooth link's events and the Wi-Fi typed in step two to the presenter.
     */
    @Subscribe
    public void onBleEvent(IEvent event) {
        if (event instanceof ConnectEvent) {
            ConnectEvent connectEvent = (ConnectEvent) event;
            presenter.onConnectEvent(connectEvent);
            // Once the camera's channels are bound, the setup exchange starts.
            if (connectEvent.getDeviceMirror() != null) {
                presenter.sendStartSetup();
            }
        } else if (event instanceof NotifyDataEvent) {
            presenter.onNotifyDataEvent((NotifyDataEvent) event);
        } else if (event instanceof SendWifiEvent) {
            presenter.sendWifi((SendWifiEvent) event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AddMasterPresenter.REQUEST_CODE_ENABLE_BLUETOOTH) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.requestLocationPermission();
            } else {
                finish();
            }
        }
    }

    /**
     * The scan ended. A camera that was found is connected by now; otherwise the user is told that
     * none was found and the screen closes.
     */
    @Override
    public void onScanFinished(long scanTime) {
        ViseLog.i("scan time: " + scanTime);
        if (!presenter.isDeviceConnected()) {
            showClosingDialog(getString(R.string.addMasterNotFoundPromContent), getString(R.string.addMasterNotFoundOkBtnLabel));
        }
    }

    /**
     * The camera answered, so scanning stops: a later find would take its place.
     */
    @Override
    public void onResetStatusReceived() {
        presenter.stopScan();
    }

    /**
     * The camera still holds an earlier setup and cannot be added until it is reset; the user is
     * asked to check it and try again.
     */
    @Override
    public void onDeviceResetNeeded() {
        showClosingDialog(getString(R.string.addMasterNotFoundPromContent), getString(R.string.addMasterNotFoundOkBtnLabel));
    }

    /**
     * The camera took its new password: step two starts and the networks it sees are asked for.
     */
    @Override
    public void onDevicePasswordSet() {
        showStep(2);
        presenter.requestDeviceInfo();
    }

    /**
     * One network the camera sees; the list is handed to step two when the camera ends it.
     */
    @Override
    public void onApInfo(APInfo apInfo) {
        wifiList.add(apInfo);
    }

    /**
     * The camera has sent all the networks it sees.
     */
    @Override
    public void onSetupDone() {
        stepTwoFrag.setWifiList(wifiList, null);
    }

    @Override
    public void onSendingWifi() {
        showLoading2();
    }

    @Override
    public void onWifiPasswordSet() {
        hideLoading2();
        showStep(3);
    }

    /**
     * The camera joined the Wi-Fi and says who it is: it is bound to the account, and the camera is
     * told the outcome.
     */
    @Override
    public void onBindInfo(BindInfoModel bindInfo, String deviceName) {
        if (bindInfo.getResult() != 0) {
            presenter.onBindFailed();
            stepThreeFrag.showBindFailed();
            return;
        }
        ViseHttp.cancelTag(bindTag);
        ViseHttp.POST("/api/userdevice/add")
                .tag(bindTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("deviceId", bindInfo.getUuid())
                .addParam("deviceName", deviceName)
                .addParam("devicePassword", bindInfo.getPwd())
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<DeviceModel>>() {
                    @Override
                    public void onSuccess(BaseResult<DeviceModel> result) {
                        if ("0".equals(result.getCode())) {
                            presenter.onBindSuccess();
                            stepThreeFrag.showBindSuccess();
                        } else {
                            presenter.onBindFailed();
                            stepThreeFrag.showBindFailed();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.e(errMsg);
                        presenter.onBindFailed();
                        stepThreeFrag.showBindFailed();
                    }
                });
    }

    /**
     * Steps up to the given one are marked blue, later ones gray, and the step's fragment is shown.
     */
    private void showStep(int step) {
        for (int i = 0; i < 3; i++) {
            stepTopViews[i].setBackground(getResources().getDrawable(i < step ? R.drawable.shape_round_bg_blue : R.drawable.shape_round_bg_gray));
            stepBottomViews[i].setTextColor(getResources().getColor(i < step ? R.color.material_blue_500 : R.color.textBlackBlue));
        }
        for (int i = 0; i < 2; i++) {
            lineViews[i].setBackgroundColor(getResources().getColor(i < step - 1 ? R.color.material_blue_500 : R.color.textColor));
        }
        if (step == 1) {
            stepOneFrag = GatewayStep1Frag.newInstance();
            switchFragment(R.id.fl_setup_container, stepOneFrag);
        } else if (step == 2) {
            stepTwoFrag = GatewayStep2Frag.newInstance();
            switchFragment(R.id.fl_setup_container, stepTwoFrag);
        } else {
            stepThreeFrag = GatewayStep3Frag.newInstance();
            switchFragment(R.id.fl_setup_container, stepThreeFrag);
        }
    }

    private void showClosingDialog(String message, String button) {
        OkDialog dialog = new OkDialog(this, message, button);
        dialog.setCancelable(false);
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int buttonId) {
                finish();
            }
        });
        dialog.show();
    }

    private void confirmExit() {
        final OkCancelDialog dialog = new OkCancelDialog(this, getString(R.string.addMasterExitPromContent),
                getString(R.string.addMasterExitPromYesLabel), getString(R.string.addMasterExitPromNoLabel));
        dialog.setListener(new OkCancelDialog.OkCancelListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViseHttp.cancelTag(bindTag);
        presenter.stopScan();
        presenter.detachView();
    }

    @Override
    protected void onViewClick(View view) {

    }
}
