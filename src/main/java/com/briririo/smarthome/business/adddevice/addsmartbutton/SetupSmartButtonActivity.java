/*
 * Runs a three-step flow that pairs a smart button with a gateway device and then registers the
 * button with the server. initData looks up the gateway from the "device_model" extra through
 * DeviceManager and connects first if its status is not 1. Step 1's fragment calls startListening
 * on resume; a status 0 reply moves to step 2 and starts searchDevice, and a found device of type
 * "010407" moves to step 3 and calls bindDevice. bindDevice posts the device to the server and, on
 * success, sends one more gateway command and hands the new device to PreinstallActionActivity.
 * The listening flag ties the listen command to stopListening, so the exit command is sent once
 * per listen.
 */
package com.briririo.smarthome.business.adddevice.addsmartbutton;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.adddevice.AccessoryAddBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.model.DeviceDict;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import java.lang.reflect.Type;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class SetupSmartButtonActivity extends AccessoryAddBaseActivity {

    private Toolbar toolbar;
    private TextView titleText;
    private TextView leftTitleText;
    private TextView firstNavTop, secondNavTop, threeNavTop;
    private TextView firstNavBottom, secondNavBottom, threeNavBottom;
    private View line1, line2;
    private LinearLayout stepContainer;

    private SmartButtonStep1Frag step1Frag;
    private SmartButtonStep2Frag step2Frag;
    private SmartButtonStep3Frag step3Frag;

    /**
     * Channel for the raw gateway commands. It is taken from the gateway device in initData, so
     * every command method needs initData to have run.
     */
    private IotcCommandChannel cameraController;

    /**
     * Tag for the server bind request, used to cancel an earlier one before posting and again on
     * destroy.
     */
    private final String bindTag = "req_tag_bindaccess";

    /**
     * Step numbers accepted by showStep; any other value changes nothing.
     */
    private final int stepReady = 1, stepWakeUp = 2, stepBind = 3;
    private String gatewayId;
    /**
     * deviceModel is the gateway passed in; boundDevice is the server's record of the new button,
     * which is forwarded to the next screen.
     */
    private DeviceModel deviceModel, boundDevice;
    /**
     * True only between a status 0 reply to the listen command and stopListening; it keeps the
     * exit command from being sent twice.
     */
    private boolean listening = false;
    /**
     * When true, leaving asks for confirmation; when false, leaving depends on bindingInProgress.
     */
    private boolean exitPromptEnabled = true;
    /**
     * Set when the server bind starts; handleBackPress reads it.
     */
    private boolean bindingInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_peripher_activity);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        leftTitleText = (TextView) findView(R.id.tv_toolbar_title_left);
        firstNavTop = (TextView) findView(R.id.tv_nav_first_top);
        secondNavTop = (TextView) findView(R.id.tv_nav_second_top);
        threeNavTop = (TextView) findView(R.id.tv_nav_three_top);

        line1 = findView(R.id.view_adddevice_line1);
        line2 = findView(R.id.view_adddevice_line2);

        firstNavBottom = (TextView) findView(R.id.tv_nav_first_bottom);
        secondNavBottom = (TextView) findView(R.id.tv_nav_second_bottom);
        threeNavBottom = (TextView) findView(R.id.tv_nav_three_bottom);

        stepContainer = (LinearLayout) findView(R.id.ll_peripher_container);

        firstNavBottom.setText(getString(R.string.addDoorSensorReadyLabel));
        secondNavBottom.setText(getString(R.string.addDoorSensorWakeUpLabel));
        threeNavBottom.setText(getString(R.string.addDoorSensorBindLabel));


        // Clears the Toolbar's own title because titleText shows the title and the action bar
        // title is hidden below.
        toolbar.setTitle("");
        titleText.setText(getString(R.string.addDoorSensorTitle));

        leftTitleText.setText(getString(R.string.addMasterCancelLabel));
        // Cancel goes through the same path as the system back key.
        leftTitleText.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                handleBackPress();
            }
        });

        //设置toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Removing the navigation icon after the action bar is set up leaves the left text as the
        // only cancel control in the toolbar.
        toolbar.setNavigationIcon(null);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // Both the extra and a matching device in DeviceManager are required; if either is
        // missing, the following calls throw.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        cameraDevice = DeviceManager.findDevice(deviceModel.getDeviceId());
        deviceHandle = cameraDevice.getHandle();
        cameraController = cameraDevice.getCommandChannel();
        // Registers this activity for the connection callbacks below; onDestroy removes it.
        DeviceManager.addListener(this);

        // The gateway's id is later sent as gatewayDeviceId and used to build the new device's
        // name.
        gatewayId = cameraDevice.getDeviceId();

        // A status other than 1 starts a connection behind a loading indicator and waits for
        // onConnectSuccess or onConnectTimeout; otherwise step 1 shows at once.
        if (cameraDevice.getConnectStatus() != 1) {
            showCancelableLoading(false);
            startConnecting();
        } else {
            showStep(stepReady);
        }
    }

    @Override
    public void onConnectSuccess() {
        // Clears the pending timeout and the loading indicator before showing step 1, whose
        // fragment then starts listening.
        cancelConnectTimeout();
        hideLoading2();
        showStep(stepReady);
    }

    /**
     * On timeout no step is shown; the step area is replaced by the offline layout.
     */
    @Override
    public void onConnectTimeout() {
        cancelConnectTimeout();
        hideLoading2();
        showOfflineView();
    }

    @Override
    public void onConnectRejected() {

    }

    public void showOfflineView() {
        LayoutInflater inflater = getLayoutInflater();
        View setView = inflater.inflate(R.layout.layout_devsetting_offline, null);
        // -1 is MATCH_PARENT, so the offline view fills the container in both directions.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        setView.setLayoutParams(params);

        // Removing the old children first leaves the offline view as the only content of the step
        // area.
        stepContainer.removeAllViews();
        stepContainer.addView(setView);
    }


    /**
     * Marks the circles, connecting lines and labels up to the given step in blue and later ones
     * in gray, then swaps in a new fragment for that step. For example, step 2 turns the first two
     * circles and labels and line1 blue, and leaves line2 and the third circle gray.
     */
    private void showStep(int step) {
        switch (step) {
            case stepReady:
                firstNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                secondNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                threeNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                line1.setBackgroundColor(getResources().getColor(R.color.textColor));
                line2.setBackgroundColor(getResources().getColor(R.color.textColor));
                firstNavBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                secondNavBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));
                threeNavBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));

                // A new step 1 fragment is created on each call, and its onResume sends the listen
                // command.
                step1Frag = SmartButtonStep1Frag.newInstance();
                switchFragment(R.id.fl_setup_container, step1Frag);
                break;
            case stepWakeUp:
                firstNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                secondNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                threeNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                line1.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                line2.setBackgroundColor(getResources().getColor(R.color.textColor));
                firstNavBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                secondNavBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                threeNavBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));
                step2Frag = SmartButtonStep2Frag.newInstance();
                switchFragment(R.id.fl_setup_container, step2Frag);
                break;
            case stepBind:
                firstNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                secondNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                threeNavTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                line1.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                line2.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                firstNavBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                secondNavBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                threeNavBottom.setTextColor(getResources().getColor(R.color.material_blue_500));

                step3Frag = SmartButtonStep3Frag.newInstance();
                switchFragment(R.id.fl_setup_container, step3Frag);
                break;
        }
    }

    /**
     * 添加设备准备 网关进入监听模式
     */
    public void startListening() {
        // The 12-byte request carries 1 in its first byte; stopListening sends the same command
        // with 2 instead.
        byte[] reqData = new byte[12];
        reqData[0] = 1;
        ViseLog.e("发送监听命令字");
        cameraController.sendCommand(deviceHandle, 0xB001, 0xB001, reqData, new CommandCallback() {
            @Override
            public int onResponse(int i, String s, int i1, byte[] bytes) {
                // Only a status byte of 0 moves on; any other status leaves the user on step 1
                // with no message.
                byte status = bytes[0];
                ViseLog.e("进入添加外设模式返回：" + status);
                if (status == 0x00) {
                    // Set before showStep so that stopListening knows an exit command is due.
                    listening = true;
                    showStep(stepWakeUp);
                    searchDevice();
                }
                return -1;
            }

            @Override
            public void onError(String s) {
                // A command error shows a dialog whose button closes the whole flow.
                OkDialog okDialog = new OkDialog(SetupSmartButtonActivity.this, getString(R.string.deviceSettingPromFailedContent),
                        getString(R.string.deviceSettingPromOkBtnLabel));
                okDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        finish();
                    }
                });
                okDialog.show();
            }
        });
    }

    /**
     * 网关搜索外设
     */
    private void searchDevice() {
        ViseLog.e("正在搜索外设...");
        byte[] reqData = new byte[8];
        cameraController.sendCommand(deviceHandle, 0xB02D, 0xB02D, reqData, new CommandCallback() {
            @Override
            public int onResponse(int i, String s, int i1, byte[] bytes) {
                // A reply shorter than 11 bytes throws on the copy or the indexing, and the
                // exception is only logged, so the search is not resent for it.
                try {
                    ViseLog.e("网关扫描外设返回");
                    byte[] deviceType = new byte[8];
                    // The first 8 bytes go through VersionUtil.reverseBytes and bytesToHexString
                    // to form the accessory id.
                    System.arraycopy(bytes, 0, deviceType, 0, deviceType.length);
                    VersionUtil.reverseBytes(deviceType, deviceType.length);
                    String zigDeviceId = VersionUtil.bytesToHexString(deviceType);
                    // Bytes 8 to 10 are each appended after a "0" as signed decimals, so bytes 1,
                    // 4 and 7 give "010407". A value of 10 or more, or a negative byte, makes a
                    // longer string that can't match.
                    String zigDeviceType = "0" + bytes[8] + "0" + bytes[9] + "0" + bytes[10];

                    DeviceDict accessoryDevice = new DeviceDict();
                    accessoryDevice.setDeviceId(zigDeviceId);
                    accessoryDevice.setModleCode(zigDeviceType);

                    ViseLog.i("收索到的设备:" + accessoryDevice.toString());
                    // Only this type string leads to binding; any other device found is logged,
                    // and the flow stays on step 2.
                    if ("010407".equals(zigDeviceType)) {
                        ViseLog.i("找到按钮，进入第三步！");
                        showStep(stepBind);
                        //绑定
                        bindDevice(zigDeviceId, gatewayId, zigDeviceType);
                    } else {
                        ViseLog.i("找到不是按钮！");
                    }
                } catch (Exception ex) {
                    ViseLog.e(ex.toString());
                }
                return -1;
            }

            @Override
            public void onError(String s) {
                // On error the search is sent again with no limit. The loop ends when a reply
                // arrives or when stopListening cancels the 0xB02D request.
                ViseLog.e("外设搜索超时，重发搜索命令！");
                //重发搜索
                searchDevice();
            }
        });
    }


    /**
     * 绑定新添加的设备
     *
     * @param zigDeviceId   外设ID
     * @param gatewayId     网关ID
     * @param zigDeviceType 外设型号
     */
    private void bindDevice(final String zigDeviceId, final String gatewayId, String zigDeviceType) {
        // Listening ends before the server call, so the gateway leaves listen mode whatever the
        // server answers.
        stopListening();
        bindingInProgress = true;
        ViseLog.e("发送绑定请求");
        // The TypeToken keeps the generic BaseResult<DeviceModel> type so the reply can be parsed.
        Type baseResultType = new TypeToken<BaseResult<DeviceModel>>() {
        }.getType();
        ViseHttp.cancelTag(bindTag);
        // The device name is "SMARTBUTTON-" plus the first four characters of the gateway id, so
        // an id of "ABCD1234" gives "SMARTBUTTON-ABCD". An id shorter than four characters makes
        // substring throw.
        PostRequest postRequest = ViseHttp.POST("/api/userdevice/add")
                .tag(bindTag).addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("deviceId", zigDeviceId).addParam("modelCode", zigDeviceType)
                .addParam("gatewayDeviceId", gatewayId)
                .addParam("deviceName", "SMARTBUTTON" + "-" + gatewayId.substring(0, 4))
                .cacheMode(CacheMode.ONLY_REMOTE);

        // flatMap turns a reply with code "0" into its DeviceModel and any other code into an
        // error carrying the server message. The subscriber's onFail therefore receives server
        // rejections as well as network errors.
        postRequest.request(baseResultType).flatMap(new Function<Object, Observable<DeviceModel>>() {
            @Override
            public Observable<DeviceModel> apply(Object object) throws Exception {
                return toDeviceObservable(object);
            }

            private Observable<DeviceModel> toDeviceObservable(Object object) {
                BaseResult<DeviceModel> tmpData = (BaseResult<DeviceModel>) object;
                if ("0".equals(tmpData.getCode())) {
                    return Observable.just(tmpData.getData());
                } else {
                    return Observable.error(new Throwable(tmpData.getMsg()));
                }
            }
        }).subscribe(new ApiCallbackSubscriber<DeviceModel>(new ACallback<DeviceModel>() {
            @Override
            public void onSuccess(DeviceModel entity) {
                // Kept so it can be handed to PreinstallActionActivity.
                boundDevice = entity;
                if (step3Frag != null) {
                    step3Frag.showBindResult(true);
                }

                // This second call sends nothing, because bindDevice already cleared listening.
                stopListening();
                byte[] reqData = new byte[8];
                // Sent with a null callback, so its reply is not handled.
                cameraController.sendCommand(deviceHandle, 0xB02C, 0xB02C, reqData, null);
                Intent intent = new Intent(SetupSmartButtonActivity.this, PreinstallActionActivity.class);
                intent.setAction("action.from.door.bind");
                // This extra key matches the one PreinstallActionActivity reads, so that screen
                // loads this button's scenes.
                intent.putExtra("intent_devicemode", boundDevice);
                startActivity(intent);
                // Finishing removes the setup flow from the back stack.
                finish();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // Step 3 shows the failure, and the dialog's button closes the flow.
                if (step3Frag != null) {
                    step3Frag.showBindResult(false);
                }
                ViseLog.e(errMsg);
                OkDialog okDialog = new OkDialog(SetupSmartButtonActivity.this, errMsg,
                        getString(R.string.deviceSettingPromOkBtnLabel));
                okDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        finish();
                    }
                });
                okDialog.show();
            }
        }));
    }


    /**
     * Sends the listen command with 2 in the first byte and cancels any pending 0xB02D search,
     * which also ends the retry loop in searchDevice. Does nothing unless listening is set.
     */
    private void stopListening() {
        if (listening) {
            byte[] reqData = new byte[12];
            reqData[0] = 2;
            ViseLog.e("发送退出监听命令字");
            cameraController.sendCommand(deviceHandle, 0xB001, 0xB001, reqData, null);
            cameraController.cancelRequest(0xB02D);
            ViseLog.e("退出监听模式");
            listening = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects the gateway, cancels a bind request still in flight and unregisters from
        // DeviceManager, so no callback reaches a destroyed activity.
        disconnectCamera();
        ViseHttp.cancelTag(bindTag);
        DeviceManager.removeListener(this);
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * With exitPromptEnabled, a confirm dialog must be answered: confirming stops listening and
     * finishes, and cancelling only closes the dialog. Otherwise a bind in progress blocks leaving
     * with a notice, and with no bind in progress the activity finishes at once.
     */
    private void handleBackPress() {
        if (exitPromptEnabled) {
            OkCancelDialog dialog = new OkCancelDialog(SetupSmartButtonActivity.this,
                    getString(R.string.addMasterExitPromContent), getString(R.string.addMasterExitPromYesLabel),
                    getString(R.string.addMasterExitPromNoLabel));
            dialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    stopListening();
                    finish();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } else {
            if (bindingInProgress) {
                final OkDialog dialog = new OkDialog(SetupSmartButtonActivity.this,
                        context.getResources().getString(R.string.accesorybindingTips), getResources().getString(R.string.commonOkBtnLabel));
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                finish();
            }
        }

    }

    @Override
    protected void onViewClick(View v) {

    }
}
