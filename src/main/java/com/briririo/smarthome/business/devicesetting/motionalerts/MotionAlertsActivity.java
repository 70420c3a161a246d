/*
 * Edits a camera's alert-notification settings: four event switches, plus an interval and a
 * sensitivity that are chosen on separate screens. On start it first shows the last response
 * cached under "sp_motion". It then queries the device and, on reply, refreshes the screen,
 * snapshots the values into originalResp and caches them again. Switch changes go into
 * eventEnableMap and sub-screen results go into currentResp. Pressing back packs both into a
 * 60-byte buffer and sends it, or closes at once if nothing differs from the snapshot.
 */
package com.briririo.smarthome.business.devicesetting.motionalerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.SpCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MotionAlertsActivity extends DevSettingBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private Toolbar toolbar;
    private TextView titleView;

    private UISwitchButton soundSwitch;
    private UISwitchButton motionSwitch;
    private UISwitchButton pirSwitch;
    private UISwitchButton doorSwitch;
    private CustomListItem intervalItem;
    private CustomListItem sensitivityItem;

    private SpCache spCache;
    private DeviceModel deviceModel;
    private int channelIndex;
    private IotcCommandChannel cameraController;

    /**
     * currentResp holds the values being edited and stays null until the cache, the device reply
     * or a sub-screen result supplies one. originalResp is the snapshot from the device reply that
     * saveSettings compares against.
     */
    private IOContolRef.APP_NOTIFICATION_RESP currentResp;
    private IOContolRef.APP_NOTIFICATION_RESP originalResp;

    /**
     * Request codes that tell onActivityResult which sub-screen is answering.
     */
    private final int requestIntervalCode = 10;
    private final int requestSensitivityCode = 11;

    /**
     * Maps event type to its enable flag, 1 for on and 0 for off. It is the only source of the
     * event entries written on save, so its keys decide which events are sent.
     */
    private Map<Integer, Integer> eventEnableMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_alerts);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);

        soundSwitch = (UISwitchButton) findView(R.id.uisb_switch_sound);
        motionSwitch = (UISwitchButton) findView(R.id.uisb_switch_motion);
        pirSwitch = (UISwitchButton) findView(R.id.uisb_switch_pir);
        doorSwitch = (UISwitchButton) findView(R.id.uisb_switch_door);
        intervalItem = (CustomListItem) findView(R.id.cli_interval);
        sensitivityItem = (CustomListItem) findView(R.id.cli_sensitivity);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingMotionAlertTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                // With no settings loaded or chosen there is nothing to build a payload from, so
                // back just closes the screen.
                if(currentResp == null) {
                    finish();
                    return;
                }
                saveSettings();
            }
        });
    }

    @Override
    protected void initListeners() {
        setClickListener(intervalItem);
        setClickListener(sensitivityItem);
    }

    @Override
    protected void initData() {
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // Without a live connection for this device no command can be sent, so the screen closes.
        // The return keeps the rest of initData from running.
        DeviceConnection controller = DeviceManager.findDevice(deviceModel.getDeviceId());
        if(controller != null) {
            channelIndex = controller.getChannelId();
        } else {
            finish();
            return;
        }
        cameraController = controller.getAudioController();
        spCache = new SpCache(context, "sp_motion");
        // The cached response sets the switches straight away, so the screen is not blank while
        // the device query is in flight. loadSettings later overwrites these values.
        Object cacheObject = spCache.get("sp_value_motion");
        if (cacheObject != null) {
            currentResp = (IOContolRef.APP_NOTIFICATION_RESP) cacheObject;
            eventEnableMap.clear();
            for(IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT event : currentResp.getEventinfos()){
                eventEnableMap.put(event.getType(), event.getEnable());
                updateSwitchState(event.getType(), event.getEnable());
            }
        }
        loadSettings();
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.cli_interval:
                Intent intervalIntent = new Intent(MotionAlertsActivity.this, IntervalActivity.class);
                // Passes the current interval, when one is known, so the picker can preselect it.
                if (currentResp != null) {
                    intervalIntent.putExtra("intent_extra_interval", currentResp.getInterval());
                }
                startActivityForResult(intervalIntent, requestIntervalCode);
                break;
            case R.id.cli_sensitivity:
                Intent sensitivityIntent = new Intent(MotionAlertsActivity.this, SensitivityActivity.class);
                if (currentResp != null) {
                    sensitivityIntent.putExtra("extra_sensitivity", currentResp.getSensitivity());
                }
                startActivityForResult(sensitivityIntent, requestSensitivityCode);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestIntervalCode && resultCode == Activity.RESULT_OK) {
            // A null item means nothing was picked, and the screen keeps its values.
            IntervalItem intervalItem = (IntervalItem) data.getSerializableExtra("intent_extra_interval");
            if(intervalItem == null) {
                return;
            }
            this.intervalItem.setRightText(intervalItem.getName());
            if (currentResp == null) {
                // A blank response is created when nothing was loaded, so the picked value is not
                // lost and back will try to save it.
                currentResp = new IOContolRef.APP_NOTIFICATION_RESP();
            }
            currentResp.setInterval(intervalItem.getInterval());
        } else if (requestCode == requestSensitivityCode && resultCode == Activity.RESULT_OK) {
            SensitivityItem sensitivityItem = (SensitivityItem)data.getSerializableExtra("extra_sensitivity");
            if(sensitivityItem == null) {
                return;
            }
            this.sensitivityItem.setRightText(sensitivityItem.getName());
            if (currentResp == null) {
                currentResp = new IOContolRef.APP_NOTIFICATION_RESP();
            }
            currentResp.setSensitivity(sensitivityItem.getSensitivity());
        }
    }

    private void loadSettings() {
        showLoading2();
        // The query payload is 60 zero bytes; only the reply carries data.
        byte[] temp = new byte[60];
        cameraController.sendCommand(channelIndex, 45075, 45075, temp, new CommandCallback() {
            @Override
            public int onResponse(int sessionID, String identify, int type, byte[] byData) {
                ViseLog.i("查询Alert返回（byte[]）：");
                // The reply goes through ensureMessageLength with 60 before the parser reads it.
                VersionUtil.ensureMessageLength(byData, 60);
                currentResp = IOContolRef.NotificationParser.parse(byData);
                hideLoading2();
                ViseLog.i("查询Alert返回：" + currentResp.toString());
                // Snapshot of the freshly read values, which saveSettings uses to decide whether
                // anything changed.
                originalResp = new IOContolRef.APP_NOTIFICATION_RESP();
                originalResp.setCount(currentResp.getCount());
                originalResp.setEventinfos(currentResp.getEventinfos());
                originalResp.setInterval(currentResp.getInterval());
                originalResp.setSensitivity(currentResp.getSensitivity());
                spCache.put("sp_value_motion", currentResp);
                eventEnableMap.clear();
                // Rebuilds the map from the device reply, replacing whatever the cached copy put
                // there.
                for(IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT event : currentResp.getEventinfos()){
                    eventEnableMap.put(event.getType(), event.getEnable());
                    updateSwitchState(event.getType(), event.getEnable());
                }
                intervalItem.setRightText(intervalLabel(currentResp.getInterval()));
                sensitivityItem.setRightText(sensitivityLabel(currentResp.getSensitivity()));
                // Listeners are bound only now, so the setChecked calls above do not feed back
                // into eventEnableMap through onCheckedChanged.
                bindSwitchListeners();
                return -1;
            }

            @Override
            public void onError(String e) {
                // Listeners are bound on failure too, so the switches still record edits.
                bindSwitchListeners();
                hideLoading2();
                OkDialog okDialog = new OkDialog(MotionAlertsActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
                okDialog.show();
            }
        });
    }

    private void bindSwitchListeners() {
        soundSwitch.setOnCheckedChangeListener(this);
        motionSwitch.setOnCheckedChangeListener(this);
        pirSwitch.setOnCheckedChangeListener(this);
        doorSwitch.setOnCheckedChangeListener(this);
    }

    private void saveSettings() {
        // Layout: interval in bytes 0-3, sensitivity at 4, event count at 5, events in 4-byte slots from 16
        byte[] settings = new byte[60];
        // The interval is clamped to 60..600 before encoding, so 30 becomes 60 and 900 becomes
        // 600. The clamped value is written back into currentResp, so the equality check and the
        // cache see what was sent.
        if(currentResp.getInterval() > 600){
            currentResp.setInterval(600);
        }
        if(currentResp.getInterval() < 60){
            currentResp.setInterval(60);
        }
        byte[] intervalBytes = ByteUtils.intToLeBytes(currentResp.getInterval());
        System.arraycopy(intervalBytes, 0, settings, 0, 4);
        // Sensitivity is clamped to 3..9, so 1 is sent as 3 and 12 as 9. Values in between, such
        // as 7, are sent unchanged but get no label on screen.
        if(currentResp.getSensitivity() > 9){
            currentResp.setSensitivity(9);
        }
        if(currentResp.getSensitivity() < 3){
            currentResp.setSensitivity(3);
        }
        settings[4] = (new Integer(currentResp.getSensitivity())).byteValue();
        // The event count and event list are rebuilt from eventEnableMap, so currentResp matches
        // the payload before the comparison below.
        currentResp.setCount(eventEnableMap.size());
        settings[5] = (byte)eventEnableMap.size();
        int i=0;
        List<IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT> eventList = new ArrayList<>();
        // Each event fills two bytes of its 4-byte slot, enable first and then type; the third
        // entry (i = 2) lands in bytes 24 and 25. Entries follow HashMap iteration order, not the
        // order the device reported them in, and the 60-byte buffer has room for 11 slots.
        for(Map.Entry<Integer, Integer> entry: eventEnableMap.entrySet()) {
            settings[16 + i*4] = entry.getValue().byteValue();
            settings[17 + i*4] = entry.getKey().byteValue();
            i++;

            IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT event = new IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT();
            event.setType(entry.getKey());
            event.setEnable(entry.getValue());
            eventList.add(event);
        }
        currentResp.setEventinfos(eventList);
        // When nothing changed the screen closes without a round trip to the device.
        if (currentResp.equals(originalResp)) {
            finish();
            return;
        }
        showLoading2();
        ViseLog.i("设置Alert（byte[]）：" + currentResp.toString());
        VersionUtil.ensureMessageLength(settings, 60);
        cameraController.sendCommand(channelIndex, 45074, 45074, settings, new CommandCallback() {
            @Override
            public int onResponse(int sessionID, String identify, int type, byte[] byData) {
                // The first reply byte is read as a signed status. Any negative value, that is
                // 0x80 to 0xFF as an unsigned byte, counts as a rejected save and keeps the screen
                // open.
                byte status = byData[0];
                ViseLog.i("respnse status : " + status);
                hideLoading2();
                if (status < 0) {
                    showSaveFailure();
                } else {
                    // The cache is updated only after the device accepts, so the next visit starts
                    // from what the device holds.
                    spCache.put("sp_value_motion", currentResp);
                    finish();
                }
                return -1;
            }

            @Override
            public void onError(String e) {
                // On a transport error the screen stays open with the edits intact, so pressing
                // back again retries the save.
                hideLoading2();
                OkDialog okDialog = new OkDialog(MotionAlertsActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
                okDialog.show();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
        switch (switchButton.getId()) {
            case R.id.uisb_switch_sound:
                eventEnableMap.put(IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_SOUND, isChecked ? 1 : 0);
                break;
            case R.id.uisb_switch_motion:
                eventEnableMap.put(IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_MOTIOM, isChecked ? 1 : 0);
                break;
            case R.id.uisb_switch_pir:
                eventEnableMap.put(IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_PIR, isChecked ? 1 : 0);
                break;
            case R.id.uisb_switch_door:
                eventEnableMap.put(IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_DOOR, isChecked ? 1 : 0);
                break;
            default:
                break;
        }
    }

    /**
     * An enable value of exactly 1 turns the matching switch on and any other value turns it off.
     * Types that have no switch are ignored.
     */
    private void updateSwitchState(int type, int enable){
        boolean on = enable == 1;
        if(type == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_SOUND){
            soundSwitch.setChecked(on);
        }else if(type == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_DOOR){
            doorSwitch.setChecked(on);
        }else if(type == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_MOTIOM){
            motionSwitch.setChecked(on);
        }else if(type == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_PIR){
            pirSwitch.setChecked(on);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only 9, 5 and 3 have labels; any other value gives an empty string.
     */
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

    /**
     * Labels exist only for 60, 120, 180, 300 and 600, so a device value such as 240 shows an
     * empty string.
     */
    private String intervalLabel(int interval) {
        String intervalLabel = "";
        if (interval == 60) {
            intervalLabel = getResources().getString(R.string.deviceSettingMotionInterval1Minutes);
        }else if (interval == 120) {
            intervalLabel = getResources().getString(R.string.deviceSettingMotionInterval2Minutes);
        }else if (interval == 180) {
            intervalLabel = getResources().getString(R.string.deviceSettingMotionInterval3Minutes);
        }else if (interval == 300) {
            intervalLabel = getResources().getString(R.string.deviceSettingMotionInterval5Minutes);
        }else if (interval == 600) {
            intervalLabel = getResources().getString(R.string.deviceSettingMotionInterval10Minutes);
        }
        return intervalLabel;
    }

    private void showSaveFailure() {
        hideLoading2();
        OkDialog okDialog = new OkDialog(MotionAlertsActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
        okDialog.show();
    }
}
