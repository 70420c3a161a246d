/*
 * Turns the activity's button actions into device commands and passes the replies back to
 * XLiveViewActivity. Every command goes through the connection's audio controller: code 45060
 * carries pan and turn-screen moves, 45108 queries turn status and 45058 switches clarity. Replies
 * arrive in CommandCallback objects. These post their UI work to the main thread and read the
 * shared turnDirection to choose a left or right tip. The activity reference is set by attachView
 * and cleared by detachView. When the device on screen reports status 1, the presenter queries its
 * turn status and checks device status so that the turning UI matches the device.
 */
package com.briririo.smarthome.business.liveview.xliveview;

import android.content.Context;
import android.view.View;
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

public class XLiveViewPresenter extends LiveViewPresenter implements XLiveViewContract {

    /**
     * Last pan side, 1 for left or 2 for right. Reply callbacks read it when they run, so a reply
     * is matched against the latest command, which may not be the one it answers.
     */
    private int turnDirection;
    /**
     * Set by the first attachView and cleared by detachView. The callbacks below call into it.
     */
    private XLiveViewActivity activity;

    public XLiveViewPresenter(Context context, DeviceModel model, FrameLayout liveViewContent,
                              int screenShortSide, int screenLongSide, boolean isFavorite) {
        super(context, model, liveViewContent, screenShortSide, screenLongSide, isFavorite);
    }

