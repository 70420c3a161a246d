/*
 * Settings screen for one camera. The DeviceModel arrives in the launching intent, the presenter
 * reports back through the DeviceSettingView callbacks, and one container swaps between a panel of
 * setting rows (showOnline) and a panel with a reconnect image (showOffline). deviceModel is the
 * shared state: it is passed to every child settings screen under "device_model", and it is
 * updated in place when the name, version or notification value changes, so later screens get the
 * new values. onResume asks the presenter to refresh the device and onPause pauses it. onDestroy
 * stops the stream unless the live-view action opened the screen, then detaches the view.
 */
package com.briririo.smarthome.business.devicesetting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.accessory.AccessoryActivity;
import com.briririo.smarthome.business.devicesetting.clarity.ClarityActivity;
import com.briririo.smarthome.business.devicesetting.devname.ModifyDevNameActivity;
import com.briririo.smarthome.business.devicesetting.invitation.InvitationListActivity;
import com.briririo.smarthome.business.devicesetting.lensswitch.LensSwitchActivity;
import com.briririo.smarthome.business.devicesetting.nightvision.NightVisionActivity;
import com.briririo.smarthome.business.devicesetting.offlinewifi.OfflineWifiListActivity;
import com.briririo.smarthome.business.devicesetting.recordschedule.RecordScheduleActivity;
import com.briririo.smarthome.business.devicesetting.roateimage.RotateImgActivity;
import com.briririo.smarthome.business.devicesetting.sdcard.SdcardActivity;
import com.briririo.smarthome.business.devicesetting.timezone.TimeZoneActivity;
import com.briririo.smarthome.business.devicesetting.updatesoftware.UpdateSoftWareActivity;
import com.briririo.smarthome.business.devicesetting.videoschedule.VideoScheduleActivity;
import com.briririo.smarthome.business.devicesetting.videostandard.VideoSandardActivity;
import com.briririo.smarthome.business.devicesetting.volume.VolumeActivity;
import com.briririo.smarthome.business.devicesetting.widedynamic.WideDynamicActivity;
import com.briririo.smarthome.business.devicesetting.wifinetwork.DsWifiListActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.event.DevNameEvent;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;

import java.io.File;

/**
 * 设备设置
 *
 */
public class DeviceSettingActivity extends BaseActivity implements DeviceSettingContract.DeviceSettingView {

    private Button removeButton;
    private Button wifiButton;
    private LinearLayout container;
    private CustomListItem devinfoItem;
    private Toolbar toolbar;
    private TextView titleView;
    /**
     * Request code for the Bluetooth enable prompt; it is kept apart from 1 (Wi-Fi list screens)
     * and 1002 (alerts screen) so onActivityResult can tell the three results apart. It can serve
     * as a case label because it is a final int set from a constant.
     */
    private final int bluetoothRequestCode = 1001;
    private DevSettingPresenter presenter;
    private String action;
    private TextView nameView;
    private TextView idView;
    private TextView versionView;
    /**
     * At most one of onlineView and offlineView is non-null once a panel has been shown. Each also
     * acts as the "already built" flag: showOnline returns early when onlineView is set, and
     * showOffline only refreshes its tip text when offlineView is set.
     */
    private View onlineView;
    private View offlineView;
    private DeviceModel deviceModel;
    private DeviceConnection cameraDevice;
    /**
     * Countdown started by reconnect; stopTimer cancels it before a new one is made and again when
     * showOnline builds its panel.
     */
    private CountdownTimer countDownTimer;
    /**
     * Set only when showFirmware finds a newer version; otherwise it stays null and is passed as
     * null to UpdateSoftWareActivity.
     */
    private FirmwareUpdateResp firmwareResp;


    private ImageView snapshotView;
    /**
     * Display size in pixels, measured in initData; showSnapshot uses it for the sample size and
     * the thumbnail size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Kept so that a second delete request replaces a dialog that is still showing, and so
     * onDestroy can dismiss it.
     */
    private OkCancelDialog confirmDialog;

    @Override
    protected boolean isEventBusEnabled() {
        // Turns on the event bus so that changeDevName receives events.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
    }

    @Override
    protected void initToolbar() {
        // Binds every view used later, not just the toolbar; initViews and initData read these
        // fields.
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        nameView = (TextView) findView(R.id.tv_device_name);
        idView = (TextView) findView(R.id.tv_deviceid);
        versionView = (TextView) findView(R.id.tv_device_version);
        removeButton = (Button) findView(R.id.btn_remove);
        wifiButton = (Button) findView(R.id.btn_wifi_setting);
        container = (LinearLayout) findView(R.id.ll_device_container);
        snapshotView = (ImageView) findView(R.id.iv_snapshot);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Back navigation finishes the activity; the listener is given a 1000 ms throttle
        // interval.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        setDebounceClick(nameView);
        setDebounceClick(removeButton);
        setDebounceClick(wifiButton);
    }

