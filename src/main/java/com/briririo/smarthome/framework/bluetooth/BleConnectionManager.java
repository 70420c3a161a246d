/*
 * Wraps the ViseBle library as a process-wide singleton that connects BLE devices, binds GATT
 * channels, reads, enables notifications and writes string commands. Results come back as events
 * posted on BusManager's bus, not as return values; the connect and data-success paths re-post one
 * shared event object each, while every notification gets a new event. All writes pass through a
 * one-thread executor, so commands run one at a time in submission order, and commands longer than
 * 40 characters are split into 40-character packets sent 510 ms apart. init must run first,
 * because every lookup goes through mirrorPool, which init fills.
 */
package com.briririo.smarthome.framework.bluetooth;

import android.content.Context;

import com.briririo.smarthome.framework.ble.HexUtil2;
import com.briririo.smarthome.framework.event.CallbackDataEvent;
import com.briririo.smarthome.framework.event.ConnectEvent;
import com.briririo.smarthome.framework.event.NotifyDataEvent;
import com.vise.baseble.ViseBle;
import com.vise.baseble.callback.IBleCallback;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.common.PropertyType;
import com.vise.baseble.core.BluetoothGattChannel;
import com.vise.baseble.core.DeviceMirror;
import com.vise.baseble.core.DeviceMirrorPool;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.log.ViseLog;
import com.vise.xsnow.event.BusManager;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 描述：蓝牙连接、通信管理类
 */
