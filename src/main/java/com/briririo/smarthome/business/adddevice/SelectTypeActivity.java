/*
 * Lists product types read from a bundled JSON resource and, on a tap, routes the user into the
 * matching add-device flow. Camera products open the QR-code setup page with their model code, or
 * the general camera setup page. Peripheral products need an own, non-shared camera with one of
 * three gateway model codes. With one, they open their setup page directly or pass through a
 * camera picker first; without one, they lead to a purchase page. deviceModel holds the target
 * camera, and selectedModelCode holds the peripheral chosen before the picker until
 * onActivityResult completes the route.
 */
package com.briririo.smarthome.business.adddevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.adddevice.adddoor.SetupDoorActivity;
import com.briririo.smarthome.business.adddevice.adddoorbell.SetupDoorBellActivity;
import com.briririo.smarthome.business.adddevice.addmaster.SetUpCameraActivity;
import com.briririo.smarthome.business.adddevice.addqrcodedevices.SetupQRCodeDeviceActivity;
import com.briririo.smarthome.business.adddevice.addrgb.SetupRgbActivity;
import com.briririo.smarthome.business.adddevice.addsmartbutton.SetupSmartButtonActivity;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.model.ProdDict;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.common.GsonUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SelectTypeActivity extends BaseActivity {
    private TextView titleView;
    /**
     * Empty string when the intent has no extra_device_type; only the value "accessory" changes
     * which products initData keeps.
     */
    private String deviceType;//界面类型
    private ListView deviceListView;
    private DeviceTypeAdapter adapter;
    /**
     * Camera the peripheral will be paired with. It comes from the intent's device_model extra and
     * may be null. Once set in the single-camera branch, it is reused for every later peripheral
     * tap in this activity.
     */
    private DeviceModel deviceModel;
    /**
     * Snapshot taken in initViews; devices added to DeviceManager.localDevices afterwards do not
     * appear here until the activity is recreated.
     */
    private List<DeviceConnection> cameraItems;//设备列表
    /**
     * Also used when launching the generic camera setup page and the peripheral setup pages after
     * the camera picker. Only the camera-list and buy codes are acted on in onActivityResult.
     */
    private final int requestCodeQrCode = 100;
    private final int requestCodeSetupDevice = 101;
    private final int requestCodeCameraList = 102;
    private final int requestCodeBuy = 103;
    private final int requestCodeNone = 1;
    private Toolbar toolbar;
    /**
     * Holds the peripheral model code between starting CameraListActivity and its result, since
     * only device_model is read from the result intent.
     */
    private String selectedModelCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_type);
    }

    @Override
    protected void initToolbar() {
        // deviceListView is looked up here, so this must run before initViews and initData, which
        // both use it.
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        deviceListView = (ListView) findView(R.id.lv_select_type);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.selectDeviceTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void initViews() {
        //相机设备列表，过滤掉分享给我的设备
        cameraItems = new ArrayList<>();
        for (DeviceConnection item : DeviceManager.localDevices) {
            // A null guest flag counts as the user's own device; any non-zero value excludes it.
            if (item.getDevice().getGuestFlag() != null && item.getDevice().getGuestFlag() != 0) {
                continue;
            }
            cameraItems.add(item);
        }

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is the one set in initData, so the cast holds as long as no other
                // adapter is attached.
                ProdDict prodDict = ((DeviceTypeAdapter) parent.getAdapter()).getDictAt(position);

                // CAMERA_MODULE:相机模组, PERIPHERAL_MODULE:外设模组
                //条件判断一：判断相机模组
                if (AppConstants.CAMERA_MODULE == prodDict.getProIfGateway()) {

                    // Each listed model code is passed unchanged under the devicecodekey extra;
                    // all these branches start the same QR-code setup activity and differ only in
                    // that value.
                    if (prodDict.getModelCode().equals("010330")) {
                        //跳入添加扫码设备的界面，并获取返回值
                        Intent intent = new Intent(SelectTypeActivity.this, SetupQRCodeDeviceActivity.class);
                        intent.putExtra("devicecodekey", "010330");
                        startActivityForResult(intent, requestCodeQrCode);

                    } else if (prodDict.getModelCode().equals("010324")) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupQRCodeDeviceActivity.class);
                        intent.putExtra("devicecodekey", "010324");
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if (prodDict.getModelCode().equals("010394")) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupQRCodeDeviceActivity.class);
                        intent.putExtra("devicecodekey", "010394");
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if (prodDict.getModelCode().equals("010329")) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupQRCodeDeviceActivity.class);
                        intent.putExtra("devicecodekey", "010329");
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if (prodDict.getModelCode().equals("010326")) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupQRCodeDeviceActivity.class);
                        intent.putExtra("devicecodekey", "010326");
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if (prodDict.getModelCode().equals("0103X1")) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupQRCodeDeviceActivity.class);
                        intent.putExtra("devicecodekey", "0103X1");
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if (prodDict.getModelCode().equals("0103CC")) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupQRCodeDeviceActivity.class);
                        intent.putExtra("devicecodekey", "0103CC");
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if (prodDict.getModelCode().equals("0103XC")) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupQRCodeDeviceActivity.class);
                        intent.putExtra("devicecodekey", "0103XC");
                        startActivityForResult(intent, requestCodeQrCode);
                    } else {
                        //其他相机模组
                        Intent intent = new Intent(SelectTypeActivity.this, SetUpCameraActivity.class);
                        // Camera products whose code is not listed above go to SetUpCameraActivity
                        // without any extra.
                        startActivityForResult(intent, requestCodeQrCode);
                    }

                } else if (AppConstants.PERIPHERAL_MODULE == prodDict.getProIfGateway()) {
                    //条件判断二：判断是否有网关
                    if (cameraItems.size() > 0 && containsGatewayModel()) {
                        //如果有网关
                        //判断是否已指定主机
                        if (deviceModel != null) {
                            // When the caller passed a camera, the picker is skipped even if
                            // several cameras exist.
                            openSetupPage(prodDict);
                        } else {
                            //分为一个或多个相机
                            if (cameraItems.size() == 1) {
                                //只有一个相机，直接使用
                                DeviceConnection deviceConnection = cameraItems.get(0);
                                // With exactly one own camera and the gateway check passed, that
                                // camera must carry a gateway model code, so it is taken without
                                // asking. Storing it in deviceModel makes later peripheral taps
                                // reuse it.
                                deviceModel = deviceConnection.getDevice();
                                openSetupPage(prodDict);
                            } else {
                                //多个相机需要先选择相机，然后再执行配网
                                selectedModelCode = prodDict.getModelCode();
                                ViseLog.e("记录选择的外设Code：" + selectedModelCode);
                                Intent intent = new Intent(SelectTypeActivity.this, CameraListActivity.class);
                                // The picker receives the peripheral code under
                                // add_accessory_type.
                                intent.putExtra("add_accessory_type", prodDict.getModelCode());
                                startActivityForResult(intent, requestCodeCameraList);
                            }
                        }
                    } else {
                        //购买产品
                        Intent intent = new Intent(SelectTypeActivity.this, DeviceBuyActivity.class);
                        // Reached when the user has no own camera, or none with a gateway model
                        // code; a successful return continues to camera setup in onActivityResult.
                        startActivityForResult(intent, requestCodeBuy);
                    }
                }

            }
        });
    }


    //跳转进入配网页面
    private void openSetupPage(ProdDict prodDict) {
        String version = VersionUtil.formatVersion(deviceModel.getDeviceVersion());//设备版本
        if (!version.equals("8.1.10.11") && !VersionUtil.isNewerVersion(version, "8.1.10.11")) {
            showFirmwareUpdateDialog();
        } else {
            // Only the four peripheral codes below have a setup page; any other peripheral code
            // passes the version check and opens nothing.
            if ("010401".equals(prodDict.getModelCode())) {
                Intent intent = new Intent(SelectTypeActivity.this, SetupDoorActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivityForResult(intent, requestCodeSetupDevice);
            } else if ("010402".equals(prodDict.getModelCode())) {
                Intent intent = new Intent(SelectTypeActivity.this, SetupDoorBellActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivityForResult(intent, requestCodeSetupDevice);
            } else if ("010403".equals(prodDict.getModelCode())) {
                Intent intent = new Intent(SelectTypeActivity.this, SetupRgbActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivityForResult(intent, requestCodeSetupDevice);
            } else if ("010407".equals(prodDict.getModelCode())) {
                Intent intent = new Intent(SelectTypeActivity.this, SetupSmartButtonActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivityForResult(intent, requestCodeSetupDevice);
            }


        }
    }

    //显示固件更新提示
    private void showFirmwareUpdateDialog() {
        //显示固件更新提示
        ViseLog.e("请更新固件");
        // Confirm dismisses the dialog and opens the settings page of the current deviceModel;
        // cancel only dismisses it, leaving the user on the type list.
        OkCancelDialog dialog = new OkCancelDialog(this, getString(R.string.deviceListFirmwareUpdateTips),
                getString(R.string.deviceListFirmwareUpdateOK), getString(R.string.deviceListFirmwareUpdateCancel));
        dialog.setListener(new OkCancelDialog.OkCancelListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                //前往设置
                openDeviceSettings(deviceModel);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //打开设置页面
    private void openDeviceSettings(DeviceModel deviceModel) {
        ViseLog.e("前往设置");
        // Started without a request code, so nothing comes back to onActivityResult from the
        // settings page.
        Intent intent = new Intent(context, DeviceSettingActivity.class);
        intent.putExtra("device_model", deviceModel);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        String type = getIntent().getStringExtra("extra_device_type");
        // A null or empty extra becomes "", which keeps every product in the list.
        deviceType = StringUtil.isEmpty(type) ? "" : type;
        // The product list ships as a raw resource; "accessory" keeps only the peripherals.
        ArrayList<ProdDict> prodDicts = new ArrayList<>();
        InputStreamReader reader = new InputStreamReader(
                getResources().openRawResource(R.raw.prod_dict));
        try {
            // Gson maps the JSON array to ProdDict[]; if parsing throws, the finally block still
            // closes the reader before the exception propagates.
            for (ProdDict prodDict : GsonUtil.gson().fromJson(reader, ProdDict[].class)) {
                if (!"accessory".equals(deviceType) || AppConstants.PERIPHERAL_MODULE == prodDict.getProIfGateway()) {
                    prodDicts.add(prodDict);
                }
            }
        } finally {
            try {
                // A failure while closing is ignored, since the products have already been read or
                // the parse error is already propagating.
                reader.close();
            } catch (IOException ignored) {
            }
        }
        // This activity serves as both the Activity and the Context argument.
        adapter = new DeviceTypeAdapter(this, this, prodDicts);
        // May be null when the caller passes no device_model; the click handler then chooses the
        // camera itself.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        deviceListView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //仅处理成功返回的结果
        if (Activity.RESULT_OK == resultCode) {
            // Cancelled or failed results, and any results for requestCodeQrCode or
            // requestCodeSetupDevice, are not acted on.
            switch (requestCode) {
                //中转设备列表
                case requestCodeCameraList:
                    //只有存在多个主机时，才会需要请求选择列表
                    if ("010401".equals(selectedModelCode)) {
                        // The camera chosen in the picker is forwarded from the result's
                        // device_model extra straight to the setup page. deviceModel is not
                        // updated, so a later tap with several cameras opens the picker again.
                        // Example: selectedModelCode 010402 leads to SetupDoorBellActivity.
                        Intent intent = new Intent(SelectTypeActivity.this, SetupDoorActivity.class);
                        intent.putExtra("device_model", data.getSerializableExtra("device_model"));
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if ("010402".equals(selectedModelCode)) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupDoorBellActivity.class);
                        intent.putExtra("device_model", data.getSerializableExtra("device_model"));
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if ("010403".equals(selectedModelCode)) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupRgbActivity.class);
                        intent.putExtra("device_model", data.getSerializableExtra("device_model"));
                        startActivityForResult(intent, requestCodeQrCode);
                    } else if ("010407".equals(selectedModelCode)) {
                        Intent intent = new Intent(SelectTypeActivity.this, SetupSmartButtonActivity.class);
                        intent.putExtra("device_model", data.getSerializableExtra("device_model"));
                        startActivityForResult(intent, requestCodeQrCode);
                    }
                    break;
                case requestCodeBuy:
                    //购买设备后打开添加相机界面
                    Intent intent = new Intent(SelectTypeActivity.this, SetUpCameraActivity.class);
                    // After a purchase the flow restarts at adding a camera, since the peripheral
                    // branch only proceeds once a gateway camera exists.
                    startActivityForResult(intent, requestCodeQrCode);
                    break;
            }
        }
    }

    //检查当前是否存在支持网关的相机
    private boolean containsGatewayModel() {
        // An empty list returns false; these three codes are the only camera models treated as
        // gateways here.
        for (DeviceConnection item : cameraItems) {
            String modelCode = item.getDevice().getModelCode();
            if ("010326".equals(modelCode) || "010320".equals(modelCode) || "010330".equals(modelCode)) {
                return true;
            }
        }
        return false;
    }
}
