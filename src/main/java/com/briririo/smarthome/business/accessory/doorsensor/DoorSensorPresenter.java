/*
 * Drives a live-view screen for a gateway camera connection. The constructor starts a video
 * preview into the given layout at once, and the bound AccessoryDetailView is told about frames,
 * stream state and device status. Commands go out through the connection's audio controller as
 * numbered requests, with replies handled in callbacks. Turn replies become toasts on the UI
 * thread, matched against the last requested direction held in a shared field. detachView stops
 * the preview and drops the view, and startStream needs a bound view before it is called.
 */
package com.briririo.smarthome.business.accessory.doorsensor;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.callback.LiveViewListener;
import com.briririo.cameramodule.callback.StreamStateCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.accessory.AccessoryContract.AccessoryDetailView;
import com.briririo.smarthome.business.accessory.AccessoryContract.AccessoryModifyPresenterContract;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;

/**
 * 门磁presenter：实现跟view交互
 */
public class DoorSensorPresenter implements AccessoryModifyPresenterContract {

    private Context context;
    private DeviceConnection camera;
    private AccessoryDetailView view;
    /**
     * The last requested turn direction, 1 or 2, written by sendPtzCommand and queryTurnStatus. A
     * reply is compared with the value current when it arrives, not the value at sending.
     */
    private int turnDirection;

    @Override
    public void bindView(MvpView view) {
        // Casts, so the bound view must implement AccessoryDetailView.
        setView((AccessoryDetailView) view);
    }

    public DoorSensorPresenter(Context context, DeviceConnection camera, FrameLayout videoView, int position, int group) {
        this.context = context;
        this.camera = camera;
        // The liveViewListener field initializer runs before this constructor body, so the
        // listener passed here is already set.
        this.camera.getVideoController().startPreview(context, AppConstants.PREVIEW_CONFIG, videoView, liveViewListener, position, group);
    }

    private LiveViewListener liveViewListener = new LiveViewListener() {

        @Override
        public void onEvent(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
            // Frames with a positive timestamp show progress. They are ignored before bindView and
            // after detachView.
            if(timestamp > 0
                    && view != null){
                view.showProgress();
            }
        }
    };

    public void setView(AccessoryDetailView view) {
        this.view = view;
    }

    public void pause() {
    }

    public void resume() {

    }

    @Override
    public void detachView() {
        // The preview stops before the view is cleared. Once cleared, the frame and stream
        // callbacks return without touching the UI.
        camera.getVideoController().stopPreview(camera);
        if (view != null) {
            view = null;
        }
    }


    public void startStream() {
        // The error state is shown first and then replaced by the query result: false hides
        // progress, while true keeps the error.
        view.showError();
        if (camera.getConnectionState() == 1) {
            camera.getVideoController().queryStreamState(camera, new StreamStateCallback() {
                @Override
                public void onResult(boolean output) {
                    if (view == null) {
                        return;
                    }
                    if (!output) {
                        view.hideProgress();
                    } else {
                        view.showError();
                    }
                }
            });
        } else if (camera.getConnectionState() == 4) {
            // In state 4 the connection is restarted on the shared IOTCManager executor instead of
            // the caller's thread.
            IOTCManager.executors.execute(new Runnable() {
                @Override
                public void run() {
                    camera.restart();
                }
            });
        }
    }

    /**
     * 停止码流
     */
    public void stopStream() {
        if (camera != null) {
            // Pending requests with code 45088 are cancelled before the preview stops.
            camera.getAudioController().cancelRequest(45088);
            camera.getVideoController().stopPreview(camera);
        }
    }


    public void sendPtzCommand(final DeviceConnection camera, final byte ptzCommand, final byte ptzParam) {
        // Commands 1 and 8 set direction 1, commands 2 and 9 set direction 2, and any other
        // command keeps the previous direction. For example, command 8 sets 1, and a reply whose
        // first byte is 1 then shows the left tip, while a reply of 2 shows nothing.
        if (ptzCommand == 1 || ptzCommand == 8) {
            turnDirection = 1;
        } else if(ptzCommand == 2 || ptzCommand == 9) {
            turnDirection = 2;
        }

        byte[] bytePair = IOContolRef.BytePairPacket.build(ptzCommand, ptzParam);
        camera.getAudioController().sendCommand(camera.getChannelId(), 45060, 45060, bytePair, new CommandCallback() {
            @Override
            public int onResult(int type, String message, final int resultCode, final byte[] data) {
                // Replies to commands 3 and 4, and null replies, produce no tip.
                if (ptzCommand == 3 || ptzCommand == 4) {
                    return -1;
                }
                if (data == null) {
                    return -1;
                }
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String tip = "";
                        if (data[0] == 1 && turnDirection == 1) {
                            tip = context.getString(R.string.liveViewTurnLeftTips);
                        } else if(data[0] == 2 && turnDirection == 2){
                            tip = context.getString(R.string.liveViewTurnRightTips);
                        }
                        if (!StringUtil.isEmpty(tip)) {
                            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return -1;
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    public void queryTurnStatus(DeviceConnection camera, int turnDirection) {
        // Earlier turn-status requests are cancelled first, so only the newest reply shows a tip.
        // The request body is 12 zero bytes.
        camera.getAudioController().cancelAllRequests(45108);
        this.turnDirection = turnDirection;
        byte[] bytes = new byte[12];
        int resp = 45108;
        camera.getAudioController().sendCommand(camera.getChannelId(), 45108, resp, bytes, new CommandCallback() {
            @Override
            public int onResult(int type, String message, final int resultCode, final byte[] data) {
                if (data == null) {
                    return -1;
                }
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String tip = "";
                        // The outer field is named explicitly because the turnDirection parameter
                        // shadows it. The two differ only if another call changes the field before
                        // the reply arrives.
                        if (data[0] == 1 && DoorSensorPresenter.this.turnDirection == 1) {
                            tip = context.getString(R.string.liveViewTurnLeftTips);
                        } else if(data[0] == 2 && DoorSensorPresenter.this.turnDirection == 2){
                            tip = context.getString(R.string.liveViewTurnRightTips);
                        }
                        if (!StringUtil.isEmpty(tip)) {
                            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return -1;
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    public void queryDeviceStatus() {
        // Nothing is sent unless the gateway is in state 1. The first reply byte goes to the view
        // as the selected option and is dropped if the view was detached.
        if (camera.getConnectionState() == 1) { //判断设备是否在线
            byte[] sendBuffer = new byte[12];
            camera.getAudioController().sendCommand(camera.getChannelId(),
                    45102, 45102,
                    sendBuffer, new CommandCallback() {
                        @Override
                        public int onResult(int type, String message, int cmdType, byte[] data) {
                            if (data == null) {
                                return -1;
                            }
                            byte flag = data[0];
                            if (view != null) {
                                view.onOptionSelected(flag);
                            }
                            return -1;
                        }

                        @Override
                        public void onError(String errorMessage) {
                            ViseLog.e("Get device status error.");
                        }
                    });
        }
    }
}
