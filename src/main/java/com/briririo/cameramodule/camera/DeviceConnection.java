/*
 * Owns one device's IOTC session and AV client channel, and reports state codes to a
 * CameraEventListener, where the comments and logs label 1 connected, 5 connecting and 4 failed.
 * connect runs its steps on a single-thread executor: IOTC init, session id, connect by UID, then
 * avClientStart2. It then records the channel and hands it to the command channel and the video
 * player. State lives in two synchronized maps, one from key 1 to the AV channel and one from AV
 * channel to state code. disconnect stops video and the command channel, cuts the connect task and
 * releases channels and session; onConnectionEvent restarts on session-loss codes.
 */
package com.briririo.cameramodule.camera;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.callback.ConnectionHandler;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.video.VideoPlayer;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DeviceConnection implements ConnectionHandler
{

    /**
     * Key 1 is the only key used here. Its value is the current AV channel, and it is absent when
     * not connected.
     */
    protected Map<Integer, Integer> channelIds;
    /**
     * Entries are never removed here; releaseResources marks them 4 instead.
     */
    protected Map<Integer, Integer> channelStates;
    private final String username = "admin";
    /**
     * -1 means no session is held.
     */
    private int sessionId; //IOTC连接返回的 SessionID
    private ExecutorService connectExecutor;

    // 设备信息
    private DeviceModel device;


    /**
     * Also returned by getAudioController and getCommandChannel; AudioController sends its
     * commands through it.
     */
    private IotcCommandChannel channelTracker;
    private VideoPlayer videoController;
    private AudioReceiver statusReporter;
    private CameraEventListener callback = null;

    public DeviceConnection(CameraEventListener callback, DeviceModel device)
    {
        channelIds = Collections.synchronizedMap(new HashMap<Integer, Integer>());
        channelStates = Collections.synchronizedMap(new HashMap<Integer, Integer>());

        sessionId = -1;
        this.device = device;
        this.callback = callback;

        channelTracker = new IotcCommandChannel(device.getDeviceId(), device.getDeviceName());
        videoController = new VideoPlayer(device.getDeviceId());
        statusReporter = new AudioReceiver(device.getDeviceId());
    }


    /**
     * Reconnects with the listener given at construction or to the last connect(listener) call;
     * does nothing when there is none.
     */
    public synchronized void connect()
    {
        if (callback == null)
        {
            return;
        }

        connect(callback);
    }

    /**
     * Reports 1 or 5 at once when getConnectionState returns it. Otherwise it stores the listener
     * as the callback for later events and queues the connect steps. The lock covers only the
     * queuing; the steps run later on connectExecutor.
     */
    public synchronized void connect(final CameraEventListener listener)
    {
        // 如果已经连接了就直接成功就行了
        if (getConnectionState() == 1)
        {
            AppLogger.info("Device is already connected.");
            listener.onStateChanged(this, 1);
            return;
        }

        if (getConnectionState() == 5)
        {
            AppLogger.info("Device is connecting.");
            listener.onStateChanged(this, 5);
            return;
        }

        callback = listener;

        if (connectExecutor == null || connectExecutor.isShutdown())
        {
            connectExecutor = Executors.newSingleThreadExecutor();
        }

        connectExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again on the worker, since an earlier queued task may have connected
                // meanwhile.
                Integer channelId = channelIds.get(1);
                AppLogger.debug("=========Get ChannelId=======" + channelId);
                if (channelId != null && channelStates.get(channelId) == 1)
                {
                    AppLogger.info("Device is already connected.");
                    return;
                }

                if (IOTCManager.getInstance().init() < 0)
                {
                    // IOTC 初始化失败
                    listener.onStateChanged(DeviceConnection.this, 4);
                    return;
                }

                // 正在连接IOTC
                listener.onStateChanged(DeviceConnection.this, 5);

                int sid = IOTCAPIs.IOTC_Get_SessionID(); //获取SessionID
                if (sid < 0)
                {
                    // IOTC 连接失败
                    listener.onStateChanged(DeviceConnection.this, 4);
                    AppLogger.debug("Device " + getDevice().getDeviceName() + "(" + getDeviceId() + ") IOTC_Get_SessionID error code: " + sid);
                    return;
                }
                AppLogger.debug("Device " + getDevice().getDeviceName() + " (" + getDeviceId() + ") Start connect passwd [" + getPassword() + "]");
                // Stored before the blocking connect, so a disconnect meanwhile stops and closes the
                // session, and releaseResources still closes it when the connect fails.
                sessionId = sid;
                int connectResult = IOTCAPIs.IOTC_Connect_ByUID_Parallel(getDeviceId(), sid);

                if (connectResult < 0)
                {
                    // IOTC 连接失败
                    listener.onStateChanged(DeviceConnection.this, 4);
                    AppLogger.debug("Device " + getDevice().getDeviceName() + " (" + getDeviceId() + ") IOTC_Connect_ByUID_Parallel error code: " + connectResult);
                    return;
                }

                // 开始连接AV数据
                int[] avServResType = new int[1];
                int[] pnServerType = new int[1];

                AppLogger.debug("Device " + getDevice().getDeviceName() + " (" + getDeviceId() + ") Start connect passwd [" + getPassword() + "]");
                int newAVChannel = AVAPIs.avClientStart2(getSessionId(), username, getPassword(), 30, avServResType, 0, pnServerType);
                if (newAVChannel < 0)
                {
                    // AV客户端连接失败
                    listener.onStateChanged(DeviceConnection.this, 4);
                    AppLogger.debug("Device " + getDevice().getDeviceName() + " (" + getDeviceId() + ") avClientStart error code: " + newAVChannel + " [connect fail]");
                    return;
                }

                AVAPIs.avClientSetMaxBufSize(2048);
                // Marked 1 before it is published in channelIds, so getConnectionState never finds
                // the new channel without a state.
                channelStates.put(newAVChannel, 1);

                // stopChannel passes its argument to setConnectState and setStreamIndex; here that
                // argument is the state 1, not a channel.
                stopChannel(1);

                AppLogger.verbose("Device " + device.getDeviceName() + "[" + device.getDeviceId() + "] AV Channel ID : " + newAVChannel + " [connect success]");
                // Published after its state, then handed to the command channel and video player
                // through startChannel.
                channelIds.put(1, newAVChannel);
                // start这个连接的通道
                startChannel(newAVChannel);

                // 绑定监听
                channelTracker.setListener(DeviceConnection.this);
                channelTracker.start();

                // 连接成功
                listener.onStateChanged(DeviceConnection.this, 1);
            }
        });


    }

    private void startChannel(int channelIndex)
    {
        channelTracker.setAvIndex(channelIndex);
        videoController.setSessionId(channelIndex);
    }

    private void stopChannel(int channelIndex)
    {
        channelTracker.setConnectState(channelIndex);
        videoController.setStreamIndex(channelIndex);
    }

    /**
     * Disconnects, waits one second, then reconnects with the stored callback. Being synchronized,
     * it holds the lock through that second, and an interrupt during the wait still goes on to
     * connect.
     */
    public synchronized void restart()
    {
        // 停止
        try
        {
            disconnect();
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // 启动
        connect();
    }

    public int getSessionId()
    {
        return sessionId;
    }

    /**
     * Order: stop video and the command channel first, then interrupt the connect task and wait
     * for it, then close channels and the session. A connect task still blocked in
     * IOTC_Connect_ByUID_Parallel is ended by IOTC_Connect_Stop_BySID in releaseResources.
     */
    public synchronized void disconnect()
    {
        if (videoController != null)
        {
            videoController.stop(this);
        }

        if (channelTracker != null)
        {
            channelTracker.stop();
        }

        try
        {
            if (connectExecutor != null && !connectExecutor.isShutdown())
            {
                connectExecutor.shutdownNow();
                // If the task has not ended within 500 ms, shutdownNow is repeated and
                // releaseResources runs anyway.
                if (!connectExecutor.awaitTermination(500, TimeUnit.MILLISECONDS))
                    connectExecutor.shutdownNow(); // 取消正在执行的任务
            }
        }
        catch (Exception e)
        {
            connectExecutor.shutdownNow(); // 取消正在执行的任务
            AppLogger.debug(e.toString());
        }

        // 释放connection拥有的资源
        releaseResources();
    }

    // 关闭网络连接，释放资源，并做一些清除工作.
    private void releaseResources()
    {

        for (Iterator<Map.Entry<Integer, Integer>> itertor = channelIds.entrySet().iterator(); itertor.hasNext();)
        {
            Map.Entry<Integer, Integer> entry = itertor.next();
            int channelId = entry.getValue();
            AVAPIs.avClientStop(channelId);
            channelStates.put(channelId, 4);

            // stop this channel
            stopChannel(4);
            AppLogger.debug("Device " + device.getDeviceName() + "[" + getDeviceId() + "]Stop Channel[" + channelId + "]");
        }

        channelIds.clear();

        if (sessionId >= 0)
        {
            IOTCAPIs.IOTC_Connect_Stop_BySID(getSessionId());
            IOTCAPIs.IOTC_Session_Close(getSessionId());
            AppLogger.debug("Device " + device.getDeviceName() + "[" + getDeviceId() + "] Close Session [" + getSessionId() + "]");
            // Reset so that a second call does not stop or close the same session again.
            sessionId = -1;
        }

        // 清除监听
        channelTracker.clearListener();
        channelTracker.reset();
    }

    public String getPassword()
    {
        if (device != null)
        {
            return device.getDevicePassword();
        }
        else
        {
            return "";
        }
    }

    public String getDeviceId()
    {
        if (device != null)
        {
            return device.getDeviceId();
        }
        else
        {
            return "";
        }
    }

    /**
     * State of the channel under key 1, or 4 when either map is empty or that channel has no
     * state. For example, after releaseResources channelIds is empty, so the result is 4 even
     * though channelStates still holds entries.
     */
    public int getConnectionState()
    {
        if (channelStates.isEmpty() || channelIds.isEmpty())
        {
            return 4;
        }
        else
        {
            int channelId = getChannelId();
            if (channelStates.get(channelId) == null)
            {
                return 4;
            }
            else
            {
                return channelStates.get(channelId);
            }
        }
    }

    /**
     * Returns -1 when not connected; AudioController treats any id >= 0 as a usable channel.
     */
    public int getChannelId()
    {
        if (channelIds.isEmpty() || channelIds.get(1) == null)
        {
            return -1;
        }
        else
        {
            return channelIds.get(1);
        }
    }

    public DeviceModel getDevice()
    {
        return device;
    }

    public IotcCommandChannel getAudioController()
    {
        return channelTracker;
    }

    public VideoPlayer getVideoController()
    {
        return videoController;
    }

    public AudioReceiver getStatusReporter()
    {
        return statusReporter;
    }

    /**
     * Among negative codes, only the five listed ones trigger restart, which blocks the calling
     * thread for at least one second; other negatives are ignored. A non-negative event with
     * command 0xb02a reports state 1 to the stored callback.
     */
    @Override
    public void onConnectionEvent(int errorCode, String requestUID, int serviceType, int commandType, byte[] payload, boolean repeat)
    {
        if (errorCode < 0)
        {
            if (errorCode == -20016 || errorCode == -20019 || errorCode == -20010 || errorCode == -20025 || errorCode == -20015)
            {
                restart();
                AppLogger.debug("Device " + requestUID + " Get Error Code [" + errorCode + "]");
            }
        }
        else if (commandType == 0xb02a && callback != null)
        {
            // 表示连接成功
            callback.onStateChanged(this, 1);
        }
    }

    // The names the screens call these methods by.
    public void connectWithCallback() { connect(); }
    public int getHandle() { return getChannelId(); }
    public IotcCommandChannel getCommandChannel() { return getAudioController(); }
    public int getConnectState() { return getConnectionState(); }
    public int getConnectStatus() { return getConnectionState(); }
    public DeviceModel getDeviceModel() { return getDevice(); }
}
