/*
 * Lets the user pick one of three sensitivity levels and sends each pick to the camera at once.
 * The rows are built in High, Medium, Low order and map to 9, 5 and 3, and the starting level
 * comes from a response passed in the launching intent. Before each send the current response is
 * snapshotted, so a rejected or failed send can roll back both the response and the list
 * selection. On back, the checked row is returned with the chosen level as an OK result under
 * "extra_sensitivity".
 */
package com.briririo.smarthome.business.devicesetting.motionalerts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.SpCache;

import java.util.ArrayList;
import java.util.List;

public class SensitivityActivity extends DevSettingBaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private ListView listView;
    private IntervalListAdapter sensitivityAdapter;
    private SpCache spCache;
    private DeviceModel deviceModel;
    private int channelIndex;
    private IotcCommandChannel cameraController;
    private IOContolRef.APP_NOTIFICATION_RESP currentResp;
    private IOContolRef.APP_NOTIFICATION_RESP originalResp;
    /**
     * Holds the level last picked, or the one restored after a failed send; it stays -1 until
     * initData reads the incoming response.
     */
    private int selectedSensitivity = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensitivity);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        listView = (ListView) findView(R.id.lv_sensitivity_list);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingMotionSensitivityTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already checked does nothing, so repeated taps send no
                // duplicate commands.
                SensitivityItem item = (SensitivityItem) sensitivityAdapter.getItems().get(position);
                if (item.isCheck()) {
                    return;
                }
                // The level is resolved from the name before the send, so sendSensitivity writes
                // the new value. The row is checked first, so the list shows the pick while the
                // command is pending.
                applySensitivityName(item.getName());
                sensitivityAdapter.selectByName(item.getName());
                sendSensitivity();
            }
        });
    }

    @Override
    protected void initData() {
        List<SensitivityItem> items = new ArrayList<SensitivityItem>();
        SensitivityItem sensitivityItem = new SensitivityItem();
        sensitivityItem.setCheck(false);
        sensitivityItem.setName(getResources().getString(R.string.deviceSettingMotionSensitivityHigh));
        items.add(sensitivityItem);
        sensitivityItem = new SensitivityItem();
        sensitivityItem.setCheck(false);
        sensitivityItem.setName(getResources().getString(R.string.deviceSettingMotionSensitivityMedium));
        items.add(sensitivityItem);
        sensitivityItem = new SensitivityItem();
        sensitivityItem.setCheck(false);
        sensitivityItem.setName(getResources().getString(R.string.deviceSettingMotionSensitivityLow));
        items.add(sensitivityItem);
        spCache = new SpCache(context, "sp_motion");
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // Without a live connection the screen closes before the adapter is created.
        DeviceConnection controller = DeviceManager.findDevice(deviceModel.getDeviceId());
        if(controller != null) {
            channelIndex = controller.getChannelId();
        } else {
            finish();
            return;
        }
        cameraController = controller.getAudioController();
        // The response supplied by the caller is both the starting selection and the base for
        // every later send, so its interval and events are resent as they stand.
        currentResp = (IOContolRef.APP_NOTIFICATION_RESP) getIntent().getSerializableExtra("intent_extra_notification");
        selectedSensitivity = currentResp.getSensitivity();

        sensitivityAdapter = new IntervalListAdapter(SensitivityActivity.this);
        sensitivityAdapter.setItems(items);
        listView.setAdapter(sensitivityAdapter);
        // A starting level other than 9, 5 or 3 maps to an empty label.
        sensitivityAdapter.selectByName(sensitivityLabel(selectedSensitivity));
    }

    @Override
    protected void onViewClick(View v) {

    }

    private String sensitivityLabel(int sensitivity) {
        String sensitivityLabel = "";
        if (sensitivity == 9) {
            sensitivityLabel = getResources().getString(R.string.deviceSettingMotionSensitivityHigh);
        }else if (sensitivity == 5) {
            sensitivityLabel = getResources().getString(R.string.deviceSettingMotionSensitivityMedium);
        }else if (sensitivity == 3) {
            sensitivityLabel = getResources().getString(R.string.deviceSettingMotionSensitivityLow);
        }
        return sensitivityLabel;
    }

    private void applySensitivityName(String sensitivityName) {
        // A name that matches none of the three labels leaves selectedSensitivity as it was.
        if(StringUtil.isEmpty(sensitivityName)) {
            return;
        }
        if (sensitivityName.equals(getResources().getString(R.string.deviceSettingMotionSensitivityHigh))) {
            selectedSensitivity = 9;
        } else if (sensitivityName.equals(getResources().getString(R.string.deviceSettingMotionSensitivityMedium))) {
            selectedSensitivity = 5;
        } else if (sensitivityName.equals(getResources().getString(R.string.deviceSettingMotionSensitivityLow))) {
            selectedSensitivity = 3;
        }
    }

    @Override
    public void onBackPressed() {
        // The returned item is the first checked row. With none checked the screen closes without
        // setting a result, so the caller gets RESULT_CANCELED and keeps its values.
        SensitivityItem selectedItem = null;
        List<SensitivityItem> items = sensitivityAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isCheck()) {
                selectedItem = items.get(i);
                break;
            }
        }
        if (selectedItem == null) {
            finish();
            return;
        }
        // The level placed on the returned item comes from selectedSensitivity, which a failed
        // send has already rolled back to the snapshot.
        selectedItem.setSensitivity(selectedSensitivity);

        setResult(Activity.RESULT_OK, getIntent().putExtra("extra_sensitivity", selectedItem));
        super.onBackPressed();
    }

    private void sendSensitivity() {
        // The snapshot is taken before currentResp is changed below, so the callbacks can restore
        // the values from before the send.
        copyResp(currentResp);
        // Layout: interval in bytes 0-3, sensitivity at 4, event count at 5, events in 4-byte slots from 16
        byte[] settings = new byte[60];
        // Uses the same clamps as the main settings screen, interval into 60..600 and sensitivity
        // into 3..9, so an interval of 0 is sent as 60.
        if(currentResp.getInterval() > 600){
            currentResp.setInterval(600);
        }
        if(currentResp.getInterval() < 60){
            currentResp.setInterval(60);
        }
        byte[] intervalBytes = ByteUtils.intToLeBytes(currentResp.getInterval());
        System.arraycopy(intervalBytes,0,settings,0,4);
        currentResp.setSensitivity(selectedSensitivity);
        if(currentResp.getSensitivity() > 9){
            currentResp.setSensitivity(9);
        }
        if(currentResp.getSensitivity() < 3){
            currentResp.setSensitivity(3);
        }
        settings[4] = (new Integer(currentResp.getSensitivity())).byteValue();
        // Unlike the main screen, the count and events here come straight from the response, in
        // its list order, rather than from switch state.
        settings[5] = (byte)currentResp.getCount();
        int i=0;
        for(IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT event : currentResp.getEventinfos()){
            settings[16+i*4] = (byte)event.getEnable();
            settings[17+i*4] = (byte)event.getType();
            i++;
        }
        showLoading2();
        cameraController.sendCommand(channelIndex, 45074, 45074, settings, new CommandCallback() {
            @Override
            public int onResponse(int sessionID, String identify, int type, byte[] byData) {
                byte status = byData[0];
                ViseLog.i("respnse status : " + status);
                hideLoading2();
                // A negative status byte means the device refused. The response, the level and the
                // checked row all revert to the snapshot.
                if (status < 0) {
                    showFailDialog();
                    currentResp = originalResp;
                    selectedSensitivity = currentResp.getSensitivity();
                    if(sensitivityAdapter != null) {
                        sensitivityAdapter.selectByName(sensitivityLabel(currentResp.getSensitivity()));
                    }
                } else {
                    // Accepted values are cached under the same key that the main screen reads at
                    // start.
                    spCache.put("sp_value_motion", currentResp);
                }
                return -1;
            }
            @Override
            public void onError(String e) {
                // A transport error rolls back in the same way as a refused status.
                hideLoading2();
                OkDialog okDialog = new OkDialog(SensitivityActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
                okDialog.show();
                currentResp = originalResp;
                selectedSensitivity = currentResp.getSensitivity();
                if(sensitivityAdapter != null) {
                    sensitivityAdapter.selectByName(sensitivityLabel(currentResp.getSensitivity()));
                }
            }
        });
    }

    /**
     * Builds a fresh object from the count, event list, interval and sensitivity of resp.
     */
    private void copyResp(IOContolRef.APP_NOTIFICATION_RESP resp) {
        originalResp = new IOContolRef.APP_NOTIFICATION_RESP();
        originalResp.setCount(resp.getCount());
        originalResp.setEventinfos(resp.getEventinfos());
        originalResp.setInterval(resp.getInterval());
        originalResp.setSensitivity(resp.getSensitivity());
    }

    /**
     * Shows the failure dialog when the device rejects a send.
     */
    private void showFailDialog() {
        hideLoading2();
        OkDialog okDialog = new OkDialog(SensitivityActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.deviceSettingPromOkBtnLabel));
        okDialog.show();
    }
}
