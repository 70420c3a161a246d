/*
 * Drives BleScanner.startScan2 against Robolectric's shadow LE scanner. The scanning helper grants
 * permissions, enables the adapter, initialises ViseBle and starts a scan whose callback appends
 * every handed-on address, or "finished" or "timeout", to a list. Tests push ScanResults straight
 * into the registered ScanCallback and run the main looper where the scanner's timer posts its
 * checks. They assert when a device is handed on, depending on its signal, and that the scan stops
 * once one is.
 */
package com.briririo.smarthome.framework.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.vise.baseble.ViseBle;
import com.vise.baseble.callback.scan.IScanCallback;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

/** Scans run on Robolectric's Bluetooth LE scanner through the BaseBle replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleScannerTest {

    @Test
    public void aWeakDeviceWaitsWhileAStrongOneIsHandedOnAtTheNextCheckAndEndsTheScan() throws Exception {
        final List<String> handedOn = new ArrayList<>();
        ShadowBluetoothLeScanner le = scanning(handedOn);
        // The scan registered one ScanCallback with the shadow scanner, and results fed into it
        // reach BleScanner as if the radio had reported them.
        ScanCallback scan = le.getScanCallbacks().iterator().next();

        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:01", "Briririo-weak", -70));
        // 250 ms spans two timer periods, yet a lone device at -70 has not been handed on by then.
        runChecks(250);
        assertEquals("[]", handedOn.toString());

        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:02", "Briririo-near", -40));
        // Checks up to 20 times at 100 ms, about two seconds, and stops as soon as anything is
        // handed on.
        for (int i = 0; i < 20 && handedOn.isEmpty(); i++) runChecks(100);
        // Only the stronger device at -40 is handed on, not the weaker one found first, and no
        // finished or timeout entry appears.
        assertEquals("[00:00:00:00:00:02]", handedOn.toString());
        // An empty callback set shows that the scan was stopped after the hand-on.
        assertTrue(le.getScanCallbacks().isEmpty());
    }

    @Test
    public void aLoneDeviceOfModerateSignalIsHandedOnAfterOneSecond() throws Exception {
        final List<String> handedOn = new ArrayList<>();
        ScanCallback scan = scanning(handedOn).getScanCallbacks().iterator().next();

        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:03", "Briririo-hall", -70));
        // The same -70 signal that was still waiting after 250 ms in the other test is handed on
        // here within the two-second window when no other device is seen.
        for (int i = 0; i < 20 && handedOn.isEmpty(); i++) runChecks(100);
        assertEquals("[00:00:00:00:00:03]", handedOn.toString());
    }

    /** A scan started through BleScanner; what it hands on is added to the list. */
    private static ShadowBluetoothLeScanner scanning(final List<String> handedOn) {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions and an enabled adapter are in place before ViseBle is initialised and
        // the scan is started.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ViseBle.getInstance().init(app);
        new BleScanner(new IScanCallback() {
            @Override
            public void onDeviceFound(BluetoothLeDevice device) {
                handedOn.add(device.getAddress());
            }

            @Override
            public void onScanFinish(BluetoothLeDeviceStore store) {
                handedOn.add("finished");
            }

            @Override
            public void onScanTimeout() {
                handedOn.add("timeout");
            }
        }).startScan2();
        // The shadow of the adapter's LE scanner exposes the ScanCallback that the scan
        // registered.
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private static ScanResult result(String address, String name, int rssi) {
        // The result carries no scan record and a timestamp of 0; BleScanner is judged only on
        // address, name and rssi.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, rssi, 0);
    }

    /** Runs the checks the 100 ms timer posted meanwhile. */
    private static void runChecks(long millis) throws InterruptedException {
        Thread.sleep(millis);
        // The sleep comes first, so timer ticks that fall due during it are queued on the main
        // looper when idle runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
