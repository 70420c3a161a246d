/*
 * Sends turn, turn-query and clarity commands to the camera through its audio controller, and
 * turns the replies into toasts and calls on the bound SLiveViewActivity. The activity calls
 * sendTurnCommand and switchClarity from its handlers. When the device connection comes up,
 * onConnectionStateChanged queries turn state and device status, and those replies can put the
 * activity into or out of turn mode. turnDirection is shared between a request and its later
 * reply, so a toast appears only when the reply matches the direction last requested.
 */
package com.briririo.smarthome.business.liveview.sliveview;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.liveview.AbsLiveView;
import com.briririo.smarthome.business.liveview.LiveViewPresenter;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;

public class SLiveViewPresenter extends LiveViewPresenter implements SLiveViewCallback {

    /**
     * sendTurnCommand and sendTurnQuery set it, and their reply handlers read it on the UI thread.
     * A reply for a direction that has since been overwritten shows no toast.
     */
    private int turnDirection;
    /**
     * Set by bindView and cleared by detachView. Reply handlers that check it do nothing after
     * detach.
     */
    private SLiveViewActivity activity;

    public SLiveViewPresenter(Context context, DeviceModel cameraDevice, FrameLayout videoContainer,
                              int screenShortSide, int screenLongSide, boolean guestMode) {
        super(context, cameraDevice, videoContainer, screenShortSide, screenLongSide, guestMode);
    }

    @Override
    public void bindView(MvpView mvpView) {
        attachView((AbsLiveView) mvpView);
        if (activity == null)
            activity = (SLiveViewActivity) mvpView;
    }

    @Override
    public void detachView() {
        super.releaseView();
        if (activity != null)
            activity = null;
    }