    /**
     * @param direction 旋转方向
     */
    public void sendTurnCommand(DeviceConnection connection, final byte direction, byte command, final boolean isInitOrientationListener) {
        // Directions 1 and 8 map to 1, and 2 and 9 map to 2. Directions 0, 3 and 4 leave
        // turnDirection unchanged, so the release after a long left press (8, then 0) still
        // matches a left reply.
        if (direction == 1 || direction == 8)
            turnDirection = 1;
        else if (direction == 2 || direction == 9)
            turnDirection = 2;
        // The direction and command bytes are packed as a pair and sent with code 45060 on the
        // connection's channel.
        byte[] params = IOContolRef.BytePairPacket.build(direction, command);
        connection.getAudioController().sendCommand(connection.getChannelId(), 45060,
                45060, params, new CommandCallback() {
                    @Override
                    public int onResponse(int channelId, String resp, final int rawLen, final byte[] data) {
                        // Turn-screen start and stop replies (directions 3 and 4) skip the tip.
                        // They re-enter initOrientationListener only when the flag is true, and no
                        // caller in XLiveViewActivity passes true.
                        if (direction == 3 || direction == 4) {
                            // 点击转屏按钮（转屏报警处于不同情况下）
                            if (isInitOrientationListener)
                                activity.initOrientationListener();
                            return -1;
                        }
                        if (data == null)
                            return -1;
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first reply byte is read. A 1 after a left move shows
                                // the left tip, a 2 after a right move shows the right tip, and
                                // anything else shows nothing.
                                byte resp = data[0];
                                String resultText = "";
                                if (resp == 1 && turnDirection == 1)
                                    resultText = context.getString(R.string.liveViewTurnLeftTips);
                                else if (resp == 2 && turnDirection == 2)
                                    resultText = context.getString(R.string.liveViewTurnRightTips);
                                if (!StringUtil.isEmpty(resultText))
                                    Toast.makeText(context, resultText, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return -1;
                    }

                    @Override
                    public void onError(String resp) {
                    }
                });
    }

    public void queryTurnStatus(final DeviceConnection connection, int direction) {
        // A pending 45108 query is removed first, so only the newest one waits for a reply.
        connection.getAudioController().removeCommand(45108);
        this.turnDirection = direction;
        // The query carries 12 zero bytes.
        byte[] params = new byte[12];
        connection.getAudioController().sendCommand(connection.getChannelId(), 45108,
                45108,
                params, new CommandCallback() {
                    @Override
                    public int onResponse(int channelId, String resp, final int i, final byte[] data) {
                        if (data == null)
                            return -1;
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                byte resp = data[0];
                                String resultText = "";
                                if (resp == 1 && turnDirection == 1)
                                    resultText = context.getString(R.string.liveViewTurnLeftTips);
                                else if (resp == 2 && turnDirection == 2)
                                    resultText = context.getString(R.string.liveViewTurnRightTips);
                                else if (resp == 4)
                                    activity.initOrientationListener();
                                if (!StringUtil.isEmpty(resultText))
                                    Toast.makeText(context, resultText, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return -1;
                    }

                    @Override
                    public void onError(String resp) {
                    }
                });
    }

    /**
     * 查询巡航状态并更新转屏状态
     */
    public void adjustScreenSize() {
        checkDeviceStatus(new CommandCallback() {
            @Override
            public int onResponse(int channelId, String resp, int rawLen, byte[] data) {
                // Status 3 resets the turning UI without sending a stop, and status 4 switches it
                // on. Any other value changes nothing.
                byte status = data[0];
                if (status == 3) {
                    activity.registerScreenReceiver();
                    ViseLog.e("PTZ tour stop");
                } else if (status == 4) {
                    activity.initOrientationListener();
                    ViseLog.e("PTZ tour start");
                }
                return -1;
            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    /**
     * 发送切换摄像机清晰度命令
     */
    public void sendClaritySwitch(final DeviceConnection connection, final byte value) {
        // The clarity list is hidden before the command is sent, so it stays closed whether the
        // switch succeeds or fails.
        activity.showSireneActive();
        activity.adjustTitleStyle(View.GONE);
        ViseLog.i("switch Clarity to [" + value + "]");
        sendCommand(connection, IOContolRef.IntBytePacket.build(connection.getChannelId(), value), new CommandCallback() {
            @Override
            public int onResponse(int channelId, String resp, final int rawLength, final byte[] data) {
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label changes only after the device answers. On error the stream is
                        // refreshed, but the label keeps its old level.
                        activity.setClarity(value);
                        activity.refreshLive();
                    }
                });
                return -1;
            }

            @Override
            public void onError(String resp) {
                activity.refreshLive();
            }
        });
    }

    private void sendCommand(DeviceConnection connection, byte[] params, CommandCallback callback) {
        connection.getAudioController().sendCommand(connection.getChannelId(), 45058,
                45058, params, callback);
    }

    @Override
    public void onStatusReceived(int timestamp, float zoneOffset, final byte streamMode, byte resolution, int frameNumber) {
        // Status is ignored until a view is attached. The second value is the device's zone offset
        // (0 for a camera in UTC), as LiveViewPresenter.onFrameInfo reads it. The device's clarity
        // is applied only while lastFrameTime is still 0.
        if (timestamp > 0 && activity != null) {
            if (lastFrameTime == 0) {
                activity.setClarity(resolution);
                if (streamMode == 0)
                    activity.adjustTitleStyle(View.GONE);
            }
            super.onStatusReceived(timestamp, zoneOffset, streamMode, resolution, frameNumber);
        }
    }

    @Override
    public void onDeviceStatusChanged(DeviceConnection connection, int status) {
        super.onDeviceStatusChanged(connection, status);
        // Only status 1, and only for the device this presenter shows, triggers the turn-status
        // query (with direction 1) and the device-status check.
        if (cameraDevice.getDeviceId() != null && cameraDevice.getDeviceId().equals(connection.getDeviceId())) {
            if (status == 1) {
                queryTurnStatus(cameraDevice, 1);
                adjustScreenSize();
            }
        }
    }

    @Override
    public void attachView(MvpView view) {
        // The view must be an XLiveViewActivity, because any other type fails these casts. A
        // second attach keeps the first activity.
        super.attachView((AbsLiveView) view);
        if (activity == null) {
            activity = (XLiveViewActivity) view;
        }
    }

    @Override
    public void detachView() {
        super.releaseView();
        if (activity != null) {
            activity = null;
        }
    }
}