public class BleConnectionManager {
    private static BleConnectionManager instance;
    /**
     * Unbounded FIFO queue feeding the executor, so extra submissions wait here rather than being
     * rejected.
     */
    private static BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * One core and one maximum thread, so queued writes never overlap; writeChunked blocks this
     * thread until its packets finish, which holds back the next queued command. The 5-second
     * keep-alive only affects threads beyond the core size, of which there are none here.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, taskQueue);
    /**
     * Mutated and re-posted by every connection callback, so any subscriber keeping a reference to
     * it sees the latest state, not the state at the time of its post.
     */
    private ConnectEvent connectEvent = new ConnectEvent();
    /**
     * Shared in the same way by both dataCallback paths.
     */
    private CallbackDataEvent callbackDataEvent = new CallbackDataEvent();
    private DeviceMirrorPool mirrorPool;
    /**
     * Set by connect2 and sendData; sendDataToConnected writes to whatever device this holds when
     * its task runs.
     */
    private BluetoothLeDevice connectedDevice;
    /**
     * Handle of the most recent chunked send, disposed when the next chunked send begins.
     */
    private io.reactivex.disposables.Disposable disposable;

    private BleConnectionManager() {

    }

    /**
     * Double-checked locking: the unlocked test skips synchronization once the instance exists,
     * and the second test inside the lock stops two racing threads from each creating one.
     */
    public static BleConnectionManager getInstance() {
        if (instance == null) {
            synchronized (BleConnectionManager.class) {
                if (instance == null) {
                    instance = new BleConnectionManager();
                }
            }
        }

        return instance;
    }

    /**
     * Turns ViseBle connection outcomes into ConnectEvent posts: success carries the DeviceMirror,
     * while failure and disconnect both post success=false, disconnected=true.
     */
    private IConnectCallback connectCallback = new IConnectCallback() {
        @Override
        public void onConnectSuccess(DeviceMirror mirror) {
            ViseLog.i("Connect Success!");
            BusManager.getBus().post(connectEvent
                    .setDeviceMirror(mirror)
                    .setSuccess(true)
                    .setDisconnected(false));
        }

        @Override
        public void onConnectFailure(BleException exception) {
            ViseLog.i("Connect Failure!");
            BusManager.getBus().post(connectEvent.setSuccess(false).setDisconnected(true));
        }

        @Override
        public void onDisconnect(boolean isActive) {
            ViseLog.i("Disconnect!");
            BusManager.getBus().post(connectEvent.setSuccess(false).setDisconnected(true));
        }
    };

    /**
     * 初始化蓝牙配置
     */
    public void init2(Context context) {
        // With a null context the library stays unconfigured and mirrorPool stays null.
        if (context == null) {
            return;
        }

        // 初始化 ViseBluetooth
        ViseBle.config()
                .setScanTimeout(15 * 1000)//扫描超时时间
                .setScanRepeatInterval(5 * 1000)//扫描间隔时间
                .setConnectTimeout(10 * 1000)//连接超时时间
                .setOperateTimeout(5 * 1000)//设置数据操作超时时间
                .setConnectRetryCount(3)//设置连接失败重试次数
                .setConnectRetryInterval(1000)//设置连接失败重试间隔时间
                .setOperateRetryCount(3)//设置数据操作失败重试次数
                .setOperateRetryInterval(1000)//设置数据操作失败重试间隔时间
                .setMaxConnectCount(3);//设置最大连接设备数量
        // The application context is passed so the library keeps no reference to an activity given
        // as the context.
        ViseBle.getInstance().init(context.getApplicationContext());
        // Cached pool that bindChannel, readData, setNotifyEnabled, writeSingle and dataCallback
        // use to find a device's mirror.
        mirrorPool = ViseBle.getInstance().getDeviceMirrorPool();
    }

    public void init(Context context) {
        init2(context);
    }

    /**
     * 连接蓝牙设备
     */
    public void connect2(BluetoothLeDevice bluetoothLeDevice) {
        // Recorded before the connect call, so sendDataToConnected targets this device whether or
        // not the connection succeeds.
        connectedDevice = bluetoothLeDevice;
        ViseBle.getInstance().connect(bluetoothLeDevice, connectCallback);
    }

    public void connect(BluetoothLeDevice bluetoothLeDevice) {
        connect2(bluetoothLeDevice);
    }

    /**
     * 断开连接蓝牙设备
     */
    public void disconnect2(BluetoothLeDevice bluetoothLeDevice) {
        ViseBle.getInstance().disconnect(bluetoothLeDevice);
    }

    public void disconnect(BluetoothLeDevice bluetoothLeDevice) {
        disconnect2(bluetoothLeDevice);
    }

    /**
     * 是否已连接
     */
    public boolean isConnected(BluetoothLeDevice bluetoothLeDevice) {
        return ViseBle.getInstance().isConnect(bluetoothLeDevice);
    }

    /**
     * Handles results for channels bound in bindChannel: each success posts the shared
     * CallbackDataEvent, and for an indicate or notify channel it also attaches notifyCallback
     * under that channel's key so later notifications reach NotifyDataEvent posts.
     */
    private IBleCallback dataCallback = new IBleCallback() {
        @Override
        public void onSuccess(final byte[] data, BluetoothGattChannel bluetoothGattChannel, BluetoothLeDevice bluetoothLeDevice) {
            // Null payloads are dropped without any event being posted.
            if (data == null) {
                return;
            }
            ViseLog.i("data callback onSuccess");

            BusManager.getBus().post(callbackDataEvent
                    .setData(data)
                    .setSuccess(true)
                    .setBluetoothLeDevice(bluetoothLeDevice)
                    .setBluetoothGattChannel(bluetoothGattChannel));

            // Only indicate or notify channels get the listener; read and write channels just
            // produce the CallbackDataEvent above.
            if (bluetoothGattChannel != null
                    && (bluetoothGattChannel.getPropertyType() == PropertyType.PROPERTY_INDICATE
                    || bluetoothGattChannel.getPropertyType() == PropertyType.PROPERTY_NOTIFY)) {
                //设置通知回调
                DeviceMirror deviceMirror = mirrorPool.getDeviceMirror(bluetoothLeDevice);
                if (deviceMirror != null) {
                    deviceMirror.setNotifyListener(bluetoothGattChannel.getGattInfoKey(), notifyCallback);
                } else {
                    ViseLog.e("DeviceMirror is null");
                }
            }
        }

        @Override
        public void onFailure(BleException exception) {
            // A null exception is ignored, so no failure event is posted for it.
            if (exception == null) {
                return;
            }
            ViseLog.i("callback fail:" + exception.getDescription());
            BusManager.getBus().post(callbackDataEvent.setSuccess(false));
        }
    };

    private IBleCallback notifyCallback = new IBleCallback() {
        @Override
        public void onSuccess(byte[] data, BluetoothGattChannel bluetoothGattChannel, BluetoothLeDevice bluetoothLeDevice) {
            if (data == null) {
                ViseLog.e("Receive null data");
                return;
            }

            // A new event per notification, so each post keeps its own data instead of sharing one
            // mutated object.
            NotifyDataEvent event = new NotifyDataEvent();
            BusManager.getBus().post(event.setData(data)
                    .setBluetoothLeDevice(bluetoothLeDevice)
                    .setBluetoothGattChannel(bluetoothGattChannel));
        }

        @Override
        public void onFailure(BleException exception) {
            ViseLog.i("notify fail: " + (null == exception ? "null" : exception.getDescription()));
        }
    };

    /**
     * 绑定读写通道
     */
    public void bindChannel(BluetoothLeDevice bluetoothLeDevice, PropertyType propertyType, UUID serviceUUID, UUID characteristicUUID, UUID descriptor) {

        // When the pool has no mirror for the device, nothing is bound and nothing is reported.
        DeviceMirror deviceMirror = mirrorPool.getDeviceMirror(bluetoothLeDevice);
        if (deviceMirror != null) {
            BluetoothGattChannel bluetoothGattChannel = new BluetoothGattChannel.Builder()
                    .setBluetoothGatt(deviceMirror.getBluetoothGatt())
                    .setPropertyType(propertyType)
                    .setServiceUUID(serviceUUID)
                    .setCharacteristicUUID(characteristicUUID)
                    .setDescriptorUUID(descriptor)
                    .builder();
            deviceMirror.bindChannel(dataCallback, bluetoothGattChannel);
        }
    }

    // 添加到执行队列
    public void sendData(final BluetoothLeDevice device, final String data) {
        // Set on the caller's thread before queueing, so a sendDataToConnected call made
        // afterwards targets this device.
        connectedDevice = device;   // 记录当前设备

        // Returns at once; the write happens later on the executor thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writeData(device, data);
            }
        });
    }

    public void write(BluetoothLeDevice device, String data) {
        sendData(device, data);
    }

    public void sendDataToConnected(final String data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // connectedDevice is read when the task runs, not when it was queued.
                writeData(connectedDevice, data);
            }
        });
    }

    public void writeCommand(String data) {
        sendDataToConnected(data);
    }

    // 发送指令，判断是否需要分包
    private void writeData(final BluetoothLeDevice device, final String data) {
        // The threshold counts string characters: a 40-character command goes out in one write,
        // and a 41-character one is split.
        if (data.length() > 40) {
            // 需要分包发送
            writeChunked(device, data);
        } else {
            writeSingle(device, data);
        }
    }

    /**
     * 读取设备数据
     */
    public void readData(BluetoothLeDevice bluetoothLeDevice) {
        DeviceMirror deviceMirror = mirrorPool.getDeviceMirror(bluetoothLeDevice);
        if (deviceMirror != null) {
            deviceMirror.readData();
        }
    }

    public void read(BluetoothLeDevice bluetoothLeDevice) {
        readData(bluetoothLeDevice);
    }

    /**
     * 设置通知
     */
    public void setNotifyEnabled(BluetoothLeDevice bluetoothLeDevice, boolean enable) {
        DeviceMirror deviceMirror = mirrorPool.getDeviceMirror(bluetoothLeDevice);
        if (deviceMirror != null) {
            deviceMirror.registerNotify(enable);
        }
    }

    public void registerNotify(BluetoothLeDevice bluetoothLeDevice, boolean enable) {
        setNotifyEnabled(bluetoothLeDevice, enable);
    }

    /**
     * 向单个通道写入数据
     */
    private void writeSingle(BluetoothLeDevice bluetoothLeDevice, String data) {
        // HexUtil2.fromHexString turns the command string into the bytes written; with no mirror
        // for the device, nothing is written and nothing is reported.
        byte[] temp = HexUtil2.fromHexString(data);

        DeviceMirror deviceMirror = mirrorPool.getDeviceMirror(bluetoothLeDevice);
        if (deviceMirror != null) {
            ViseLog.i("即将写入：" + data);
            deviceMirror.writeData(temp);
        }
    }

    /**
     * 按每包40个字符拆分数据，每隔510毫秒发送一包
     */
    private void writeChunked(BluetoothLeDevice bluetoothLeDevice, String data) {
        // Cancels the previous chunk sequence if one is still referenced.
        if (disposable != null) {
            disposable.dispose();
        }

        int count = 0;  // 已经分包的起始字符
        List<String> chunks = new ArrayList<>();

        // 首先进行有效字节拆分
        while (count < data.length()) {
            String sub;
            // Example with 100 characters: the ranges 0–40 and 40–80 take this branch, and the
            // last 20 characters go to the else branch.
            if (data.length() - count > 40) {
                sub = data.substring(count, count + 40);
                chunks.add(sub);
                count += 40;
            } else {
                sub = data.substring(count, data.length());
                // Pushing count past the end ends the loop; with 100 characters, count goes from
                // 80 to 180.
                count += data.length();
                chunks.add(sub);
            }
        }

        // 开始分包发送
        ViseLog.i("===开始多包发送===");

        // Released when the packet sequence ends, so this method returns only after the last
        // packet has been handed to the mirror.
        final CountDownLatch done = new CountDownLatch(1);
        // Emits indices 0 to size-1: the first at once, then one every 510 ms, so three chunks are
        // sent at about 0, 510 and 1020 ms.
        disposable = Flowable.intervalRange(0, chunks.size(), 0, 510, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        sendChunk((Long) o);
                    }

                    public void sendChunk(Long index) throws Exception {
                        ViseLog.i("正在发送第 " + index.intValue() + "包： " + chunks.get(index.intValue()));
                        writeSingle(bluetoothLeDevice, chunks.get(index.intValue()));
                    }
                })
                .doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        ViseLog.i("===结束多包发送===");
                    }
                })
                .doOnTerminate(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // doOnTerminate runs on completion and on error, so the latch is released
                        // in both cases.
                        done.countDown();
                    }
                })
                .subscribe();
        try {
            // Blocks the executor's only thread, so any queued command waits until all packets
            // have gone out.
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method then returns even though packets may still
            // be sending.
            Thread.currentThread().interrupt();
        }
    }
}
