/*
 * Starts and stops two-way audio with a connected camera over the IOTC/AV channels held by a
 * DeviceConnection. startTalk sends a start command through the connection's command channel. When
 * the response arrives, listen mode only starts playback. Talk mode first starts an AV server on a
 * free session channel, then runs a receive task and a capture task. The receive task reads frames
 * from the connection's AV channel, passes them through g711ToPCM and plays the PCM. The capture
 * task reads microphone PCM, encodes it with pcmToG711u and sends it on the device's audio
 * channel. The volatile receiving and capturing flags gate the two loops, which end only when
 * those flags are cleared.
 */
package com.briririo.cameramodule.camera;

import android.content.Context;
import android.media.AudioRecord;

import com.briririo.api.AudioEncoderCallBack;
import com.briririo.api.JNINativeDecode;
import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.callback.AudioCallback;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.manager.AudioDevice;
import com.briririo.cameramodule.manager.IOTCManager;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioController
{
    private static final String logTag = AudioController.class.getSimpleName().toString();

    /**
     * Shared device from AudioDevice.getInstance; playback, capture and the mode switches made in
     * startTalk and sendStopCommand all go through it.
     */
    private AudioDevice audioDevice;
    private DeviceConnection connection;

    /**
     * startTalk sets this before any task runs and tests it to choose between start and stop. It
     * is cleared by stopTalk, by both sendStopCommand callbacks and by the receive task's exit.
     */
    private volatile boolean receiving = false;
    /**
     * Set only in talk mode. Only stopTalk with keepCapture false clears it, so the capture loop
     * runs on after receiving drops.
     */
    private volatile boolean capturing = false;
    /**
     * Created lazily and reused while not shut down. Being single-threaded, a new task queues
     * behind one still running from an earlier start.
     */
    private ExecutorService receiveExecutor = null;
    private ExecutorService captureExecutor = null;
    /**
     * Stored per start but read later by the asynchronous callbacks and the receive task, so they
     * see the value of the latest startTalk.
     */
    private boolean listenMode = false;
    /**
     * Counts the starts of audio. A receive task of an earlier start leaves receiving as a later
     * start set it.
     */
    private volatile int talkCount;

    /**
     * 1000 marks that no AV server channel is held: startTalk resets to it, and stopAvServer skips
     * avServStop for it and restores it after a real stop.
     */
    private int speakChannel = 1000;

    public AudioController(Context context, DeviceConnection connection)
    {
        this.audioDevice = AudioDevice.getInstance(context);
        this.connection = connection;
    }

    /**
     * Toggles audio. When not receiving and the connection has a channel (id >= 0), it starts;
     * otherwise it calls stopTalk with isListenMode as keepCapture. The flags are set
     * synchronously before the work is handed to IOTCManager.executors, so a second call right
     * after the first goes to stopTalk.
     */
    public void startTalk(final AudioCallback callback, byte channelMode, boolean isListenMode)
    {
        // 当前没在接收中，且有连接
        if (!receiving && connection.getChannelId() >= 0)
        {
            if (!isListenMode)
            {
                // Set before the capture task exists so that its while loop does not exit at once.
                capturing = true;
            }
            
            receiving = true;
            // Bumped before this start's receive task is constructed, so that task's snapshot
            // equals the new count.
            talkCount++;
            listenMode = isListenMode;
            speakChannel = 1000;
            
            final byte channelCodeFinal = channelMode;
            IOTCManager.executors.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    byte channelCode = 0;

                    // 清空缓存
                    AVAPIs.avClientCleanAudioBuf(connection.getChannelId());
                    
                    if (!listenMode)// 默认是对讲
                    {
                        // Talk mode passes false and listen mode passes true; sendStopCommand
                        // undoes either with restoreAudioMode.
                        audioDevice.setCommunicationMode(false);
                        // The result is checked only in the response callback, where a value of 0
                        // or below skips the AV server and stops audio.
                        speakChannel = IOTCAPIs.IOTC_Session_Get_Free_Channel(connection.getSessionId());
                        
                        // 如果发声通道和连接通道编号一样，重新获取空闲通道
                        if (speakChannel == connection.getChannelId())
                        {
                            speakChannel = IOTCAPIs.IOTC_Session_Get_Free_Channel(connection.getSessionId());
                        }

                        channelCode = channelCodeFinal;
                        AppLogger.verbose("打开对讲 Request[RequestCode = " + Integer.toHexString(45061) + ",RequestCmd = " + channelCode + ",speakChannel =" + speakChannel + ",Channel = " + connection.getChannelId()
                                + "]");
                    }
                    else
                    {
                        audioDevice.setCommunicationMode(true);

                        channelCode = channelCodeFinal;
                        AppLogger.verbose("打开监听 Request[RequestCode = " + Integer.toHexString(45061) + ",RequestCmd = " + Integer.toHexString(channelCode) + ",Channel = " + connection.getChannelId() + "]");
                    }

                    // A start sends 1 as the first byte and the stop command sends 0. The last
                    // byte is speakChannel narrowed to a byte, so in listen mode the value 1000
                    // goes out as (byte) 1000 = -24.
                    byte[] audioCmd = IOContolRef.ThreeBytePacket.build((byte) 1, channelCode, (byte) speakChannel);

                    // Sent on the connection's AV channel with 45061 as both request and response
                    // code; stopTalk cancels pending requests of that code.
                    connection.getAudioController().sendCommand(connection.getChannelId(), 45061, 45061, audioCmd, new CommandCallback()
                    {
                        @Override
                        public int onResponse(int channelId, String uid, int responseCode, byte[] data)
                        {
                            if (!listenMode)
                            {
                                //启动对讲AVServer
                                final int[] resend = new int[1];
                                // A channel of 0 or a failed lookup skips starting the AV server and stops audio.
                                if(speakChannel <= 0)
                                {
                                    sendStopCommand(callback, listenMode);
                                }
                                else
                                {
                                    IOTCManager.executors.execute(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Up to three tries, stopping at the first
                                            // non-negative result. For example, results -1, -1, 0
                                            // leave ret = 0 after the third try, while three
                                            // negatives leave ret negative and lead to the stop
                                            // command.
                                            int sleepTime = 10;
                                            int resendTime = 3;
                                            int ret = -1;
                                            for (int i = 0; i < resendTime; i++)
                                            {
                                                ret = AVAPIs.avServStart3(connection.getSessionId(), null, null, sleepTime, 0, speakChannel, resend);
                                                if (ret < 0)
                                                {
                                                    AppLogger.verbose("尝试启动AvServer [" + (i + 1) + "次 resend = " + resend[0] +" ret ="+ ret + "]");
                                                }
                                                else
                                                {
                                                    break;
                                                }
                                            }
                                            
                                            // On success the order is: receive task, capture task,
                                            // onStart, then store the returned index as the
                                            // device's audio channel. The capture task reads that
                                            // channel for every chunk, so it picks the index up on
                                            // its next send.
                                            if(ret >= 0)
                                            {
                                                //启动接收音频线程
                                                startReceiveThread();

                                                //-- 开始语音对讲
                                                startCaptureThread();
                                                
                                                callback.onStart(true);
                                                connection.getDevice().setAudioChannel(ret);
                                                AppLogger.verbose("对讲音频AvServer启动成功 [ret =" + ret +" speakChannel = "+ speakChannel + " resend = " + resend[0]+"]");
                                            }
                                            else
                                            {
                                                // All tries failed: the stop command also clears
                                                // receiving, so a later startTalk can start again.
                                                sendStopCommand(callback, listenMode);
                                                AppLogger.verbose("对讲音频AvServer启动失败 [ret =" + ret +" speakChannel = "+ speakChannel +"]");
                                            }
                                        }
                                    });
                                }
                                
                            }
                            else
                            {
                                // Listen mode needs no AV server; it reports the start and plays
                                // the device's audio on the existing channel.
                                if (callback != null)
                                {
                                    callback.onStart(true);
                                }
                                
                                //启动接收音频线程
                                startReceiveThread();
                            }
                            
                            return -1;
                        }

                        @Override
                        public void onFailure(String uid)
                        {
                            // In talk mode a failed start still sends the stop command, which
                            // clears receiving. In listen mode receiving stays true here, so the
                            // next startTalk call goes to stopTalk.
                            if (!listenMode)
                            {
                                sendStopCommand(callback, listenMode);
                            }
                            AppLogger.verbose("打开音频命令发送失败[responseCode=" + Integer.toHexString(45061) + "]");
                        }
                    });
                }
            });
        }
        else
        {
            // 关闭音频
            stopTalk(callback, isListenMode);
        }
    }

    //开启监听接收音频数据线程
    private void startReceiveThread()
    {
        // 开启线程
        if (receiveExecutor == null || receiveExecutor.isShutdown())
        {
            receiveExecutor = Executors.newSingleThreadExecutor();
        }

        // The task snapshots talkCount when it is constructed here, tying it to the latest start.
        receiveExecutor.execute(new AudioReceiveTask());
    }
    
    //开启对讲音频采集线程
    private void startCaptureThread()
    {
        // 开启采集线程
        if (captureExecutor == null || captureExecutor.isShutdown())
        {
            captureExecutor = Executors.newSingleThreadExecutor();
        }

        captureExecutor.execute(new AudioCaptureTask());
    }

    /**
     * Does nothing unless receiving. It clears receiving first so the receive loop ends, cancels
     * any pending 45061 request, then sends the stop command. keepCapture true (listen mode, via
     * startTalk) leaves capturing and the AV server alone; false also ends the capture loop.
     */
    public void stopTalk(final AudioCallback callback, final boolean keepCapture)
    {
        if (!receiving)
        {
             return;
        }

        receiving = false;
        AppLogger.verbose("关闭音频接收 FLAG_STOP_AUDIO_STRAM =" + receiving);

        // 取消正在发送的请求
        connection.getAudioController().cancelRequest(45061);

        sendStopCommand(callback, keepCapture);
        
        if (!keepCapture)
        {
            capturing = false;
            AppLogger.verbose("关闭音频采集 FLAG_STOP_CAPTURE_STREAM =" + capturing);
        }
       
    }
    
    /**
     * Restores the audio mode at once, then sends the stop packet. Response and failure run the
     * same cleanup and differ only in the onStop argument. The AV server is stopped only when a
     * callback is given and keepCapture is false.
     */
    private void sendStopCommand(final AudioCallback callback, final boolean keepCapture)
    {
        //清除MODE
        audioDevice.restoreAudioMode();
        byte[] audioCmd = IOContolRef.ThreeBytePacket.build((byte) 0, (byte) 0x01, (byte) 0);

        connection.getAudioController().sendCommand(connection.getChannelId(), 45061, 45061, audioCmd, new CommandCallback()
        {
            @Override
            public int onResponse(int channelId, String uid, int responseCode, byte[] data)
            {
                if(callback != null && !keepCapture)
                {
                    // Passes the field's value at response time, boxed. It is never null here.
                    stopAvServer(speakChannel);
                }
               
               
                // Cleared here as well because startTalk's failure paths call this method
                // directly, without stopTalk.
                receiving = false;
                if (callback != null)
                {
                    callback.onStop(true);
                }
                AppLogger.verbose("关闭音频命令发送成功[responseCode=" + Integer.toHexString(responseCode) + "]");
                return -1;
            }

            @Override
            public void onFailure(String uid)
            {
                
                if(callback != null && !keepCapture)
                {
                    stopAvServer(speakChannel);
                }
                
                receiving = false;
                if (callback != null)
                {
                    callback.onStop(false);
                }
                AppLogger.verbose("关闭音频命令发送失败");
            }
        });
    }
    
    //关闭音频AVserver
    private void stopAvServer(Integer speakChannel)
    {
        if (speakChannel != null)
        {
            if (speakChannel != 1000)
            {
                AVAPIs.avServStop(speakChannel);
                this.speakChannel = 1000;
            }
            
            connection.getDevice().setAudioChannel(null);
            AppLogger.verbose("关闭对讲音频AvServer audioChannel = " + speakChannel);
        }
    }

    /**
     * The header is built on every call, before the checks. Null or empty data, or a null or
     * negative channel, drop the frame silently.
     */
    public void sendAudioData(byte[] audioData, Integer audioChannel)
    {
        // 这个是自定义包头，跟视频的方式一样
        // write audio data
        byte[] frameInfo = IOContolRef.CommandPacket.build((short) 137, (byte) 2, (byte) 0, 0, 0, (byte) 0);

        if (audioData == null || audioData.length <= 0 || audioChannel == null || audioChannel < 0)
        {
            return;
        }
        
        AVAPIs.avSendAudioData(audioChannel, audioData, audioData.length, frameInfo, frameInfo.length);
    }

    /**
     * Plays device audio until one of these happens: receiving is cleared, the connection loses
     * its channel, the buffer check fails, a session-ending code arrives or the wait is
     * interrupted.
     */
    class AudioReceiveTask implements Runnable
    {
        /**
         * Taken when startReceiveThread constructs the task, not when it runs.
         */
        private final int talk = talkCount;

        @Override
        public void run()
        {
            byte[] frameInfo = new byte[16];
            byte[] audioBuffer = new byte[1024];
            int[] frameNumber = new int[1];
            int ret;

            // 初始化播放
            audioDevice.initPlayback(8000, true, false, 2560, listenMode);

            AppLogger.verbose("开启音频接收:" + (receiving ? "Success" : "Fail") + "(" + Thread.currentThread().getName() + ")");

            // Playback is set up before the loop and stopped after it, however the loop ends.
            while (receiving && connection.getChannelId() >= 0)
            {
                int cacheSize = AVAPIs.avCheckAudioBuf(connection.getChannelId());
                if (cacheSize < 0)
                {
                    AppLogger.verbose("avCheckAudioBuf() failed:");
                    break;
                }

                // Under three buffered entries, the task sleeps 120 ms and polls again instead of
                // reading.
                if (cacheSize < 3)
                {
                    try
                    {
                        Thread.sleep(120);
                    }
                    catch (InterruptedException e)
                    {
                        System.out.println(e.getMessage());
                        break;
                    }
                    continue;
                }

                // Reads at most 1024 bytes of audio and 16 bytes of frame info. A non-negative ret
                // is passed on as the data length.
                ret = AVAPIs.avRecvAudioData(connection.getChannelId(), audioBuffer, 1024, frameInfo, 16, frameNumber);

                // The three codes logged as session loss end the loop. A lost frame or any other
                // negative result only moves on to the next poll.
                if (ret == -20015)
                {
                    AppLogger.verbose("AV_ER_SESSION_CLOSE_BY_REMOTE");
                    break;
                }
                else if (ret == -20016)
                {
                    AppLogger.verbose("AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                    break;
                }
                else if (ret == -20010)
                {
                    AppLogger.verbose("Session cant be used anymore");
                    break;
                }
                else if (ret == -20014)
                {
                    AppLogger.verbose("Audio frame losed");
                    continue;
                }
                else if (ret < 0)
                {
                    continue;
                }

                // The decoder callback writes each PCM block straight to the playback device.
                JNINativeDecode.g711ToPCM(audioBuffer, ret, new AudioEncoderCallBack()
                {
                    @Override
                    public void audioDecode(byte[] pcmData)
                    {
                        audioDevice.writeAudio(pcmData);
                    }


                    @Override
                    public void audioEncode(byte[] g711Data)
                    {

                    }
                });
            }

            // 释放播放资源
            audioDevice.stopPlayback();
            // Cleared on every exit of the current start, including when the remote closes, so a
            // later startTalk can start again.
            if (talk == talkCount)
            {
                receiving = false;
            }
            AppLogger.verbose("退出音频接收:" + (receiving ? "Fail" : "Success") + "(" + Thread.currentThread().getName() + ")");
        }
    }
    
    /**
     * Reads up to 640 bytes of PCM per pass and sends each encoded chunk. Only the capturing flag
     * ends the loop.
     */
    class AudioCaptureTask implements Runnable
    {

        @Override
        public void run()
        {
            byte[] in = new byte[640];

            audioDevice.initCapture(8000, true, false, 2560);
            
            AppLogger.verbose("开启音频采集:" + (capturing ? "Success" : "Fail") + "(" + Thread.currentThread().getName() + ")");

            while (capturing)
            {
                int nReadSize = audioDevice.readAudio(in, true);
                // Error codes, zero and any other non-positive result are skipped, and the loop
                // reads again without waiting.
                if (nReadSize == AudioRecord.ERROR_BAD_VALUE || nReadSize == AudioRecord.ERROR_INVALID_OPERATION)
                {
                } 
                else if (nReadSize > 0)
                {
                    JNINativeDecode.pcmToG711u(in, nReadSize, new AudioEncoderCallBack()
                    {
                        @Override
                        public void audioEncode(byte[] g711Data)
                        {
                            // The channel is read per chunk, so it follows setAudioChannel calls
                            // from startTalk and stopAvServer.
                            sendAudioData(g711Data, connection.getDevice().getAudioChannel());
                        }

                        @Override
                        public void audioDecode(byte[] pcmData)
                        {
                        }

                    });
                }
            }
            
            audioDevice.stopCapture();
            AppLogger.verbose("退出音频采集:" + (capturing ? "Fail" : "Success") + "(" + Thread.currentThread().getName() + ")");
        }
    }
}
