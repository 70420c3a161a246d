/*
 * Walks the user through pairing a door sensor with a camera gateway in three steps, then
 * registers the sensor with the server. initData finds the gateway in DeviceManager, and if it is
 * not connected the flow waits for onConnectSuccess or onConnectTimeout. Once connected, step one
 * is shown, and its fragment calls startListening when it resumes. A success reply moves to step
 * two and starts searchAccessory, which resends on timeout until a reply carries the door sensor
 * model code; step three then runs bindAccessory. The listening flag decides whether stopListening
 * must send the exit command to the gateway.
 */
package com.briririo.smarthome.business.adddevice.adddoor;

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
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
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

import io.reactivex.functions.Function;
import io.reactivex.Observable;

/**
 * 配对门磁---门磁检测到有效配对后绑定门磁
 */
public class SetupDoorActivity extends AccessoryAddBaseActivity {
    /**
     * Gateway device id read from the DeviceManager entry. bindAccessory sends it as
     * gatewayDeviceId and uses its first four characters in the default name.
     */
    private String gatewayId;
    private LinearLayout containerLayout;
    /**
     * Model passed in through the "device_model" intent extra. Only its device id is used, to look
     * up the live device in DeviceManager.
     */
    private DeviceModel deviceModel;
    /**
     * The server's record of the newly bound sensor. The bind success handler sets it and passes
     * it on to DoorPositionActivity.
     */
    private DeviceModel accessoryModel;
    /**
     * Command channel of the gateway. Every gateway command in this class goes through it,
     * together with deviceHandle.
     */
    private IotcCommandChannel cameraController;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView leftTitleView;
    private View divider1;
    private View divider2;
    private TextView stepOneTopView;
    private TextView stepTwoTopView;
    private TextView stepThreeTopView;
    private TextView stepOneLabel;
    private TextView stepTwoLabel;
    private TextView stepThreeLabel;

    //各步骤页面
    private DoorStep1Frag stepOneFrag;
    private DoorStep2Frag stepTwoFrag;
    /**
     * Stays null until showStep(stepThreeCode) runs, which is why the bind callbacks check it
     * before reporting.
     */
    private DoorStep3Frag stepThreeFrag;

