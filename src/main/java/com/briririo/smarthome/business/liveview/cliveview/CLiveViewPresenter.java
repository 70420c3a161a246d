/*
 * Presenter for the live view with clarity switching. It sends a chosen clarity byte to the camera
 * as an IO control packet. From the reply, or from the first frame's data, it pushes that clarity
 * back to the attached CLiveViewActivity. attachView must run before switchClarity, since that
 * method dereferences the activity field without a check; detachView clears the field so incoming
 * frames stop updating the screen.
 */
package com.briririo.smarthome.business.liveview.cliveview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.briririo.cameramodule.callback.IOCtrlCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.liveview.AbsLiveView;
import com.briririo.smarthome.business.liveview.LiveViewPresenter;
import com.vise.log.ViseLog;
import com.vise.utils.handler.HandlerUtil;

public class CLiveViewPresenter extends LiveViewPresenter implements CLiveViewCallback {
    private CLiveViewActivity activity;

    public CLiveViewPresenter(Context context, DeviceModel device, FrameLayout liveContent, int screenShortSide, int screenLongSide, boolean guestMode) {
        super(context, device, liveContent, screenShortSide, screenLongSide, guestMode);
    }

    /**
     * 切换直播画质
     */
    public void switchClarity(final DeviceConnection connection, final byte clarity) {
        // The selector collapses to the label before the command is sent, so the list closes even
        // if the device never answers.
        activity.showSireneActive();
        activity.adjustTitleStyle(View.GONE);
        ViseLog.i("switch Clarity to [" + clarity + "]");
        sendControlCommand(connection, IOContolRef.IntBytePacket.build(connection.getChannelId(), clarity), new IOCtrlCallback() {
            @Override
            public int onResult(int nResult, String dwCmdtag, int nPayloadLength, byte[] bPayload) {
                // On a reply, the clarity that was requested, not any value from the payload, is
                // applied on the UI thread and the live stream is refreshed.
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setClarity(clarity);
                        activity.refreshLive();
                    }
                });
                return -1;
            }

            @Override
            public void onError(String errorMsg) {
                activity.refreshLive();
            }
        });
    }

    private void sendControlCommand(final DeviceConnection connection, byte[] params, IOCtrlCallback callback) {
        // Sends the packet through the connection's audio controller on the connection's channel,
        // passing the same command number twice.
        connection.getAudioController().sendIOCtrl(connection.getChannelId(), 45058, 45058, params, callback);
    }

    @Override
    public void onDataReceived(int timestamp, float zoneOffset, byte streamMode, byte resolution, int frameNumber) {
        // A frame is ignored unless the timestamp is positive and a view is attached; the second
        // value is the device's zone offset (0 in UTC), as LiveViewPresenter.onFrameInfo reads it.
        // The stream's clarity is applied only while lastFrameTime is still 0.
        if (timestamp > 0 && this.activity != null) {
            if (lastFrameTime == 0) {
                this.activity.setClarity(resolution);
                // Stream mode 0 on the first frame restores the label in place of the list.
                if (streamMode == 0) {
                    activity.adjustTitleStyle(View.GONE);
                }
            }
            super.onDataReceived(timestamp,zoneOffset,streamMode,resolution,frameNumber);
        }
    }

    @Override
    public void attachView(MvpView mvpView) {
        // mvpView must be both an AbsLiveView and a CLiveViewActivity, or the casts throw; only
        // the first activity attached is kept until detachView clears it.
        attachView((AbsLiveView) mvpView);
        if(activity == null){
            activity = (CLiveViewActivity) mvpView;
        }
    }

    @Override
    public void detachView() {
        // Once activity is null, onDataReceived drops every frame before it reaches the base
        // class.
        releaseView();
        if(activity != null){
            activity = null;
        }
    }
}
