/*
 * Wraps the Android Bluetooth adapter and one BluetoothGatt handle per device address, kept in
 * gattMap, and implements the BleDeviceManager and BleGateway calls on top of them. Some calls act
 * on a handle directly while others only enqueue a BleRequest with BleService for later handling.
 * Every GATT result arrives in gattCallback, which passes it on to BleService, several times
 * matched against BleService.getCurrentRequest. Most per-address operations return false or null
 * when no handle for that address is in gattMap, so disconnect must have created one first.
 */
package com.briririo.smarthome.framework.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import com.briririo.smarthome.framework.ble.common.BleUuids;
import com.vise.log.ViseLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class GattClient implements BleDeviceManager, BleGateway {
    /**
     * Obtained once in the constructor; null when the platform reports no adapter.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address-to-handle map; entries are added by disconnect and removed on failure or
     * disconnection.
     */
    private Map<String,BluetoothGatt> gattMap;
    private BleService bleService;
    /**
     * Without the BLE feature it reports to BleService and returns early, so neither the adapter
     * nor the map is created; a missing adapter is reported but construction continues.
     */
    public GattClient(BleService service){
        this.bleService=service;
        if (!bleService.getPackageManager().hasSystemFeature(PackageManager
                .FEATURE_BLUETOOTH_LE)) {
            bleService.bleNotSupported();
            return;
        }

        bluetoothAdapter=((BluetoothManager) bleService.getSystemService(
                Context.BLUETOOTH_SERVICE)).getAdapter();

        if (bluetoothAdapter == null) {
            bleService.bleNoBtAdapter();
        }
        gattMap=new HashMap<>();

    }

    /**
     * Starts a legacy LE scan whose results are passed to BleService.bleDeviceFound; BleScanner
     * calls this after marking itself as scanning.
     */
    @Override
    public void release(){
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    /**
     * Stops the LE scan; Android needs the same callback instance that started it, which is why
     * leScanCallback is a single field.
     */
    @Override
    public void disconnectAll(){
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Opens a direct GATT connection (autoConnect false) reporting to gattCallback, storing the
     * returned handle under the address and replacing any earlier one; a null handle removes the
     * entry and returns false. Progress arrives later in onConnectionStateChange, and
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    @Override
    public boolean disconnect(String address){
        BluetoothGatt bluetoothGatt=bluetoothAdapter.getRemoteDevice(address).connectGatt(
                bleService,false,gattCallback);
        if(bluetoothGatt==null) {
            gattMap.remove(address);
            return false;
        }else {
            gattMap.put(address,bluetoothGatt);
        }
        return true;
    }

    /**
     * Drops the handle from the map and calls disconnect on it; closing is done in gattCallback
     * when the disconnection is reported.
     */
    @Override
    public void removeDevice(String address){
        if(gattMap.containsKey(address)){
            BluetoothGatt device=gattMap.remove(address);
            if(device!=null){
                ViseLog.i("disconnect call : "+address);
                device.disconnect();
            }

        }

    }

    /**
     * Returns null when no handle exists and an empty list before services are discovered; each
     * call wraps the services anew.
     */
    @Override
    public ArrayList<BleGattService> getDevices(String address){
        BluetoothGatt bluetoothGatt=gattMap.get(address);
        if(bluetoothGatt==null){
            return null;
        }
        ArrayList<BleGattService> gattServices=new ArrayList<>();
        List<BluetoothGattService> bluetoothGattServices=bluetoothGatt.getServices();
        for(BluetoothGattService service:bluetoothGattServices){
            gattServices.add(new BleGattService(service));
        }
        return gattServices;
    }

    /**
     * Starts an asynchronous read; the value arrives in onCharacteristicRead, and the return value
     * only says whether the read was started.
     */
    @Override
    public boolean connectGateway(String address,BleCharacteristic characteristic){
        BluetoothGatt bluetoothGatt=gattMap.get(address);
        if(bluetoothGatt==null){
            return false;
        }
        return bluetoothGatt.readCharacteristic(characteristic.getGattCharacteristic());
    }

    /**
     * Starts service discovery, whose result comes through onServicesDiscovered; when the stack
     * refuses to start it, the handle is removed and disconnected.
     */
    @Override
    public boolean isConnected(String address){
        BluetoothGatt bluetoothGatt=gattMap.get(address);
        if(bluetoothGatt==null){
            return false;
        }
        boolean result=bluetoothGatt.discoverServices();
        if(!result){
            removeDevice(address);
        }
        return result;
    }

    /**
     * Only queues a CHARACTERISTIC_NOTIFICATION request, so true means queued, not enabled; the
     * address is taken from the handle's device.
     */
    @Override
    public boolean connect(String address,BleCharacteristic characteristic) {
        BluetoothGatt bluetoothGatt=gattMap.get(address);
        if(bluetoothGatt==null||characteristic==null){
            return false;
        }
        bleService.addBleRequest(new BleRequest(BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION,bluetoothGatt
                .getDevice().getAddress(),characteristic));
        return true;
    }

    /**
     * Reads the current request before the null checks, so BleService must have one. Delivery is
     * switched locally first, then the client configuration descriptor is written so the
     * peripheral sends updates: CHARACTERISTIC_NOTIFICATION writes ENABLE_NOTIFICATION_VALUE,
     * CHARACTERISTIC_INDICATION writes ENABLE_INDICATION_VALUE and any other type, such as
     * CHARACTERISTIC_STOP_NOTIFICATION, writes DISABLE_NOTIFICATION_VALUE. Completion arrives in
     * onDescriptorWrite.
     */
    @Override
    public boolean bind(String address,BleCharacteristic characteristic){
        BleRequest request = bleService.getCurrentRequest();
        BluetoothGatt gatt=gattMap.get(address);

        if(gatt==null||characteristic==null) {
            return false;
        }
        boolean enable=request.type != BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION;
        BluetoothGattCharacteristic bluetoothGattCharacteristic=characteristic
                .getGattCharacteristic();
        if (!gatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable)) {
            return false;
        }

        BluetoothGattDescriptor clientConfig = bluetoothGattCharacteristic.getDescriptor
                (BleUuids.GattUuids.clientConfig);
        if(clientConfig==null) {
            ViseLog.e("=====getDescriptor null =====");
            return false;
        }

        if (!clientConfig.setValue(request.type == BleRequest.RequestType
                .CHARACTERISTIC_NOTIFICATION ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : request.type ==
                BleRequest.RequestType.CHARACTERISTIC_INDICATION ?
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * Queues a WRITE_CHARACTERISTIC request carrying the command bytes and bssid; the bytes are
     * not placed on the characteristic here.
     */
    @Override
    public boolean sendCommand(String address,BleCharacteristic characteristic,byte[] command,String bssid){
        BluetoothGatt bluetoothGatt=gattMap.get(address);
        if(bluetoothGatt==null||characteristic==null){
            return false;
        }
        bleService.addBleRequest(new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC,bluetoothGatt
                .getDevice().getAddress(),characteristic,command,bssid));
        return true;
    }

    /**
     * Writes whatever value the characteristic currently holds, for example one staged with
     * setValue2; the outcome arrives in onCharacteristicWrite.
     */
    @Override
    public boolean unbind(String address,BleCharacteristic characteristic){
        BluetoothGatt bluetoothGatt=gattMap.get(address);
        if(bluetoothGatt==null) {
            ViseLog.e("writeCharacteristic false, gatt is null");
            return false;
        }
        ViseLog.i("==writeCharacteristic==");
        return bluetoothGatt.writeCharacteristic(characteristic.getGattCharacteristic());
    }

    /**
     * Returns false only when a handle exists and has no discovered services; with no handle, or
     * with services present, it queues a CONNECT_GATT request and returns true.
     */
    @Override
    public boolean isBonded(String address){
        BluetoothGatt bluetoothGatt=gattMap.get(address);
        if(bluetoothGatt!=null&&bluetoothGatt.getServices().size()==0) {
            return false;
        }
        bleService.addBleRequest(new BleRequest(BleRequest.RequestType.CONNECT_GATT, address));
        return true;
    }

    /**
     * Requests the remote RSSI; the reading is passed on by onReadRemoteRssi.
     */
    @Override
    public void setActiveDevice(String address){
        BluetoothGatt gatt=gattMap.get(address);
        if(gatt==null){
            return;
        }
        gatt.readRemoteRssi();
    }

    private BluetoothAdapter.LeScanCallback leScanCallback=new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The raw scan record is forwarded unparsed, with a fixed 0 as the last argument.
            bleService.bleDeviceFound(device, rssi, scanRecord, 0);
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            ViseLog.i("onConnectionStateChange " + address + " status " + status + " newState " +
                    newState);
            // On any failing status the handle is dropped, disconnected and closed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                removeDevice(address);
                gatt.close();
                bleService.bleGattDisconnected(address, status);
                ViseLog.i("status != BluetoothGatt.GATT_SUCCESS,status = " + status);
                return;
            }

            switch (newState) {
                // BleService is told first, then a DISCOVER_SERVICE request is queued, so
                // discovery goes through the request queue rather than starting here.
                case BluetoothProfile.STATE_CONNECTED:
                    bleService.bleGattConnected(gatt.getDevice());
                    bleService.addBleRequest(new BleRequest(BleRequest.RequestType.DISCOVER_SERVICE,address));
                    break;
                // Closes the handle before notifying and removing it; other states, such as
                // connecting, are only logged.
                case BluetoothProfile.STATE_DISCONNECTED:
                    gatt.close();
                    bleService.bleGattDisconnected(address,status);
                    removeDevice(address);
                    break;
            }
            ViseLog.e("onConnectionStateChange,status = "+status+",newState = "+newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            ViseLog.i("onServicesDiscovered " + address + " status " + status);
            // A failed discovery is reported as a processed DISCOVER_SERVICE request with false;
            // success only passes the address on.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                bleService.requestProcessed(address, BleRequest.RequestType.DISCOVER_SERVICE, false);
                return;
            }
            bleService.bleServiceDiscovered(gatt.getDevice().getAddress());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            ViseLog.i("onCharacteristicRead " + address + " status " + status);
            // Failed reads are reported as a failed READ_CHARACTERISTIC request; successful ones
            // pass the UUID string, status and value.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                bleService.requestProcessed(address, BleRequest.RequestType.READ_CHARACTERISTIC, false);
                return;
            }
            bleService.bleCharacteristicRead(gatt.getDevice().getAddress(), characteristic.getUuid()
                    .toString(), status, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            String address = gatt.getDevice().getAddress();
            ViseLog.i("onCharacteristicChanged " + address);
            // Logs the value as lowercase hex with a millisecond timestamp before forwarding it.
            ViseLog.i(new String(HexUtil2.toHexString(characteristic.getValue())) + ":" +
                    System.currentTimeMillis());
            bleService.bleCharacteristicChanged(address, characteristic.getUuid().toString(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            ViseLog.i("onCharacteristicWrite " + address + " status " + status);
            // Failed writes are reported as a failed WRITE_CHARACTERISTIC request; successful ones
            // echo the written value.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                bleService.requestProcessed(address, BleRequest.RequestType.WRITE_CHARACTERISTIC, false);
                return;
            }
            bleService.bleCharacteristicWrite(gatt.getDevice().getAddress(), characteristic.getUuid()
                    .toString(), status, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            String address = gatt.getDevice().getAddress();
            ViseLog.i("onDescriptorWrite " + address + " status " + status);
            BleRequest request = bleService.getCurrentRequest();

            // Descriptor writes are only handled while the current request is one of the three
            // notification types; under any other request the callback does nothing. A failed
            // write is reported as a failed CHARACTERISTIC_NOTIFICATION request for all three
            // types.
            if (request.type == BleRequest.RequestType
                    .CHARACTERISTIC_NOTIFICATION ||
                    request.type == BleRequest.RequestType
                            .CHARACTERISTIC_INDICATION ||
                    request.type == BleRequest.RequestType
                            .CHARACTERISTIC_STOP_NOTIFICATION) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    bleService.requestProcessed(
                            address,
                            BleRequest.RequestType
                                    .CHARACTERISTIC_NOTIFICATION, false);
                    return;
                }

                // On success, notification and stop-notification both go to
                // bleCharacteristicNotification, with true or false, while indication has its own
                // callback.
                if (request.type == BleRequest.RequestType
                        .CHARACTERISTIC_NOTIFICATION) {
                    bleService.bleCharacteristicNotification(
                            address, descriptor.getCharacteristic()
                                    .getUuid()
                                    .toString(), true, status

                    );
                } else if (request.type == BleRequest.RequestType
                        .CHARACTERISTIC_INDICATION) {
                    bleService.bleCharacteristicIndication(
                            address, descriptor.getCharacteristic()
                                    .getUuid()
                                    .toString(), status

                    );
                } else {
                    bleService.bleCharacteristicNotification(address, descriptor.getCharacteristic()
                            .getUuid()
                            .toString(), false, status
                    );
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // The gatt handle itself is passed on, not just its address.
            bleService.bleReadRemoteRssi(gatt, rssi, status);
        }
    };
}
