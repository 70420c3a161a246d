/*
 * Drives the add-device flow over Bluetooth LE. It checks for Bluetooth and location permission,
 * scans, connects to the device it finds, binds channels on that device's UART service, and then
 * exchanges hex commands built by BlueToothHelper. Every write targets connectedDevice through the
 * BleConnectionManager singleton. BleEvents taken from the event bus are dispatched by code in
 * onReceivceEvent, which either writes the next command or reports to the view. setupStep and
 * wifiPassword carry state from a request to the event that follows it, so sendStartSetup,
 * sendWifi and sendCountryCode must run before the events that read those fields.
 */
package com.briririo.smarthome.business.adddevice.addmaster;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.briririo.smarthome.UserSession;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.briririo.smarthome.framework.ble.BleEvent;
import com.briririo.smarthome.framework.ble.common.BleUuids;
import com.briririo.smarthome.framework.bluetooth.BleConnectionManager;
import com.briririo.smarthome.framework.bluetooth.BleScanner;
import com.briririo.smarthome.framework.event.ConnectEvent;
import com.briririo.smarthome.framework.event.NotifyDataEvent;
import com.briririo.smarthome.framework.event.SendWifiEvent;
import com.briririo.smarthome.framework.util.HexStringUtil;
import com.briririo.smarthome.model.BindInfoModel;
import com.olympia.babyruf.R;
import com.vise.baseble.callback.scan.IScanCallback;
import com.vise.baseble.common.PropertyType;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;
import com.vise.baseble.utils.HexUtil;
import com.vise.log.ViseLog;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.event.inner.ThreadMode;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import java.util.Locale;

public class AddMasterPresenter implements AddMasterContract.DevicePresenter {

    /**
     * Request code passed to startActivityForResult when asking the user to enable Bluetooth
     * (0x3e9 is 1001). The result comes back through the activity's onActivityResult.
     */
    public static int REQUEST_CODE_ENABLE_BLUETOOTH = 0x3e9;
    private Activity activity;

    private Context context;

    private AddMasterContract.AddMasterView mView;
    /**
     * Set by the scan callback to the last device found. Every later write, read and notify
     * registration targets it, so it is null until a scan finds a device.
     */
    private BluetoothLeDevice connectedDevice;
    /**
     * Wall-clock millis at which the current scan began. It is reset again when a delayed scan
     * actually starts, so reported scan times leave out the one-second delay.
     */
    private long startTime;

    /**
     * Holds null, "01" after sendStartSetup, or "02" once sendCountryCode has run. A "0b" reply
     * only starts operation mode when this is "02".
     */
    private String setupStep;

    private BleScanner bleScanner;
    private Handler scanHandler;

    private String wifiSsid;
    private String wifiPassword;

    /**
     * Casts to AddMasterView, so any other MvpView makes the cast throw ClassCastException.
     */
    @Override
    public void attachView(final MvpView view) {
        bindView((AddMasterContract.AddMasterView) view);
    }

    /**
     * The same Activity serves as both the Context for caches and the Activity for dialogs,
     * intents and finish().
     */
    public AddMasterPresenter(final Activity context) {
        this.context = context;
        this.activity = context;
    }

    /**
     * Registering on the bus is what lets onReceivceEvent receive events, so the view must be set
     * here before any device event arrives.
     */
    public void bindView(final AddMasterContract.AddMasterView view) {
        this.mView = view;
        BusManager.getBus().register(this);
    }

    /**
     * The view is cleared first and the bus unregistered last. The disconnect only happens when a
     * device was found and is still connected.
     */
    @Override
    public void detachView() {
        this.mView = null;
        if (connectedDevice != null && BleConnectionManager.getInstance().isConnected(connectedDevice)) {
            BleConnectionManager.getInstance().disconnect(connectedDevice);
        }
        BusManager.getBus().unregister(this);
    }

