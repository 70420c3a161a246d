/*
 * Queues outgoing device commands and matches incoming replies to their callbacks through the
 * AVAPIs IO control calls. sendCommand wraps each command in a Frame, stores its callback keyed by
 * that frame and queues it. A single send thread polls the queue while connectState is 1, sends
 * each frame with avSendIOCtrl and injects a fixed heartbeat after a run of empty polls. A single
 * receive thread reads replies with avRecvIOCtrl, and dispatchResult picks the callback whose
 * frame height equals the reply's command id, either removing it or keeping it for further
 * replies. That callback runs on CallbackExecutor and the ConnectionHandler is also told. start
 * clears the queue, so commands queued before it are discarded; stop ends both loops.
 */
package com.briririo.cameramodule.camera;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.callback.ConnectionHandler;
import com.briririo.cameramodule.util.CallbackExecutor;
import com.tutk.IOTC.AVAPIs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 命令收发
 */

public class IotcCommandChannel {
    /**
     * Stamped on a frame through setTimestamp only when it has a callback.
     */
    private int requestSeq;
    /**
     * Overwritten by every sendCommand with its frame type and by setAvIndex; the receive loop and
     * the heartbeat use whatever value is current.
     */
    private int avIndex = 0;
    //接收超时时间
    private int receiveTimeout = 60 * 1000;
    /**
     * Only the value 1 lets the loops send and receive; 4 makes receiveLoop return after a failed
     * read.
     */
    private volatile int connectState;
    private String deviceUid, deviceName;
    /**
     * Counts -20019 results from avRecvIOCtrl and is reset by any successful read.
     */
    private int timeoutCount;
    private BlockingQueue<Frame> commandQueue = new LinkedBlockingQueue<>();
    private ConcurrentHashMap<Frame, CommandCallback> callbacks = new ConcurrentHashMap<>();
    private ConnectionHandler listener;
    private ExecutorService sendExecutor, receiveExecutor;
    private volatile boolean running = false;
    /**
     * Touched only by the send thread, through the poll loop and dispatchCommand.
     */
    private long idleCount = 0;

    /**
     * Nothing starts here; start must be called before queued commands are sent.
     */
    public IotcCommandChannel(String deviceUid, String deviceName) {
        this.deviceUid = deviceUid;
        this.deviceName = deviceName;
    }

    /**
     * 启动设备命令任务
     */
    public void start() {
        // A second start while running neither clears the queue nor starts more threads.
        if (running) {
            AppLogger.i("Device command task is running.");
            return;
        }

        commandQueue.clear();
        running = true;

        startSendThread();
        startReceiveThread();
    }

    /**
     * 关闭设备命令任务
     */
    public void stop() {
        // Cleared first so both loops see it; shutdownNow interrupts the threads, which wakes
        // their 100 ms sleeps. The queue and callbacks are left as they are.
        running = false;
        try {
            if (sendExecutor != null) {
                if (!sendExecutor.isShutdown()) {
                    sendExecutor.shutdownNow();
                    if (!sendExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        sendExecutor.shutdownNow();
                    }
                }
            }
        } catch (Exception e) {
            // Reached when awaitTermination is interrupted; the executor is still shut down.
            sendExecutor.shutdownNow();
            AppLogger.e(e.toString());
        }

        try {
            if (receiveExecutor != null) {
                if (!receiveExecutor.isShutdown()) {
                    receiveExecutor.shutdownNow();
                    if (!receiveExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        receiveExecutor.shutdownNow();
                    }
                }
            }
        } catch (Exception e) {
            receiveExecutor.shutdownNow();
            AppLogger.e(e.toString());
        }
    }


