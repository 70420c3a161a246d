package com.briririo.smarthome.business.adddevice.addmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.briririo.smarthome.framework.ble.HexUtil2;
import com.briririo.smarthome.framework.ble.common.BleUuids;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.baseble.utils.HexUtil;
import com.vise.xsnow.cache.MemoryCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Locale;

/**
 * A gateway camera set up over Bluetooth LE on Robolectric's shadows: found by the scan,
 * connected, and led through the first step of the setup exchange, each reply answered by the
 * camera's side of the link here.
 */
@RunWith(RobolectricTestRunner.class)
public class SetUpCameraActivityTest {

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private String lastWrite;
    private ActivityController<SetUpCameraActivity> setUp;

    @After
    public void tearDown() {
        setUp.pause().stop().destroy();   // its presenter leaves the event bus
        BleResponseManager.getInstance().destroy();
    }

    @Test
    public void foundCameraIsPreparedUntilItIsAskedForItsNetworks() throws Exception {
        MemoryCache.getInstance().put("mcache_userinfo", new UserInfoResult());   // signed in
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        setUp = Robolectric.buildActivity(SetUpCameraActivity.class).setup();
        run(1100);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice camera = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(camera).setName("Briririo-Cam");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(camera, null, -40, 0));
        for (int i = 0; i < 100 && shadowOf(camera).getBluetoothGatts().isEmpty(); i++) run(20);
        gatt = shadowOf(camera).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(BleUuids.GattUuids.uartService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.GattUuids.uartRx,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BleUuids.GattUuids.uartTx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleUuids.GattUuids.clientConfig, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(camera.getAddress());

        assertEquals(BlueToothHelper.buildCommand("8b", "01"), awaitWrite("8b"));
        reply("0b", "00");                     // the camera takes the start
        reply("0c", "0100");                   // the camera needs no reset
        assertEquals(BlueToothHelper.buildCommand("8c", "00"), awaitWrite("8c"));
        String country = BlueToothHelper.encodeString(Locale.getDefault().getCountry()) + "00";
        assertEquals(BlueToothHelper.buildCommand("8b", "02" + BlueToothHelper.getDataLength(country) + country), awaitWrite("8b"));
        reply("0b", "00");
        assertEquals(BlueToothHelper.buildCommand("82", "01"), awaitWrite("82"));
        reply("02", "00");
        assertTrue(awaitWrite("8a").startsWith("a58a12"));   // a new 16-character password, sent in parts
        reply("0a", "00");
        assertEquals(BlueToothHelper.buildCommand("87", ""), awaitWrite("87"));
        assertEquals(GatewayStep2Frag.class, setUp.get().getSupportFragmentManager().findFragmentById(
                R.id.fl_setup_container).getClass());
    }

    /** The camera's notification with a reply frame. */
    private void reply(String cmd, String data) throws InterruptedException {
        notify.setValue(HexUtil2.fromHexString(BlueToothHelper.buildCommand(cmd, data)));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        run(20);
    }

    /** The next frame of the given command the app writes to the camera, within 5 s. */
    private String awaitWrite(String cmd) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            String frame = written == null ? "" : HexUtil.encodeHexStr(written);
            if (frame.startsWith("a5" + cmd) && !frame.equals(lastWrite)) {
                lastWrite = frame;
                return frame;
            }
            run(20);
        }
        return null;
    }

    private static void run(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
