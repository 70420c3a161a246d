/*
 * Lets the user pick a nearby Wi-Fi network and hands its SSID back through the event bus.
 * initData asks for fine location permission; on Android O and later it also needs the GPS
 * provider on, sending the user to location settings if not. startWifiScan then turns Wi-Fi on or
 * starts a scan. The broadcast receiver merges each batch of scan results into the list the
 * adapter shows. Tapping a row posts an SsidEvent and closes the screen.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class SelectWifiActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private ListView wifiListView;
    private WifiListAdapter adapter;

    /**
     * Shared with the adapter, which is built on this same list, so rows the receiver appends
     * appear after notifyDataSetChanged; item click positions index into it.
     */
    private List<ScanResult> scanResults=new ArrayList<>();
    WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_qrcodedevice_wifi);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        titleView.setText("Wifi");
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // Set here but used in initData, so initToolbar must run before initData.
        wifiListView=(ListView)findView(R.id.lv_wifi_ssid);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        wifiManager= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The adapter gets the scanResults list itself, so the receiver changes what it displays
        // by adding to that list.
        adapter=new WifiListAdapter(scanResults,getLayoutInflater(),this);
        wifiListView.setAdapter(adapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SsidEvent ssidEvent=new SsidEvent();
                // position maps straight to scanResults because the adapter's rows come from that
                // list.
                ssidEvent.setSsid(scanResults.get(position).SSID);
                BusManager.getBus().post(ssidEvent);
                finish();
            }
        });

        // Registered before the permission request, so the results of any scan started later reach
        // the receiver; onDestroy unregisters it.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(scanReceiver, intentFilter);

        // A refusal, or a refusal with no further asking, closes the screen without scanning.
        PermissionManager.instance().with(this).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {

                // On Android O and later a scan also needs the GPS location provider enabled;
                // older versions scan once permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (isGpsEnabled()) {
                        startWifiScan();
                    } else {
                        showLocationPermissionDialog();
                    }
                } else {
                    startWifiScan();
                }
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                finish();
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                finish();
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);

    }

    /**
     * Checks only the GPS provider, so network-only location counts as off.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showLocationPermissionDialog() {
        OkCancelDialog okCancelDialog = new OkCancelDialog(this, getResources().getString(R.string.NSPhoneGPSDescription), getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
        okCancelDialog.setCancelable(false);
        // onConfirm closes the screen, while onCancel opens location settings; the dialog cannot
        // be dismissed without choosing.
        okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {
                startSettingsActivity(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
        });
        okCancelDialog.show();
    }

    private void startSettingsActivity(String activityName) {
        Intent intent = new Intent();
        intent.setAction(activityName);
        // Request code 1 is the one onActivityResult checks to test GPS again.
        startActivityForResult(intent, 1);
    }

    /**
     * With Wi-Fi off, the scan is not started here; the receiver starts it once WIFI_STATE_ENABLED
     * arrives.
     */
    private void startWifiScan(){
        if (!wifiManager.isWifiEnabled()){
            OkCancelDialog okCancelDialog=new OkCancelDialog(this,"Open Wifi?","Cancel","Open");
            okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    finish();
                }

                @Override
                public void onCancel() {
                    // Asks the system to turn Wi-Fi on and logs whether the call was accepted; the
                    // loading indicator stays until scan results arrive.
                    ViseLog.e("开启wifi："+wifiManager.setWifiEnabled(true));
                    showLoading();
                }
            });
            okCancelDialog.show();
        }else {
            showLoading();
            // Logs whether the scan request was accepted; the loading indicator is dismissed only
            // when SCAN_RESULTS_AVAILABLE_ACTION is received.
            ViseLog.e("启动搜索："+wifiManager.startScan());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from location settings: scan if GPS is now on, otherwise close the screen.
        if (requestCode==1){
            if (isGpsEnabled()){
                startWifiScan();
            }else{
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scanReceiver);
    }

    @Override
    protected void onViewClick(View v) {
    }

    /**
     * Handles two broadcasts. When Wi-Fi turns on it schedules a scan. When results arrive it adds
     * the new networks to the list.
     */
    private BroadcastReceiver scanReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
                // Defaults to 0 when the extra is missing, which is not WIFI_STATE_ENABLED, so no
                // scan is scheduled.
                int wifiState=intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
                if (wifiState==WifiManager.WIFI_STATE_ENABLED){
                    // Waits 2000 ms after Wi-Fi reports enabled before calling startScan.
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViseLog.e("启动搜索："+wifiManager.startScan());
                        }
                    },2000);
                }
            }
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())){
                ViseLog.e("返回");
                // Every results broadcast hides the loading indicator, even one with no new
                // entries.
                dismissLoading();
                List<ScanResult> scanResultList=wifiManager.getScanResults();
                for (int i=0;i<scanResultList.size();i++){
                    ScanResult scanResult=scanResultList.get(i);
                    // Skips hidden networks with an empty SSID. Entries are compared by BSSID, not
                    // SSID, so one SSID seen from two access points gives two rows.
                    if (!"".equals(scanResult.SSID)&&scanResult.SSID!=null){
                        // only add access points whose BSSID is not listed yet
                        boolean append=true;
                        // For example, if a batch holds X (BSSID b1) and Y (BSSID b1), X is added
                        // first, then Y matches b1 and is skipped. A later broadcast repeating X
                        // adds nothing.
                        for (ScanResult scanResult2:scanResults){
                            if (scanResult2.BSSID.equals(scanResult.BSSID)){
                                append=false;
                            }
                        }
                        if (append){
                            scanResults.add(scanResult);
                            // Runs once for each newly appended entry; entries already listed keep
                            // the record from the scan that first found them.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };
}