    /**
     * 添加命令请求，加入到队列中
     *
     * @param frameType    框类型：对应设备 avIndex
     * @param commandId    命令 id
     * @param responseCode 回复命令 id
     * @param command      命令二进制读取
     */
    public synchronized void sendCommand(int frameType, int commandId, int responseCode, byte[] command, CommandCallback callback) {
        // Every command moves the index used by the receive loop and the heartbeat.
        this.avIndex = frameType;

        Frame commandRequest = new Frame();
        commandRequest.setFrameType(frameType);
        commandRequest.setCallback(callback);
        commandRequest.setData(command);
        // Width carries the command id and height the expected reply id; replies and cancellations
        // match on the height.
        commandRequest.setWidth(commandId);
        commandRequest.setHeight(responseCode);
        commandRequest.setName(deviceUid);
        // commandRequest is still strongly held here, so get() returns that same frame.
        Frame frame = new WeakReference<>(commandRequest).get();

        //只有命令的回调不为空的时候，才保存到回调集合中
        if (callback != null) {
            // Only frames with a callback are tracked; a command without one is sent but no reply
            // is routed back to it.
            callbacks.put(frame, callback);
            frame.setTimestamp(requestSeq++);
        }
        enqueue(frame);
        AppLogger.e("Command " + toHex(commandId) + " add in Queue Success");
    }

    /**
     * 保存命令到队列中，等待发送线程发送。
     *
     * @param frame 命令请求
     */
    private void enqueue(Frame frame) {
        commandQueue.add(frame);
    }

