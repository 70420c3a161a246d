/*
 * Concrete BLE service driven by start intents, whose 'com.huali.action.servivce' extra selects
 * one of these actions: connect (a targeted scan, then connect), disconnect with release, write,
 * scan, stop scan, read RSSI or stop. Results go out as broadcasts through the base-class helpers.
 * One BleScanner is created lazily and reused across scans, and a new scan is refused while one is
 * running. onDestroy disconnects, releases the response manager and destroys the scanner.
 */
package com.briririo.smarthome.framework.ble.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.briririo.smarthome.framework.ble.BleScanner;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;

public class BleSdkService extends AbsBleSdkService {

    private String targetName;

    /**
     * LocalBinder declares no members, so binding exposes no methods; clients drive the service
     * through start intents.
     */
    protected final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {

    }

    private BleScanner scanner;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ViseLog.i("======onCreate()========");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which Android delivers when restarting a sticky service, gets the default
        // handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getStringExtra("com.huali.action.servivce");

        if ("com.huali.action.connect".equals(action)) {
            //连接设备
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            // If there is no adapter or enable() returns false, the service sends event 4097 and
            // returns START_STICKY, while every other path returns START_NOT_STICKY.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.enable()) {
                ViseLog.i("Did not find the Bluetooth module");
                broadcastSdkEvent(4097,"Did not find the Bluetooth module");
                return START_STICKY;
            }



            String devAddress = intent.getStringExtra("com.huali.value.data1");
            // Stored so scanDevice can hand the name to the scanner.
            targetName = intent.getStringExtra("com.huali.value.data2");
            scanDevice(devAddress);
        } else if ("com.huali.action.diconnect".equals(action)) {
            //断开连接
            disconnect();
            //释放连接器
            releaseBleManager();

        } else if ("com.huali.action.write".equals(action)) {
            //发送数据
            String data = intent.getStringExtra("com.huali.value.data1");
            writeData(data);

        }
        else if ("com.huali.action.scan".equals(action)) {
            scanDevices();
        }
        else if("com.huali.action.destroy".equals(action)) {
            stopSelf();
        }
        else if("com.huali.action.get.remote.rssi".equals(action)) {

            String address = intent.getStringExtra("com.huali.value.data1");
            getRemoteRssi(address);
        }
        else if("com.huali.action.stop.scan".equals(action)) {
            stopScan();
        }
        // A missing or unrecognized action does nothing.
        return START_NOT_STICKY;
    }


    //扫描周围设备
    public void scanDevices() {
        // The first call creates the scanner with no target. Later calls reuse it and only log if
        // it is still scanning.
        if (scanner == null) {
            scanner = new BleScanner(this,null,getBleManager());
        }
        else if (scanner.isScanning()) {
            ViseLog.i("device scanning");
            return;
        }


        // General scans use type 18 with no target address; scanDevice uses type 17 with a target.
        scanner.setScanType(18);
        scanner.setTargetAddress((String)null);



        scanner.startScan(new BleScanner.BleScanListener() {
            @Override
            public void onScanResult(int code, String msg, BluetoothDevice device,int rssi) {

                // Code 1 broadcasts each found device with its rssi; -1, -2 and 2 map to not
                // found, not supported and finished. Any other code is ignored.
                switch (code) {

                    case 1:
                        broadcastParcelableWithRssi("com.huali.ACTION_GATT.FOUNDED",device,null,rssi);
                        break;
                    case -1:
                        broadcastAction("com.huali.ACTION_GATT.NOT.FOUND");
                        break;
                    case -2:
                        broadcastAction("com.huali.ACTION_GATT.NOT.SUPPORT");
                        break;
                    case 2:
                        broadcastAction("com.huali.ACTION_GATT.FINISHED");
                        break;

                }
            }
        });
    }
    //扫描寻找设备
    public void scanDevice(String address) {
        if (scanner == null) {
            // A scanner first created by scanDevices is reused here, and the target is set below.
            scanner = new BleScanner(this,address,getBleManager());
        }
        else if (scanner.isScanning()) {
            ViseLog.i("device scanning : " + address);
            return;
        }

        scanner.setTargetAddress(address);
        scanner.setScanType(17);
        scanner.setTargetName(targetName);
        ViseLog.i("start search : [" + address + "]");
        scanner.startScan(new BleScanner.BleScanListener() {
            @Override
            public void onScanResult(int code, String msg, BluetoothDevice device,int rssi) {

                // Code 0 records the device and starts the connection; onConnected in the base
                // class later broadcasts it. Code 1 still reports devices seen during the targeted
                // scan.
                if (code == 0) {
                    deviceAddress = device.getAddress();
                    deviceName = device.getName();
                    getBleManager().connect(device.getAddress());
                }
                else if(code == -1) {
                    // Clearing the address on failure makes a later disconnect report 4101 instead
                    // of disconnecting.
                    deviceAddress = null;
                    broadcastAction("com.huali.ACTION_GATT.NOT.FOUND");
                }
                else if(code == -2) {
                    deviceAddress = null;
                    broadcastAction("com.huali.ACTION_GATT.NOT.SUPPORT");
                }
                else if(code == 1) {
                    broadcastParcelableWithRssi("com.huali.ACTION_GATT.FOUNDED",device,null,rssi);
                }
            }
        });
    }




    public void disconnect() {
        // With no recorded address, event 4101 is sent and the manager is not called.
        if(StringUtil.isEmpty(deviceAddress)) {
            broadcastSdkEvent(4101,"no device connect");
            return;
        }

        getBleManager().disconnect(deviceAddress);
    }

    public void releaseBleManager() {
        // Tears down the shared BleResponseManager, both on an explicit disconnect and on destroy.
        BleResponseManager.getInstance().destroy();
    }



    public void getRemoteRssi(String address) {

        // Only the passed address is checked, not deviceAddress; an empty one gets the same 4101
        // event as having no connection.
        if(StringUtil.isEmpty(address)) {
            broadcastSdkEvent(4101,"no device connect");
            return;
        }
        getBleManager().readRemoteRssi(address);

    }



    public void stopScan() {
        if(scanner != null && scanner.isScanning()) {
            scanner.stopScan();
        }
    }
    @Override
    public void onDestroy() {
        // The base onDestroy runs first, so the handler is already unregistered; the disconnect
        // and its possible 4101 event follow.
        super.onDestroy();


        disconnect();
        releaseBleManager();

        // Destroyed and nulled so that no scan callbacks outlive the service.
        if(scanner != null) {
            scanner.destroy();
            scanner = null;
        }
        ViseLog.i("onStopPlay");


    }
}
