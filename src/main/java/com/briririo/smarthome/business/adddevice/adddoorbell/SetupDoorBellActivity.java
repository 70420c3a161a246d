/*
 * Drives a three-step flow that pairs a doorbell accessory through a camera gateway and then
 * registers it with the user's account. initData looks up the gateway and connects it if needed,
 * and showStep swaps in each step fragment. Step 1's onResume calls startListening; a successful
 * reply moves to step 2 and starts startSearch, and a search reply with the doorbell model code
 * moves to step 3 and calls bindDevice. bindDevice posts the pairing to the server and, on
 * success, opens the next screen. The listening flag pairs startListening with stopListening, so
 * the exit command goes out at most once per successful entry.
 */
package com.briririo.smarthome.business.adddevice.adddoorbell;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.accessory.doorsensor.DoorPositionActivity;
import com.briririo.smarthome.business.adddevice.AccessoryAddBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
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
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class SetupDoorBellActivity extends AccessoryAddBaseActivity {

    private Toolbar toolbar;
    private TextView titleText;
    private TextView leftTitleText;
    private TextView navFirstTop;
    private TextView navSecondTop;
    private TextView navThreeTop;
    private View lineOne;
    private View lineTwo;
    private TextView navFirstBottom;
    private TextView navSecondBottom;
    private TextView navThreeBottom;
    private LinearLayout contentContainer;
    private DeviceModel device;
    private String gatewayId;
    private IotcCommandChannel cameraController;
    /**
     * One tag is shared by the POST and both cancelTag calls, so a new bind or onDestroy drops any
     * request still pending.
     */
    private final String bindTag = "req_tag_bindaccess";
    /**
     * These are the step numbers showStep accepts. As constant fields they can serve as switch
     * labels.
     */
    private final int step1Code = 1, step2Code = 2, step3Code = 3;
    /**
     * listening is true only between a successful startListening reply and the next stopListening.
     * bindInProgress is set once bindDevice starts, and it picks the branch handleBack takes when
     * showExitPrompt is false.
     */
    private boolean listening = false, showExitPrompt = true, bindInProgress = false;
    /**
     * Each showStep call replaces these with new instances; only step3Frag is read again, to show
     * the bind result.
     */
    private DoorBellStep1Frag step1Frag;
    private DoorBellStep2Frag step2Frag;
    private DoorBellStep3Frag step3Frag;
    /**
     * The server's copy of the paired accessory, set in onDeviceBound and passed on to
     * DoorPositionActivity.
     */
    private DeviceModel boundDevice;

    @Override
    protected void onViewClick(View v) {
    }

    @Override
    protected void initViews() {
    }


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
        navFirstTop = (TextView) findView(R.id.tv_nav_first_top);
        navSecondTop = (TextView) findView(R.id.tv_nav_second_top);
        navThreeTop = (TextView) findView(R.id.tv_nav_three_top);
        lineOne = findView(R.id.view_adddevice_line1);
        lineTwo = findView(R.id.view_adddevice_line2);
        navFirstBottom = (TextView) findView(R.id.tv_nav_first_bottom);
        navSecondBottom = (TextView) findView(R.id.tv_nav_second_bottom);
        navThreeBottom = (TextView) findView(R.id.tv_nav_three_bottom);
        contentContainer = (LinearLayout) findView(R.id.ll_peripher_container);

        navFirstBottom.setText(getString(R.string.addDoorSensorReadyLabel));
        navSecondBottom.setText(getString(R.string.addDoorSensorWakeUpLabel));
        navThreeBottom.setText(getString(R.string.addDoorSensorBindLabel));

        toolbar.setTitle("");
        titleText.setText(getString(R.string.addDoorSensorTitle));
        leftTitleText.setText(getString(R.string.addMasterCancelLabel));
        // The cancel label goes through the same handleBack as the back key, with its clicks
        // wrapped in a 1000 ms ThrottledClickListener.
        leftTitleText.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                handleBack();
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Home-as-up is enabled but the icon is removed, so no up arrow shows and the cancel label
        // takes its place.
        toolbar.setNavigationIcon(null);
    }


    @Override
    protected void initData() {
        // The intent must carry a DeviceModel under device_model, or getDeviceId throws
        // NullPointerException.
        device = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // cameraDevice and deviceHandle come from the base class. Every sendCommand below targets
        // this handle through cameraController.
        cameraDevice = DeviceManager.findDevice(device.getDeviceId());
        deviceHandle = cameraDevice.getHandle();
        cameraController = cameraDevice.getCommandChannel();
        // This listener is removed again in onStop and added back in onRestart. The connect callbacks at the end of this class
        // depend on it.
        DeviceManager.addListener(this);

        // This is the gateway's own id, later sent as gatewayDeviceId and used to build the
        // default device name.
        gatewayId = cameraDevice.getDeviceId();
        // For any state other than 1, no step is shown until onConnectSuccess or onConnectTimeout
        // at the end of this class is called.
        if (cameraDevice.getConnectState() != 1) {   //尚未连接
            showCancelableLoading(false);
            startConnecting();
        } else {
            showStep(step1Code);
        }
    }

    /**
     * Used when connecting times out: it clears contentContainer and fills it with the offline
     * layout, with -1 (MATCH_PARENT) for both width and height.
     */
    public void showOfflineView() {
        View v = getLayoutInflater().inflate(R.layout.layout_devsetting_offline, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        contentContainer.removeAllViews();
        contentContainer.addView(v);
    }

    /**
     * Colors the three progress dots, the two connecting lines and the labels so that every step
     * up to the given one is blue and the rest are gray, then swaps a new fragment into
     * fl_setup_container. For example, step 2 makes dots one and two and line one blue, and leaves
     * dot three and line two gray. Codes other than 1 to 3 change nothing.
     */
    private void showStep(int step) {
        switch (step) {
            case step1Code:
                navFirstTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                navThreeTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                lineOne.setBackgroundColor(getResources().getColor(R.color.textColor));
                lineTwo.setBackgroundColor(getResources().getColor(R.color.textColor));
                navFirstBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navSecondBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));
                navThreeBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));

                // Step 1's onResume calls startListening, so the listen command goes out each time
                // this step is shown and each time its fragment resumes.
                step1Frag = DoorBellStep1Frag.newInstance();
                switchFragment(R.id.fl_setup_container, step1Frag);
                break;
            case step2Code:
                navFirstTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navThreeTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                lineOne.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                lineTwo.setBackgroundColor(getResources().getColor(R.color.textColor));
                navFirstBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navSecondBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navThreeBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));

                step2Frag = DoorBellStep2Frag.newInstance();
                switchFragment(R.id.fl_setup_container, step2Frag);
                break;
            case step3Code:
                navFirstTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navThreeTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                lineOne.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                lineTwo.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                navFirstBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navSecondBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navThreeBottom.setTextColor(getResources().getColor(R.color.material_blue_500));

                // showStep(step3Code) runs just before bindDevice, so the bind reply normally
                // finds this field set.
                step3Frag = DoorBellStep3Frag.newInstance();
                switchFragment(R.id.fl_setup_container, step3Frag);
                break;
        }
    }

    /**
     * 发送监听命令，成功后进入第二步并开始搜索外设
     */
    public void startListening() {
        // A twelve-byte payload that is zero except for the first byte. stopListening sends the
        // same command code with a different first byte.
        byte[] sendData = new byte[12];
        sendData[0] = 0x01;
        ViseLog.e("发送监听命令字");
        cameraController.sendCommand(deviceHandle, 0xB001, 0xB001, sendData, new CommandCallback() {
            @Override
            public int onResponse(int msgType, String channelName, int avIOCtrlMsgType, byte[] data) {
                // Only a first reply byte of 0 moves on. Any other value leaves the user on step 1
                // with no message, and an empty data array throws here.
                byte cmdresult = data[0];
                ViseLog.e("进入添加外设模式返回：" + cmdresult);
                if (cmdresult == 0) {
                    listening = true;
                    // Step 2 and the scan start from the same successful reply, so a search never
                    // runs unless listen mode was entered.
                    showStep(step2Code);
                    startSearch();
                }
                return -1;
            }

            @Override
            public void onTimeout(String s) {
                // A timeout while entering listen mode ends the whole setup once the user
                // acknowledges the dialog.
                OkDialog dialog = new OkDialog(SetupDoorBellActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.deviceSettingPromOkBtnLabel));
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int keyCode) {
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * 主动搜索外设
     */
    private void startSearch() {
        ViseLog.e("正在搜索外设...");
        // The payload is eight zero bytes; the reply carries the found accessory.
        byte[] sendBytes = new byte[8];
        cameraController.sendCommand(deviceHandle, 0xB02D, 0xB02D, sendBytes, new CommandCallback() {
            @Override
            public int onResponse(int msgType, String channelName, int avIOCtrlMsgType, byte[] data) {
                try {
                    ViseLog.e("网关扫描外设返回");
                    // The reply is read as follows: bytes 0 to 7 are the id, passed through
                    // VersionUtil.reverseBytes and bytesToString, and bytes 8 to 10 form the model
                    // code. A reply shorter than 11 bytes throws, is caught and logged below, and
                    // no new search is sent.
                    byte[] newDeviceId = new byte[8];
                    System.arraycopy(data, 0, newDeviceId, 0, 8);
                    VersionUtil.reverseBytes(newDeviceId, newDeviceId.length);
                    String deviceId = VersionUtil.bytesToString(newDeviceId);
                    // Each byte is written as a decimal number with "0" in front, so bytes 1, 4, 2
                    // give "010402". A byte of 12 gives "012" and a byte of -1 gives "0-1", so
                    // only bytes 0 to 9 give a six-character code.
                    String modelCode = "0" + data[8] + "0" + data[9] + "0" + data[10];
                    DeviceDict dict = new DeviceDict();
                    dict.setDeviceId(deviceId);
                    dict.setModleCode(modelCode);
                    ViseLog.i("收索到的设备:" + dict.toString());
                    // Only this model code moves the flow on. Any other accessory is logged and
                    // the user stays on step 2.
                    if ("010402".equals(modelCode)) {
                        ViseLog.i("找到门铃，进入第三步！");
                        showStep(step3Code);
                        // Step 3 is shown first so that step3Frag exists when the bind result
                        // comes back.
                        bindDevice(deviceId, gatewayId, modelCode);
                    } else {
                        ViseLog.i("找到不是门铃！");
                    }
                    return -1;
                } catch (Exception e) {
                    ViseLog.e(e.toString());
                    return -1;
                }
            }

            @Override
            public void onTimeout(String s) {
                ViseLog.e("外设搜索超时，重发搜索命令！");
                // Each timeout sends the search again, with no limit. stopListening calls
                // cancelRequest with this command code.
                startSearch();
            }
        });
    }

    /**
     * 绑定设备到当前账号
     */
    private void bindDevice(String deviceId, String gatewayId, String modelCode) {
        // Listen mode is left before the server call, which makes the later stopListening in
        // onDeviceBound do nothing.
        stopListening();
        bindInProgress = true;
        ViseLog.e("发送绑定请求");
        // Drops any earlier request under bindTag, so only the newest bind is outstanding.
        ViseHttp.cancelTag(bindTag);
        // Posts the pairing with the session token from MemoryCache and bypasses the cache. The
        // default name is "DOORBELL-" plus the first four characters of the gateway id, so gateway
        // "ABCD1234" gives "DOORBELL-ABCD". An id shorter than four characters throws
        // StringIndexOutOfBoundsException before the request is sent.
        ViseHttp.POST("/api/userdevice/add")
                .tag(bindTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("deviceId", deviceId)
                .addParam("modelCode", modelCode)
                .addParam("gatewayDeviceId", gatewayId)
                .addParam("deviceName", "DOORBELL-" + gatewayId.substring(0, 4))
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new TypeToken<BaseResult<DeviceModel>>() {
                }.getType())
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return parseResult(o);
                    }

                    // A code other than "0" becomes an error carrying the server's message, so the
                    // result goes down the error path instead of reaching onSuccess. Code "0"
                    // passes the data on.
                    public Observable<DeviceModel> parseResult(Object o) {
                        BaseResult<DeviceModel> result = (BaseResult<DeviceModel>) o;
                        if (!"0".equals(result.getCode())) {
                            return Observable.error((Throwable) new Throwable(result.getMsg()));
                        }
                        return Observable.just(result.getData());
                    }
                })
                .subscribe(new ApiCallbackSubscriber<DeviceModel>(new ACallback<DeviceModel>() {
                    @Override
                    public void onSuccess(DeviceModel response) {
                        onDeviceBound(response);
                    }

                    // Shows success on step 3, leaves listen mode if still in it and sends one
                    // more command, then routes on the server's reply. Scene "system3" disconnects
                    // and opens WorkBenchActivity in a new task. The doorbell model code opens
                    // DoorPositionActivity with the bound device and closes this screen. Any other
                    // reply changes nothing further.
                    public void onDeviceBound(DeviceModel device) {
                        boundDevice = device;
                        if (step3Frag != null) {
                            step3Frag.showBindResult(true);
                        }
                        stopListening();
                        byte[] setTimeData = new byte[8];

                        // Eight zero bytes with a null callback, so no reply or timeout is
                        // handled.
                        cameraController.sendCommand(deviceHandle, 0xB02C, 0xB02C, setTimeData, null);

                        if ("system3".equals(device.getScenePid())) {
                            disconnectCamera();
                            Intent intent = new Intent(context, WorkBenchActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else if (boundDevice.getModelCode().equals("010402")) {   //门铃
                            Intent intent = new Intent(SetupDoorBellActivity.this, DoorPositionActivity.class);
                            // DoorPositionActivity receives this action and the bound device under
                            // accessory_device.
                            intent.setAction("action.from.door.bind");
                            intent.putExtra("accessory_device", boundDevice);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        if (step3Frag != null) {
                            step3Frag.showBindResult(false);
                        }
                        ViseLog.e(errMsg);
                        OkDialog dialog = new OkDialog(SetupDoorBellActivity.this, errMsg, getString(R.string.deviceSettingPromOkBtnLabel));
                        dialog.setListener(new OkDialog.OkDialogListener() {
                            @Override
                            public void onButtonClick(int keyCode) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                }));
    }

    /**
     * Sends the exit command and cancels the pending search only when listen mode was entered.
     * Calling it again, or before startListening succeeded, does nothing.
     */
    private void stopListening() {
        if (listening) {
            byte[] sendData = new byte[12];
            sendData[0] = 0x02;
            ViseLog.e("发送退出监听命令字");
            cameraController.sendCommand(deviceHandle, 0xB001, 0xB001, sendData, null);
            cameraController.cancelRequest(0xB02D);
            ViseLog.e("退出监听模式");
            listening = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DeviceManager.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceManager.removeListener(this);
    }

    /**
     * Disconnects the gateway and cancels any pending bind request, whichever way the activity is
     * finished, including the dialog finish() calls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectCamera();
        ViseHttp.cancelTag(bindTag);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Shared by the back key and the cancel label. When showExitPrompt is set, a non-cancelable
     * confirm dialog appears, and confirming leaves listen mode before finishing. Otherwise, a
     * bind in progress shows a notice and the screen stays, and with no bind the screen simply
     * finishes.
     */
    private void handleBack() {
        if (showExitPrompt) {
            final OkCancelDialog dialog = new OkCancelDialog(SetupDoorBellActivity.this, getString(R.string.addMasterExitPromContent), getString(R.string.addMasterExitPromYesLabel), getString(R.string.addMasterExitPromNoLabel));
            dialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    // The gateway is taken out of listen mode before the activity closes.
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
            if (bindInProgress) {
                final OkDialog okDialog = new OkDialog(this, context.getResources().getString(R.string.accesorybindingTips), getResources().getString(R.string.commonOkBtnLabel));
                okDialog.setListener(new OkDialog.OkDialogListener() {

                    @Override
                    public void onButtonClick(int keyCode) {
                        okDialog.dismiss();
                    }
                });
                okDialog.setCancelable(false);
                okDialog.show();
            } else {
                finish();
            }
        }
    }

    /**
     * No handling here: a rejected connection changes nothing on this screen.
     */
    @Override
    public void onConnectRejected() {

    }

    /**
     * Reached after initData started connecting. It hides the loading view and starts the flow at
     * step 1, whose fragment then sends the listen command.
     */
    @Override
    public void onConnectSuccess() {
        cancelConnectTimeout();
        hideLoading2();
        showStep(step1Code);
    }

    @Override
    public void onConnectTimeout() {
        cancelConnectTimeout();
        hideLoading2();
        showOfflineView();
    }
}
