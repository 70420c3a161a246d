package com.briririo.smarthome.framework.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.briririo.smarthome.framework.ble.common.DataChecker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the Bluetooth service. It owns the GATT client, runs GATT operations one at a time from
 * a queue, tells BleScanner about scan results through broadcasts, and hands every GATT event to
 * a hook that subclasses override. Writes go through writeBytes, which BleWriter reaches as a
 * DataChecker.
 */
public abstract class BleService extends Service implements DataChecker {

    /** The Bluetooth stack in use; only Android's own is supported. */
    public enum BLESDK {
        ANDROID
    }

    private GattClient gattClient;
    private BleManager bleManager;
    private final LinkedList<BleRequest> requests = new LinkedList<>();
    private BleRequest currentRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        gattClient = new GattClient(this);
        bleManager = new BleManager(gattClient);
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    /** Sends bytes to the connected device; true when the write was queued. */
    public abstract boolean writeBytes(byte[] data);

    @Override
    public boolean check(byte[] bytes) {
        return writeBytes(bytes);
    }

    // ---------------------------------------------------------------- request queue

    public synchronized void addBleRequest(BleRequest request) {
        requests.add(request);
        processNextRequest();
    }

    public synchronized BleRequest getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Ends the current request when it is of this type, then starts the next one. The three
     * notification types count as one, since GattClient reports all their failures as
     * CHARACTERISTIC_NOTIFICATION.
     */
    public synchronized void requestProcessed(String address, BleRequest.RequestType type, boolean success) {
        if (currentRequest != null && (currentRequest.type == type
                || isNotification(currentRequest.type) && isNotification(type))) {
            currentRequest = null;
            processNextRequest();
        }
    }

    private static boolean isNotification(BleRequest.RequestType type) {
        return type == BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION
                || type == BleRequest.RequestType.CHARACTERISTIC_INDICATION
                || type == BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION;
    }

    private void processNextRequest() {
        while (currentRequest == null && !requests.isEmpty()) {
            currentRequest = requests.removeFirst();
            if (!startRequest(currentRequest)) {
                currentRequest = null;
            }
        }
    }

    /*
     * GattClient's method names do not tell what they do; each comment there does: disconnect
     * opens the GATT connection, isConnected starts service discovery, bind writes the
     * notification descriptor for the current request, connectGateway reads and unbind writes a
     * characteristic.
     */
    private boolean startRequest(BleRequest request) {
        switch (request.type) {
            case CONNECT_GATT:
                return gattClient.disconnect(request.address);
            case DISCOVER_SERVICE:
                return gattClient.isConnected(request.address);
            case CHARACTERISTIC_NOTIFICATION:
            case CHARACTERISTIC_INDICATION:
            case CHARACTERISTIC_STOP_NOTIFICATION:
                return gattClient.bind(request.address, request.characteristic);
            case READ_CHARACTERISTIC:
                return gattClient.connectGateway(request.address, request.characteristic);
            case WRITE_CHARACTERISTIC:
                request.characteristic.setValue2(request.data);
                return gattClient.unbind(request.address, request.characteristic);
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- GattClient callbacks

    public void bleNotSupported() {
        broadcast(new Intent("com.huali.sdk.ble.not_supported"));
    }

    public void bleNoBtAdapter() {
        broadcast(new Intent("com.huali.sdk.ble.no_bt_adapter"));
    }

    public void bleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int source) {
        Intent intent = new Intent("com.huali.sdk.ble.device_found");
        intent.putExtra("DEVICE", device);
        intent.putExtra("RSSI", rssi);
        intent.putExtra("SCAN_RECORD", scanRecord);
        intent.putExtra("SOURCE", source);
        broadcast(intent);
    }

    public void bleGattConnected(BluetoothDevice device) {
        requestProcessed(device.getAddress(), BleRequest.RequestType.CONNECT_GATT, true);
        onConnected(device);
    }

    /** Drops the current request if it was for this device, then reports the disconnect. */
    public void bleGattDisconnected(String address, int status) {
        synchronized (this) {
            if (currentRequest != null && address.equals(currentRequest.address)) {
                requestProcessed(address, currentRequest.type, false);
            }
        }
        onDisconnected(address, status);
    }

    public void bleServiceDiscovered(String address) {
        requestProcessed(address, BleRequest.RequestType.DISCOVER_SERVICE, true);
        onServicesDiscovered(address);
    }

    public void bleCharacteristicRead(String address, String uuid, int status, byte[] value) {
        requestProcessed(address, BleRequest.RequestType.READ_CHARACTERISTIC, true);
    }

    public void bleCharacteristicWrite(String address, String uuid, int status, byte[] value) {
        requestProcessed(address, BleRequest.RequestType.WRITE_CHARACTERISTIC, true);
    }

    /** A notification was turned on (enabled) or off. */
    public void bleCharacteristicNotification(String address, String uuid, boolean enabled, int status) {
        requestProcessed(address, BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION, true);
    }

    public void bleCharacteristicIndication(String address, String uuid, int status) {
        requestProcessed(address, BleRequest.RequestType.CHARACTERISTIC_INDICATION, true);
    }

    public void bleCharacteristicChanged(String address, String uuid, byte[] value) {
        onCharacteristicChanged(address, uuid, value);
    }

    public void bleReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        onReadRemoteRssi(gatt, rssi, status);
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- hooks for subclasses

    protected void onConnected(BluetoothDevice device) {
    }

    protected void onDisconnected(String address, int status) {
    }

    protected void onServicesDiscovered(String address) {
    }

    protected void onCharacteristicChanged(String address, String uuid, byte[] value) {
    }

    protected void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    /**
     * The operations the service offers, by what they do, over the GATT client. It is also the
     * BleDeviceManager that BleScanner starts and stops scans through.
     */
    public static class BleManager implements BleDeviceManager {

        private final GattClient client;

        BleManager(GattClient client) {
            this.client = client;
        }

        /** Queues a connection to the device. */
        public boolean connect(String address) {
            return client.isBonded(address);
        }

        public void disconnect(String address) {
            client.removeDevice(address);
        }

        public List<BleGattService> getServices(String address) {
            return client.getDevices(address);
        }

        public boolean enableNotification(String address, BleCharacteristic characteristic) {
            return client.connect(address, characteristic);
        }

        public boolean writeCharacteristic(String address, BleCharacteristic characteristic, byte[] value, String bssid) {
            return client.sendCommand(address, characteristic, value, bssid);
        }

        public void readRemoteRssi(String address) {
            client.setActiveDevice(address);
        }

        // BleDeviceManager, as GattClient names it

        @Override
        public void setActiveDevice(String uuid) {
            client.setActiveDevice(uuid);
        }

        @Override
        public ArrayList<BleGattService> getDevices(String category) {
            return client.getDevices(category);
        }

        @Override
        public void removeDevice(String uuid) {
            client.removeDevice(uuid);
        }

        @Override
        public boolean isConnected(String uuid) {
            return client.isConnected(uuid);
        }

        @Override
        public boolean connect(String uuid, BleCharacteristic characteristic) {
            return client.connect(uuid, characteristic);
        }

        @Override
        public void disconnectAll() {
            client.disconnectAll();
        }

        @Override
        public void release() {
            client.release();
        }

        @Override
        public boolean sendCommand(String uuid, BleCharacteristic ch, byte[] value, String hex) {
            return client.sendCommand(uuid, ch, value, hex);
        }

        @Override
        public boolean isBonded(String uuid) {
            return client.isBonded(uuid);
        }
    }
}
