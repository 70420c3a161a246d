/*
 * Lets the user pick one of four camera image orientations and sends the choice to the device over
 * its command channel. initData resolves the device connection from the intent's DeviceModel, then
 * queries the current value. The reply seeds both selectedRotation and appliedRotation and checks
 * the matching row, so the row views must already be bound by then. Tapping a row sets
 * selectedRotation and checks it at once, but sends it only if it differs from appliedRotation. On
 * success appliedRotation follows the choice; on failure the check reverts to appliedRotation.
 */
package com.briririo.smarthome.business.devicesetting.roateimage;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.RotateImgItem;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;

/**
 * Camera image rotate.
 */
public class RotateImgActivity extends DevSettingBaseActivity {
    private Toolbar toolbar;
    private TextView titleView;

    private RotateImgItem originItem;
    private RotateImgItem verticalItem;
    private RotateImgItem horizontalItem;
    private RotateImgItem rotateItem;

    private DeviceModel deviceModel;
    private int channelNo;
    private IotcCommandChannel cameraSession;

    /**
     * -99 matches no rotation code, so until the query answers checkItem clears every row and the
     * first tap always differs from appliedRotation.
     */
    private int selectedRotation = -99;
    private int appliedRotation = -99;

    /**
     * Maps each row's view id to its rotation code, and checkItem maps the same codes back to
     * rows, so the two switches must stay in step. An id outside the four cases leaves
     * selectedRotation unchanged.
     */
    private RotateImgItem.OnRotateSelectedListener rotateListener = id -> {
        switch (id) {
            case R.id.ri_rotateimg_origin:
                selectedRotation = 0;
                break;
            case R.id.ri_rotateimg_vertical:
                selectedRotation = 2;
                break;
            case R.id.ri_rotateimg_horizontal:
                selectedRotation = 1;
                break;
            case R.id.ri_rotateimg_rotate:
                selectedRotation = 3;
                break;
        }
        checkItem(selectedRotation);
        if (appliedRotation != selectedRotation) {  // only send when it differs from the device's current value
            applyRotation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bsm_activity_rotate_img);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);

        originItem = (RotateImgItem) findView(R.id.ri_rotateimg_origin);
        verticalItem = (RotateImgItem) findView(R.id.ri_rotateimg_vertical);
        horizontalItem = (RotateImgItem) findView(R.id.ri_rotateimg_horizontal);
        rotateItem = (RotateImgItem) findView(R.id.ri_rotateimg_rotate);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingRotateImageTitle));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        originItem.bind(rotateListener, getResources().getDrawable(R.drawable.selector_menuitem_bg));
        verticalItem.bind(rotateListener, getResources().getDrawable(R.drawable.selector_menuitem_bg));
        horizontalItem.bind(rotateListener, getResources().getDrawable(R.drawable.selector_menuitem_bg));
        rotateItem.bind(rotateListener, getResources().getDrawable(R.drawable.selector_menuitem_bg));
    }

    @Override
    protected void initData() {
        // The extra must be present, because deviceModel is dereferenced at once.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection connection = DeviceManager.findDevice(deviceModel.getDeviceId());
        // Without a connection the screen closes, and the early return leaves cameraSession null,
        // which onDestroy checks.
        if (connection != null) {
            channelNo = connection.getChannelId();
        } else {
            finish();
            return;
        }
        cameraSession = connection.getAudioController();
        queryRotation();
    }

    @Override
    protected void onViewClick(View v) {

    }

    private void queryRotation() {
        showLoading2();
        byte[] reqData = new byte[8];
        cameraSession.sendCommand(channelNo, 45068,
                45068, reqData, new CommandCallback() {
            @Override
            public int onResponse(int command, String deviceId, int sessionId, byte[] ack) {
                // The parsed reply becomes both the applied value and the current selection, so
                // later taps are compared against it.
                appliedRotation = selectedRotation = IOContolRef.ByteValueParser.parse(ack);
                hideLoading2();
                checkItem(appliedRotation);
                return -1;
            }

            @Override
            public void onError(String errDesc) {
                showFailureDialog();
            }
        });
    }

    private void applyRotation() {
        showLoading2();
        byte[] reqData = new byte[12];
        // Only the first byte is set, holding the code cast to a byte; the rest of the 12-byte
        // request is left at its default.
        reqData[0] = (byte)selectedRotation;
        cameraSession.sendCommand(channelNo, 45067,
                45067, reqData, new CommandCallback() {
            @Override
            public int onResponse(int command, String deviceId, int sessionId, byte[] ack) {
                int code = IOContolRef.ByteValueParser.parse(ack);
                hideLoading2();
                // A negative parsed code counts as failure: the dialog shows, the check returns to
                // the last applied value, and appliedRotation stays unchanged.
                if (code < 0) {
                    showFailureDialog();
                    checkItem(appliedRotation);
                    return -1;
                }
                // The applied value is committed only after the device accepts, which is what lets
                // a failure roll the rows back to it.
                appliedRotation = selectedRotation;
                return -1;
            }

            @Override
            public void onError(String errDesc) {
                showFailureDialog();
                checkItem(appliedRotation);
            }
        });
    }

    private void showFailureDialog() {
        // Hides the loader itself, so error paths such as queryRotation's onError need only call
        // this.
        hideLoading2();
        String content = getString(R.string.deviceSettingPromFailedContent);
        String okBtn = getString(R.string.deviceSettingPromOkBtnLabel);
        OkDialog dialog = new OkDialog(this, content, okBtn);
        dialog.show();
    }

    /**
     * Clearing all four rows first keeps at most one checked; an unknown code such as the initial
     * -99 leaves none checked.
     */
    private void checkItem(int rotation) {
        clearChecks();
        switch (rotation) {
            case 0:
                originItem.setCheck(true);
                break;
            case 2:
                verticalItem.setCheck(true);
                break;
            case 1:
                horizontalItem.setCheck(true);
                break;
            case 3:
                rotateItem.setCheck(true);
                break;
        }
    }

    private void clearChecks() {
        originItem.setCheck(false);
        verticalItem.setCheck(false);
        horizontalItem.setCheck(false);
        rotateItem.setCheck(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraSession is still null if initData finished before obtaining it.
        if (cameraSession != null) {
            cameraSession.clearAllRequests();
        }
    }
}