    /**
     * 开始发送IOTC命令
     * <p>
     * 按队列取出命令集合，遍历发送，取队列为空的时候每100毫秒检测一次，连续空闲计数超过120次则发送心跳命令
     */
    private void startSendThread() {
        // A new executor is made only when there is none or it was shut down, so a stop followed
        // by start gets fresh threads.
        if (sendExecutor == null || sendExecutor.isShutdown()) {
            sendExecutor = Executors.newSingleThreadExecutor();
            AppLogger.e(this.deviceName + " \u521b\u5efa\u4e00\u4e2aiotc\u547d\u4ee4\u53d1\u9001\u7ebf\u7a0b");
        }
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppLogger.e(deviceName + " \u5f00\u542fiotc\u547d\u4ee4\u53d1\u9001Runnable");
                while (running) {
                    // Loops straight back without sleeping; queued commands wait until the state
                    // becomes 1.
                    if (connectState != 1) {
                        continue;
                    } else {
                        final Frame commandRequest = commandQueue.poll();
                        if (commandRequest == null) {
                            try {
                                // An interrupt from stop lands here and is logged; the loop then
                                // rechecks running.
                                Thread.sleep(100);
                                idleCount++;
                            } catch (InterruptedException e) {
                                AppLogger.e(e.toString());
                            }
                            //空闲计数超过120次（每次约100毫秒）检测一次在线状况
                            final long requestHeartbeatCount = 120;
                            // With an empty queue idleCount passes 120 after about 121 polls,
                            // roughly 12.1 seconds, and a heartbeat frame without a callback is
                            // sent; dispatchCommand resets the count.
                            if (idleCount > requestHeartbeatCount) {
                                idleCount = 0;
                                AppLogger.e("[" + deviceUid + "]Start request heartbeat command to check online.");
                                //定义心跳命令，用以检测设备是否在线
                                Frame checkOnline = new Frame();
                                checkOnline.setFrameType(avIndex);
                                checkOnline.setCallback((CommandCallback) null);
                                checkOnline.setName(deviceUid);

                                byte[] checkDeviceInfoSend = new byte[12];

                                checkOnline.setData(checkDeviceInfoSend);
                                checkOnline.setWidth(45098);
                                checkOnline.setHeight(45098);
                                dispatchCommand(checkOnline);
                            }
                        } else {
                            idleCount = 0;
                            dispatchCommand(commandRequest);
                        }
                    }
                }
                AppLogger.e(deviceName + " \u9000\u51faiotc\u547d\u4ee4\u53d1\u9001Runnable");
            }
        });
    }

    /**
     * 发送IOTC命令
     *
     * @param commandRequest 命令请求
     */
    private void dispatchCommand(Frame commandRequest) {
        // Any send, including the heartbeat, restarts the idle count.
        idleCount = 0;
        final int frameType = commandRequest.getFrameType();
        final String name = commandRequest.getName();
        final int commandId = commandRequest.getWidth();
        final int responseCode = commandRequest.getHeight();
        final byte data[] = commandRequest.getData();

        // These four ids are only logged, never sent, and no result is dispatched, so their
        // callbacks stay registered until a matching reply arrives or they are cleared.
        if (commandRequest.getWidth() == 45116
                || commandRequest.getWidth() == 45133
                || commandRequest.getWidth() == 45135
                || commandRequest.getWidth() == 45134) {
            //这些命令不发送，只记录日志
            AppLogger.d(deviceName + "checking device status...");
        } else {
            AppLogger.d(deviceName + " Now Command[" + toHex(commandId) + "] is being to be send...");
            // A negative return means failure and reaches dispatchResult with the reply id, so one
            // callback waiting for that reply is removed and its onFailure runs.
            final int result = AVAPIs.avSendIOCtrl(frameType, commandId, data, data.length);
            if (result < 0) {
                AppLogger.e("SendIOCtrl [" + name + " : " + frameType
                        + "] (" + toHex(commandId) + ") Error Code : " + result);
                dispatchResult(result, frameType, responseCode, name, null, true);
            } else {
                AppLogger.i("Now Command[" + toHex(commandId) + "] Send Success.");
            }
        }
    }

    /**
     * 开始接收IOTC命令
     */
    private void startReceiveThread() {
        if (receiveExecutor == null || receiveExecutor.isShutdown()) {
            receiveExecutor = Executors.newSingleThreadExecutor();
            AppLogger.e(this.deviceName + " \u521b\u5efaiotc\u547d\u4ee4\u63a5\u6536\u7ebf\u7a0b");
        }
        receiveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppLogger.e(deviceName + " \u5f00\u542fiotc\u547d\u4ee4\u63a5\u6536Runnable");
                // receiveLoop returns after repeated timeouts or state 4, and this loop calls it
                // again at once while running.
                while (running && !Thread.currentThread().isInterrupted()) {
                    receiveLoop();
                }
                AppLogger.e(deviceName + " \u5173\u95ediotc\u547d\u4ee4\u63a5\u6536Runnable");
            }
        });
    }

    /**
     * 循环接收IOTC命令
     */
    private void receiveLoop() {
        int[] frameInfo = new int[1];
        while (running && !Thread.currentThread().isInterrupted()) {
            // Catching the interruption clears the thread's interrupt flag, so after stop it is
            // the running check that ends the loop.
            if (connectState != 1) {
                try {
                    Thread.sleep(100);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }

            int result;
            // Each reply gets its own buffer, because dispatchResult passes it to callbacks that
            // may run later on CallbackExecutor.
            byte[] data = new byte[1024];
            frameInfo[0] = 0;
            // Blocks for up to receiveTimeout, 60000 ms, waiting for a reply.
            result = AVAPIs.avRecvIOCtrl(avIndex, frameInfo, data, data.length, receiveTimeout);
            if (result >= 0) {
                timeoutCount = 0;

                // For these two ids, data[1] equal to 1 removes the callback; any other value,
                // such as 0, keeps it for the next reply.
                if (frameInfo[0] == 45088
                        || frameInfo[0] == 45079) {
                    byte index = data[1];
                    dispatchResult(result, avIndex, frameInfo[0], deviceUid, data, index == 1);
                } else if (frameInfo[0] == 45116
                        || frameInfo[0] == 45101
                        || frameInfo[0] == 45108
                        || frameInfo[0] == 45133
                        || frameInfo[0] == 45135
                        || frameInfo[0] == 45134) {
                    //保留回调
                    dispatchResult(result, avIndex, frameInfo[0], deviceUid, data, false);
                } else if (frameInfo[0] == 45089) {
                    //根据第5个字节决定是否移除回调
                    byte index = data[4];
                    // data[4] of 4 or 1 removes the callback; any other value, such as 2, keeps
                    // it.
                    if (index == 4 || index == 1) {
                        dispatchResult(result, avIndex, frameInfo[0], deviceUid, data, true);
                    } else {
                        dispatchResult(result, avIndex, frameInfo[0], deviceUid, data, false);
                    }
                } else {
                    // Any other reply consumes the one callback it matches.
                    dispatchResult(result, avIndex, frameInfo[0], deviceUid, data, true);
                }
            } else {
                // Other negative codes are dispatched but not counted; frameInfo[0] was set to 0
                // before the call, so unless the call wrote a type, the failure is matched against
                // reply id 0.
                if (result == -20019) timeoutCount++;
                AppLogger.e("RecvIOCtrl " + deviceName +
                        " [" + deviceUid + " : " + avIndex +
                        "] (" + toHex(frameInfo[0]) + ") Error Code : " + result);
                dispatchResult(result, avIndex, frameInfo[0], deviceUid, null, true);
                //超时超过5次或连接状态为4，则不再接收数据
                if (timeoutCount > 5 || connectState == 4) {
                    AppLogger.e(deviceName + "\u8bbe\u5907\u5df2\u65ad\u5f00\uff0c\u505c\u6b62\u63a5\u6536\u547d\u4ee4\u7ebf\u7a0b\u8fd0\u884c");
                    break;
                }
            }
        }
    }

    /**
     * 通知所有监听器接收数据
     *
     * @param result       接收结果（负数表示请求数据错误）
     * @param avIndex      设备 avIndex
     * @param commandId    命令 id
     * @param deviceUid    设备 uid
     * @param data         返回的数据
     * @param needCallback true 取出回调后从集合中删除，false 取出回调但保留在集合中
     */
    private void dispatchResult(final int result, final int avIndex, final int commandId, final String deviceUid, final byte[] data, boolean needCallback) {
        //如果需要回调,则从命令回调集合中删除回调
        final CommandCallback callback = needCallback ? takeCallback(commandId) : peekCallback(commandId);
        // The callback runs on CallbackExecutor, not on the receive thread; a negative result goes
        // to onFailure, anything else to onSuccess.
        if (callback != null) {
            CallbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (result < 0) {
                        callback.onFailure(deviceUid);
                    } else {
                        callback.onSuccess(avIndex, deviceUid, commandId, data);
                    }
                }
            });
        } else
            AppLogger.i("Call back is null");
        // The listener is told of every result, whether or not a callback matched, together with
        // the remove-or-keep flag.
        if (listener != null) listener.onConnectionEvent(result, deviceUid, avIndex, commandId, data, needCallback);
        else
            AppLogger.i("No IOTCListeners");
    }

    /**
     * 绑定回调
     *
     * @param listener 请求回调
     */
    public void setListener(ConnectionHandler listener) {
        this.listener = listener;
    }

    /**
     * 清除回调
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * 清除所有待发送命令
     */
    public void clearAllRequests() {
        AppLogger.i("Clear all request");
        // Has the same effect as reset: empties the queue and drops every callback.
        commandQueue.clear();
        removeAllCallbacks();
    }

    /**
     * 删除所有的回调
     */
    private void removeAllCallbacks() {
        // The ConcurrentHashMap key-set iterator tolerates removals made during the loop.
        for (Frame key : callbacks.keySet()) {
            callbacks.remove(key);
        }
    }

    /**
     * 清除指定请求回调
     *
     * @param responseCode 回复命令
     */
    public void cancelRequest(int responseCode) {
        AppLogger.i("Clear the specified request [" + toHex(responseCode) + "]");
        // Removes only the first queued frame with this reply id in queue order, then one matching
        // callback through takeCallback.
        for (Frame commandRequest : commandQueue
                ) {
            //删除队列中在态的请求
            if (commandRequest.getHeight() == responseCode) {
                commandQueue.remove(commandRequest);
                AppLogger.i("Remove CommandQueue Request from [ reponseCode = " + toHex(responseCode) + "]");
                break;
            }
        }
        takeCallback(responseCode);
    }

    /**
     * 清除指定相同所有待发送命令
     *
     * @param responseCode 回复命令
     */
    public void cancelAllRequests(int responseCode) {
        AppLogger.i("Clear All the specified request [" + toHex(responseCode) + "]");
        // The LinkedBlockingQueue iterator is weakly consistent, so removing while iterating does
        // not throw and every matching frame is removed.
        for (Frame commandRequest : commandQueue
                ) {
            //删除队列中在态的请求
            if (commandRequest.getHeight() == responseCode) {
                commandQueue.remove(commandRequest);
            }
        }
        removeCallbacks(responseCode);
    }

    /**
     * 清除所有请求回调
     */
    public void reset() {
        // Only the queue clear is guarded; the callbacks are cleared either way.
        try {
            AppLogger.e("Clear all request and callback.");
            commandQueue.clear();
        } catch (Exception e) {
            AppLogger.e(e.toString());
        }
        callbacks.clear();
    }

    /**
     * 取出所有相同回复命令的请求，排序后返回第一个的回调，并从集合中删除该回调
     *
     * @param responseCode 回复命令
     * @return 命令回调
     */
    private CommandCallback takeCallback(int responseCode) {
        // Collects the frames waiting for this reply, sorts them by Frame's own ordering when
        // there is more than one, and removes the first. Its callback is read from the frame,
        // which holds the same object sendCommand stored in the map.
        List<Frame> commandRequestList = new ArrayList<>();
        for (Frame commandRequest : callbacks.keySet()) {
            if (commandRequest.getHeight() == responseCode) {
                commandRequestList.add(commandRequest);
            }
        }
        if (commandRequestList.size() > 0) {
            if (commandRequestList.size() > 1) {
                //排序后取第一个
                Collections.sort(commandRequestList);
            }
            AppLogger.i("Remove RequestCommd CallBack from [ reponseCode = " + toHex(responseCode) + "]");
            Frame commandRequest = commandRequestList.get(0);
            callbacks.remove(commandRequest);
            return commandRequest.getCallback();
        } else return null;
    }

    /**
     * 删除所有相同回复命令的回调
     *
     * @param responseCode 回复命令
     */
    private void removeCallbacks(int responseCode) {
        AppLogger.i("Remove All RequestCommd CallBack from [ reponseCode = " + toHex(responseCode) + "]");
        // Removes every matching entry, not just the first as takeCallback does.
        for (Frame commandRequest : callbacks.keySet()) {
            if (commandRequest.getHeight() == responseCode) {
                AppLogger.i("Remove RequestCommd CallBack from [ reponseCode = " + toHex(responseCode) + "]");
                callbacks.remove(commandRequest);
            }
        }
    }

    /**
     * 取出所有相同回复命令的请求，排序后返回第一个的回调，不删除该回调
     *
     * @param responseCode 回复命令
     * @return 命令回调
     */
    private CommandCallback peekCallback(int responseCode) {
        List<Frame> commandRequestList = new ArrayList<>();
        for (Frame commandRequest : callbacks.keySet()) {
            if (commandRequest.getHeight() == responseCode) {
                commandRequestList.add(commandRequest);
            }
        }
        if (commandRequestList.size() > 0) {
            if (commandRequestList.size() > 1) {
                //排序后取第一个
                Collections.sort(commandRequestList);
            }
            AppLogger.i("Obtain RequestCommand CallBack from [ reponseCode = " + toHex(responseCode) + "]");
            Frame commandRequest = commandRequestList.get(0);
            // The result of this lookup is not used; the callback returned comes from the frame,
            // and the entry stays in the map.
            callbacks.get(commandRequest);
            return commandRequest.getCallback();
        } else return null;
    }

    /**
     * The next sendCommand overwrites this with its frame type.
     */
    public void setAvIndex(int avIndex) {
        this.avIndex = avIndex;
    }

    /**
     * The loops act only while this is 1, and 4 ends receiveLoop after a failed read.
     */
    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }

    /**
     * 命令int转换为16进制字符串
     *
     * @param commandId 命令 id
     * @return 大写的16进制字符串
     */
    private String toHex(int commandId) {
        // For example, 45098 gives "B02A".
        return Integer.toHexString(commandId).toUpperCase();
    }

    // The names the screens call these methods by.
    public void sendIOCtrl(int frameType, int commandId, int responseCode, byte[] command, CommandCallback callback) { sendCommand(frameType, commandId, responseCode, command, callback); }
    public void sendIoCtrl(int frameType, int commandId, int responseCode, byte[] command, CommandCallback callback) { sendCommand(frameType, commandId, responseCode, command, callback); }
    public void sendIoCommand(int frameType, int commandId, int responseCode, byte[] command, CommandCallback callback) { sendCommand(frameType, commandId, responseCode, command, callback); }
    /**
     * clearCommands and clearCallbacks both empty the queue and drop every callback.
     */
    public void clearCommands() { clearAllRequests(); }
    public void clearCallbacks() { reset(); }
    public void close() { stop(); }
    public void cancelCommand(int responseCode) { cancelRequest(responseCode); }
    /**
     * removeCallback, removeCommand and setMode all drop every queued frame and callback waiting
     * for this reply id.
     */
    public void removeCallback(int responseCode) { cancelAllRequests(responseCode); }
    public void removeCommand(int responseCode) { cancelAllRequests(responseCode); }
    public void setMode(int responseCode) { cancelAllRequests(responseCode); }
}
