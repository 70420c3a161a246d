/*
 * Lets the user pick the motion-alert notification interval from five fixed choices of 1, 2, 3, 5
 * and 10 minutes, and sends the full notification settings to the camera on every pick. The
 * current settings arrive in the "intent_extra_notification" extra. Seconds and list labels are
 * converted by labelForInterval and selectInterval, which compare against the same localized
 * strings used to build the rows. Each pick goes through sendSettings, which backs up the
 * settings, clamps them and packs them into a 60-byte payload for command 45074. On failure
 * sendSettings restores the backup and re-checks the old row; on success it stores the settings in
 * the "sp_motion" SpCache. Pressing back returns the checked item, carrying the current interval,
 * as the activity result.
 */
package com.briririo.smarthome.business.devicesetting.motionalerts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef.APP_NOTIFICATION_RESP;
import com.briririo.cameramodule.camera.IotcCommandChannel;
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

public class IntervalActivity extends DevSettingBaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private ListView listView;
    /**
     * 从屏幕进来要保存的数据
     */
    private APP_NOTIFICATION_RESP settings;

    /**
     * 这个save不是点击保存按钮
     * 需要保存的数据
     */
    private APP_NOTIFICATION_RESP savedSettings;

    private CheckableListAdapter adapter;

    /**
     * Interval in seconds; it stays -1 until initData reads it from the settings extra.
     */
    private int interval = -1;
    private DeviceModel deviceModel;
    private int channelId;
    private IotcCommandChannel cameraSession;
    private SpCache spCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interval);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        listView = (ListView) findView(R.id.lv_interval_list);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingMotionIntervalTitle));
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
    protected void initViews() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the row that is already checked does nothing and sends no command.
                IntervalItem item = ((IntervalItem) adapter.getItems().get(i));
                if (item.isCheck()) {
                    return;
                }
                // selectInterval must run before sendSettings, which reads the interval field; the
                // row is checked before the device answers and is re-checked on failure.
                selectInterval(item.getName());
                adapter.checkItemByName(item.getName());
                sendSettings();
            }
        });
    }

    @Override
    protected void initData() {
        List<IntervalItem> items = new ArrayList<>();
        IntervalItem minute1 = new IntervalItem();
        minute1.setCheck(false);
        minute1.setName(getResources().getString(R.string.deviceSettingMotionInterval1Minutes));
        items.add(minute1);

        IntervalItem minute2 = new IntervalItem();
        minute2.setCheck(false);
        minute2.setName(getResources().getString(R.string.deviceSettingMotionInterval2Minutes));
        items.add(minute2);

        IntervalItem minute3 = new IntervalItem();
        minute3.setCheck(false);
        minute3.setName(getResources().getString(R.string.deviceSettingMotionInterval3Minutes));
        items.add(minute3);

        IntervalItem minute5 = new IntervalItem();
        minute5.setCheck(false);
        minute5.setName(getResources().getString(R.string.deviceSettingMotionInterval5Minutes));
        items.add(minute5);

        IntervalItem minute10 = new IntervalItem();
        minute10.setCheck(false);
        minute10.setName(getResources().getString(R.string.deviceSettingMotionInterval10Minutes));
        items.add(minute10);


        spCache = new SpCache(context, "sp_motion");

        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection deviceConnection = DeviceManager.findDevice(deviceModel.getDeviceId());
        if (deviceConnection != null) {
            channelId = deviceConnection.getChannelId();
        } else {
            // If there is no live connection the screen closes before the adapter and settings are
            // set up.
            finish();
            return;
        }
        cameraSession = deviceConnection.getAudioController();

        settings = (APP_NOTIFICATION_RESP) getIntent().getSerializableExtra(
                "intent_extra_notification");
        // The settings extra must be present; its interval picks the initially checked row.
        interval = settings.getInterval();
        adapter = new CheckableListAdapter(this);
        adapter.setItems(items);
        listView.setAdapter(adapter);
        // An interval that is not exactly one of the five values maps to an empty label.
        adapter.checkItemByName(labelForInterval(interval));
    }

    /**
     * Exact match only. For example, 180 gives the 3-minute label, while 90 gives "".
     */
    private String labelForInterval(int interval) {
        String name = "";
        if (interval == 60) {
            name = getResources().getString(R.string.deviceSettingMotionInterval1Minutes);
        } else if (interval == 60 * 2) {
            name = getResources().getString(R.string.deviceSettingMotionInterval2Minutes);
        } else if (interval == 60 * 3) {
            name = getResources().getString(R.string.deviceSettingMotionInterval3Minutes);
        } else if (interval == 60 * 5) {
            name = getResources().getString(R.string.deviceSettingMotionInterval5Minutes);
        } else if (interval == 60 * 10) {
            name = getResources().getString(R.string.deviceSettingMotionInterval10Minutes);
        }
        return name;
    }

    /**
     * An empty name, or a name that matches none of the five labels, leaves interval unchanged.
     */
    private void selectInterval(String name) {
        if (StringUtil.isEmpty(name)) {
            return;
        }
        if (name.equals(getResources().getString(R.string.deviceSettingMotionInterval1Minutes))) {
            interval = 60;
        } else if (name.equals(getResources().getString(R.string.deviceSettingMotionInterval2Minutes))) {
            interval = 60 * 2;
        } else if (name.equals(getResources().getString(R.string.deviceSettingMotionInterval3Minutes))) {
            interval = 60 * 3;
        } else if (name.equals(getResources().getString(R.string.deviceSettingMotionInterval5Minutes))) {
            interval = 60 * 5;
        } else if (name.equals(getResources().getString(R.string.deviceSettingMotionInterval10Minutes))) {
            interval = 60 * 10;
        }
    }

    @Override
    public void onBackPressed() {
        // Looks for the first checked row; no other row is considered.
        List<IntervalItem> items = adapter.getItems();
        IntervalItem checkedItem = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isCheck()) {
                checkedItem = items.get(i);
                break;
            }
        }
        // With nothing checked, the screen closes without setting a result.
        if (checkedItem == null) {
            finish();
            return;
        }
        // The item carries the interval as last set, including any restore after a failed send,
        // and it is returned inside the activity's own launch intent under
        // "intent_extra_interval".
        checkedItem.setInterval(interval);
        setResult(Activity.RESULT_OK, getIntent().putExtra(
                "intent_extra_interval",
                checkedItem));
        super.onBackPressed();
    }

    private void sendSettings() {
        // The backup must be taken before settings is changed in place below, so that a failure
        // can restore the previous values.
        backupSettings(settings);
        // build the notification settings payload
        byte[] params = new byte[60];

        // Clamped to 60 through 600 seconds, the same range the five choices cover. The first 4
        // bytes of ByteUtils.intToLeBytes fill payload bytes 0 to 3.
        settings.setInterval(interval);
        if (settings.getInterval() > 600) {
            settings.setInterval(600);
        }
        if (settings.getInterval() < 60) {
            settings.setInterval(60);
        }
        byte[] intervalBytes = ByteUtils.intToLeBytes(settings.getInterval());
        System.arraycopy(intervalBytes, 0, params, 0, 4);
        // Sensitivity is clamped to 3 through 9 and written to byte 4, a range that fits in a byte
        // without truncation.
        if (settings.getSensitivity() > 9) {
            settings.setSensitivity(9);
        }
        if (settings.getSensitivity() < 3) {
            settings.setSensitivity(3);
        }
        params[4] = new Integer(settings.getSensitivity()).byteValue(); //sensitivity
        // Only the low 8 bits of count are kept.
        params[5] = (byte) settings.getCount();
        int index = 0;
        // Each event takes 4 bytes starting at offset 16, with enable first and then type; for
        // example, index 2 writes bytes 24 and 25. The 60-byte buffer has room for at most 11
        // events, the last of which writes bytes 56 and 57.
        for (APP_NOTIFICATION_RESP.NOTIFICATION_EVENT event : settings.getEventinfos()) {
            params[16 + 4 * index] = (byte) event.getEnable();
            params[16 + 4 * index + 1] = (byte) event.getType();
            index++;
        }
        showLoading2();
        cameraSession.sendCommand(channelId, 45074,
                45074, params, new CommandCallback() {
                    @Override
                    public int onCommandResult(int sessionChannel, String theId, int type, byte[] response) {
                        // The status byte is signed, so only values from -128 to -1 count as
                        // failure; 0 through 127 are treated as accepted.
                        byte status = response[0];
                        ViseLog.i("respnse status : " + status);
                        hideLoading2();
                        if (status < 0) {
                            showFailureDialog();
                            // Restoring swaps in the backup object and resets interval, so a later
                            // back press reports the device's last accepted value.
                            settings = savedSettings;
                            interval = settings.getInterval();
                            if (adapter != null) {
                                adapter.checkItemByName(labelForInterval(settings.getInterval()));
                            }
                        } else {
                            // On success the whole settings object is stored under
                            // "sp_value_motion".
                            spCache.put("sp_value_motion", settings);
                        }
                        return -1;
                    }

                    @Override
                    public void onCommandError(String theId) {
                        hideLoading2();
                        new OkDialog(IntervalActivity.this,
                                getString(R.string.deviceSettingPromFailedContent),
                                getString(R.string.commonOkBtnLabel)
                        ).show();

                        // A command error rolls back exactly as a negative status does, but it
                        // shows its dialog with the common OK label.
                        settings = savedSettings;
                        interval = settings.getInterval();
                        if (adapter != null) {
                            adapter.checkItemByName(labelForInterval(settings.getInterval()));
                        }
                    }
                });
    }

    /**
     * Copies count, event list, interval and sensitivity into a new object for the rollback in
     * sendSettings.
     */
    private void backupSettings(APP_NOTIFICATION_RESP settings) {
        savedSettings = new APP_NOTIFICATION_RESP();
        savedSettings.setCount(settings.getCount());
        savedSettings.setEventinfos(settings.getEventinfos());
        savedSettings.setInterval(settings.getInterval());
        savedSettings.setSensitivity(settings.getSensitivity());
    }

    /**
     * Shown only for a negative status; it uses the device-setting OK label rather than the common
     * one.
     */
    private void showFailureDialog() {
        hideLoading2();
        new OkDialog(IntervalActivity.this,
                getString(R.string.deviceSettingPromFailedContent),
                getString(R.string.deviceSettingPromOkBtnLabel)
        ).show();
    }

    @Override
    protected void onViewClick(View view) {

    }
}
