/*
 * Plays a Bluetooth LE camera for Robolectric tests. bluetoothOn grants permissions, enables the
 * LE feature and turns the adapter on. The constructor hands a scan result to the app's running
 * scan and waits for the app to open a GATT link. It then gives that link a UART service and
 * reports the connection. reply pushes a frame through the notify characteristic, awaitWrite polls
 * the app's latest written bytes, and run advances real time and the main looper's clock together.
 * The calls must follow this order: bluetoothOn, then the app starting its scan, then the
 * constructor.
 */
package cloudstub;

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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.framework.ble.HexUtil2;
import com.briririo.smarthome.framework.ble.common.BleUuids;
import com.vise.baseble.utils.HexUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;

/** Test helper: a camera's side of the Bluetooth LE link, played on Robolectric's shadows. */
public final class BleCamera {

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic notify;
    /**
     * Hex of the frame that awaitWrite last returned, so the same still-latest write is not
     * returned twice.
     */
    private String lastWrite;

    /** Bluetooth LE on, with the permissions the app asks for granted; the phone's adapter. */
    public static BluetoothAdapter bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The camera found by the app's running scan under its name, connected once the app opens the link. */
    public BleCamera(BluetoothAdapter adapter, String address, String name) throws InterruptedException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Takes the first registered scan callback, so the app's scan must already be running, or
        // iterator().next() throws.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        // Polls up to 100 times, 20 ms each, for about 2 s in all, until the app has opened a GATT
        // link to the device.
        for (int i = 0; i < 100 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) run(20);
        // get(0) throws if the app never connected within that time.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(BleUuids.GattUuids.uartService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.GattUuids.uartRx,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BleUuids.GattUuids.uartTx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client-config descriptor on the notify characteristic lets the app enable
        // notifications on it.
        notify.addDescriptor(new BluetoothGattDescriptor(BleUuids.GattUuids.clientConfig, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // The connection is reported only after the service is discoverable and notifications are
        // allowed.
        shadowOf(gatt).notifyConnection(address);
    }

    /** The camera's notification with a reply frame. */
    public void reply(String cmd, String data) throws InterruptedException {
        notify.setValue(HexUtil2.fromHexString(BlueToothHelper.buildCommand(cmd, data)));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        run(40);
    }

    /** The next frame of the given command the app writes to the camera, within 5 s. */
    public String awaitWrite(String cmd) throws InterruptedException {
        // 250 polls of 20 ms give the 5 s limit; a frame matches when its hex starts with "a5"
        // followed by the command.
        for (int i = 0; i < 250; i++) {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            String frame = written == null ? "" : HexUtil.encodeHexStr(written);
            // Only the latest write is visible, so two identical frames written in a row are seen
            // once.
            if (frame.startsWith("a5" + cmd) && !frame.equals(lastWrite)) {
                lastWrite = frame;
                return frame;
            }
            run(20);
        }
        // Null means no new matching frame arrived in time.
        return null;
    }

    /** Sleeps, then runs the main looper with its clock moved on as far. */
    public static void run(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
