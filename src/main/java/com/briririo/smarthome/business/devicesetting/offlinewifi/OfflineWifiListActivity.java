/*
 * Runs Wi-Fi setup for an offline device over Bluetooth LE and shows the networks the device
 * reports. onResume asks for coarse location and then connects by MAC. A successful connection
 * binds the UART characteristics and sends the device password 500 ms later. After that, each step
 * waits for a reply. Notify data is hex-encoded and queued for BleResponseManager, whose listener
 * is WifiMessageHandler. The handler's cases chain the calls: password reply, country code
 * polling, Wi-Fi query, one message per network, and an end-of-list message. Tapping a network
 * opens DsWifiPwdSetActivity, and a successful result from it closes this screen too.
 */
package com.briririo.smarthome.business.devicesetting.offlinewifi;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.business.devicesetting.wifinetwork.DsWifiPwdSetActivity;
import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.briririo.smarthome.framework.ble.common.BleHandler;
import com.briririo.smarthome.framework.ble.common.BleUuids;
import com.briririo.smarthome.framework.bluetooth.BleConnectionManager;
import com.briririo.smarthome.framework.event.NotifyDataEvent;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.baseble.ViseBle;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.common.PropertyType;
import com.vise.baseble.core.DeviceMirror;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.utils.HexUtil;
import com.vise.log.ViseLog;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 离线设备：获取wifi列表
 */
public class OfflineWifiListActivity extends BaseActivity {


    private Toolbar toolbar;
    private TextView titleView;

    ListView wifiListView;
    ImageView subIcon;
    private WifiListAdapter wifiAdapter;
    ImageView refreshView;   //加载动画
    private DeviceModel deviceModel; //上个页面传递的设备信息

    /**
     * 正在连接的设备
     */
    public static BluetoothLeDevice connectedDevice;

    /**
     * Created in initData and registered again in every onResume, so the response manager's
     * singleton listener points back to this screen whenever it is in front.
     */
    private WifiMessageHandler bleHandler;
    /**
     * Set by every connectDevice call that really connects; handleDisconnect measures elapsed time
     * against it.
     */
    private long connectStartTime;   //连接起始时间
    private OkDialog tipDialog;      //提示
    /**
     * Counts country code sends in the current polling run; startSendCountryCode resets it to 0.
     */
    private int countryCodeSendCount;//国家代码发送次数
    private CountdownTimer intervalTimer; //轮询国家代码发送

    /**
     * 是否终止连接
     */
    public static boolean connectAborted = false;

    /**
     * The activity's own sorted list; the adapter keeps a separate copy, and item clicks index
     * into this list by position.
     */
    private ArrayList<APInfo> wifiList = new ArrayList<>();
    /**
     * Written by the adapter's updateWifiList and read in getView; -1 means no row gets the label.
     */
    private int recommendedIndex = -1;
    /**
     * Reset to 0 when the country code reply arrives and whenever a query returns networks;
     * onWifiQueryEnd raises it on each empty result.
     */
    private int queryRetryCount;     // 查询wifi列表失败重试次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_wifi_list);
        BleConnectionManager.getInstance().init2(this);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        subIcon = (ImageView) findView(R.id.iv_toolbar_sub_icon);
        subIcon.setImageResource(R.mipmap.ic_wifi_refresh);
        subIcon.setVisibility(View.GONE);

