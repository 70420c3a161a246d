/*
 * Lets the user see and change the video stream quality of one camera over its command channel.
 * initData reads the device model from the intent, finds its live connection (finishing if there
 * is none), builds the option list and queries the current quality. initViews turns a list tap
 * into a set command. initData relies on listView being found in initToolbar, and tap handling
 * relies on the adapter made in initData. currentClarity holds the last quality the camera
 * confirmed, and the list rolls back to it when a set fails.
 */
package com.briririo.smarthome.business.devicesetting.clarity;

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
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class ClarityActivity extends BaseActivity {
    private Toolbar mToolbar;
    private TextView titleView;
    /**
     * Read from the "device_model" intent extra.
     */
    private DeviceModel device;
    private IotcCommandChannel cameraControl;
    /**
     * Channel id passed as the first argument of each command and also packed into the set
     * payload.
     */
    private int cameraHandle;
    /**
     * Name of the last quality the camera confirmed. It is null until the query answers, so a
     * failed set before then calls selectClarity(null), which matches no row and leaves every row
     * unchecked.
     */
    private String currentClarity;

    private ListView listView;
    private ClarityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bsm_activity_clarity);
    }

    @Override
    protected void initToolbar() {

        mToolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        listView = (ListView) findView(R.id.lv_clarity_list);
        mToolbar.setTitle("");

        titleView.setText(getString(R.string.deviceSettingideoclarityLabel));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationIcon(R.mipmap.ic_back);
        mToolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    protected void initViews() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the checked row does nothing; otherwise the row is checked at once,
                // before the camera answers.
                final ClarityItem item = adapter.getClarityItem(position);
                if(item.isSelected()){
                    return;
                }

                adapter.selectClarity(item.getName());

                // stream quality codes: 2 = standard, 1 = HD, 0 = 1080P
                int videoSource = 1;
                if(item.getName().equals(getResources().getString(R.string.liveViewClarityStandardLabel))){
                    videoSource = 2;
                }else if(item.getName().equals(getResources().getString(R.string.liveViewClarityHDLabel))){
                    videoSource = 1;
                }else if(item.getName().equals(getResources().getString(R.string.liveViewClarity1080PLabel))){
                    videoSource = 0;
                }

                showLoading2();

                setClarity((byte) videoSource, new CommandCallback() {
                    @Override
                    public int onResponse(int contorCodeSet, String uid, int result, byte[] data) {

                        hideLoading2();

                        // The camera's verdict is in the first response byte: a negative value is
                        // a failure and reverts the list to currentClarity; anything else makes
                        // the tapped name the confirmed one.
                        if(data[0] < 0){
                            showSetError();

                            if(adapter != null){
                                adapter.selectClarity(currentClarity);
                            }
                        } else {
                            currentClarity = item.getName();
                        }

                        return -1;
                    }

                    @Override
                    public void onError(String error) {
                        hideLoading2();
                        showSetError();

                        if(adapter != null){
                            adapter.selectClarity(currentClarity);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initData() {
        device = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection camera = DeviceManager.findDevice(device.getDeviceId());

        if(camera != null) {
            cameraHandle = camera.getChannelId();
        } else {
            finish();
            return;
        }
        cameraControl = camera.getAudioController();

        // Standard and 1080P are always listed; HD is left out for model code "010326", so that
        // model shows two rows.
        List<ClarityItem> items = new ArrayList<>();

        ClarityItem item = new ClarityItem();
        item.setSelected(false);
        item.setName(getResources().getString(R.string.liveViewClarityStandardLabel));
        items.add(item);

        if(!"010326".equals(device.getModelCode())) {
            ClarityItem item1 = new ClarityItem();
            item1.setSelected(false);
            item1.setName(getResources().getString(R.string.liveViewClarityHDLabel));
            items.add(item1);
        }

        ClarityItem item2 = new ClarityItem();
        item2.setSelected(false);
        item2.setName(getResources().getString(R.string.liveViewClarity1080PLabel));
        items.add(item2);

        adapter =new ClarityAdapter(this);
        adapter.setItems(items);
        listView.setAdapter(adapter);

        requestClarity();
    }

    @Override
    protected void onViewClick(View v) {

    }


    /**
     * Sends an 8-byte zero payload, with the same number as both codes. The first response byte is
     * the current quality: negative shows the failed dialog, 2, 1 and 0 check the matching row and
     * record currentClarity, and any other value leaves every row unchecked.
     */
    private void requestClarity() {
        showLoading2();
        byte[] data = new byte[8];
        cameraControl.sendCommand(cameraHandle, 45059, 45059, data, new CommandCallback() {
            @Override
            public int onResponse(int contorCodeSet, String uid, int result, byte[] data) {

                byte clarity = data[0];

                hideLoading2();
                if(clarity < 0){
                    showQueryError();
                    return -1;
                }
                if (clarity == 2) {
                    adapter.selectClarity(getResources().getString(R.string.liveViewClarityStandardLabel));
                    currentClarity=getResources().getString(R.string.liveViewClarityStandardLabel);
                } else if (clarity == 1) {
                    adapter.selectClarity(getResources().getString(R.string.liveViewClarityHDLabel));
                    currentClarity=getResources().getString(R.string.liveViewClarityHDLabel);
                } else if (clarity == 0) {
                    adapter.selectClarity(getResources().getString(R.string.liveViewClarity1080PLabel));
                    currentClarity=getResources().getString(R.string.liveViewClarity1080PLabel);
                }

                return -1;
            }
            @Override
            public void onError(String error) {
                showSetError();
            }
        });
    }

    /**
     * Packs the channel handle and the quality byte with IOContolRef.IntBytePacket.build and sends
     * them; the response goes straight to the caller's listener.
     */
    private void setClarity(byte quality, final CommandCallback listener) {
        cameraControl.sendCommand(cameraHandle, 45058, 45058, IOContolRef.IntBytePacket.build(cameraHandle, quality), listener);
    }

    /**
     * showSetError and showQueryError both hide the loading indicator and show the same failed
     * dialog.
     */
    private void showSetError() {
        hideLoading2();
        new OkDialog(ClarityActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel)).show();
    }

    private void showQueryError() {
        hideLoading2();
        new OkDialog(ClarityActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel)).show();
    }
}
