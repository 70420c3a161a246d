/*
 * Shows and changes a device's volume level on a SeekBar that runs from 0 to 10. initData finds
 * the connection for the DeviceModel passed in the intent, then loadVolume asks the device for its
 * level, shows it and only then installs the SeekBar listener. Dragging updates pendingVolume and
 * the label. On release, a level that differs from currentVolume disables the bar and setVolume
 * sends it, and the reply or an error enables the bar again.
 */
package com.briririo.smarthome.business.devicesetting.volume;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;

public class VolumeActivity extends DevSettingBaseActivity {


    private DeviceConnection ioControl;
    private DeviceModel deviceModel;
    private Toolbar toolbar;
    private TextView titleText, volumeValueText;
    private SeekBar volumeSeekBar;
    /**
     * currentVolume is the last level the device reported or accepted, and pendingVolume is the
     * bar's latest position. Both start at 0.
     */
    private int currentVolume, pendingVolume;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume);
    }


    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        volumeValueText = (TextView) findView(R.id.tv_volume_value);
        volumeSeekBar = (SeekBar) findView(R.id.sb_volumeSeekBar);
        toolbar.setTitle("");
        titleText.setText(getString(R.string.deviceSettingVolumeTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                finish();
            }
        });

        // Levels run from 0 to 10, so any of them fits in the single payload byte that setVolume
        // writes.
        volumeSeekBar.setMax(10);
        volumeSeekBar.setProgress(0);
    }

    @Override
    protected void initData() {
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // Without a live connection no command can be sent, so the screen closes before loadVolume
        // runs.
        ioControl = DeviceManager.findDevice(deviceModel.getDeviceId());
        if (ioControl == null) {
            finish();
            return;
        }
        loadVolume();
    }

    private void loadVolume() {
        showLoading2();
        byte[] bytes = new byte[12];
        // Nothing is written into the payload here, and only the first byte of the reply is read.
        ioControl.getAudioController().sendCommand(ioControl.getChannelId(), 45107, 45107, bytes, new CommandCallback() {
            @Override
            public int onResponse(int channelId, String topic, int ioType, byte[] data) {
                int volume = data[0];
                hideLoading2();
                // The reply byte is signed. A reply of 7 shows as 7, while any negative value,
                // such as -1, shows as 0.
                volume = volume >= 0 ? volume : 0;
                currentVolume = volume;
                volumeSeekBar.setProgress(volume);
                volumeValueText.setText(volume + "");
                // The listener is installed after the setProgress call above, so that move does
                // not update pendingVolume. The error path installs it too and leaves
                // currentVolume at 0, so the bar still responds.
                setSeekBarListener();
                return -1;
            }

            @Override
            public void onError(String error) {
                setSeekBarListener();
                hideLoading2();
                showFailureDialog();
            }
        });

    }

    /**
     * Sends the level in the first byte of a 12-byte payload. The caller has already disabled the
     * bar, and any reply or an error re-enables it.
     */
    private void setVolume(int pos) {
        showLoading2();
        byte[] bytes = new byte[12];
        // The cast keeps the low 8 bits, so positions 0 to 10 pass through unchanged.
        bytes[0] = (byte) (pos);

        ioControl.getAudioController().sendCommand(ioControl.getChannelId(), 45106, 45106, bytes, new CommandCallback() {
            @Override
            public int onResponse(int channelId, String topic, int ioType, byte[] data) {
                // A negative first reply byte leaves currentVolume as it was, and otherwise the
                // pending level becomes current. Both branches enable the bar again and move it to
                // pendingVolume.
                int enabled = data[0];
                if (enabled < 0) {
                    setSeekBarEnabled(1);
                    hideLoading2();
                    volumeSeekBar.setProgress(pendingVolume);
                } else {
                    currentVolume = pendingVolume;
                    setSeekBarEnabled(1);
                    hideLoading2();
                    volumeSeekBar.setProgress(pendingVolume);
                }

                return -1;
            }

            @Override
            public void onError(String error) {
                volumeSeekBar.setProgress(pendingVolume);
                hideLoading2();
                setSeekBarEnabled(1);
                showFailureDialog();
            }
        });

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View v) {

    }

    /**
     * Called from both loadVolume callbacks, so the bar reacts to the user only after the first
     * reply or error has arrived. Calling it again replaces the listener.
     */
    private void setSeekBarListener() {
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Fires for user drags and for setProgress calls alike, which keeps pendingVolume
                // and the label equal to the bar.
                pendingVolume = i;
                volumeValueText.setText(i + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Releasing on the level already confirmed sends nothing. With currentVolume at 4,
                // a drag from 4 to 6 and back to 4 makes no request.
                if (currentVolume == pendingVolume) {
                    return;
                }
                // The bar is disabled before sending, so no second drag can start while a reply is
                // pending.
                setSeekBarEnabled(0);
                setVolume(pendingVolume);
            }
        });
    }

    private void showFailureDialog() {
        OkDialog errorDialog = new OkDialog(context, context.getString(R.string.deviceSettingPromFailedContent), context.getString(R.string.commonOkBtnLabel));
        errorDialog.show();
    }

    /**
     * A value of 1 turns clicking, enabling, selection and focus on together, and any other value
     * turns all four off.
     */
    private void setSeekBarEnabled(int enabled) {
        if (enabled == 1) {
            volumeSeekBar.setClickable(true);
            volumeSeekBar.setEnabled(true);
            volumeSeekBar.setSelected(true);
            volumeSeekBar.setFocusable(true);
        } else {
            volumeSeekBar.setClickable(false);
            volumeSeekBar.setEnabled(false);
            volumeSeekBar.setSelected(false);
            volumeSeekBar.setFocusable(false);
        }
    }
}
