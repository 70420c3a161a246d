/*
 * Extends LiveViewPresenter with camera turning, turn-status queries and clarity switching. Each
 * is sent as an io-ctrl through the device's audio controller: 45060 for turns, 45108 for status
 * and 45058 for clarity. Replies arrive in CommandCallback handlers that act on the first reply
 * byte and post toasts and activity updates to the UI thread. turnDirection links a sent command
 * to its reply, and replies reach the screen through the activity reference from attachView until
 * detachView clears it. When the stream reaches state 1, onStreamState runs the status query and
 * the device status check.
 */
package com.briririo.smarthome.business.liveview.gliveview;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef.BytePairPacket;
import com.briririo.cameramodule.camera.IOContolRef.IntBytePacket;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.liveview.AbsLiveView;
import com.briririo.smarthome.business.liveview.LiveViewPresenter;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;

/**
 * 可自动旋转视频直播控制器
 */
public class GLiveViewPresenter extends LiveViewPresenter implements
        GLiveViewControl {
    /**
     * Holds 1 after a left turn, 2 after a right turn, or the value queryTurnStatus was given. A
     * reply whose first byte equals it shows the matching tips toast.
     */
    private int turnDirection;
    /**
     * Set by the first attachView and cleared by detachView. Most callbacks check it for null,
     * because replies can arrive after detach.
     */
    private GLiveViewActivity activity;

    public GLiveViewPresenter(Context context, DeviceModel cameraDevice,
                              FrameLayout liveViewContent, int portraitW, int portraitH, boolean isStranger) {
        super(context, cameraDevice, liveViewContent, portraitW, portraitH, isStranger);
    }

    @Override
    public void attachView(MvpView view) {
        super.attachView((AbsLiveView) view);
        // Only the first attached view is kept; a later attachView does not replace it until
        // detachView clears it.
        if (activity == null) {
            activity = (GLiveViewActivity) view;
        }
    }

    @Override
    public void detachView() {
        releaseView();
        if (activity != null) {
            activity = null;
        }
    }

    /**
     * Sends io-ctrl 45060 with a two-byte packet of turnCode and qCode. Codes 1 and 8 record
     * direction 1, codes 2 and 9 record direction 2, and other codes (0, 3, 4) keep the previous
     * direction. onFailure is ignored.
     */
    public void sendTurnCommand(DeviceConnection cameraDevice,
    		final byte turnCode, byte qCode, final boolean fromSwitcher) {
        if (turnCode == 1 || turnCode == 8) {
            turnDirection = 1;
        } else if (turnCode == 2
                || turnCode == 9) {
            turnDirection = 2;
        }
        cameraDevice.getAudioController()
        .sendIoCtrl(cameraDevice.getChannelId(), 45060,
        		45060,
                BytePairPacket.build(turnCode, qCode), new CommandCallback() {
                    @Override
                    public void onFailure(String errMsg) {
                    }

                    @Override
                    public int onResponse(int index, String name, int result, final byte[] data) {
                        // Replies to the auto-rotate codes 3 and 4 never show a toast. With
                        // fromSwitcher true, the reply starts the activity's rotation state.
                        if (turnCode == 3
                                || turnCode == 4) {
                            if (fromSwitcher) {
                                activity.initOrientationListener();
                            }
                            return -1;
                        }
                        if (data == null) {
                            return -1;
                        }
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String tips = "";
                                // For example, tapping left sends code 1 and sets direction 1. A
                                // reply starting with 1 shows the left tips, and a reply starting
                                // with 2 shows nothing.
                                if (data[0] == 1
                                        && turnDirection == 1) {
                                    tips = context
                                            .getString(R.string.liveViewTurnLeftTips);
                                } else if (data[0] == 2
                                        && turnDirection == 2) {
                                    tips = context
                                            .getString(R.string.liveViewTurnRightTips);
                                }
                                if (!StringUtil.isEmpty(tips)) {
                                    Toast.makeText(context, tips,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return -1;
                    }
                });
    }
    
    /**
     * 屏幕旋转状态监听
     */
    public void queryTurnStatus(DeviceConnection cameraDevice, int qCode) {
    	// Removes any earlier listener for 45108 first, so repeated calls, one per stream start,
    	// do not stack callbacks.
    	cameraDevice.getAudioController().removeCallback(45108);
		turnDirection = qCode;
		// The query payload is 12 zero bytes.
		byte[] arg = new byte[12];
		cameraDevice.getAudioController().sendIoCtrl(cameraDevice.getChannelId(), 45108, 45108, arg, new CommandCallback() {
            @Override
            public void onFailure(String reason) {
            }

            @Override
            public int onResponse(int index, String name, int result, final byte[] data) {
                if (data == null) {
                    return -1;
                }
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String tips = "";
                        if (data[0] == 1
                                && turnDirection == 1) {
                            tips = context
                                    .getString(R.string.liveViewTurnLeftTips);
                        } else if (data[0] == 2
                                && turnDirection == 2) {
                            tips = context
                                    .getString(R.string.liveViewTurnRightTips);
                        } else if (data[0] == 4 && activity != null) {
                        	activity.initOrientationListener();
                        }
                        if (!StringUtil.isEmpty(tips)) {
                            Toast.makeText(context, tips,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return -1;
            }});
	}

    /**
     * 监听云台巡航状态
     */
    public void adjustScreenSize() {
		// Device status 3 ends auto-rotate locally through registerScreenReceiver without sending
		// code 4. Status 4 starts it through initOrientationListener.
		checkDeviceStatus(new CommandCallback() {
		    @Override
		    public void onFailure(String errMsg) {

		    }

		    @Override
		    public int onResponse(int index, String name, int result, byte[] data) {
		        byte type = data[0];
		        if (type == 3 && activity != null) {
		            activity.registerScreenReceiver();
                    ViseLog.e("PTZ tour stop");
		        } else if (type == 4 && activity != null) {
		            activity.initOrientationListener();
                    ViseLog.e("PTZ tour start");
		        }
		        return -1;
		    }
		});
	}

    @Override
    public void onStreamState(DeviceConnection connection, int state) {
        // Only this presenter's own device is handled here; other connections go straight to
        // super.
        if (cameraDevice.getDeviceId() != null && cameraDevice.getDeviceId().equals(connection.getDeviceId())) {
            if (state == 1) {
                // When state is 1 and liveView is null or needs no refresh, the method returns
                // without calling super.onStreamState.
                if (liveView == null || !liveView.getNeedRefresh()) {
                    return;
                }
                // Direction 1 is preset, so a reply whose first byte is 1 shows the left tips
                // right after the stream starts.
                queryTurnStatus(cameraDevice, 1);
                adjustScreenSize();
            }
        }
        super.onStreamState(connection, state);
    }

    public void switchClarity(DeviceConnection cameraDevice, final byte type) {
    	// The list collapses before the request is sent. The label changes only in onResponse, so
    	// a failure keeps the old label and only refreshes the live view.
    	activity.showSireneActive();
        activity.adjustTitleStyle(8);
        ViseLog.i("switch Clarity to ["+type+"]");
        // Clarity is sent as io-ctrl 45058, with the channel id and type packed by IntBytePacket.
        sendCommand(cameraDevice, IntBytePacket.build(cameraDevice.getChannelId(), type),
                new CommandCallback() {
                    @Override
                    public void onFailure(String s) {
                        if (activity != null) {
                            activity.refreshLive();
                        }
                    }

                    @Override
                    public int onResponse(int i, String s, int i1, byte[] bytes) {
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null) {
                                    return;
                                }
                                activity.setClarity(type);
                                activity.refreshLive();
                            }
                        });
                        return -1;
                    }
                });
    }

    private void sendCommand(DeviceConnection cameraDevice, byte[] arg, CommandCallback callback) {
        cameraDevice.getAudioController()
                .sendIoCtrl(cameraDevice.getChannelId(), 45058, 45058, arg, callback);
    }

    @Override
    public void onFrameReport(int timestamp, float zoneOffset, byte streamMode, final byte resolution,
                              int frameNumber) {
        // Reports with a non-positive timestamp or no attached activity are ignored entirely. The
        // second value is the device's zone offset (0 in UTC), as LiveViewPresenter.onFrameInfo reads it.
        if (timestamp <= 0 || activity == null) {
            return;
        }
        // The camera's reported clarity is applied only while lastFrameTime is still 0. streamMode 0
        // also collapses the clarity list.
        if (lastFrameTime == 0) {
            activity.setClarity(resolution);
            if (streamMode == 0) {
                activity.adjustTitleStyle(8);
            }
        }
        // The base class gets the report after the clarity check, so that check sees lastFrameTime
        // as it was before this report.
        super.onFrameReport(timestamp, zoneOffset, streamMode, resolution, frameNumber);
    }
}
