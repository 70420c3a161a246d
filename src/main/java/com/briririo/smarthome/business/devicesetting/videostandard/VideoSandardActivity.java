/*
 * Screen for choosing H264 or H265 as the camera's video codec. initData looks up the live
 * connection for the device passed in the intent and closes the screen if none is found. It then
 * fills the list with two unselected rows and sends a query command, and the reply selects the
 * matching row and sets originalCodec and selectedCodec. Tapping a row changes only selectedCodec
 * and the check mark. The toolbar back button sends a set command when the choice differs from the
 * original, and closes the screen only after a non-negative reply.
 */
package com.briririo.smarthome.business.devicesetting.videostandard;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.util.ParseUtil;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class VideoSandardActivity extends DevSettingBaseActivity {
    private DeviceModel deviceModel;
    private Toolbar toolbar;
    private TextView titleText;
    private ListView listView;
    private VideoStandardAdapter adapter;

    private IotcCommandChannel commandSender;
    private int channel;

    /**
     * Codec code reported by the device: 0 for H264, 1 for H265. Both fields stay 0 until the
     * query answers, so if the query fails and nothing is picked, going back sends no command.
     */
    private byte originalCodec;
    /**
     * Code the user has picked; compared with originalCodec when leaving the screen.
     */
    private byte selectedCodec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_sandard);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        listView = (ListView) findView(R.id.lv_videostandard_list);

        //toolbar
        toolbar.setTitle("");
        titleText.setText("Video Standard");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                //如果选中的编码和原来的一致，直接返回上级页面不做任何处理
                if (originalCodec == selectedCodec) {
                    finish();
                    return;
                }

                // The screen finishes only inside the reply; on a negative result or an error it
                // stays open, so the user can pick again or press back again.
                setCodec(selectedCodec, new CommandCallback() {
                    @Override
                    public int onResponse(int cmd, String type, int status, final byte[] data) {
                        // The first reply byte is the result, and a negative value is treated as a
                        // failed set.
                        final byte result = data[0];
                        // Posted to the UI thread because hiding the loader, showing the dialog
                        // and finishing all touch the screen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading2();
                                if (result < 0) {
                                    showSetFailedDialog();
                                    return;
                                }
                                finish();
                            }
                        });
                        return -1;
                    }

                    @Override
                    public void onError(String errorMsg) {
                        showSetFailedDialog();
                    }
                });
            }
        });
    }

    private void setCodec(byte codec, CommandCallback callback) {
        showLoading2();
        // The same command code is passed twice, and the payload is built from the single codec
        // byte.
        commandSender.sendCommand(channel, 45071,
                45071, IOContolRef.SingleBytePacket.build(codec), callback);
    }

    @Override
    protected void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoStandardItem item = adapter.getItemAt(position);
                // Tapping the row that is already selected does nothing.
                if (item.isSelected()) {
                    return;
                }

                adapter.selectCodec(item.getName());
                // Maps the row name back to the codec byte; any other name would leave
                // selectedCodec unchanged.
                if(item.getName().equals("H265")){
                    selectedCodec = 1;
                }else if (item.getName().equals("H264")){
                    selectedCodec = 0;
                }
            }
        });
    }

    @Override
    protected void initData() {
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection connection = DeviceManager.findDevice(deviceModel.getDeviceId());
        // If the device is not found, the screen closes.
        if (connection != null) {
            channel = connection.getChannelId();
        } else {
            finish();
            return;
        }
        commandSender = connection.getAudioController();
        // Both rows start unselected; the query reply marks one, so no check shows until the
        // device answers.
        List<VideoStandardItem> items = new ArrayList<>();
        VideoStandardItem h264 = new VideoStandardItem();
        h264.setSelected(false);
        h264.setName("H264");
        items.add(h264);
        VideoStandardItem h265 = new VideoStandardItem();
        h265.setSelected(false);
        h265.setName("H265");
        items.add(h265);
        adapter = new VideoStandardAdapter(this);
        adapter.setItems(items);
        // Uses the listView that initViews looked up, so initViews must have run before this.
        listView.setAdapter(adapter);
        //query current videocodec type
        queryCodec();
    }

    private void queryCodec() {
        showLoading2();

        byte[] empty = new byte[8];
        commandSender.sendCommand(channel, 45072,
                45072, empty, new CommandCallback() {
                    @Override
                    public int onResponse(int cmd, String type, int status, byte[] data) {
                        // The reply bytes are parsed into an int, and a negative value counts as a
                        // failed query.
                        int parser = IOContolRef.ByteLevelParser.parse(data);
                        final int codecType = ParseUtil.toInt(parser);
                        hideLoading2();
                        if (codecType < 0) {
                            showQueryFailedDialog();
                            return -1;
                        }
                        // 0 selects H264 and 1 selects H265, setting both codec fields together so
                        // going back without a change sends nothing. Any other value leaves all
                        // rows unselected and both fields as they were.
                        if (codecType == 0) {
                            adapter.selectCodec("H264");
                            originalCodec = selectedCodec = 0;
                        }else if(codecType == 1){
                            adapter.selectCodec("H265");
                            originalCodec = selectedCodec = 1;
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // Shows the same failure text that showQueryFailedDialog uses.
                        showSetFailedDialog();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hides the loading indicator in case a command was still waiting for its reply when the
        // screen closed.
        hideLoading2();
    }

    /**
     * Hides the loading indicator before showing the OK dialog with the generic failure text.
     */
    private void showSetFailedDialog() {
        hideLoading2();
        OkDialog dialog = new OkDialog(VideoSandardActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
        dialog.show();
    }

    /**
     * Same dialog as showSetFailedDialog, used when the codec query reply is negative.
     */
    private void showQueryFailedDialog() {
        hideLoading2();
        OkDialog dialog = new OkDialog(this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
        dialog.show();

    }

    @Override
    protected void onViewClick(View v) {
    }
}