    /**
     * Tag of the bind POST. It is used to drop an earlier bind before a new one starts, and to
     * cancel a pending one in onDestroy.
     */
    private final String bindRequestTag = "req_tag_bindaccess";
    //业务变量定义
    private final int stepOneCode = 4;
    /**
     * Codes 4, 5 and 6 only serve to pick the three branches of showStep.
     */
    private final int stepTwoCode = 5;
    private final int stepThreeCode = 6;
    /**
     * True from a success reply to the listen command until stopListening runs. The exit command
     * is sent only while it is true.
     */
    private boolean listening = false;
    /**
     * Chooses in handleExit between the confirm-exit dialog and the bindingInProgress check.
     */
    private boolean showExitPrompt = true;
    /**
     * Set when bindAccessory starts. When showExitPrompt is false, it makes handleExit show a wait
     * notice instead of finishing.
     */
    private boolean bindingInProgress = false;
    //是否跳转到门磁位置页面--跳转过去就不应该断链接了
    private boolean navigatingToPosition = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_peripher_activity);
    }

    /**
     * 初始化导航
     */
    @Override
    protected void initToolbar() {
        // Binds the toolbar, the three-step indicator that showStep recolours (circles, labels and
        // the two lines between them), and the container that showOfflineView replaces.
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        leftTitleView = (TextView) findView(R.id.tv_toolbar_title_left);
        stepOneTopView = (TextView) findView(R.id.tv_nav_first_top);
        stepTwoTopView = (TextView) findView(R.id.tv_nav_second_top);
        stepThreeTopView = (TextView) findView(R.id.tv_nav_three_top);
        divider1 = findView(R.id.view_adddevice_line1);
        divider2 = findView(R.id.view_adddevice_line2);
        stepOneLabel = (TextView) findView(R.id.tv_nav_first_bottom);
        stepTwoLabel = (TextView) findView(R.id.tv_nav_second_bottom);
        stepThreeLabel = (TextView) findView(R.id.tv_nav_three_bottom);
        containerLayout = (LinearLayout) findView(R.id.ll_peripher_container);
        stepOneLabel.setText(getString(R.string.addDoorSensorReadyLabel));
        stepTwoLabel.setText(getString(R.string.addDoorSensorWakeUpLabel));
        stepThreeLabel.setText(getString(R.string.addDoorSensorBindLabel));

        toolbar.setTitle("");
        titleView.setText(getString(R.string.addDoorSensorTitle));
        leftTitleView.setText(getString(R.string.addMasterCancelLabel));
        // The text cancel button goes through handleExit, the same path as the back key, with a
        // 1000 ms click throttle.
        leftTitleView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                SetupDoorActivity.this.handleExit();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //隐藏左侧导航图标
        toolbar.setNavigationIcon(null);
    }

    @Override
    protected void initData() {
        // Needs the "device_model" extra; without it, getDeviceId throws.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        cameraDevice = DeviceManager.findDevice(deviceModel.getDeviceId());
        deviceHandle = cameraDevice.getHandle();
        cameraController = cameraDevice.getCommandChannel();
        gatewayId = cameraDevice.getDeviceId();
        // Registers this activity with DeviceManager. onStop unregisters it and onRestart
        // registers it again.
        DeviceManager.addListener(this);
        //未在线时先建立连接
        if (cameraDevice.getConnectState() != 1) {
            // A connect state of 1 counts as connected. Any other state shows a loading indicator
            // and starts connecting, and the result arrives in onConnectSuccess or
            // onConnectTimeout.
            showCancelableLoading(false);
            startConnecting();
        } else {
            showStep(stepOneCode);
        }
    }

    public void showOfflineView() {
        // Replaces everything in the container, including the step frame, with the offline layout
        // stretched to fill it.
        View failLayoutView = getLayoutInflater().inflate(R.layout.layout_devsetting_offline, null);
        failLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        containerLayout.removeAllViews();
        containerLayout.addView(failLayoutView);
    }

    @Override
    public void onConnectRejected() {

    }

    @Override
    public void onConnectSuccess() {
        // Both connection outcomes first cancel the pending timeout and hide the loader. Success
        // then opens step one, which starts listening when its fragment resumes.
        cancelConnectTimeout();
        hideLoading2();
        showStep(stepOneCode);
    }

    @Override
    public void onConnectTimeout() {
        // A timeout leaves the offline view on screen instead of any step.
        cancelConnectTimeout();
        hideLoading2();
        showOfflineView();
    }

    public void startListening() {
        //发送监听字
        byte[] sendBuff = new byte[12];
        // Byte 0 picks the mode: 1 to listen, and 2 to leave, as sent by stopListening. The other
        // 11 bytes stay zero.
        sendBuff[0] = 1;
        //1为监听，2为退出
        ViseLog.e("发送监听命令字");
        // Because step one's onResume calls this method, the listen command is sent again each
        // time that fragment resumes.
        cameraController.sendCommand(deviceHandle, 45057, 45057,
                sendBuff, new CommandCallback() {
                    @Override
                    public int onResponse(int nType, String sInfo, int nLen, byte[] bytes) {
                        // A status byte of 0 means the gateway entered listening mode. Any other
                        // value is only logged, so step one stays on screen.
                        byte state = bytes[0];
                        ViseLog.e("进入添加外设模式返回：" + state);
                        //0为成功
                        if (state == 0) {
                            // Must be set before step two, so that a later stopListening sends the
                            // exit command.
                            listening = true;
                            showStep(stepTwoCode);  //进入第二步
                            //开始搜索外设
                            searchAccessory();
                        }
                        return -1;
                    }

                    @Override
                    public void onTimeout(String sInfo) {
                        // Without a reply the flow cannot go on, so the dialog's only button
                        // closes the activity.
                        OkDialog dialog = new OkDialog(SetupDoorActivity.this, SetupDoorActivity.this.getString(R.string.deviceSettingPromFailedContent), SetupDoorActivity.this.getString(R.string.deviceSettingPromOkBtnLabel));
                        dialog.setListener(new OkDialog.OkDialogListener() {
                            @Override
                            public void onButtonClick(int buttonId) {
                                SetupDoorActivity.this.finish();
                            }
                        });
                        dialog.show();
                    }
                });
    }

    /**
     * 发送搜索外设命令字
     */
    private void searchAccessory() {
        ViseLog.e("正在搜索外设...");
        //发送搜索命令字，超时后重发
        byte[] sendBuff = new byte[8];
        cameraController.sendCommand(deviceHandle, 45101, 45101, sendBuff, new CommandCallback() {
            @Override
            public int onResponse(int nType, String sInfo, int nLen, byte[] bytes) {
                ViseLog.e("网关扫描外设返回");
                try {
                    //从payload中解析出外设的device ID与型号
                    byte[] deviceIDBuff = new byte[8];
                    // The first 8 reply bytes hold the accessory id. They pass through
                    // VersionUtil.reverseBytes and toHexString to form the id string sent to the
                    // server.
                    System.arraycopy(bytes, 0, deviceIDBuff, 0, 8);
                    //求出16进制字符串
                    VersionUtil.reverseBytes(deviceIDBuff, deviceIDBuff.length);
                    String accessoryId = VersionUtil.toHexString(deviceIDBuff);
                    // Each of bytes 8 to 10 is appended in decimal after a "0", so bytes 1, 4, 1
                    // give "010401". A byte of 10 or more adds extra digits and a negative byte
                    // adds a minus sign, so such codes never match the check below.
                    String modleCode = "0" + bytes[8] + "0" + bytes[9] + "0" + bytes[10];

                    DeviceDict accessoryInfo = new DeviceDict();
                    accessoryInfo.setDeviceId(accessoryId);
                    accessoryInfo.setModleCode(modleCode);
                    ViseLog.i("收索到的设备:" + accessoryInfo.toString());
                    //当前只支持门磁
                    if ("010401".equals(modleCode)) {
                        ViseLog.i("找到门磁，进入第三步！");
                        showStep(stepThreeCode);
                        bindAccessory(accessoryId, gatewayId, modleCode);
                    } else {
                        ViseLog.i("找到不是门磁！");
                    }
                } catch (Exception e) {
                    ViseLog.e(e.toString());
                }
                return -1;
            }

            @Override
            public void onTimeout(String sInfo) {
                // Each timeout sends the search again. It repeats until a reply arrives or
                // stopListening calls cancelRequest for code 45101.
                ViseLog.e("外设搜索超时，重发搜索命令！");
                searchAccessory();
            }
        });
    }

    private void bindAccessory(String accessoryId, String gatewayId, String modleCode) {
        // Tells handleExit that a bind has begun.
        bindingInProgress = true;
        //退出监听模式
        stopListening();

        // The gateway leaves listening mode before the server call. The later stopListening in the
        // success handler therefore finds listening false and sends nothing.
        ViseLog.e("发送绑定请求");
        // Drops any earlier bind request under the same tag before this one starts.
        ViseHttp.cancelTag(bindRequestTag);
        // The device name uses the first four characters of gatewayId, so "ABCD1234" gives
        // "DOOR-WD-ABCD"; a shorter gatewayId makes substring throw. The token comes from
        // MemoryCache under "mcache_token".
        PostRequest request = ViseHttp.POST("/api/userdevice/add").tag(bindRequestTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("deviceId", accessoryId)
                .addParam("modelCode", modleCode)
                .addParam("gatewayDeviceId", gatewayId)
                .addParam("deviceName", "DOOR-WD-" + gatewayId.substring(0, 4))
                .cacheMode(CacheMode.ONLY_REMOTE);
        // flatMap lets only a result with code "0" continue, passing its data on as the
        // DeviceModel. Any other code becomes an error that carries the server's message.
        request.request(new TypeToken<BaseResult<DeviceModel>>() {
        }.getType()).flatMap(new Function() {
            @Override
            public Object apply(Object value) throws Exception {
                return toDeviceObservable(value);
            }

            public Observable<DeviceModel> toDeviceObservable(Object value) {
                BaseResult<DeviceModel> resultBean = (BaseResult<DeviceModel>) value;
                if (!"0".equals(resultBean.getCode())) {
                    return Observable.error(new Throwable(resultBean.getMsg()));
                } else {
                    return Observable.just(resultBean.getData());
                }
            }
        }).subscribe(new ApiCallbackSubscriber(new ACallback<DeviceModel>() {
            @Override
            public void onSuccess(DeviceModel accessoryModel) {
                handleBindSuccess(accessoryModel);
            }

            public void handleBindSuccess(DeviceModel accessoryModel) {
                // Kept on the activity so it can be handed to the position screen.
                SetupDoorActivity.this.accessoryModel = accessoryModel;
                if (stepThreeFrag != null) {
                    stepThreeFrag.setBindResult(true);
                }
                //成功后停止监听模式--发送命令字
                stopListening();
                // After listening ends, eight zero bytes go out under code 45100 with no callback,
                // so no reply to this command is handled.
                byte[] sendBuff = new byte[8];
                cameraController.sendCommand(deviceHandle, 45100, 45100, sendBuff, null);
                // A scene pid of "system3" drops the gateway connection and opens the live view
                // list in a new task; this activity is not finished on that path. Any other value
                // opens the door position screen instead.
                if ("system3".equals(accessoryModel.getScenePid())) {
                    Intent toLiveView = new Intent(SetupDoorActivity.this.context, LiveViewListActivity.class);
                    //断开connect连接释放资源
                    SetupDoorActivity.this.disconnectCamera();
                    toLiveView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SetupDoorActivity.this.startActivity(toLiveView);
                } else {
                    // Set before finish, so that onDestroy keeps the gateway connection open for
                    // DoorPositionActivity.
                    navigatingToPosition = true;
                    Intent toDoorPosition = new Intent(SetupDoorActivity.this, DoorPositionActivity.class);
                    toDoorPosition.setAction("action.from.door.bind");
                    toDoorPosition.putExtra("accessory_device", SetupDoorActivity.this.accessoryModel);
                    startActivity(toDoorPosition);
                    finish();
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // On failure, step three shows the failure image and a dialog appears whose button
                // closes the activity, so pairing must start again from the beginning.
                if (stepThreeFrag != null) {
                    stepThreeFrag.setBindResult(false);
                }
                ViseLog.e(errMsg);
                OkDialog dialog = new OkDialog(SetupDoorActivity.this, errMsg, SetupDoorActivity.this.getString(R.string.deviceSettingPromOkBtnLabel));
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int buttonId) {
                        SetupDoorActivity.this.finish();
                    }
                });
                dialog.show();
            }
        }));
    }


    private void stopListening() {
        // The listening guard means the exit command goes out at most once per successful listen,
        // even though the bind, success and exit paths all call this method.
        if (listening) {
            //发送关闭监听
            byte[] sendBuff = new byte[12];
            sendBuff[0] = 2;
            ViseLog.e("发送退出监听命令字");
            cameraController.sendCommand(deviceHandle, 45057, 45057,
                    sendBuff, null);
            // Also drops the pending search command, which would otherwise keep resending on every
            // timeout.
            cameraController.cancelRequest(45101);
            ViseLog.e("退出监听模式");
            //状态重置
            listening = false;
        }
    }

    /**
     * 显示当前步骤情况
     */
    private void showStep(int stepCode) {
        // Each branch colours the steps up to the current one blue and the rest gray, then shows a
        // new fragment for that step. For example, stepTwoCode turns circles one and two and the
        // first line blue. Any other code does nothing.
        switch (stepCode) {
            case stepOneCode:
                stepOneTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                stepTwoTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                stepThreeTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                divider1.setBackgroundColor(getResources().getColor(R.color.textColor));
                divider2.setBackgroundColor(getResources().getColor(R.color.textColor));
                stepOneLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                stepTwoLabel.setTextColor(getResources().getColor(R.color.textBlackBlue));
                stepThreeLabel.setTextColor(getResources().getColor(R.color.textBlackBlue));
                stepOneFrag = DoorStep1Frag.newInstance();
                switchFragment(R.id.fl_setup_container, stepOneFrag);
                break;

            case stepTwoCode:
                stepOneTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                stepTwoTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                stepThreeTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                divider1.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                divider2.setBackgroundColor(getResources().getColor(R.color.textColor));
                stepOneLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                stepTwoLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                stepThreeLabel.setTextColor(getResources().getColor(R.color.textBlackBlue));
                stepTwoFrag = DoorStep2Frag.newInstance();
                switchFragment(R.id.fl_setup_container, stepTwoFrag);
                break;

            case stepThreeCode:
                stepOneTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                stepTwoTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                stepThreeTopView.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                divider1.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                divider2.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                stepOneLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                stepTwoLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                stepThreeLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                // A fresh instance each time, so the bind callbacks report to the newest
                // step-three screen.
                stepThreeFrag = DoorStep3Frag.newInstance();
                switchFragment(R.id.fl_setup_container, stepThreeFrag);
                break;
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The gateway connection is dropped on destroy unless the flow has handed it to
        // DoorPositionActivity. The flag is then reset and any pending bind request is cancelled.
        if (!navigatingToPosition) {
            disconnectCamera();
        }
        navigatingToPosition = false;
        ViseHttp.cancelTag(bindRequestTag);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key acts only through handleExit.
        ViseLog.e("--------------------------------");
        handleExit();
    }

    /**
     * 处理页面退出逻辑
     */
    private void handleExit() {
        // With the prompt on, confirming stops listening and finishes, while cancelling only
        // closes the dialog. With it off, a bind that has already started shows a wait notice;
        // otherwise the activity finishes at once.
        if (showExitPrompt) {
            OkCancelDialog exitDlg = new OkCancelDialog(this, getString(R.string.addMasterExitPromContent), getString(R.string.addMasterExitPromYesLabel), getString(R.string.addMasterExitPromNoLabel));
            exitDlg.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    exitDlg.dismiss();
                    stopListening();
                    finish();
                }

                @Override
                public void onCancel() {
                    exitDlg.dismiss();
                }
            });
            // Not cancelable, so the user has to pick one of the two buttons.
            exitDlg.setCancelable(false);
            exitDlg.show();
        } else {
            if (bindingInProgress) {
                OkDialog dialog = new OkDialog(SetupDoorActivity.this, context.getResources().getString(R.string.accesorybindingTips), getResources().getString(R.string.commonOkBtnLabel));
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int buttonId) {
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
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View view) {

    }
}
