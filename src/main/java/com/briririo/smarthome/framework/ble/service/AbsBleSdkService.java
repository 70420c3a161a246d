/*
 * Base Android service that turns GATT connection events into app-local broadcasts and routes
 * notification data through a response manager back out as broadcasts. On connection it records
 * the device address and name. After service discovery it finds the UART service, enables
 * notifications on its transmit characteristic and keeps its receive characteristic for writes.
 * Notification bytes are queued as hex text on BleResponseManager, which reports results as
 * Messages to ServiceHandler on the main looper; the handler maps each message code to a broadcast
 * tagged with a command string. onCreate must run first to create and register the handler, and
 * onDestroy unregisters it.
 */
package com.briririo.smarthome.framework.ble.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.briririo.smarthome.business.ble.TbLocalDevice;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.framework.ble.BleCharacteristic;
import com.briririo.smarthome.framework.ble.BleGattService;
import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.briririo.smarthome.framework.ble.BleService;
import com.briririo.smarthome.framework.ble.BleWriter;
import com.briririo.smarthome.framework.ble.HexUtil2;
import com.briririo.smarthome.framework.ble.common.BleHandler;
import com.briririo.smarthome.framework.ble.common.BleUuids;
import com.briririo.smarthome.framework.ble.common.SdkEventResp;
import com.briririo.smarthome.model.BindInfoModel;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AbsBleSdkService extends BleService {

    /**
     * Address of the current device: set on connection and by the subclass's targeted scan,
     * cleared on disconnect, and used as the target for writes, notification enabling and service
     * lookup.
     */
    protected String deviceAddress;
    protected String deviceName;
    /**
     * Set during service discovery from the uartRx characteristic and cleared on disconnect; while
     * it is null writeBytes refuses to write.
     */
    protected BleCharacteristic writeCharacteristic;
    protected BleCharacteristic notifyCharacteristic;

    /**
     * Holds the service through a WeakReference, so a queued message does not by itself keep the
     * service reachable.
     */
    public static class ServiceHandler extends BleHandler {

        private WeakReference<AbsBleSdkService> serviceRef;


        public ServiceHandler(AbsBleSdkService service, Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public String getMessageName(Message msg) {
            return super.getMessageName(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message code selects one broadcast; for example, what 131 becomes a
            // data-available broadcast with cmd "03". Codes not listed here, such as 133 or 137,
            // produce no broadcast.
            switch (msg.what) {
                case 129:
                    // For this code msg.obj must be a TbLocalDevice, or the cast throws
                    // ClassCastException; codes 134 and 135 likewise need BindInfoModel and
                    // APInfo.
                    TbLocalDevice device = (TbLocalDevice) msg.obj;
                    serviceRef.get().broadcastDevice(device);
                    break;
                case 130:
                    serviceRef.get().broadcastCommand("02");
                    break;
                case 131:
                    serviceRef.get().broadcastCommand("03");
                    break;
                case 132:
                    serviceRef.get().broadcastCommand("04");
                    break;
                case 134:
                    BindInfoModel bindInfo = (BindInfoModel) msg.obj;
                    serviceRef.get().broadcastBindInfo(bindInfo);
                    break;
                case 135:
                    APInfo apInfo = (APInfo) msg.obj;
                    serviceRef.get().broadcastApInfo(apInfo);
                    break;
                case 136:
                    serviceRef.get().broadcastStatus();
                    break;
                case 138:
                    serviceRef.get().broadcastCommand("0a");
                    break;
                // A parse failure is reported with an empty string, which reaches the broadcast as
                // its cmd extra.
                case 39321:
                    serviceRef.get().broadcastParseError("");
                    break;
            }
            // Passes on to the base Handler, whose default handleMessage does nothing.
            super.handleMessage(msg);
        }
    }

    /**
     * Language code such as "en", read once in onCreate; later configuration changes do not update
     * it.
     */
    protected String locale;
    protected BleHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        locale = getResources().getConfiguration().locale.getLanguage();
        // Bound to the main looper, so handleMessage and the broadcasts it sends run on the main
        // thread.
        handler = new ServiceHandler(this, getMainLooper());
        // Registration must be undone in onDestroy, or the response manager keeps posting to a
        // dead service's handler.
        BleResponseManager.getInstance().setListener(handler);
    }

    //====================================broadcast method==========================================
    protected void broadcastAction(final String action) {
        broadcastSerializable(action,null,null);
    }

    /**
     * Unlike the other helpers, this always puts the data extra, even when it is null. It stores
     * the rssi under a key equal to the RSSI action string.
     */
    protected void broadcastParcelableWithRssi(final String action,final Parcelable data,final String cmd,int rssi) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("com.huali.broadcast.data",data);
        intent.putExtra("com.huali.action.get.remote.rssi",rssi);
        intent.putExtra("com.huali.broadcast.data.cmd",cmd);
        sendBroadcast(intent);
    }

    protected void broadcastSerializable(final String action,final Serializable data,final String cmd) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        // The data extra is omitted when null, so receivers must handle its absence.
        if(data != null) {
            intent.putExtra("com.huali.broadcast.data",data);
        }
        intent.putExtra("com.huali.broadcast.data.cmd",cmd);
        sendBroadcast(intent);
    }

    protected void broadcastParcelable(final String action,final Parcelable data,final String cmd) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        if(data != null) {
            intent.putExtra("com.huali.broadcast.data",data);
        }
        intent.putExtra("com.huali.broadcast.data.cmd",cmd);
        sendBroadcast(intent);
    }

    /**
     * Wraps a numeric code and description in SdkEventResp. This class uses 4100 (no GATT
     * services) and 4103 (no write characteristic); the subclass adds 4097 and 4101.
     */
    protected void broadcastSdkEvent(int code,String msg) {
        Intent intent = new Intent("com.huali.action.sdkevent");
        intent.setPackage(getPackageName());
        SdkEventResp resp = new SdkEventResp();
        resp.setDesc(msg);
        resp.setCode(code);
        intent.putExtra("com.huali.broadcast.data",resp);
        sendBroadcast(intent);
    }

    @Override
    protected void onDisconnected(String address, int status) {
        super.onDisconnected(address, status);


        // With writeCharacteristic cleared, a write after disconnect fails with event 4103 instead
        // of using a stale characteristic. With deviceAddress null, the subclass's disconnect
        // reports 4101.
        deviceAddress = null;
        writeCharacteristic = null;

        final Intent intent = new Intent("com.huali.ACTION_DISCONNECTED");
        intent.setPackage(getPackageName());
        intent.putExtra("ADDRESS", address);
        intent.putExtra("com.huali.value.data1", "");
        sendBroadcast(intent);
    }

    @Override
    protected void onConnected(BluetoothDevice device) {
        super.onConnected(device);

        // Recorded so onServicesDiscovered can accept discovery only for this device.
        deviceAddress = device.getAddress();
        deviceName = device.getName();

        final Intent intent = new Intent("com.huali.ACTION_CONNECTED");
        intent.setPackage(getPackageName());
        intent.putExtra("com.huali.broadcast.data", device);
        sendBroadcast(intent);
    }

    @Override
    protected void onServicesDiscovered(String address) {
        super.onServicesDiscovered(address);

        // Discovery results for any other address are ignored, and so is every result while
        // deviceAddress is null, because equals returns false.
        if (!address.equals(deviceAddress)) {
            ViseLog.i("device inconformity");
            return;
        }
        final List<BleGattService> serviceList = getBleManager().getServices(deviceAddress);
        handleServices(serviceList);
    }

    @Override
    protected void onCharacteristicChanged(String address, String uuid, byte[] value) {
        super.onCharacteristicChanged(address, uuid, value);
        // Every notification is queued as hex text regardless of which characteristic sent it,
        // since uuid is not checked. Parsed results return to ServiceHandler as messages.
        BleResponseManager.getInstance().enqueueData(HexUtil2.toHexString(value));
    }

    @Override
    protected void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // The rssi is boxed as a Serializable Integer with an empty cmd.
        broadcastSerializable("com.huali.action.get.remote.rssi",Integer.valueOf(rssi),"");
    }

    //====================================service method===========================================
    private void handleServices(final List<BleGattService> serviceList) {

        // A null list sends event 4100 and no services-discovered broadcast, but an empty list
        // still reaches the broadcast below.
        if (serviceList == null) {
            ViseLog.i("not gatt services found");

            broadcastSdkEvent(4100,"not gatt services found");
            return;
        }

        for (BleGattService item : serviceList) {
            // UUIDs are compared as strings, ignoring case. If several items match, the last
            // matching characteristic of each kind wins.
            if (item.getUuid().toString().equalsIgnoreCase(BleUuids.GattUuids.uartService.toString())) {
                List<BleCharacteristic> characteristics = item.getCharacteristics();
                ViseLog.i("Characteristics Count is:" + characteristics.size());

                for(BleCharacteristic temp : characteristics) {
                    ViseLog.i(temp.getUuid2().toString());
                    // The device's transmit characteristic is the phone's notification source, and
                    // its receive characteristic is the one the phone writes to.
                    if (temp.getUuid2().toString().equalsIgnoreCase(BleUuids.GattUuids.uartTx.toString())) {
                        notifyCharacteristic = temp;
                        getBleManager().enableNotification(deviceAddress, temp);
                    } else if (temp.getUuid2().toString().equalsIgnoreCase(BleUuids.GattUuids.uartRx.toString())) {
                        writeCharacteristic = temp;
                    }
                }
            }
        }

        // Sent even when no UART service or characteristic was found, so receivers cannot tell
        // from this broadcast alone that writes will work.
        Intent intent = new Intent("com.huali.ACTION_SERVICES_DISCOVERED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Mutates the passed device, filling in the current address and name before broadcasting it
     * with cmd "01".
     */
    private void broadcastDevice(TbLocalDevice device) {
        device.setDevAddress(deviceAddress);
        device.setDevName(deviceName);
        broadcastParcelable("com.huali.ACTION_DATA_AVAILABLE",device,"01");
    }

    private void broadcastCommand(String cmd) {
        broadcastSerializable("com.huali.ACTION_DATA_AVAILABLE",null,cmd);
    }

    private void broadcastApInfo(APInfo info) {
        broadcastParcelable("com.huali.ACTION_DATA_AVAILABLE",info,"07");
    }

    private void broadcastStatus() {
        broadcastSerializable("com.huali.ACTION_DATA_AVAILABLE",null,"08");
    }

    private void broadcastBindInfo(BindInfoModel bindInfo) {
        broadcastSerializable("com.huali.ACTION_DATA_AVAILABLE",bindInfo,"06");
    }

    /**
     * The address argument travels as the cmd extra of the request-fail broadcast.
     */
    private void broadcastParseError(String address) {
        ViseLog.e("Ble data parse Error");
        broadcastSerializable("com.huali.broadcast.data.request.fail",null,address);
        StringUtil.isEmpty(deviceAddress);
    }

    //====================================tool package==============================================
    /*
    * write data
    */
    public void writeData(String s) {
        // Hands the string to BleWriter's shared instance, created for this service.
        BleWriter.getInstance(AbsBleSdkService.this).write(s);
    }


    /**
     * 处理数据写入
     *
     * @param data byte[]
     * @return true 写入数据成功
     */
    @Override
    public synchronized boolean writeBytes(byte[] data) {


        // The method is synchronized, so concurrent callers serialize the null check and the
        // write. The result is false when no write characteristic is set (after a 4103 event) or
        // when any exception is thrown, and otherwise whatever the manager returns.
        try {
            if (writeCharacteristic == null) {
                ViseLog.e("cloud not found write GattCharacteristic, be sure device are connected.");


                broadcastSdkEvent(4103,"cloud not found write GattCharacteristic, be sure device are connected.");
                return false;
            }
            return getBleManager().writeCharacteristic(deviceAddress, writeCharacteristic, data, "");
        } catch (Exception e) {
            ViseLog.e(e.toString());
            return false;
        }


    }

    @Override
    public void onDestroy() {
        // Unregistering first stops new messages from being posted; clearing the queue then drops
        // pending ones before the service shuts down.
        BleResponseManager.getInstance().removeListener(handler);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }
}