    @Override
    protected void initData() {
        // Saved for onDestroy, which skips stopping the stream when the action equals
        // "action.from.liveview".
        action = getIntent().getAction();
        presenter = new DevSettingPresenter(this);
        presenter.setView(this);
        // The intent must carry a DeviceModel under "device_model", because the lines below use it
        // without a null check. cameraDevice is null when DeviceManager has no device for that id,
        // and reconnect then does nothing.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        cameraDevice = DeviceManager.findDevice(deviceModel.getDeviceId());
        nameView.setText(deviceModel.getDeviceName());
        idView.setText(getString(R.string.deviceSettingDeviceIdLabel, deviceModel.getDeviceId()));
        versionView.setText(getString(R.string.deviceSettingVersionIDLabel, deviceModel.getDeviceVersion()));
        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        // showSnapshot divides by screenWidth and screenHeight, so both are measured before the
        // snapshot is requested.
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        presenter.loadSnapshot(deviceModel.getDeviceId());
    }

    @Override
    protected void onViewClick(View v) {
        // Each branch sends the current deviceModel to its target screen. Screens opened with
        // request code 1 (both Wi-Fi lists) or 1002 (alerts) return results that onActivityResult
        // handles.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_device_name:
                intent = new Intent(this, ModifyDevNameActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.btn_remove:
                showDeleteDialog();
                break;

            case R.id.btn_wifi_setting:
                BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                // A null adapter and a disabled adapter both send the enable request. The offline
                // Wi-Fi list opens only afterwards, from onActivityResult, when the user answers
                // RESULT_OK.
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, bluetoothRequestCode);
                } else {
                    //进入离线wifi列表
                    intent = new Intent(this, OfflineWifiListActivity.class);
                    intent.putExtra("device_model", deviceModel);
                    startActivityForResult(intent, 1);
                }