        wifiListView = (ListView) findView(R.id.lv_ds_wifi_list);
        refreshView = (ImageView) findView(R.id.tv_refresh);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingNetworkConfigTitle));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Clicks within 1000 ms of the last one are dropped, so a double tap cannot call finish
        // twice.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        wifiAdapter = new WifiListAdapter(this);
        wifiListView.setAdapter(wifiAdapter);
        // The listener reads from the activity's wifiList, so that list and the adapter's copy
        // must stay in the same order.
        wifiListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initViews() {
        // Registers subIcon so its clicks reach onViewClick, which is the refresh action.
        setDebounceClick(subIcon);
    }

    @Override
    protected void initData() {
        // Static flag shared across instances; this class only resets it here and reads it in
        // onConnectFailure, where true suppresses the failure dialog.
        connectAborted = false;
        BusManager.getBus().register(this);
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // Bound to the main looper, so handleMessage and every reply step it triggers run on the
        // UI thread.
        bleHandler = new WifiMessageHandler(this, getMainLooper());
        BleResponseManager.getInstance().setListener(bleHandler);
    }

    @Override
    protected void onViewClick(View v) {
        //刷新wifi列表
        if (connectedDevice != null && BleConnectionManager.getInstance().isConnected(connectedDevice)) {
            //先显示刷新图标，让用户等待，同时隐藏刷新按钮
            showLoading(true);
            // The refresh icon stays hidden until onWifiQueryEnd shows it again, so a second query
            // cannot start while one is running.
            subIcon.setVisibility(View.GONE);
            //发送wifi查询命令
            wifiList.clear();
            // Same query command that onCountryCodeReply sends; the device answers with the same
            // per-network and end messages.
            String msg = BlueToothHelper.buildCommand("87", "");
            BleConnectionManager.getInstance().sendData(connectedDevice, msg);
            // Passing null clears the adapter's rows to match the cleared wifiList, so old
            // networks disappear while the new ones arrive.
            wifiAdapter.updateWifiList(null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        BleResponseManager.getInstance().setListener(bleHandler);
        // Runs on every resume; if permission is already granted, connectDevice returns at once
        // while the link is up.
        PermissionManager.instance().with(this).request(new OnPermissionCallback() {

            @Override
            public void onRequestAllow(String permissionName) {
                // deviceModel comes from the "device_model" extra and must be present, or
                // getBtAddress fails.
                connectDevice(deviceModel.getBtAddress());
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                finish();
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                finish();
            }
        }, "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Connects by MAC through ViseBle. Success, failure and disconnect callbacks each hand their
     * UI work to the main thread through HandlerUtil.
     */
    private void connectDevice(String address) {
        //先连接蓝牙
        if (connectedDevice != null && BleConnectionManager.getInstance().isConnected(connectedDevice)) {
            // Guard against reconnecting when the static device is still linked, such as when
            // returning from the password page.
            return;
        }
        showLoading(true);
        ViseLog.e("开始连接设备：" + address);
        // Reset on each real attempt; handleDisconnect restores the first value after its own
        // reconnects.
        connectStartTime = System.currentTimeMillis();
        ViseBle.getInstance().connectByMac(address, new IConnectCallback() {
            @Override
            public void onConnectSuccess(final DeviceMirror deviceMirror) {
                // Must be assigned before enableCharacteristics, because every bindChannel call
                // there targets connectedDevice.
                connectedDevice = deviceMirror.getBluetoothLeDevice();
                enableCharacteristics(deviceMirror);
                ViseLog.i("设备已连接，准备发送设备密码命令");
                //连接之后发送设备密码
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This Handler is created inside the UI runnable, so it binds to the main
                        // looper; the 500 ms delay gives the channel binding time before the first
                        // write.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                sendDevicePassword();
                            }
                        }, 500);
                    }
                });
            }

            @Override
            public void onConnectFailure(final BleException exception) {
                // When connectAborted is true the failure is silent and no dialog appears.
                if (!connectAborted) {
                    HandlerUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the dialog if the activity is already closing, since the
                            // dialog needs a live window.
                            if (!isFinishing()) {
                                showConnectFailDialog();
                            }
                        }
                    });
                }
            }

            @Override
            public void onDisconnect(boolean isActive) {
                // Disconnects while not resumed, such as while the password page is on top, are
                // ignored and trigger no retry or dialog.
                if (!resumed) {
                    return;
                }
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        handleDisconnect();
                    }
                });

            }
        });
    }

    /**
     * Binds channels only for the service whose UUID matches the UART service, case-insensitively.
     * For each characteristic, write takes priority over read and notify over indicate. A
     * characteristic that has both write and read is bound only for write.
     */
    private void enableCharacteristics(DeviceMirror deviceMirror) {
        for (BluetoothGattService service : deviceMirror.getBluetoothGatt().getServices()) {
            if (service.getUuid().toString()
                    .equalsIgnoreCase(BleUuids.GattUuids.uartService
                            .toString())) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Property bits are tested with a mask, so one characteristic can match a
                    // write or read branch and also a notify or indicate branch.
                    final int charaProp = characteristic.getProperties();
                    /**
                     * 写操作
                     */
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        BleConnectionManager.getInstance().bindChannel(
                                connectedDevice,
                                PropertyType.PROPERTY_WRITE,
                                service.getUuid(),
                                characteristic.getUuid(), null);
                    } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                        BleConnectionManager.getInstance().bindChannel(
                                connectedDevice,
                                PropertyType.PROPERTY_READ,
                                service.getUuid(),
                                characteristic.getUuid(), null);
                        // Only read-only characteristics trigger an immediate read after binding.
                        BleConnectionManager.getInstance().readData(connectedDevice);
                    }
                    /**
                     * 通知
                     */
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        BleConnectionManager.getInstance().bindChannel(
                                connectedDevice,
                                PropertyType.PROPERTY_NOTIFY,
                                service.getUuid(),
                                characteristic.getUuid(), null);
                        // Notify passes false and indicate passes true to setNotifyEnabled; the
                        // two branches differ only in that flag and the property type.
                        BleConnectionManager.getInstance().setNotifyEnabled(connectedDevice, false);
                    } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {  //指示
                        BleConnectionManager.getInstance().bindChannel(
                                connectedDevice,
                                PropertyType.PROPERTY_INDICATE,
                                service.getUuid(),
                                characteristic.getUuid(), null);
                        // Because of the else-if, indicate is enabled only when the characteristic
                        // has no notify property.
                        BleConnectionManager.getInstance().setNotifyEnabled(connectedDevice, true);
                    }
                }
            }
        }
    }

    /**
     * 通知数据事件
     */
    @Subscribe
    public void showDeviceNotifyData(NotifyDataEvent notifyEvent) {
        // Events that arrive while paused are dropped, not queued, so replies during the password
        // page never reach the handler.
        if (!resumed) {
            return;
        }
        if (notifyEvent != null && notifyEvent.getData() != null && notifyEvent.getBluetoothLeDevice() != null &&
                notifyEvent.getBluetoothLeDevice().getAddress().equals(connectedDevice.getAddress())) {//判断过滤是否接受这个蓝牙设备
            // Only data from the connected device's address gets this far; it is turned into a hex
            // string before the response manager parses it.
            String value = HexUtil.encodeHexStr(notifyEvent.getData());
            BleResponseManager.getInstance().enqueueData(value);
        }

    }

    /**
     * First command after connecting; its reply arrives as handler case 138 and continues the
     * chain in onModifyPasswordReply.
     */
    private void sendDevicePassword() {
        ViseLog.i("开始发送设备密码命令 ");
        String password = deviceModel.getDevicePassword();
        ViseLog.i("Device Password: ******");
        // The password is encoded by BlueToothHelper and wrapped as the payload of a built
        // command; it is never written to the log.
        String data = BlueToothHelper.buildCommand("8a", BlueToothHelper.encodeString(password));
        BleConnectionManager.getInstance().sendData(connectedDevice, data);
    }

    /**
     * 修改设备密码命令返回
     */
    private void onModifyPasswordReply() {
        ViseLog.i("修改设备密码命令返回");
        // Second step of the chain; handler case 130 follows and starts the country code polling.
        String data = BlueToothHelper.buildCommand("82", "02");
        BleConnectionManager.getInstance().sendData(connectedDevice, data);
    }

    /**
     * Sends the country code repeatedly until the device replies with case 139 or six sends have
     * gone out.
     */
    private void startSendCountryCode() {
        ViseLog.e("操作命令返回，准备发送国家代码");
        // A fresh timer replaces the field each time, so onDestroy and case 139 cancel only the
        // latest one.
        intervalTimer = new CountdownTimer();
        countryCodeSendCount = 0;
        intervalTimer.start(1000, 5000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long l) {
                // The count is checked before sending. After six sends the count is 6, the timer
                // is cancelled, and that tick sends nothing. A 139 reply also cancels the timer.
                if (countryCodeSendCount > 5) {
                    intervalTimer.cancel();
                    return;
                }
                // Uses the saved login country if one is stored, or else the system locale's
                // country, and then appends the formatted suffix.
                String countryCode = new SpCache(context, "spname_country_info")
                        .get("spvalue_login_country", Locale.getDefault().getCountry());
                countryCode = VersionUtil.formatCountryCode(countryCode);
                final String timezone = VersionUtil.formatSuffix("00");
                countryCode += timezone;
                // The payload is a fixed "02" prefix, then the encoded length of the code string,
                // then the string itself.
                String data = BlueToothHelper.buildCommand("8b", "02" + BlueToothHelper.encodeLength(countryCode) + countryCode);
                BleConnectionManager.getInstance().sendData(connectedDevice, data);
                AppLogger.log("发送国家代码数据：" + data);
                countryCodeSendCount++;
            }
        });
    }

    /**
     * 发送国家代码通用命令返回
     */
    private void onCountryCodeReply() {
        ViseLog.i("发送国家代码通用命令返回");
        // A new query run starts here, so the empty-result retries count from zero.
        queryRetryCount = 0;
        String data = BlueToothHelper.buildCommand("87", "");
        BleConnectionManager.getInstance().sendData(connectedDevice, data);
    }

    /**
     * 获取WIFI名称命令返回
     */
    private void onWifiInfoReply(APInfo info) {
        ViseLog.i("获取wifi列表命令返回");
        addWifiInfo(info);
        ViseLog.e(info.getSsid());
    }

    /**
     * 获取WIFI列表查询结束命令返回
     */
    private void onWifiQueryEnd() {
        ViseLog.i("获取wifi列表查询结束命令返回");
        // The end message stops the loading animation and shows the refresh icon again, whether or
        // not any network came back.
        showLoading(false);
        subIcon.setVisibility(View.VISIBLE);
        if (wifiList.isEmpty()) {
            // Empty results are re-queried up to twice. The count goes 0 to 1, then 1 to 2, and
            // the third empty end shows the no-Wi-Fi dialog. Confirming that dialog closes the
            // screen.
            if (queryRetryCount < 2) {
                queryRetryCount++;
                String data = BlueToothHelper.buildCommand("87", "");
                BleConnectionManager.getInstance().sendData(connectedDevice, data);
            } else {
                dismissTipDialog();
                queryRetryCount++;
                tipDialog = new OkDialog(this, getString(R.string.deviceSettingNoWifiTips),
                        getString(R.string.commonOkBtnLabel));
                tipDialog.setCancelable(false);
                tipDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        finish();
                    }
                });
                tipDialog.show();
            }
        } else {
            // A non-empty result resets the count, so a later refresh gets two retries again.
            queryRetryCount = 0;
        }
    }

    /**
     * refreshView's drawable must be an AnimationDrawable, or the cast fails on either branch.
     */
    private void showLoading(boolean show) {
        if (show) {
            refreshView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) refreshView.getDrawable()).start();
        } else {
            // The drawable is taken before hiding the view so the same animation can be stopped.
            AnimationDrawable animationDrawable = (AnimationDrawable) refreshView.getDrawable();
            refreshView.setVisibility(View.GONE);
            animationDrawable.stop();
        }
    }

    /**
     * 进入WiFi密码页面，跳转时传递给Intent值WiFi信息对象APInfo
     */
    private void openPasswordPage(APInfo apInfo) {
        // Uses request code 1, which onActivityResult checks; the "offline_wifi_set" action and
        // the device model go with the chosen network.
        Intent intentPwd = new Intent(this, DsWifiPwdSetActivity.class);
        intentPwd.setAction("offline_wifi_set");
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent_key_result_apinfo", apInfo);
        bundle.putSerializable("device_model", deviceModel);
        intentPwd.putExtras(bundle);
        //执行跳转和返回数据
        startActivityForResult(intentPwd, 1);
    }

    /**
     * 添加wifi并按信号强度从高到低排序，再在主线程刷新列表
     */
    private void addWifiInfo(APInfo info) {
        // With no subscribeOn, the add and sort run on the calling thread, which is the
        // main-looper handler. Only the adapter refresh is moved to the main thread through
        // observeOn.
        addDisposable(Observable.just(info).flatMap(new Function<APInfo, ObservableSource<APInfo>>() {
            @Override
            public ObservableSource<APInfo> apply(APInfo apInfo) throws Exception {
                wifiList.add(apInfo);
                // Sorts by signal strength, strongest first. For example, networks arriving with
                // 40, 90 and 80 end up ordered 90, 80, 40, and equal strengths compare as 0.
                Collections.sort(wifiList, new Comparator<APInfo>() {
                    @Override
                    public int compare(APInfo first, APInfo second) {
                        if (first.getSignalStrength() < second.getSignalStrength()) {
                            return 1;
                        }
                        if (first.getSignalStrength() == second.getSignalStrength()) {
                            return 0;
                        }
                        return -1;
                    }
                });
                return Observable.just(apInfo);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<APInfo>() {
            @Override
            public void accept(APInfo apInfo) throws Exception {
                // The whole sorted list is copied into the adapter on each new network, so rows
                // reorder as results arrive.
                wifiAdapter.updateWifiList(wifiList);
            }
        }));
    }

    /**
     * wifi列表点击事件监听器定义，点击后进入密码页面
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
            // Position i indexes the activity's list, which matches the adapter rows only while
            // both hold the same sorted contents.
            APInfo apInfo = wifiList.get(i);
            openPasswordPage(apInfo);
        }
    };


    /**
     * Keeps its own copy of the networks. Each row shows the SSID, a lock icon, one of four signal
     * icons by strength, and a label on the row at recommendedIndex.
     */
    private class WifiListAdapter extends BaseAdapter {

        private ArrayList<APInfo> wifiList = new ArrayList<>();
        private LayoutInflater inflater;

        public WifiListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiList.get(position);
        }

        /**
         * Replaces the copy and then recomputes recommendedIndex; passing null or an empty list
         * leaves the adapter empty.
         */
        public synchronized void updateWifiList(ArrayList<APInfo> wifiList) {
            this.wifiList.clear();
            if (wifiList != null && !wifiList.isEmpty()) {
                this.wifiList.addAll(wifiList);
            }
            for (APInfo apinfo : this.wifiList) {
                // Because the list is sorted strongest first, this finds the strongest network at
                // 75 or below. For strengths 90, 80 and 40, index 2 gets the label. All rows above
                // 75 give -1 until a match breaks the loop.
                if (apinfo.getSignalStrength() >= 0 && apinfo.getSignalStrength() <= 75) {  //记录第一个信号强度在0到75之间的wifi位置，在该项显示不推荐标签
                    recommendedIndex = this.wifiList.indexOf(apinfo);
                    break;

                } else {
                    recommendedIndex = -1;
                }
            }

            // Called after recommendedIndex is set, so the redraw sees both the new rows and the
            // new label position.
            notifyDataSetChanged();
        }


        @Override
        public boolean isEnabled(int i) {
            // Rows are not clickable while the copy is empty.
            if (wifiList.size() == 0) {
                return false;
            } else {
                return super.isEnabled(i);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) { // 如果convertView为空 获取控件,反之则不需要进行控件的获取
                // Rows are inflated without a parent, and the holder is attached as the view tag
                // so recycled views skip the lookups.
                convertView = inflater.inflate(R.layout.item_wifi_list, null, false);
                holder = new ViewHolder();
                holder.ssidText = (TextView) convertView.findViewById(R.id.tvSSID);
                holder.authIcon = (ImageView) convertView.findViewById(R.id.iv_imgauth);
                holder.signalIcon = (ImageView) convertView.findViewById(R.id.tv_imgsignal);
                holder.notRecommendLabel = (LinearLayout) convertView.findViewById(R.id.ll_not_recommend_wifi_label);
                convertView.setTag(holder);
            } else { // 通过findViewById等获取控件这个过程是一个很消耗时间的操作，所以通过convertView.setTag()和convertView.getTag()将holder这个对象与convertView绑定
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder != null) {
                holder.ssidText.setText(wifiList.get(position).getSsid());
                // The lock icon shows for every auth type except 1.
                if (wifiList.get(position).getAuthType() != 1) {
                    holder.authIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.authIcon.setVisibility(View.GONE);
                }
                // Hidden first because recycled views may still show the label from another
                // position.
                holder.notRecommendLabel.setVisibility(View.GONE);
                if (position == recommendedIndex) {
                    holder.notRecommendLabel.setVisibility(View.VISIBLE);
                }
                //0-100
                int strength = wifiList.get(position).getSignalStrength();
                // Strength is bucketed into quarters: 0 to 25, 26 to 50, 51 to 75 and 76 to 100.
                // Values outside 0 to 100 match no branch and set no image.
                if (strength >= 0 && strength <= 25) {
                    holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_1);
                } else if (strength > 25 && strength <= 50) {
                    holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_2);
                } else if (strength > 50 && strength <= 75) {
                    holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_3);
                } else if (strength > 75 && strength <= 100) {
                    holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_4);
                }

            }
            return convertView;
        }

        private final class ViewHolder {
            public TextView ssidText;
            public ImageView authIcon;
            public ImageView signalIcon;
            public LinearLayout notRecommendLabel;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the password page, request code 1, is handled. The result
        // data is passed up only if it carries "intent_key_result_ok", but the screen closes
        // either way.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("intent_key_result_ok")) {
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: the dialog, the polling timer, the response manager, the static device
        // link, and then ViseBle's connection, before leaving the event bus.
        dismissTipDialog();
        if (intervalTimer != null) {
            intervalTimer.cancel();
        }
        BleResponseManager.getInstance().destroy();
        if (connectedDevice != null && BleConnectionManager.getInstance().isConnected(connectedDevice)) {
            // connectedDevice is static, so it is cleared here so that a later instance does not
            // think the link is still up.
            BleConnectionManager.getInstance().disconnect2(connectedDevice);
            connectedDevice = null;
        }
        ViseBle.getInstance().disconnect();
        BusManager.getBus().unregister(this);
        ViseLog.e("======OfflineWifiList onStopPlay====");
    }

    /**
     * Shown when connecting fails; it cannot be cancelled, and its button closes the screen.
     */
    private void showConnectFailDialog() {
        dismissTipDialog();
        tipDialog = new OkDialog(this, getString(R.string.commonBlueToothConnectFailTips),
                getString(R.string.commonOkBtnLabel));
        tipDialog.setCancelable(false);
        tipDialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int buttonIndex) {
                finish();
            }
        });
        tipDialog.show();
    }

    /**
     * Handles a disconnect according to how long ago the first connect attempt started.
     */
    private void handleDisconnect() {
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long duration = System.currentTimeMillis() - connectStartTime;
                ViseLog.i("时间差：" + duration);
                // connectStartTime is kept across reconnects, so the 14000 ms window runs from
                // the first attempt. A link that drops within 14 s of it is retried after
                // 2000 ms; a later drop ends with the not-found dialog.
                if (duration < 14000) {
                    ViseBle.getInstance().disconnect();
                    // connectDevice overwrites connectStartTime, so the first value is saved here
                    // and restored after the reconnect call.
                    final long firstStartTime = connectStartTime;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //断开后重连
                            connectDevice(deviceModel.getBtAddress());
                            // Restoring the time keeps the 14000 ms window measured from the first
                            // attempt, so retries cannot go on forever.
                            connectStartTime = firstStartTime;
                        }
                    }, 2000);
                } else {
                    // Any earlier dialog is dismissed before the not-found dialog replaces
                    // tipDialog, so only one is on screen.
                    dismissTipDialog();
                    tipDialog = new OkDialog(OfflineWifiListActivity.this, getString(R.string.addMasterNotFoundPromContent),
                            getString(R.string.addMasterNotFoundOkBtnLabel));
                    tipDialog.setCancelable(false);
                    tipDialog.setListener(new OkDialog.OkDialogListener() {
                        @Override
                        public void onButtonClick(int buttonIndex) {
                            finish();
                        }
                    });
                    tipDialog.show();
                }
            }

        });
    }


    /**
     * Safe to call with no dialog or a hidden one; only a showing dialog is dismissed.
     */
    private void dismissTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }


    /**
     * Turns the parsed reply codes into the next step of the setup chain; codes it does not handle
     * are ignored.
     */
    private class WifiMessageHandler extends BleHandler {

        /**
         * Held weakly so queued messages do not keep a finished activity in memory.
         */
        private WeakReference<OfflineWifiListActivity> activityRef;

        public WifiMessageHandler(OfflineWifiListActivity activity, Looper looper) {
            super(looper);
            this.activityRef = new WeakReference<OfflineWifiListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Case 138 leads to 130, then 139, then a series of 135, and finally 136, each
            // triggered by a device reply.
            switch (msg.what) {
                case 138: // 修改设备密码命令返回
                    activityRef.get().onModifyPasswordReply();
                    break;
                case 130: // 开始发送国家代码
                    activityRef.get().startSendCountryCode();
                    break;
                case 139: // 国家代码命令返回
                    // The polling timer is cancelled first, so no further country code is sent
                    // once the device has answered.
                    if (intervalTimer != null) {
                        intervalTimer.cancel();
                    }
                    activityRef.get().onCountryCodeReply();
                    break;
                case 135: // wifi名称返回
                    APInfo apInfo = (APInfo) msg.obj;
                    activityRef.get().onWifiInfoReply(apInfo);
                    break;
                case 136: // wifi列表查询结束
                    activityRef.get().onWifiQueryEnd();
                    break;
            }
        }


    }


}
