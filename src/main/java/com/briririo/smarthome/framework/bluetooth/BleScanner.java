/*
 * Scans for BLE devices through ViseBle, passing on only those that meet an RSSI threshold and a
 * device-name pattern, then picks one device for the listener. During a scan, a 100 ms interval
 * timer walks the devices found so far and applies four rules based on signal strength, elapsed
 * ticks and device count. The first match stops the scan and is handed to the listener's
 * onDeviceFound. A finish or timeout from the library also stops the scan and is forwarded. The
 * scanning flag keeps a stopped scan from delivering more devices.
 */
package com.briririo.smarthome.framework.bluetooth;

import com.briririo.smarthome.framework.ble.BleDeviceRssi;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.vise.baseble.ViseBle;
import com.vise.baseble.callback.scan.IScanCallback;
import com.vise.baseble.callback.scan.RegularFilterScanCallback;
import com.vise.baseble.callback.scan.ScanCallback;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;
import com.vise.log.ViseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BleScanner {
    private final int minRssi = -90;// 设备筛选信号强度
    private CountdownTimer timer;
    private IScanCallback scanListener;// 设备扫描监听
    private List<BleDeviceRssi> devices = Collections.synchronizedList(new ArrayList<BleDeviceRssi>());

    private boolean scanning;// 是否扫描中
    /**
     * Reset to zero at each scan start, so 10 ticks at the 100 ms interval is about one second.
     */
    private int scanCount = 0;// 扫描次数 每100毫秒加一

    /**
     * Filled only by the filtered callback and read by the timer on every tick.
     */
    private BluetoothLeDeviceStore deviceStore = new BluetoothLeDeviceStore();// 设备库，每次扫描前清空
    /**
     * The filter sits in front of the inner callback, so only devices that pass the RSSI and name
     * settings on the last line of this initializer reach onDeviceFound.
     */
    private ScanCallback scanCallback = new RegularFilterScanCallback(new IScanCallback() {
        @Override
        public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
            ViseLog.i("Founded Scan Device:" + bluetoothLeDevice);

            deviceStore.addDevice(bluetoothLeDevice);
        }

        @Override
        public void onScanFinish(BluetoothLeDeviceStore bluetoothLeDeviceStore) {
            ViseLog.i("scan finish " + bluetoothLeDeviceStore);
            // Stops the scan and timer before forwarding, so the listener is called with scanning
            // already stopped.
            stopScan2();

            if (scanListener != null) {
                scanListener.onScanFinish(bluetoothLeDeviceStore);
            }
        }

        @Override
        public void onScanTimeout() {
            ViseLog.i("scan timeout");
            stopScan2();

            if (scanListener != null) {
                scanListener.onScanTimeout();
            }
        }
    }).setDeviceRssi(minRssi).setRegularDeviceName(".*Briririo.*");// 信号值最小阀值；正则匹配设备名

    public BleScanner(IScanCallback scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * 开始搜索设备
     */
    public synchronized void startScan2() {
        // A call made during a scan is ignored rather than restarting it.
        if (scanning) {
            ViseLog.i("device scanning");
            return;
        }

        // Cleared first so the timer only judges devices from this scan.
        deviceStore.clear();
        ViseBle.getInstance().startScan(scanCallback);

        startTimer(); // 开始计时
    }

    /**
     * 停止搜索设备
     */
    public synchronized void stopScan2() {
        scanning = false;
        stopTimer();
        ViseBle.getInstance().stopScan(scanCallback);
    }

    // 连接策略：每100毫秒检查一次扫描到的设备
    private void startTimer() {
        // Cancels any earlier timer; because stopTimer clears scanning, the flag has to be set to
        // true after this call.
        stopTimer();
        scanning = true;
        scanCount = 0;
        timer = new CountdownTimer();
        timer.startInterval(100L, new CountdownTimer.TickListener() {

            @Override
            public void onTick(long timeLeft) {
                scanCount++;

                // Devices are checked in list order, and the first one matching any rule wins: at
                // tick 15, a first device at -60 matches rule 3 before a later device at -40 is
                // even checked.
                for (BluetoothLeDevice device : deviceStore.getDeviceList()) {
                    // 1.信号值超过-43时直接连接
                    if (device.getRunningAverageRssi() > -43.0) {
                        ViseLog.i("Connected in 3 seconds");
                        connectDevice(device);
                        break;
                    }

                    // 2.扫描超过1秒，且设备列表中只有1个设备时直接连接
                    if (scanCount > 10 && deviceStore.getDeviceList().size() == 1) {
                        connectDevice(device);
                        break;
                    }
                    // 3.扫描不足2秒时，如果检测到信号值超过-65分贝，则直接连接
                    if (scanCount < 20
                            && device.getRunningAverageRssi() > -65.0) {
                        connectDevice(device);
                        break;
                    }
                    // 4.扫描超过3秒，则直接连接
                    if (scanCount > 30) {
                        connectDevice(device);
                        break;
                    }

                }
            }
        });
    }

    private void stopTimer() {
        scanning = false;

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 停止扫描，然后回调扫描到的设备
     */
    private void connectDevice(BluetoothLeDevice bluetoothLeDevice) {
        // Ignores devices once the scan has stopped, so later ticks of a finished scan deliver
        // nothing.
        if (!scanning) return;
        ViseLog.i("Ready to connect " + bluetoothLeDevice);

        stopScan2();
        // 此处直接返回扫描的设备
        if (scanListener != null) {
            // Hands the chosen device to the listener; no connection is made here.
            scanListener.onDeviceFound(bluetoothLeDevice);
        }

    }

}