                break;
            case R.id.ci_device_invitation:
                intent = new Intent(this, InvitationListActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_device_linkage:
                intent = new Intent(this, AccessoryActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_volume_setting:
                intent = new Intent(this, VolumeActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_wifi:
                intent = new Intent(this, DsWifiListActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivityForResult(intent, 1);
                break;
            case R.id.ci_online_alerts:
                intent = new Intent(this, RecordScheduleActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivityForResult(intent, 1002);
                break;
            case R.id.ci_online_videoschedule:
                intent = new Intent(this, VideoScheduleActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_nightvision:
                intent = new Intent(this, NightVisionActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_clarity:
                intent = new Intent(this, ClarityActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_standard:
                intent = new Intent(this, VideoSandardActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_rotateimg:
                intent = new Intent(this, RotateImgActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_sdcard:
                intent = new Intent(this, SdcardActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_widedynamicrange:
                intent = new Intent(this, WideDynamicActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_devinfo:
                intent = new Intent(this, UpdateSoftWareActivity.class);
                intent.putExtra("device_model", deviceModel);
                // firmwareResp is null here unless showFirmware has already seen a newer version.
                intent.putExtra("device_version", firmwareResp);
                startActivity(intent);
                break;
            case R.id.ci_online_lensswitch:
                intent = new Intent(this, LensSwitchActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            case R.id.ci_online_timezone:
                intent = new Intent(this, TimeZoneActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void showDeleteDialog() {
        // Dismisses any dialog still showing before it is replaced, so only the newest dialog is
        // on screen and the field never loses track of a visible one.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        confirmDialog = new OkCancelDialog(this,getString(R.string.doorSensorDeleteContentTips),getString(R.string.doorSensorDeleteBtnLabel),getString(R.string.doorSensorNoBtnLabel));
        confirmDialog.setListener(new OkCancelDialog.OkCancelListener() {
            @Override
            public void onConfirm() {
                // The dialog closes first, and only then is the presenter asked to remove the
                // device; cancel only closes it.
                confirmDialog.dismiss();
                presenter.removeDevice();
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back, for example on return from a child settings
        // screen. An empty id is sent when there is no model.
        presenter.refreshDevice(deviceModel == null ? "" : deviceModel.getDeviceId());
    }

    /**
     * 显示离线
     */
    @Override
    public void showOffline(int code) {
        // The panel is already attached, so only the tip text changes; repeated calls neither
        // inflate nor re-add the panel.
        if (offlineView != null) {
            setOfflineTips((TextView) offlineView.findViewById(R.id.iv_devsetting_offline_tips), code);
            return;
        }
        offlineView = getLayoutInflater().inflate(R.layout.layout_devsetting_offline, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        offlineView.setLayoutParams(params);
        // This local hides the field of the same name, so the field is reached through
        // this.offlineView.
        ImageView offlineView = (ImageView) this.offlineView.findViewById(R.id.iv_devsetting_offline);
        TextView tipsView = (TextView) this.offlineView.findViewById(R.id.iv_devsetting_offline_tips);
        // Tapping the image calls reconnect, with a 1000 ms throttle interval.
        offlineView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                reconnect();
            }
        });
        setOfflineTips(tipsView, code);
        // The Wi-Fi setting button is shown only for model codes "010330" and "010320" and hidden
        // for all others; showOnline always hides it again.
        if ("010330".equals(deviceModel.getModelCode())||"010320".equals(deviceModel.getModelCode())) {
            wifiButton.setVisibility(View.VISIBLE);
        } else {
            wifiButton.setVisibility(View.GONE);
        }


        // Replaces whatever panel the container held and clears onlineView, so the next showOnline
        // builds its panel instead of returning early.
        container.removeAllViews();
        onlineView = null;
        container.addView(this.offlineView);
    }

    /**
     * 离线提示
     * @param tipView
     * @param code
     */
    private void setOfflineTips(TextView tipView, int code) {
        // Code 5 only changes the text. Any other code also calls onOffline, which hides the
        // loading indicator that reconnect shows. For example, showOffline(5) leaves that
        // indicator up, while showOffline(3) hides it.
        switch (code) {
            case 5:
                tipView.setText(getResources().getString(R.string.liveViewDeviceConnectingTips));
                break;
            default:
                onOffline();
                tipView.setText(getResources().getString(R.string.liveViewOfflineRefreshTips));
                break;
        }
    }

    /**
     * 重连设备
     */
    @Override
    public void reconnect() {
        // Does nothing when no connection object was found, or when its state is 1 or 5, so no
        // restart begins while the connection is in either state.
        if (cameraDevice == null) {
            return;
        }
        if (cameraDevice.getConnectionState() == 1 || cameraDevice.getConnectionState() == 5) {
            return;
        }
        showLoading2();
        // Cancels any earlier countdown so that only the newest one controls the indicator. The
        // new 10000 ms countdown hides the indicator in onTick.
        stopTimer();
        countDownTimer = new CountdownTimer();
        countDownTimer.start(10000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                hideLoading2();
            }
        });
        // restart runs on the IOTCManager executor, not on the UI thread.
        IOTCManager.executors.execute(new Runnable() {
            @Override
            public void run() {
                cameraDevice.restart();
            }
        });
    }

    @Override
    public void showNotification(Integer notification) {
        // Kept on the shared model so that screens opened later receive the value.
        deviceModel.setNotification(notification);
    }

    private void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * 显示在线
     */
    @Override
    public void showOnline() {
        // If the panel already exists, nothing runs, so repeated calls do not re-inflate the panel
        // or request device info again.
        if (onlineView != null) {
            return;
        }
        //在线之后再次请求一次固件版本及其他信息
        presenter.requestDeviceInfo();
        stopTimer();
        onlineView = getLayoutInflater().inflate(R.layout.layout_devsetting_online, null);

        wifiButton.setVisibility(View.GONE);


        // Clears offlineView so that a later showOffline builds its panel again instead of only
        // updating the tip.
        container.removeAllViews();
        offlineView = null;
        container.addView(onlineView);

        CustomListItem invitationItem = onlineView.findViewById(R.id.ci_device_invitation);
        CustomListItem linkageItem = onlineView.findViewById(R.id.ci_device_linkage);
        CustomListItem lensItem = onlineView.findViewById(R.id.ci_online_lensswitch);
        CustomListItem rotateItem = onlineView.findViewById(R.id.ci_online_rotateimg);
        CustomListItem clarityItem = onlineView.findViewById(R.id.ci_online_clarity);
        CustomListItem nightvisionItem = onlineView.findViewById(R.id.ci_online_nightvision);
        CustomListItem videoItem = onlineView.findViewById(R.id.ci_online_videoschedule);
        CustomListItem wideDynamicRangeItem = onlineView.findViewById(R.id.ci_online_widedynamicrange);
        CustomListItem alertsItem = onlineView.findViewById(R.id.ci_online_alerts);
        CustomListItem sdcardItem = onlineView.findViewById(R.id.ci_online_sdcard);
        CustomListItem wifiItem = onlineView.findViewById(R.id.ci_online_wifi);
        CustomListItem soundItem = onlineView.findViewById(R.id.ci_volume_setting);
        CustomListItem standardItem = onlineView.findViewById(R.id.ci_online_standard);
        devinfoItem= onlineView.findViewById(R.id.ci_online_devinfo);
        // The wide dynamic range row here, and the lens row further down, are hidden for every
        // model code, yet both are still registered for clicks.
        wideDynamicRangeItem.setVisibility(View.GONE);
        // Linkage and invitation rows are shown only when the cached user's uid equals the
        // device's user id, and hidden when the two differ. With no cached user, or with either id
        // empty, the layout defaults stay. This check runs before the model-code block, which can
        // hide linkage again: the owner of a "010324" device sees invitations but not linkage.
        UserInfoResult userInfo = MemoryCache.getInstance().get("mcache_userinfo", UserInfoResult.class);
        if (userInfo != null) {
            String oU = deviceModel.getUserId();
            String nU = userInfo.getUid();
            if (!TextUtils.isEmpty(oU) && !TextUtils.isEmpty(nU)) {
                if (deviceModel.getUserId().equals(userInfo.getUid())) {
                    linkageItem.setVisibility(View.VISIBLE);
                    invitationItem.setVisibility(View.VISIBLE);
                } else {
                    linkageItem.setVisibility(View.GONE);
                    invitationItem.setVisibility(View.GONE);
                }
            }
        }


        // 设备对应的功能项
        if ("010325".equals(deviceModel.getModelCode()) ||
                "010331".equals(deviceModel.getModelCode())) {
            nightvisionItem.setVisibility(View.VISIBLE);
            linkageItem.setVisibility(View.GONE);
            clarityItem.setVisibility(View.VISIBLE);
        } else if ("010325".equals(deviceModel.getModelCode())
                || "010327".equals(deviceModel.getModelCode())
                || "010328".equals(deviceModel.getModelCode())
                || "010329".equals(deviceModel.getModelCode())
                || "010333".equals(deviceModel.getModelCode())
                || "010332".equals(deviceModel.getModelCode())) {
            nightvisionItem.setVisibility(View.GONE);
            linkageItem.setVisibility(View.GONE);
            clarityItem.setVisibility(View.GONE);
        } else if ("010330".equals(deviceModel.getModelCode()) ||
                "010326".equals(deviceModel.getModelCode())) {
            nightvisionItem.setVisibility(View.GONE);
            linkageItem.setVisibility(View.VISIBLE);
            clarityItem.setVisibility(View.GONE);
        } else if ("010320".equals(deviceModel.getModelCode())){
            nightvisionItem.setVisibility(View.VISIBLE);
            linkageItem.setVisibility(View.VISIBLE);
            clarityItem.setVisibility(View.GONE);
        } else if ("010324".equals(deviceModel.getModelCode())){
            nightvisionItem.setVisibility(View.GONE);
            linkageItem.setVisibility(View.GONE);
            clarityItem.setVisibility(View.GONE);
        } else if ("010394".equals(deviceModel.getModelCode())){
            nightvisionItem.setVisibility(View.VISIBLE);
            linkageItem.setVisibility(View.GONE);
            clarityItem.setVisibility(View.GONE);
        }
        lensItem.setVisibility(View.GONE);

        // Rows are registered whether visible or not; their ids are the ones handled in
        // onViewClick.
        setDebounceClick(invitationItem);
        setDebounceClick(linkageItem);
        setDebounceClick(lensItem);
        setDebounceClick(rotateItem);
        setDebounceClick(clarityItem);
        setDebounceClick(nightvisionItem);
        setDebounceClick(videoItem);
        setDebounceClick(alertsItem);
        setDebounceClick(sdcardItem);
        setDebounceClick(wifiItem);
        setDebounceClick(soundItem);
        setDebounceClick(standardItem);//视频制式
        setDebounceClick(devinfoItem);//设备信息
        setDebounceClick(wideDynamicRangeItem);//宽动态
        setDebounceClick(onlineView.findViewById(R.id.ci_online_timezone));//时区
    }

    @Override
    public void hideLoading() {
        showLoading2();
    }

    @Override
    public void onOffline() {
        // Hides the indicator shown by reconnect; setOfflineTips also calls this for every offline
        // code except 5.
        hideLoading2();
    }

    @Override
    public void showSnapshot(String filePath) {
        // The capture path is built from the device id, or from "" when there is no model. When no
        // file exists there, a default icon is shown, capped at a third by a sixth of the screen
        // width: on a 1080 px wide screen that is 360 by 180.
        String deviceId = deviceModel != null ? deviceModel.getDeviceId() : "";
        String captrue = FileUtils.getAppDcimFilePath(context, deviceId, "captrue.jpg");
        File file = new File(captrue);
        if (!file.exists()) {
            snapshotView.setMaxWidth(screenWidth / 3);
            snapshotView.setMaxHeight(screenWidth / 6);
            snapshotView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_camera_bg));
            return;
        }
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
        // returns no bitmap. The sample size is the larger of the two whole-number ratios to the
        // screen. For example, a 1920x1080 image on a 1080x2340 screen gives 1 and 0, so the scale
        // is 1. BitmapFactory treats values below 1 as 1, so small images decode at full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        int scale1 = imgWidth / screenWidth;
        int scale2 = imgHeight / screenHeight;
        int scale = scale1 > scale2 ? scale1 : scale2;
        ViseLog.e("scale:" + scale);
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(captrue, options);
        // The thumbnail is 7/24 of the screen width, and its height is 7/12 of that width. On a
        // 1080 px screen this gives 315 by 183 after integer division.
        int newWidth = screenWidth * 7 / 24;
        int newHeight = newWidth * 7 / 12;
        ViewGroup.LayoutParams pl = snapshotView.getLayoutParams();
        pl.width = newWidth;
        pl.height = newHeight;
        snapshotView.setLayoutParams(pl);
        snapshotView.setImageBitmap(bitmap);
    }

    @Override
    public void showFirmware(FirmwareUpdateResp resp) {
        String version = resp.getData().getProductmodel().getVersion();
        // When the reported version is not newer than the device's, nothing is stored and no badge
        // is added.
        boolean isNewer = VersionUtil.isNewer(version, deviceModel.getDeviceVersion());
        if (!isNewer) {
            return;
        }
        firmwareResp= resp;
        // devinfoItem exists only after showOnline has run; before that, the response is stored
        // but no badge appears.
        if (devinfoItem != null) {// 增加一个小红点
            devinfoItem.setBadge("1", getResources().getDrawable(R.drawable.shape_round_bg_red));
        }
    }


    @Override
    public void showVersion(String version) {
        if (versionView == null) {
            return;
        }
        // The model is updated so that screens opened later carry the new version.
        deviceModel.setDeviceVersion(version);
        versionView.setText(getString(R.string.deviceSettingVersionIDLabel, version));
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pause();
    }

    @Subscribe
    public void changeDevName(IEvent event) {
        // Only DevNameEvent is handled and other events are ignored. The label and the shared
        // model both change, so later screens get the new name.
        if (event != null && event instanceof DevNameEvent) {
            nameView.setText(((DevNameEvent) event).getNickname());
            deviceModel.setDeviceName(((DevNameEvent) event).getNickname());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // The Wi-Fi screens (code 1) trigger reconnect only when they return RESULT_OK
                // with the "intent_key_result_ok" extra.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("intent_key_result_ok")) {
                    reconnect();
                }
                break;
            case bluetoothRequestCode:
                if (resultCode == RESULT_OK) {
                    //进入离线wifi列表
                    Intent intent = new Intent(this, OfflineWifiListActivity.class);
                    intent.putExtra("device_model", deviceModel);
                    startActivityForResult(intent, 1);
                }
                break;
            case 1002:
                if(resultCode == RESULT_OK && data != null && data.hasExtra("extra_notifiaction_data")){

                    // Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "1"
                    // gives 1. An empty string is skipped, and a parse failure is logged with the
                    // notification left unchanged.
                    String on = data.getStringExtra("extra_notifiaction_data");
                    try {
                        if(!StringUtil.isEmpty(on)) {
                            deviceModel.setNotification(Integer.decode(on));
                        }
                    }catch(Exception e){
                        ViseLog.e(e.getMessage());
                    }

                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!"action.from.liveview".equals(action)) {
            // The stream is stopped only when the screen was not opened with the live-view action.
            presenter.stopStream();
        }
        if(confirmDialog != null && confirmDialog.isShowing()){
            confirmDialog.dismiss();
        }
        // Detaching comes last because the calls above still go through the presenter.
        presenter.detachView();
    }
}