    /**
     * Returns true only when the device supports BLE and has an adapter that is switched on.
     * Without BLE support the activity is finished. When the adapter is missing or off, the system
     * enable dialog is launched and false is returned, so the caller must wait for the activity
     * result before scanning.
     */
    public boolean checkBluetoothEnabled() {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            activity.finish();
            return false;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);

        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
            return false;
        }

        return true;
    }

    /**
     * Scanning starts only when coarse location is granted. On refusal, or when the user chose not
     * to be asked again, a non-cancelable dialog is shown: confirm closes the activity, and cancel
     * opens this app's settings page and then closes it.
     */
    public void requestLocationPermission() {
        PermissionManager.instance().with(activity).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {
                startScan();
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                OkCancelDialog dialog = new OkCancelDialog(activity,
                        activity.getResources().getString(R.string.permissionBluetoothUsageDescription),
                        activity.getResources().getString(R.string.commonCancelBtnLabel),
                        activity.getResources().getString(R.string.permissionSettingLabel));
                dialog.setCancelable(false);
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        activity.finish();
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings();
                        activity.finish();
                    }
                });
                dialog.show();
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                OkCancelDialog dialog = new OkCancelDialog(activity,
                        activity.getResources().getString(R.string.permissionBluetoothUsageDescription),
                        activity.getResources().getString(R.string.commonCancelBtnLabel),
                        activity.getResources().getString(R.string.permissionSettingLabel));
                dialog.setCancelable(false);
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        activity.finish();
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings();
                        activity.finish();
                    }
                });
                dialog.show();
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION);
    }


    /**
     * Each call builds a new scanner. Every device it reports overwrites connectedDevice and is
     * connected right away. Both finish and timeout report elapsed time to the view, unless the
     * view has been detached. For example, a start at 10,000 ms and a timeout at 25,000 ms report
     * 15,000.
     */
    public void startScan() {
        startTime = System.currentTimeMillis();
        SpCache cache = new SpCache(context, "sp_first_setup");
        bleScanner = new BleScanner(new IScanCallback() {
            @Override
            public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
                connectedDevice = bluetoothLeDevice;
                connectDevice(bluetoothLeDevice);
            }

            @Override
            public void onScanFinish(final BluetoothLeDeviceStore bluetoothLeDeviceStore) {
                if (mView == null)return;
                long scanTime = System.currentTimeMillis() - startTime;

                mView.onScanFinished(scanTime);
            }

            @Override
            public void onScanTimeout() {
                if (mView == null)return;
                long scanTime = System.currentTimeMillis() - startTime;
                mView.onScanFinished(scanTime);
            }
        });

        // The flag defaults to true when it has never been stored, so a first run waits 1000 ms
        // before scanning. startTime is taken again inside the runnable so that the delay is not
        // counted.
        if (cache.get("sp_value_bool_setup", true)) {
            scanHandler = new Handler();
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTime = System.currentTimeMillis();
                    bleScanner.startScan2();

                }
            }, 1000);
        } else {
            ViseLog.i("开始搜索");
            startTime = System.currentTimeMillis();

            bleScanner.startScan2();
        }

    }

    /**
     * Clearing the handler also cancels a delayed scan that has not started yet. Either object is
     * null if startScan has not run.
     */
    public void stopScan() {
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        }
        if (bleScanner != null) {
            bleScanner.stopScan2();
        }

    }

    /**
     * Skips connect when the device is already connected, so repeated discovery of the same device
     * does not open a second connection.
     */
    private void connectDevice(BluetoothLeDevice bluetoothLeDevice) {
        if (!BleConnectionManager.getInstance().isConnected(bluetoothLeDevice)) {
            BleConnectionManager.getInstance().connect(bluetoothLeDevice);
        }
    }


    /**
     * Acts only when the event carries a GATT handle. It looks for the service whose UUID string
     * matches the UART service, ignoring case, then binds channels to connectedDevice, not to the
     * event's device.
     */
    public void onConnectEvent(final ConnectEvent connectEvent) {

        if (connectEvent.getDeviceMirror() != null && connectEvent.getDeviceMirror()
                .getBluetoothGatt() != null) {

            for (BluetoothGattService ser : connectEvent.getDeviceMirror()
                    .getBluetoothGatt()
                    .getServices()) {
                if (ser.getUuid()
                        .toString()
                        .equalsIgnoreCase(BleUuids.GattUuids.uartService.toString())) {
                    // Bind a channel for each characteristic of the service by its properties
                    for (BluetoothGattCharacteristic charact : ser.getCharacteristics()) {
                        int charaProp = charact.getProperties();
                        // Write takes precedence over read through else-if. A characteristic with
                        // both properties gets only a write channel, and the read is issued only
                        // for read-only characteristics.
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                            BleConnectionManager.getInstance()
                                    .bindChannel(connectedDevice, PropertyType.PROPERTY_WRITE, ser
                                            .getUuid(), charact
                                            .getUuid(), null);
                        }
                        else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            BleConnectionManager.getInstance()
                                    .bindChannel(connectedDevice, PropertyType.PROPERTY_READ, ser.getUuid(),
                                            charact.getUuid(), null);
                            BleConnectionManager.getInstance().read(connectedDevice);
                        }
                        // Notify takes precedence over indicate in the same way. registerNotify
                        // gets false for notify and true for indicate.
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            BleConnectionManager.getInstance()
                                    .bindChannel(connectedDevice, PropertyType.PROPERTY_NOTIFY, ser.getUuid(),
                                            charact.getUuid(), null);
                            BleConnectionManager.getInstance().registerNotify(connectedDevice, false);
                        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                BleConnectionManager.getInstance()
                                        .bindChannel(connectedDevice, PropertyType
                                                        .PROPERTY_INDICATE,
                                                ser.getUuid
                                                        (), charact
                                                        .getUuid(),
                                                null);
                            BleConnectionManager.getInstance().registerNotify(connectedDevice, true);
                        }
                    }
                }
            }

        }

    }


    /**
     * First command of the setup handshake, with payload "01". It marks setupStep as "01", so a
     * later "0b" reply does not start operation mode yet.
     */
    public void sendStartSetup() {
        setupStep = "01";
        String command = BlueToothHelper.buildCommand("8b", "01");
        BleConnectionManager.getInstance().write(connectedDevice, command);
    }


    /**
     * Ignores data from any device other than connectedDevice by comparing addresses. It converts
     * the raw bytes to a hex string and passes it to BleResponseManager. connectedDevice must be
     * non-null here.
     */
    public void onNotifyDataEvent(final NotifyDataEvent notifyDataEvent) {
        if (notifyDataEvent.getBluetoothLeDevice()
                .getAddress()
                .equals(connectedDevice.getAddress())) {
            String msg = HexUtil.encodeHexStr(notifyDataEvent.getData());
            BleResponseManager.getInstance().handleResponse(msg);
        }
    }

    /**
     * Runs on the main thread, so the view calls below touch the UI directly. Each numeric code
     * chooses the next step: 130 sends the device password, 131 sends the stored Wi-Fi password,
     * and the remaining codes report to the view or branch on the command bean.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_THREAD)
    public void onReceivceEvent(final IEvent event) {
        if (event instanceof BleEvent) {
            BleEvent bleEvent = (BleEvent) event;
            switch (bleEvent.getCode()) {
                case 130:
                    ViseLog.i("操作命令返回：添加模式");
                    sendDevicePassword();
                    break;
                case 131:
                    // wifiPassword was stored by sendWifi. If this code arrives before sendWifi
                    // has run, null is passed on.
                    sendSsid(wifiPassword);
                    break;
                case 132:
                    onWifiPasswordSet();
                    break;
                case 134:
                    onBindInfo((BindInfoModel) bleEvent.getData());
                    break;
                case 135:
                    applyApInfo((APInfo) (bleEvent.getData()));
                    break;
                case 136:
                    onSetupDone();
                    break;
                case 138:
                    ViseLog.i("设置设备密码返回");
                    onDevicePasswordSet();
                    break;
                case 139:
                    final BlueToothHelper.BlueToothBean bean = (BlueToothHelper.BlueToothBean) bleEvent.getData();
                    ViseLog.e(bean);
                    String cmd = bean.getCmd();
                    if ("0b".equals(cmd)) {
                        if ("02".equals(setupStep)) {
                            startOperationMode();
                        }
                    } else if ("0c".equals(cmd)) {
                        String cmdStr = bean.getDataVaule();
                        // Characters 6 to 7 of the data string select the case. For type "01",
                        // characters 8 to 9 are parsed with parseHexInt and passed to
                        // handleResetStatus. For type "02", operation mode starts. Any other type
                        // is ignored.
                        String type = cmdStr.substring(6, 8);
                        if ("01".equals(type)) {
                            String length = cmdStr.substring(8, 10);
                            handleResetStatus(BlueToothHelper.parseHexInt(length));
                        } else if ("02".equals(type)) {
                            startOperationMode();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Writes command "8a" with a freshly generated random key after a 100 ms delay on the UI
     * thread. The key is used only for this write.
     */
    private void sendDevicePassword() {

        HandlerUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                String pwd = UserSession.generateRandomKey();
                ViseLog.i("开始设置设备密码");
                String command = BlueToothHelper.buildCommand("8a", BlueToothHelper.encodeString(pwd));
                BleConnectionManager.getInstance().write(connectedDevice, command);
            }
        }, 100);

    }

    private void applyApInfo(APInfo apInfo) {
        mView.onApInfo(apInfo);
    }

    /**
     * Informs the view, then writes "8c" with payload "00" before choosing a branch. A value of 1
     * asks the view to handle a reset, and any other value continues by sending the country code.
     */
    private void handleResetStatus(final int value) {
        mView.onResetStatusReceived();

        ViseLog.i("检查设备Reset状态命令返回");

        String command = BlueToothHelper.buildCommand("8c", "00");
        BleConnectionManager.getInstance().write(connectedDevice, command);

        if (value ==1){
            mView.onDeviceResetNeeded();
        }else {
            sendCountryCode();
        }
    }


    private void onDevicePasswordSet() {
        mView.onDevicePasswordSet();
    }

    /**
     * 请求设备信息
     */
    public void requestDeviceInfo() {

        HandlerUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                String command = BlueToothHelper.buildCommand("87", "");
                BleConnectionManager.getInstance().write(connectedDevice, command);
            }
        }, 100);
    }

    /**
     * Sends only the SSID now, as command "83". The password is kept in wifiPassword and written
     * later, when event 131 arrives.
     */
    public void sendWifi(final SendWifiEvent sendWifiEvent) {
        mView.onSendingWifi();
        wifiSsid = sendWifiEvent.getWifi();
        wifiPassword = sendWifiEvent.getPassword();
        ViseLog.i("即将发送SSID:" + wifiSsid);
        String command = BlueToothHelper.buildCommand("83", BlueToothHelper.encodeString(wifiSsid));
        BleConnectionManager.getInstance().write(connectedDevice, command);
    }

    public boolean isDeviceConnected() {
        return BleConnectionManager.getInstance().isConnected(connectedDevice);
    }

    /**
     * Success and failure both use command "89" and differ only in payload: "00" here, "01" on
     * failure.
     */
    public void onBindSuccess() {
        ViseLog.e("绑定设备成功");
        String command = BlueToothHelper.buildCommand("89", "00");
        BleConnectionManager.getInstance().write(connectedDevice, command);
    }

    public void onBindFailed() {
        ViseLog.e("绑定设备失败");
        String command = BlueToothHelper.buildCommand("89", "01");
        // Unlike the other writes, this goes through writeCommand and does not name
        // connectedDevice.
        BleConnectionManager.getInstance().writeCommand(command);
    }

    /**
     * Despite the name, the argument written here as command "84" is the Wi-Fi password passed
     * from event 131. The write happens after 100 ms.
     */
    private void sendSsid(final String password) {
        ViseLog.i("设置SSID命令返回");
        HandlerUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                String command = BlueToothHelper.buildCommand("84", BlueToothHelper.encodeString(password));
                BleConnectionManager.getInstance().write(connectedDevice, command);
            }
        }, 100);
    }

    private void onWifiPasswordSet() {
        ViseLog.i("设置Wi-Fi密码命令返回");
        mView.onWifiPasswordSet();
    }

    private void onSetupDone() {
        mView.onSetupDone();
    }

    private void onBindInfo(final BindInfoModel bindInfoModel) {
        // Passes connectedDevice's name along with the bind info, so connectedDevice must be
        // non-null here.
        mView.onBindInfo(bindInfoModel,connectedDevice.getName());
    }


    /**
     * 启动操作模式
     */
    private void startOperationMode() {

        // Writes command "82" with payload "01" after a 500 ms delay.
        HandlerUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {

                ViseLog.i("开始设置操作模式 ");
                String command = BlueToothHelper.buildCommand("82", "01");
                BleConnectionManager.getInstance().write(connectedDevice, command);
            }
        }, 500);

    }

    /**
     * After 500 ms it sets setupStep to "02", so the next "0b" reply starts operation mode. The
     * payload is "02", then the data length, then the hex-encoded country and a trailing "00".
     */
    private void sendCountryCode() {
        HandlerUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                setupStep = "02";
                // Stored login country (or the locale's country) followed by "00", sent with its length
                String countryData = HexStringUtil.toHexString(new SpCache(context, "spname_country_info")
                        .get("spvalue_login_country", Locale.getDefault().getCountry())) + HexStringUtil.formatHex("00");
                String command = BlueToothHelper.buildCommand("8b", "02" + BlueToothHelper.getDataLength(countryData) + countryData);
                BleConnectionManager.getInstance().write(connectedDevice, command);
                ViseLog.e("发送国家代码数据：" + command);
            }
        }, 500);
    }

    /**
     * Opens the system details page for this app's own package, where the user can grant the
     * permission by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Returns 0 before any scan, otherwise the start time of the most recent scan.
     */
    public long getStartTime() {
        return startTime;
    }


}
