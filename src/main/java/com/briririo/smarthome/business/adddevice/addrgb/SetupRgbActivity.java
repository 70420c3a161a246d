/*
 * Runs a three-step wizard that finds a peripheral through a gateway's command channel and
 * registers it with a server. Step one's fragment calls startMonitor, which sends command 45057
 * with first byte 1; a reply whose first byte is 0 sets listening and starts scanDevices, whose
 * command 45101 replies are each parsed into a DeviceDict, filtered by model code and added to
 * step two's list. A row's add button returns through addDevice, which moves to step three, calls
 * stopMonitor and posts the bind request. The flags listening, exitAllowed, binding and
 * firstDevice are shared by these callbacks and decide what stopMonitor and confirmExit do.
 */
package com.briririo.smarthome.business.adddevice.addrgb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.model.DeviceDict;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public class SetupRgbActivity extends BaseActivity implements RgbDeviceListener {

    /**
     * Taken from the gateway connection in initData and used by every command method here, so
     * those need initData to have run.
     */
    private IotcCommandChannel cameraController;
    private DeviceConnection gatewayInfo;
    /**
     * Channel id of the gateway connection, passed with every command.
     */
    private int channel;
    /**
     * Set when the gateway answers command 45057 with result 0; stopMonitor only acts while it is
     * true, then clears it.
     */
    private boolean listening = false;
    /**
     * Cleared by bindDevice and not set back, so once a bind has started confirmExit no longer
     * shows the leave prompt.
     */
    private boolean exitAllowed = true;
    /**
     * True only while the bind request is in flight; confirmExit then shows a wait notice instead
     * of leaving.
     */
    private boolean binding = false;
    /**
     * Makes the first accepted scan result switch the screen to step two; later results only add
     * rows.
     */
    private boolean firstDevice = true;

    private DeviceModel device;

    private Toolbar toolbar;
    private TextView titleView;
    private TextView cancelView;

    private TextView navFirstTopView;
    private TextView navSecondTopView;
    private TextView navThreeTopView;
    private View line1View;
    private View line2View;
    private TextView navFirstBottomView;
    private TextView navSecondBottomView;
    private TextView navThreeBottomView;

    private RgbStep1Frag stepOneFrag;
    private RgbStep2Frag stepTwoFrag;
    private RgbStep3Frag stepThreeFrag;

    private LinearLayout containerLayout;

    /**
     * Server's DeviceModel for the newly registered device, stored on bind success.
     */
    private DeviceModel boundDevice;

    /**
     * Tag on the bind request so it can be cancelled before a new bind and in onDestroy.
     */
    private final String bindTag = "req_tag_bindaccess";

    /**
     * Step codes for showStep; any other value matches no case and changes nothing.
     */
    private final int stepOneCode = 4, stepTwoCode = 5, stepThreeCode = 6;
    /**
     * Gateway's device id, set only when the gateway is online.
     */
    private String deviceCode;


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
        navFirstTopView = (TextView) findView(R.id.tv_nav_first_top);
        navSecondTopView = (TextView) findView(R.id.tv_nav_second_top);
        navThreeTopView = (TextView) findView(R.id.tv_nav_three_top);
        line1View = findView(R.id.view_adddevice_line1);
        line2View = findView(R.id.view_adddevice_line2);
        navFirstBottomView = (TextView) findView(R.id.tv_nav_first_bottom);
        navSecondBottomView = (TextView) findView(R.id.tv_nav_second_bottom);
        navThreeBottomView = (TextView) findView(R.id.tv_nav_three_bottom);

        containerLayout = (LinearLayout) findView(R.id.ll_peripher_container);

        navSecondBottomView.setText(getString(R.string.addDoorSensorWakeUpLabel));
        toolbar.setTitle("");
        titleView.setText(getString(R.string.addMasterTitle));
        cancelView.setText(getString(R.string.addMasterCancelLabel));
        // The cancel label runs the same exit checks as the back key.
        cancelView.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                confirmExit();
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // With the navigation icon removed, the cancel label is the on-screen way out.
        toolbar.setNavigationIcon(null);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // Requires a DeviceModel under the extra "device_model"; it is dereferenced on the next
        // line.
        device = (DeviceModel) getIntent().getSerializableExtra("device_model");

        // Looks up the live connection for this gateway; its channel id and command channel are
        // kept for every later command.
        gatewayInfo = DeviceManager.findDevice(device.getDeviceId());
        channel = gatewayInfo.getChannelId();

        cameraController = gatewayInfo.getAudioController();

        // State 1 is the only one treated as online; any other value replaces the container with
        // the offline layout and showStep is never called.
        if (gatewayInfo.getConnectionState() != 1) {
            showOfflineView();
        } else {
            deviceCode = gatewayInfo.getDeviceId();
            showStep(stepOneCode);
        }
    }

    @Override
    protected void onViewClick(View view) {

    }

    public void showOfflineView() {
        // Inflated with a null parent, so the MATCH_PARENT params are set by hand, and the
        // container is emptied so this layout is its only child.
        View layout = getLayoutInflater().inflate(R.layout.layout_devsetting_offline, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        containerLayout.removeAllViews();
        containerLayout.addView(layout);
    }

    /**
     * Recolours the three step markers, the two lines and the labels, then replaces the fragment
     * in fl_setup_container with a new instance for that step; example: stepTwoCode turns markers
     * one and two and line one blue and leaves marker three and line two gray.
     */
    private void showStep(int stepCode) {
        switch (stepCode) {
            case stepOneCode:
                navFirstTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                navThreeTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                line1View.setBackgroundColor(getResources().getColor(R.color.textColor));
                line2View.setBackgroundColor(getResources().getColor(R.color.textColor));
                navFirstBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));

                navFirstBottomView.setText(getResources().getString(R.string.addDoorSensorWakeUpLabel));
                navSecondBottomView.setTextColor(getResources().getColor(R.color.textBlackBlue));
                navSecondBottomView.setText(getResources().getString(R.string.addDeviceLabelSearch));
                navThreeBottomView.setTextColor(getResources().getColor(R.color.textBlackBlue));

                stepOneFrag = RgbStep1Frag.newInstance();
                switchFragment(R.id.fl_setup_container, stepOneFrag);
                break;
            case stepTwoCode:

                navFirstTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navThreeTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                line1View.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                line2View.setBackgroundColor(getResources().getColor(R.color.textColor));
                navFirstBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));

                navFirstBottomView.setText(getResources().getString(R.string.addDoorSensorWakeUpLabel));
                navSecondBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));
                navSecondBottomView.setText(getResources().getString(R.string.addDeviceLabelSearch));
                navThreeBottomView.setTextColor(getResources().getColor(R.color.textBlackBlue));

                // scanDevices calls addDevice on this reference right after, possibly before its
                // views exist, which RgbStep2Frag allows for.
                stepTwoFrag = RgbStep2Frag.newInstance();
                switchFragment(R.id.fl_setup_container, stepTwoFrag);
                break;
            case stepThreeCode:
                navFirstTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navThreeTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                line1View.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                line2View.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                navFirstBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));

                navSecondBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));
                navThreeBottomView.setTextColor(getResources().getColor(R.color.material_blue_500));

                // bindDevice's callbacks report the result to this instance.
                stepThreeFrag = RgbStep3Frag.newInstance();
                switchFragment(R.id.fl_setup_container, stepThreeFrag);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraController stays null if initData failed before setting it; pending gateway
        // requests are cleared and any bind request tagged bindTag cancelled.
        if (cameraController != null) {
            cameraController.clearAllRequests();
        }
        ViseHttp.cancelTag(bindTag);
    }

    public void startMonitor() {
        // First byte 1 here; stopMonitor sends the same command with first byte 2.
        byte[] value = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        //进入添加外设模式
        ViseLog.e("发送监听命令字");
        cameraController.sendCommand(channel, 45057,
                45057,
                value,
                new CommandCallback() {
                    @Override
                    public int onResponse(int typeReq, String deviceId, int sequence, byte[] value) {
                        // Only result 0 sets listening and starts the scan; any other result
                        // leaves the wizard on step one with nothing more sent.
                        byte result = value[0];
                        ViseLog.e("进入添加外设模式返回：" + result);
                        if (result == 0) {
                            listening = true;
                            scanDevices();
                        }
                        return -1;
                    }

                    @Override
                    public void onFailure(String errMessage) {
                        // On failure the user is told, and pressing the dialog button closes the
                        // activity.
                        OkDialog dialog = new OkDialog(SetupRgbActivity.this,
                                getString(R.string.deviceSettingPromFailedContent),
                                getString(R.string.deviceSettingPromOkBtnLabel));

                        dialog.setListener(new OkDialog.OkDialogListener() {
                            @Override
                            public void onButtonClick(int selection) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                }
        );
    }

    private void scanDevices() {
        ViseLog.e("正在搜索外设...");
        // Eight zero bytes are the scan command's payload.
        byte[] value = new byte[8];
        cameraController.sendCommand(channel,
                45101,
                45101,
                value, new CommandCallback() {
                    @Override
                    public int onResponse(int typeReq, String deviceId, int sequence, byte[] value) {
                        try {
                            ViseLog.e("网关扫描外设返回");
                            // Bytes 0 to 7 of the reply form the id: copied, passed through
                            // VersionUtil.reverseBytes over all 8 bytes, then turned into text by
                            // VersionUtil.toHexString.
                            byte[] deviceCode = new byte[8];
                            System.arraycopy(value, 0, deviceCode, 0, 8);
                            VersionUtil.reverseBytes(deviceCode, deviceCode.length);
                            String code = VersionUtil.toHexString(deviceCode);

                            // Each of bytes 8 to 10 is printed in decimal after a leading 0;
                            // example: 1, 4, 3 gives "010403", the one code accepted below, while
                            // 12 would give "012".
                            String modelCode = "0" + value[8] + "0" + value[9] + "0" + value[10];

                            DeviceDict device = new DeviceDict();
                            device.setDeviceId(code);
                            device.setModleCode(modelCode);
                            // A fixed prefix plus the first four characters of the id text; a
                            // shorter id makes substring throw, which the catch turns into -1.
                            device.setDeviceName("BRIRIRIO-" + code.substring(0, 4));

                            ViseLog.i("收索到的设备:" + device.toString());

                            // Replies with any other model code are dropped and not listed, yet
                            // still return 0.
                            if (!"010403".equals(device.getModleCode())) {
                                return 0;
                            }

                            // The first accepted device switches to step two before it is added;
                            // only that switch sets stepTwoFrag.
                            if (firstDevice) {
                                showStep(stepTwoCode);
                                stepTwoFrag.addDevice(device);
                                firstDevice = false;
                            } else {
                                stepTwoFrag.addDevice(device);
                            }
                        } catch (Exception e) {
                            // A reply shorter than 11 bytes also lands here, from arraycopy or the
                            // index reads.
                            ViseLog.e(e.toString());
                            return -1;
                        }
                        return 0;
                    }

                    @Override
                    public void onFailure(String errMessage) {
                        ViseLog.e("外设搜索超时，重发搜索命令！");
                    }
                });
    }

    /**
     * Marks the wizard busy, cancels any earlier request under the same tag, then posts the device
     * with the session token from MemoryCache and the gateway's id; flatMap turns the response
     * into a DeviceModel or an error.
     */
    private void bindDevice(final DeviceDict device) {
        exitAllowed = false;
        binding = true;
        ViseLog.e("发送绑定请求");

        ViseHttp.cancelTag(bindTag);

        ViseHttp.POST("/api/userdevice/add")
                .tag(bindTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("deviceId", device.getDeviceId())
                .addParam("modelCode", device.getModleCode())
                .addParam("gatewayDeviceId", SetupRgbActivity.this.device.getDeviceId())
                .addParam("deviceName", device.getDeviceName())
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new TypeToken<BaseResult<DeviceModel>>() {
                }.getType())
                .flatMap(new Function<Object, Observable<DeviceModel>>() {
                    @Override
                    public Observable<DeviceModel> apply(Object o) throws Exception {
                        return toDeviceModelObservable(o);
                    }

                    // A result code other than "0" becomes an error carrying the server message,
                    // which the subscriber passes to onFail; code "0" passes the data on to
                    // onSuccess.
                    public Observable<DeviceModel> toDeviceModelObservable(Object reponse) {
                        BaseResult<DeviceModel> result = (BaseResult<DeviceModel>) reponse;
                        if (!"0".equals(result.getCode())) {
                            return Observable.error(new Throwable(result.getMsg()));
                        }
                        return Observable.just(result.getData());
                    }
                })
                .subscribe(new ApiCallbackSubscriber(new ACallback<DeviceModel>() {

                    @Override
                    public void onSuccess(DeviceModel data) {
                        handleBindSuccess(data);
                    }

                    // Shows the result on step three, sends command 45100 with eight zero bytes
                    // and no callback, then clears binding while exitAllowed stays false.
                    public void handleBindSuccess(DeviceModel data) {
                        boundDevice = data;

                        stepThreeFrag.showBindResult(true);
                        navThreeBottomView.setText(getResources().getString(R.string.lightAddSuccess));

                        byte[] value = new byte[8];
                        cameraController.sendCommand(channel,
                                45100,
                                45100,
                                value, null);

                        binding = false;

                        OkDialog dialog = new OkDialog(SetupRgbActivity.this,
                                getResources().getString(R.string.lightPairingSuccessfulTips),
                                getString(R.string.deviceSettingPromOkBtnLabel));
                        dialog.setListener(new OkDialog.OkDialogListener() {
                            @Override
                            public void onButtonClick(int selection) {
                                // The dialog cannot be cancelled, so its button is the only way
                                // on; it opens LiveViewListActivity in a new task and this
                                // activity does not call finish.
                                Intent intent = new Intent(SetupRgbActivity.this.context, LiveViewListActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    public void onFail(int errCode, String msg) {

                        stepThreeFrag.showBindResult(false);
                        navThreeBottomView.setText(getResources().getString(R.string.lightAddFailure));

                        binding = false;
                        ViseLog.e(msg);
                        OkDialog dialog = new OkDialog(SetupRgbActivity.this,
                                getResources().getString(R.string.lightPairingFailedTips),
                                getString(R.string.deviceSettingPromOkBtnLabel));
                        dialog.setListener(new OkDialog.OkDialogListener() {
                            @Override
                            public void onButtonClick(int selection) {
                                finish();
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }));
    }

    /**
     * Does nothing unless listening; otherwise sends command 45057 with first byte 2 and no
     * callback, cancels pending 45101 requests and clears listening, so a second call sends
     * nothing.
     */
    private void stopMonitor() {
        if (listening) {
            byte[] value = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            ViseLog.e("发送退出监听命令字");
            cameraController.sendCommand(channel, 45057,
                    45057,
                    value,
                    null);
            cameraController.cancelRequest(45101);
            ViseLog.e("退出监听模式");
            listening = false;
        }
    }

    @Override
    public void testDevice(DeviceDict device) {
        ViseLog.e(device);
        byte[] value = (device.getDeviceId() + device.getModleCode()).getBytes();
        cameraController.sendCommand(channel,
                45126,
                45126,
                value, new CommandCallback() {
                    @Override
                    public int onResponse(int typeReq, String deviceId, int sequence, byte[] value) {
                        ViseLog.e(value[0]);
                        return -1;
                    }

                    @Override
                    public void onFailure(String errMessage) {
                        ViseLog.e("测试外设失败" + errMessage);
                    }
                });
    }

    @Override
    public void addDevice(DeviceDict device) {
        ViseLog.e(device);
        showStep(stepThreeCode);
        stopMonitor();
        bindDevice(device);

    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Three cases: before any bind, ask and on confirm stop listening and finish; during a bind,
     * show a wait notice and stay; after a bind has finished, finish at once because exitAllowed
     * stays false.
     */
    private void confirmExit() {
        if (exitAllowed) {
            OkCancelDialog dialog = new OkCancelDialog(SetupRgbActivity.this,
                    getString(R.string.addMasterExitPromContent),
                    getString(R.string.addMasterExitPromYesLabel),
                    getString(R.string.addMasterExitPromNoLabel));
            dialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    stopMonitor();
                    finish();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } else if (binding) {
            OkDialog dialog = new OkDialog(SetupRgbActivity.this,
                    context.getResources().getString(R.string.accesorybindingTips),
                    getResources().getString(R.string.commonOkBtnLabel));
            dialog.setListener(new OkDialog.OkDialogListener() {
                @Override
                public void onButtonClick(int selection) {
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
