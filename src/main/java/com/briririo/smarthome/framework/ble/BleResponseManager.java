/*
 * Turns hex-string replies from the BLE link into BleEvents. Strings go through enqueueData into a
 * blocking queue that one executor thread drains in ResponseDispatcher. Each frame is parsed, its
 * command's SessionCache entry is evicted, and a handler posts an event code and payload to the
 * bus and to any BleHandler listener. Replies of command 06 or 07 with length over 15 switch to
 * multi-packet mode, appending later strings until the expected length arrives, while a WaitTimer
 * thread counts 100 ms ticks so that a gap of over 5 s abandons collection. destroy ends both
 * threads and drops the singleton.
 */
package com.briririo.smarthome.framework.ble;

import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.business.ble.BlueToothHelper.BlueToothBean;
import com.briririo.smarthome.business.ble.TbLocalDevice;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.framework.ble.common.BleHandler;
import com.briririo.smarthome.framework.ble.common.SessionCache;
import com.briririo.smarthome.model.BindInfoModel;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.event.BusManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleResponseManager {
    private static final String logTag = BleResponseManager.class.getSimpleName().toLowerCase();

    /**
     * Runs on the executor's single thread, the only thread that reads or changes packetBuffer,
     * packetCount, receivingMultiPacket and pendingLength; of the multi-packet state, only
     * waitTicks is shared with the timer thread.
     */
    private class ResponseDispatcher implements Runnable {

        private final BlockingQueue<String> queue;

        public ResponseDispatcher(BlockingQueue<String> queue) {
            super();
            this.queue = queue;
        }

        @Override
        public void run() {
            String mStringData;
            // The loop stops once running is false; destroy's shutdownNow interrupts a blocked
            // take so the flag gets read again.
            while (running) {
                try {
                    mStringData = queue.take();
                    ViseLog.i("接收到的数据:" + mStringData);
                    if (!StringUtil.isEmpty(mStringData)){
                        // While a multi-packet reply is in progress, every non-empty string is
                        // appended, whatever its command code. Otherwise non-frames are dropped.
                        if(receivingMultiPacket) {
                            collectPacket(mStringData);
                        }else if(!BlueToothHelper.shouldIgnore(mStringData)){
                            dispatch(mStringData);
                        }
                    }
                } catch (InterruptedException e) {
                    ViseLog.e(e.toString());
                }
            }
        }

        private void dispatch(String stringdata) {
            BlueToothBean data = BlueToothHelper.parseResponse(stringdata);
            // Unparseable frames post 39321 with a null payload; every handler below uses this
            // same code for bad or rejected data.
            if (data == null) {
                ViseLog.e("data analysis fail");
                postEvent(39321, null);
                return;
            }
            String cmd = data.getCmd();
            // Evicted before routing, so the cache entry for this command is dropped even when the
            // handler then fails or the code has no handler at all.
            SessionCache.getInstance().evict(cmd);
            if ("01".equals(cmd)) {
                handleDeviceInfo(data);
            } else if ("02".equals(cmd)) {
                handleAck02(data);
            } else if ("03".equals(cmd)) {
                handleAck03(data);
            } else if ("04".equals(cmd)) {
                handleAck04(data);
            } else if ("07".equals(cmd)) {
                // A length over 15 means the reply spans several packets, and this first string
                // starts the buffer. For length 20, collectPacket waits for (20+5)*2 = 50 hex
                // chars in total.
                if(data.getLength() > 15){
                    startMultiPacket("07", data.getLength());
                    collectPacket(stringdata);
                }else{
                    handleApInfo(data);
                }
            }else if ("08".equals(cmd)) {
                handleOperationDone(data);
            }else if ("06".equals(cmd)) {
                if(data.getLength() > 15){
                    startMultiPacket("06", data.getLength());
                    collectPacket(stringdata);
                }else{
                    handleBindInfo(data);
                }
            }else if ("0a".equals(cmd)) {
                handleAck0a(data);
            }else if("0c".equals(cmd)){
                ViseLog.e("响应0c：" + stringdata);
                handleRawResponse(data);
            }else if("0b".equals(cmd)){
                ViseLog.e("响应0b：" + stringdata);
                handleRawResponse(data);
            }else {
                ViseLog.e("没有对应的响应码");
            }
        }

        private void collectPacket(String data) {
            // waitTicks counts about 100 ms per tick since the last reset, so a value over 50
            // means more than about 5 s since the previous packet. The stale collection is
            // discarded and this string is parsed as a fresh frame instead.
            if(getWaitTicks() > 50){//5秒
                ViseLog.i("多包数据接收超时");
                resetMultiPacket();
                dispatch(data);
                return;
            }else{
                resetTimer();
            }
            packetBuffer.append(data);
            packetCount++;
            ViseLog.i("正在接收第：" + packetCount + " 个包  " + packetBuffer.toString());
            ViseLog.e("多包接收数据长度:" + pendingLength);
            //接收完了
            int recvLength = (pendingLength + 2 + 2 + 1) * 2;//回复数据字符串一共长度
            if(packetBuffer.length() >= recvLength){
                ViseLog.i("数据包上传完： " + packetBuffer.toString());
                // Cleared before parsing, so even a failed parse leaves the dispatcher in normal
                // mode for the next string.
                receivingMultiPacket = false;
                BlueToothBean bean = BlueToothHelper.parseResponse(packetBuffer.toString());
                if(bean == null || bean.getCmd() == null){
                    ViseLog.e("data analysis fail");
                    resetMultiPacket();
                    postEvent(39321, null);
                    return;
                }
                // A combined frame with any command other than 06 or 07 posts nothing; the state
                // is reset either way.
                if(bean.getCmd().equals("06")){
                    handleBindInfo(bean);
                }else if(bean.getCmd().equals("07")){
                    handleApInfo(bean);
                }
                resetMultiPacket();
            }
        }

        /**
         * Chars 6-8 of the hex payload give the current index, and the SSID runs from char 8 to
         * (length+1)*2. For length 12 that is chars 8-26, which is 9 bytes of text. A null payload
         * or an out-of-range end posts 39321; an empty SSID posts nothing at all.
         */
        private void handleApInfo(BlueToothBean data) {
            String encodedData = data.getDataVaule();
            int ssidEnd = (data.getLength() + 1) * 2;
            if (encodedData == null || ssidEnd < 8 || ssidEnd > encodedData.length()) {
                ViseLog.e("data analysis fail");
                postEvent(39321, null);
                return;
            }
            int currentIndex = BlueToothHelper.hexToInt(encodedData.substring(6, 8));
            String ssidStr = BlueToothHelper.hexToString(encodedData.substring(8, ssidEnd));
            if(StringUtil.isEmpty(ssidStr)){
                return;
            }
            // Only the SSID and the index are known here; the remaining numeric fields are passed
            // as 0.
            APInfo apInfo = new APInfo(ssidStr,0,0,currentIndex,0);
            postEvent(135, apInfo);
        }

        /**
         * Chars 6-14 hold four one-byte fields: the result, then the user, password and uuid
         * lengths in bytes. The three strings follow back to back from char 14, and each end is 14
         * plus twice the running byte total. For lengths 3, 4 and 8 the ends are 20, 28 and 44.
         */
        private void handleBindInfo(BlueToothBean data) {
            String encodedData = data.getDataVaule();
            if (encodedData == null || encodedData.length() < 14) {
                ViseLog.e("data analysis fail");
                postEvent(39321, null);
                return;
            }
            int result = BlueToothHelper.hexToInt(encodedData.substring(6, 8));
            int userLen = BlueToothHelper.hexToInt(encodedData.substring(8, 10));
            int pwdLen = BlueToothHelper.hexToInt(encodedData.substring(10, 12));
            int uuidLen = BlueToothHelper.hexToInt(encodedData.substring(12, 14));
            //用户名、密码、uuid依次排列
            int userEnd = (userLen - 1) * 2 + 16;
            int userPwdLen = userLen + pwdLen;
            int pwdEnd = (userPwdLen - 1) * 2 + 16;
            int uuidEnd = (userPwdLen + uuidLen - 1) * 2 + 16;
            // Zero lengths give empty strings. A negative length, or any field running past the
            // payload, rejects the whole reply with 39321 rather than posting a partial
            // BindInfoModel.
            if (userLen < 0 || pwdLen < 0 || uuidLen < 0
                    || userEnd < 14 || pwdEnd < userEnd || uuidEnd < pwdEnd
                    || uuidEnd > encodedData.length()) {
                ViseLog.e("data analysis fail");
                postEvent(39321, null);
                return;
            }
            String userStr = BlueToothHelper.hexToString(encodedData.substring(14, userEnd));
            String pwd = BlueToothHelper.hexToString(encodedData.substring(userEnd, pwdEnd));
            String uuidStr = BlueToothHelper.hexToString(encodedData.substring(pwdEnd, uuidEnd));
            BindInfoModel mBindInfo = new BindInfoModel();
            mBindInfo.setPwd(pwd);
            mBindInfo.setUuid(uuidStr);
            mBindInfo.setUser(userStr);
            mBindInfo.setResult(result);
            postEvent(134, mBindInfo);
        }

        /**
         * Any 08 reply counts as done; its content is not read.
         */
        private void handleOperationDone(BlueToothBean data) {
            postEvent(136, null);
        }

        private void handleDeviceInfo(BlueToothBean data) {
            // Parsing is left to BlueToothHelper; a null device posts the failure code instead of
            // 129.
            TbLocalDevice deviceInfo = BlueToothHelper.parseDevice(data);
            if(deviceInfo == null){
                postEvent(39321, null);
                return;
            }
            postEvent(129, deviceInfo);
        }

        /**
         * Success needs status "00"; any other status, null included, posts 39321 instead of 130.
         * handleAck03, handleAck04 and handleAck0a repeat this check with success codes 131, 132
         * and 138.
         */
        private void handleAck02(BlueToothBean data) {
            String dataStatus = BlueToothHelper.getStatus(data);
            if (!"00".equals(dataStatus)) {
                postEvent(39321, null);
                return;
            }
            postEvent(130, null);
        }

        private void handleAck03(BlueToothBean data) {
            String dataStatus = BlueToothHelper.getStatus(data);
            if (!"00".equals(dataStatus)) {
                postEvent(39321, null);
                return;
            }
            postEvent(131, null);
        }

        private void handleAck04(BlueToothBean data) {
            String dataStatus = BlueToothHelper.getStatus(data);
            if (!"00".equals(dataStatus)) {
                postEvent(39321, null);
                return;
            }
            postEvent(132, null);
        }

        private void handleAck0a(BlueToothBean data) {
            String dataStatus = BlueToothHelper.getStatus(data);
            if (!"00".equals(dataStatus)) {
                postEvent(39321, null);
                return;
            }
            postEvent(138,null);
        }

        /**
         * Both 0b and 0c post the whole bean under code 139, so receivers must read the bean's
         * command to tell them apart.
         */
        private void handleRawResponse(BlueToothBean data){
            String dataStatus = data.getDataVaule();
            postEvent(139,data);
        }
        /**
         * Every outcome goes to the global bus and to the handler set by setListener, and the
         * payload type depends on the code.
         */
        private void postEvent(int code, Object res) {
            BleEvent event = new BleEvent();
            event.setCode(code);
            event.setPayload(res);
            ViseLog.e("收到蓝牙响应，Post Event：" + event.getCode());
            BusManager.getBus().post(event);
            // The listener is read anew for each event, so setListener and removeListener take
            // effect from the next reply on.
            if (listener != null) {
                listener.obtainMessage(code, res).sendToTarget();
            }
        }
    }
    private BleHandler listener;
    private BlockingQueue<String> dataQueue = new LinkedBlockingQueue<>();
    private static BleResponseManager instance;
    private ExecutorService executor;
    private boolean running;
    /**
     * Multi-packet state: the hex text gathered so far, how many strings went into it, and the
     * payload length that decides when it is complete.
     */
    private StringBuffer packetBuffer = new StringBuffer();
    private int packetCount = 0;
    private boolean receivingMultiPacket;
    private String pendingCmd;
    private int pendingLength;
    /**
     * Written by two threads: WaitTimer increments it, and the dispatcher sets it back to 0 on
     * each packet.
     */
    private int waitTicks = 0;
    private volatile boolean timerRunning = false;
    /**
     * WaitTimer keeps running only while this field still refers to its own thread, so starting a
     * new timer retires the old one.
     */
    private volatile Thread timerThread;


    private BleResponseManager(){
        // executor is always null at this point, so every instance gets its own single thread and
        // replies are handled strictly in arrival order.
        if (executor == null || executor.isShutdown())
            executor = Executors.newSingleThreadExecutor();
        // Set before the dispatcher starts, so its loop does not find it false and end at once.
        running = true;
        executor.execute(new ResponseDispatcher(dataQueue));
    }

    /**
     * After destroy clears instance, the next call builds a fresh manager with a new queue and
     * executor.
     */
    public static synchronized BleResponseManager getInstance() {
        if (instance == null) {
            instance = new BleResponseManager();
        }
        return instance;
    }

    public synchronized void enqueueData(String stringData){
        // Only null is dropped here (the queue cannot hold it). Non-frames are filtered on the
        // dispatcher thread, which alone knows whether a multi-packet reply is being collected.
        if(stringData == null){
            return;
        }
        ViseLog.i("Value From BlueTooth: " + stringData);
        dataQueue.add(stringData);
    }

    public void handleResponse(String stringData) {
        enqueueData(stringData);
    }

    public void setListener(BleHandler callback){
        listener = callback;
    }

    /** Clears the listener only while it is still this one, so a handler set since then stays. */
    public void removeListener(BleHandler callback){
        if (listener == callback) listener = null;
    }



    /**
     * The null check matters after destroy, which sets dataQueue to null.
     */
    public synchronized void clearQueue() {
        if (dataQueue == null)
            return;
        dataQueue.clear();
    }


    /**
     * running goes false before shutdownNow so the interrupted dispatcher exits instead of waiting
     * again; the timer thread stops at its next 100 ms check.
     */
    public synchronized void destroy() {
        running = false;
        timerRunning = false;
        clearQueue();
        try {
            executor.shutdownNow();
            if (!executor.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            executor.shutdownNow();
            ViseLog.e(e.toString());
        }
        dataQueue = null;
        instance = null;
        ViseLog.i("onDestroy");
    }

    /**
     * Setting timerRunning false first lets startTimer launch a new WaitTimer; any earlier timer
     * thread exits because timerThread no longer refers to it. waitTicks restarts at 0.
     */
    private void startMultiPacket(String cmd , int payloadLen){
        timerRunning = false;
        resetTimer();
        startTimer();
        receivingMultiPacket = true;
        packetBuffer.setLength(0);
        packetCount = 0;
        pendingCmd = cmd;
        pendingLength = payloadLen;
    }

    /**
     * Stops the timer by its flag only; waitTicks and pendingLength keep their values until
     * startMultiPacket sets them again.
     */
    private void resetMultiPacket(){
        receivingMultiPacket = false;
        packetBuffer.setLength(0);
        packetCount = 0;
        pendingCmd = null;
        timerRunning = false;
    }

    private void startTimer(){
        if(!timerRunning){
            timerRunning = true;
            timerThread = new Thread(new WaitTimer());
            timerThread.start();
        }
    }

    private void resetTimer(){
        waitTicks = 0;
    }

    private int getWaitTicks(){
        return waitTicks;
    }

    /**
     * Adds one tick per 100 ms sleep. An interrupt or any other exception is logged, and the loop
     * goes on while the flag and identity checks pass.
     */
    class WaitTimer implements Runnable{
        @Override
        public void run() {
            while (timerRunning && timerThread == Thread.currentThread()){
                try {
                    Thread.sleep(100);
                    waitTicks++;
                }catch (Exception e){
                    ViseLog.e(e.toString());
                }
            }
        }
    }
}