    /**
     * Types 1 and 8 set direction 1, types 2 and 9 set direction 2, and any other type leaves it
     * unchanged. The payload is the type and speed as a byte pair. For a reply to any type except
     * 3 or 4, a null body ends handling; otherwise, after type 8 for example, a reply starting
     * with 1 shows the turn-left toast. For types 3 and 4 the reply only calls
     * initOrientationListener when isTour is true.
     */
    public void sendTurnCommand(final DeviceConnection camera, final byte cmd_type, byte Speed, final boolean isTour) {
        if (cmd_type == 1 || cmd_type == 8) {
            turnDirection = 1;
        } else if (cmd_type == 2 || cmd_type == 9) {
            turnDirection = 2;
        }
        camera.getAudioController().sendCommand(camera.getChannelId(),
                45060, 45060,
                IOContolRef.BytePairPacket.build(cmd_type, Speed),
                new CommandCallback() {
                    @Override
                    public void onError(final String err) {

                    }

                    @Override
                    public int onResponse(int channel, String content, final int ioType, final byte[] bytes) {
                        if (cmd_type != 3 && cmd_type != 4) {
                            if (bytes == null)
                                return -1;
                            HandlerUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String tips = "";
                                    if (bytes[0] == 1 && turnDirection == 1) {
                                        tips = context.getString(R.string.liveViewTurnLeftTips);
                                    } else if (bytes[0] == 2 && turnDirection == 2) {
                                        tips = context.getString(R.string.liveViewTurnRightTips);
                                    }
                                    if (!StringUtil.isEmpty(tips)) {
                                        Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            if (isTour)
                                activity.initOrientationListener();
                        }
                        return -1;
                    }
                });
    }

    /**
     * Asks the device for its turn state after setting the controller mode to the same command id.
     * The payload is a zero-filled 12-byte array. The given type becomes turnDirection, so a reply
     * starting with 1 or 2 toasts only when it matches, and a reply starting with 4 puts the
     * activity into turn mode.
     */
    public void sendTurnQuery(final DeviceConnection camera, final int type) {
        camera.getAudioController().setMode(45108);
        turnDirection = type;
        byte[] params = new byte[12];
        camera.getAudioController().sendCommand(camera.getChannelId(),
                45108, 45108,
                params,
                new CommandCallback() {
                    @Override
                    public void onError(final String err) {

                    }

                    @Override
                    public int onResponse(int channel, String content, final int ioType, final byte[] bytes) {
                        if (bytes == null)
                            return -1;
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String tips = "";
                                if (bytes[0] == 1 && turnDirection == 1) {
                                    tips = context.getString(R.string.liveViewTurnLeftTips);
                                } else if (bytes[0] == 2 && turnDirection == 2) {
                                    tips = context.getString(R.string.liveViewTurnRightTips);
                                } else if (bytes[0] == 4 && activity != null) {
                                    activity.initOrientationListener();
                                }
                                if (!StringUtil.isEmpty(tips)) {
                                    Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return -1;
                    }
                });
    }

    /**
     * Reads the device status through the base class's checkDeviceStatus. A reply starting with 3
     * resets turn mode locally without sending a command, and one starting with 4 enters turn
     * mode.
     */
    public void adjustScreenSize() {
        checkDeviceStatus(new CommandCallback() {
            @Override
            public void onError(String err) {

            }

            @Override
            public int onResponse(int channel, String content, int ioType, byte[] data) {
                byte firstByte = data[0];
                if (firstByte == 3 && activity != null) {
                    // 云台停止
                    activity.registerScreenReceiver();
                    ViseLog.e("PTZ tour stop");
                } else if (firstByte == 4 && activity != null) {
                    activity.initOrientationListener();
                    ViseLog.e("PTZ tour start");
                }
                return -1;
            }
        });
    }

    /**
     * Collapses the clarity list before sending. The payload packs the channel id and the clarity
     * byte. On a reply, the label is updated and the live stream refreshed on the UI thread. On an
     * error, only the stream is refreshed, so the label keeps its old value.
     */
    public void switchClarity(DeviceConnection camera, final byte clarity) {

        activity.showSireneActive();
        activity.adjustTitleStyle(8);

        int channelId = camera.getChannelId();
        ViseLog.i("switch Clarity to [" + clarity + "]");
        byte[] params = IOContolRef.IntBytePacket.build(channelId, clarity);
        sendRawCommand(camera, params, new CommandCallback() {
            @Override
            public void onError(String err) {
                if (activity != null)
                    activity.refreshLive();
            }

            @Override
            public int onResponse(int channel, String content, int ioType, byte[] data) {
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null)
                            return;
                        activity.showClarity(clarity);
                        activity.refreshLive();
                    }
                });
                return -1;
            }
        });
    }

    /**
     * Clarity changes go through this helper, which passes the same id for both command arguments,
     * like the other sends here.
     */
    private void sendRawCommand(DeviceConnection camera, byte[] params, CommandCallback cb) {
        camera.getAudioController().sendCommand(camera.getChannelId(),
                45058,
                45058,
                params, cb);
    }

    @Override
    public void onVideoFrame(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
        // Ignores frames with a timestamp of 0 or below, and any frame after detach. The second
        // value is the device's zone offset (0 in UTC), as LiveViewPresenter.onFrameInfo reads it.
        if (timestamp <= 0 || activity == null)
            return;
        // 首帧到达时刷新清晰度显示
        if (lastFrameTime == 0) {
            activity.showClarity(resolution);
            // Stream mode 0 also collapses the clarity list back to the label.
            if (streamMode == 0)
                activity.adjustTitleStyle(8);
        }
        // The first-frame check above runs before this call, so it sees lastFrameTime as it was
        // before this frame.
        super.onVideoFrame(timestamp, zoneOffset, streamMode, resolution, frameNumber);
    }

    @Override
    public void onConnectionStateChanged(DeviceConnection deviceConnection, int state) {
        // Only state 1 for this screen's own device triggers the queries. If that state arrives
        // while liveView is null or needs no refresh, the method returns before super, so the base
        // class does not see the change. Every other case reaches super.
        if (cameraDevice.getDeviceId() != null && cameraDevice.getDeviceId().equals(deviceConnection.getDeviceId())) {
            if (state == 1) {
                if (liveView == null || !liveView.getNeedRefresh())
                    return;
                // The query uses type 1 so a matching turn-left reply shows its toast; the status
                // check then restores turn mode if the device reports it.
                sendTurnQuery(cameraDevice, 1);
                adjustScreenSize();
            }
        }
        super.onConnectionStateChanged(deviceConnection, state);
    }
}
