/*
 * Lets the user choose one of three camera recording modes and edit the event alerts that apply
 * while recording is on. initData finds the device connection, builds the three schedule rows,
 * shows any cached alert settings and asks the camera for its current mode. A mode other than
 * never then starts an alert-settings query, whose result fills the event switches, the interval
 * and sensitivity labels and the cache. Tapping a row sends the new mode to the camera and rolls
 * back to savedMode on failure. Toggling an event switch rebuilds a 60-byte payload from
 * eventEnableMap and sends it. The notification switch instead goes to a server endpoint over
 * HTTP, and its outcome is returned to the caller when the back arrow is pressed.
 */
package com.briririo.smarthome.business.devicesetting.recordschedule;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.FixListView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.devicesetting.motionalerts.IntervalActivity;
import com.briririo.smarthome.business.devicesetting.motionalerts.IntervalItem;
import com.briririo.smarthome.business.devicesetting.motionalerts.SensitivityActivity;
import com.briririo.smarthome.business.devicesetting.motionalerts.SensitivityItem;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.ByteArrayUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 视频录制模式的Activity
 */
public class RecordScheduleActivity extends DevSettingBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private Toolbar toolbar;
    private TextView titleView;
    private FixListView scheduleList;
    private LinearLayout eventDetailLayout;
    /**
     * Holds the three schedule rows; initData adds them in key order, so each row's position
     * equals its schedule key.
     */
    private ScheduleListAdapter scheduleAdapter;

    private DeviceModel device;
    private int channel;
    /**
     * All camera commands in this screen go through this commander, always addressed to the
     * connection's channel.
     */
    private IotcCommandChannel cameraCommander;

    /**
     * Live alert settings. They stay null until the cache, a camera query or a child activity
     * result supplies them, and pushAlertSettings clamps and rewrites them in place.
     */
    private IOContolRef.APP_NOTIFICATION_RESP notificationSettings;
    /**
     * Snapshot made by backupSettings just before a push, so a refused or failed push can put the
     * previous settings back.
     */
    private IOContolRef.APP_NOTIFICATION_RESP originalSettings;

    private CustomListItem intervalItem;
    private CustomListItem sensitivityItem;

    private UISwitchButton soundSwitch;
    private UISwitchButton motionSwitch;
    private UISwitchButton pirSwitch;
    private UISwitchButton doorSwitch;
    private LinearLayout pirContainer;

    private UISwitchButton notificationSwitch;

    /**
     * Preferences store "sp_motion"; the last alert settings are kept under the key
     * "sp_value_motion".
     */
    private SpCache spCache;
    /**
     * Stays null until a server notification update succeeds, then holds "0" or "1"; it is handed
     * back in the result extra on back navigation.
     */
    private String notificationData;

    /**
     * Filled from the real display size regardless of orientation; shortSide sizes the two-line
     * portrait title.
     */
    private int shortSide;
    private int longSide;

    private final String updateStatusTag = "update_notification_status";
    private final int intervalRequestCode = 10;
    private final int sensitivityRequestCode = 11;

    /**
     * Enable values stored in eventEnableMap and written into the event bytes of the payload.
     */
    private final int enabledFlag = 1;
    private final int disabledFlag = 0;

    /**
     * -99 means no mode is known yet. selectedMode follows the user's tap, while savedMode only
     * changes once the camera confirms a mode, so a failed save can roll back to it.
     */
    private int selectedMode = -99;
    private int savedMode = -99;
    private final int neverMode = 0;
    private final int onlyMode = 1;
    private final int fullMode = 2;

    /**
     * Maps each event type to its enable flag. applyAlertSettings fills it from the camera (PIR
     * skipped), onCheckedChanged updates it, and pushAlertSettings turns its entries into the
     * event list it sends.
     */
    private Map<Integer, Integer> eventEnableMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_mode);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        scheduleList = (FixListView) findView(R.id.lv_schedule_list);
        eventDetailLayout = (LinearLayout) findView(R.id.ll_event_detail);
        // The event details stay hidden until a recording mode other than never is known.
        eventDetailLayout.setVisibility(View.GONE);

        soundSwitch = (UISwitchButton) findView(R.id.uisb_switch_sound);
        motionSwitch = (UISwitchButton) findView(R.id.uisb_switch_motion);
        pirSwitch = (UISwitchButton) findView(R.id.uisb_switch_pir);
        doorSwitch = (UISwitchButton) findView(R.id.uisb_switch_door);

        // Each event switch stays hidden until setEventSwitch finds its event type in the loaded
        // settings.
        soundSwitch.setVisibility(View.GONE);
        motionSwitch.setVisibility(View.GONE);
        pirSwitch.setVisibility(View.GONE);
        doorSwitch.setVisibility(View.GONE);

        intervalItem = (CustomListItem) findView(R.id.cli_interval);
        sensitivityItem = (CustomListItem) findView(R.id.cli_sensitivity);
        pirContainer = (LinearLayout) findView(R.id.ll_pir_container);

        notificationSwitch = (UISwitchButton) findView(R.id.uisb_switch_notification);

        //获取屏幕宽度，判断是否是大屏，后续设置标题样式
        Point point = new Point();
        // Sorting width and height makes the values the same in either orientation; for example, a
        // 1080x1920 panel gives shortSide 1080 whatever the rotation.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        if (point.x > point.y) {
            shortSide = point.y;
            longSide = point.x;
        } else {
            shortSide = point.x;
            longSide = point.y;
        }
        // The toolbar's own title is blanked because titleView shows the title text instead.
        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingEventLabel));
        // 针对小屏幕的处理
        updateTitleLayout(getResources().getConfiguration().orientation);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                // Returns RESULT_OK on every back press; the extra is null unless a notification
                // update succeeded on the server.
                setResult(RESULT_OK, getIntent().putExtra("extra_notifiaction_data", notificationData));
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScheduleItem item = scheduleAdapter.getItemAt(position);
                // The tapped position is used directly as the mode, which only works because the
                // rows sit at positions 0, 1 and 2 in key order.
                selectedMode = position;
                // The selection is drawn before the camera answers; saveRecordMode calls
                // restoreSavedMode if the camera refuses or the call fails.
                scheduleAdapter.selectItem(item.getScheduleKey());
                if (selectedMode == neverMode) { // 不录像，将Event隐藏
                    eventDetailLayout.setVisibility(View.GONE);
                } else {
                    eventDetailLayout.setVisibility(View.VISIBLE);
                }
                //提交后台
                saveRecordMode();
            }
        });
        // The interval and sensitivity rows are sent to onViewClick.
        setClickListener(intervalItem);
        setClickListener(sensitivityItem);
    }

    @Override
    protected void initData() {
        device = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // Without a live connection the screen finishes at once and returns, so none of the later
        // setup runs.
        DeviceConnection deviceConn = DeviceManager.findDevice(device.getDeviceId());
        if (deviceConn != null) {
            channel = deviceConn.getChannelId();
        } else {
            finish();
            return;
        }

        cameraCommander = deviceConn.getAudioController();
        spCache = new SpCache(context, "sp_motion");
        // The switch is set before its listener is attached on the next line, so the initial state
        // does not send a server update.
        updateNotificationSwitch(device.getNotification());
        notificationSwitch.setOnCheckedChangeListener(this);

        // Rows go in as never, only, full; only the never and full rows get a fixed subtext here,
        // because applyAlertSettings writes the event names into the only row.
        scheduleAdapter = new ScheduleListAdapter(this);
        List<ScheduleItem> items = new ArrayList<>();
        ScheduleItem scheduleItem = new ScheduleItem();
        scheduleItem.setSelected(false);
        scheduleItem.setName(getString(R.string.deviecSettingVideoModeNeverLabel));
        scheduleItem.setSubText(getString(R.string.deviecSettingVideoModeNeverSubLabel));
        scheduleItem.setScheduleKey(neverMode);
        items.add(scheduleItem);
        scheduleItem = new ScheduleItem();
        scheduleItem.setSelected(false);
        scheduleItem.setName(getString(R.string.deviceSettingVideoModeOnlyLabel));
        scheduleItem.setScheduleKey(onlyMode);
        items.add(scheduleItem);
        scheduleItem = new ScheduleItem();
        scheduleItem.setSelected(false);
        scheduleItem.setName(getString(R.string.deviceSettingVideoModeFullLabel));
        scheduleItem.setSubText(getString(R.string.deviceSettingVideoModeFullSubLabel));
        scheduleItem.setScheduleKey(fullMode);
        items.add(scheduleItem);
        scheduleAdapter.setItems(items);
        scheduleList.setAdapter(scheduleAdapter);

        // Cached settings are drawn at once while queryMotionSettings fetches fresh ones; a later
        // alert query overwrites them.
        Object cacheObj = spCache.get("sp_value_motion");
        if (cacheObj != null) {
            notificationSettings = (IOContolRef.APP_NOTIFICATION_RESP) cacheObj;
            applyAlertSettings(notificationSettings);
        }
        queryMotionSettings();
    }

    @Override
    protected void onViewClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.cli_interval:
                // Passes the current settings (possibly null) and the device; the chosen value
                // comes back in onActivityResult under intervalRequestCode.
                intent = new Intent(RecordScheduleActivity.this, IntervalActivity.class);
                intent.putExtra("intent_extra_notification", notificationSettings);
                intent.putExtra("device_model", device);
                startActivityForResult(intent, intervalRequestCode);
                break;
            case R.id.cli_sensitivity:
                // Same flow as the interval row, but the answer returns under
                // sensitivityRequestCode.
                intent = new Intent(RecordScheduleActivity.this, SensitivityActivity.class);
                intent.putExtra("intent_extra_notification", notificationSettings);
                intent.putExtra("device_model", device);
                startActivityForResult(intent, sensitivityRequestCode);
                break;
        }
    }

    /**
     * 横竖屏切换布局文件调整
     *
     * @param orientation
     */
    private void updateTitleLayout(int orientation) {
        // Landscape always uses one line at textsize_20. In portrait, a title longer than 12
        // characters is given half the short side as width and up to two lines at textsize_16; on
        // a 1080-pixel short side that width is 540 px.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            titleView.setSingleLine(true);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_20));
        } else {
            String titleStr = titleView.getText().toString();
            //判断是否需要多行显示(长度过长，需要两行显示)
            if (titleStr.length() > 12) {
                //长度为屏幕的一半
                titleView.setWidth(shortSide / 2);
                //多行显示
                titleView.setSingleLine(false);
                titleView.setMaxLines(2);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_16));
            } else {
                titleView.setSingleLine(true);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_20));
            }
        }
    }

    /**
     * 查询录像模式
     */
    private void queryMotionSettings() {
        // Sends a 12-byte zeroed buffer as the mode query and parses the reply into a
        // ByteStatusInfo.
        showLoading2();
        byte[] bytes = new byte[12];
        cameraCommander.sendCommand(channel, 45066, 45066, bytes, new CommandCallback() {
            @Override
            public int onResponse(int iotType, String error, int i, byte[] bytes) {
                IOContolRef.ByteStatusInfo info = IOContolRef.ByteStatusParser.parse(bytes);
                // The spinner is hidden here only for mode 0. For any other mode it stays up,
                // because applyRecordStatus goes on to queryAlertSettings, whose callback hides
                // it.
                if (info.getMode() == 0) {
                    hideLoading2();
                }
                applyRecordStatus(info);
                return -1;
            }

            @Override
            public void onFailure(String s) {
                // showFailedDialog also hides the spinner.
                showFailedDialog();
            }
        });
    }

    /**
     * 应用查询到的录像模式配置
     *
     * @param byteStatusInfo
     */
    private void applyRecordStatus(IOContolRef.ByteStatusInfo byteStatusInfo) {
        // Decoding: mode 0 means never at any level, mode 1 with level 1 means only, mode 1 with
        // level 2 means full. Any other pair shows the error dialog and leaves the selection as it
        // was, which is -99 on the first query.
        int mode = byteStatusInfo.getMode();
        int level = byteStatusInfo.getLevel();
        if (mode == 0) {
            selectedMode = neverMode;
            // Both fields are set because this value came from the camera, so it is also the
            // rollback target.
            savedMode = neverMode;
            scheduleAdapter.selectItem(selectedMode);
            eventDetailLayout.setVisibility(View.GONE);
        } else if (mode == 1 && level == 1) { //Only
            selectedMode = onlyMode;
            savedMode = onlyMode;
            scheduleAdapter.selectItem(selectedMode);
            eventDetailLayout.setVisibility(View.VISIBLE);
            // Alert settings are fetched only when recording is on, since the event section is
            // hidden otherwise.
            queryAlertSettings();
        } else if (mode == 1 && level == 2) { //Full
            selectedMode = fullMode;
            savedMode = fullMode;
            scheduleAdapter.selectItem(selectedMode);
            eventDetailLayout.setVisibility(View.VISIBLE);
            queryAlertSettings();
        } else {
            showErrorDialog();
        }
    }

    /**
     * 保存录像模式
     */
    private void saveRecordMode() {
        showLoading2();
        // The adapter is indexed by selectedMode, relying on position matching the schedule key.
        ScheduleItem item = scheduleAdapter.getItemAt(selectedMode);
        int mode = 0;
        int level = 0;
        // Encodes the key back into the mode and level pairs that applyRecordStatus decodes: never
        // (0,0), only (1,1), full (1,2).
        if (item.getScheduleKey() == neverMode) {
            mode = 0;
            level = 0;
        } else if (item.getScheduleKey() == fullMode) {
            mode = 1;
            level = 2;
        } else if (item.getScheduleKey() == onlyMode) {
            mode = 1;
            level = 1;
        }
        // Mode goes in byte 0 and level in byte 1; the other ten bytes stay zero.
        byte[] bytes = new byte[12];
        bytes[0] = (byte) mode;
        bytes[1] = (byte) level;
        // Copied into a local final so the anonymous callback can read it.
        int finalMode = mode;
        cameraCommander.sendCommand(channel, 45065,
                45065, bytes, new CommandCallback() {
                    @Override
                    public int onResponse(int iotType, String error, int i, byte[] bytes) {
                        hideLoading2();
                        // A negative first byte in the reply means the camera refused the change,
                        // so the selection goes back to the last confirmed mode.
                        if (bytes[0] < 0) { // 设置失败
                            showFailedDialog();
                            restoreSavedMode();
                        } else {
                            // savedMode only moves once the camera accepts the change.
                            savedMode = item.getScheduleKey();
                            // Switching from never to a recording mode before any alert settings
                            // are loaded starts a query; that query's callback binds the switch
                            // listeners.
                            if (finalMode != 0 && notificationSettings == null) {
                                queryAlertSettings();
                                return -1;
                            }
                            // The listeners are bound only after the switches show loaded values,
                            // so those values are not pushed straight back.
                            bindSwitchListeners();
                            hideLoading2();
                        }
                        return -1;
                    }

                    @Override
                    public void onFailure(String s) {
                        hideLoading2();
                        showFailedDialog();
                        restoreSavedMode();
                    }
                });
    }

    private void restoreSavedMode() {
        selectedMode = savedMode;
        scheduleAdapter.selectItem(savedMode);
        // Only savedMode 1 or 2 shows the event section; 0 and the -99 sentinel hide it.
        eventDetailLayout.setVisibility(savedMode > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 查询数据报警设置
     */
    private void queryAlertSettings() {
        // A 60-byte zeroed buffer is sent as the alert-settings query.
        byte[] bytes = new byte[60];
        cameraCommander.sendCommand(channel, 45075, 45075, bytes, new CommandCallback() {
            @Override
            public int onResponse(int i, String s, int i1, byte[] bytes) {
                ViseLog.i("查询Alert返回（byte[]）：");

                ByteArrayUtil.ensureLength(bytes, 60);

                IOContolRef.APP_NOTIFICATION_RESP response = IOContolRef.NotificationParser.parse(bytes);
                hideLoading2();
                ViseLog.i("查询Alert返回：" + response.toString());
                // The reply becomes the live settings, is snapshotted, cached and drawn, and then
                // updates the interval and sensitivity labels.
                notificationSettings = response;
                backupSettings(notificationSettings);
                spCache.put("sp_value_motion", notificationSettings);
                applyAlertSettings(notificationSettings);
                intervalItem.setRightText(getIntervalText(notificationSettings.getInterval()));
                sensitivityItem.setRightText(getSensitivityText(notificationSettings.getSensitivity()));
                // Binding after applyAlertSettings means its setChecked calls do not reach
                // onCheckedChanged and do not start a push.
                bindSwitchListeners();
                return -1;
            }

            @Override
            public void onFailure(String s) {
                // Listeners are bound even on failure, so the user can still edit whatever the
                // switches show.
                bindSwitchListeners();
                hideLoading2();
                new OkDialog(RecordScheduleActivity.this,
                        getString(R.string.deviceSettingPromFailedContent),
                        getString(R.string.commonOkBtnLabel)).show();
            }
        });
    }

    /**
     * 应用取到的数据报警设置
     *
     * @param notificationSettings
     */
    private void applyAlertSettings(IOContolRef.APP_NOTIFICATION_RESP notificationSettings) {
        // The PIR container is always hidden, and PIR entries from the camera are skipped, so PIR
        // is neither shown nor kept in eventEnableMap.
        pirContainer.setVisibility(View.GONE); // 隐藏PIR
        // The map is rebuilt from scratch, so only event types reported in these settings remain.
        eventEnableMap.clear();
        // Index 1 is the only-mode row; its subtext becomes the list of event names.
        ScheduleItem onlyModeItem = scheduleAdapter.getItems().get(1);
        StringBuilder stringBuilder = new StringBuilder();
        List<IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT> enableInfos = notificationSettings.getEventinfos();
        for (IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT enableInfo : enableInfos) {
            if (enableInfo.getType() == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_PIR) { // 不显示PIR开关
                continue;
            }
            eventEnableMap.put(enableInfo.getType(), enableInfo.getEnable());
            setEventSwitch(enableInfo.getType(), enableInfo.getEnable());
            // Names are added for every reported sound and motion event, whether enabled or not;
            // door adds nothing.
            appendEventName(enableInfo.getType(), stringBuilder);
        }
        // Drops the trailing separator, so "A,B," becomes "A,B"; with no names the subtext is
        // empty.
        onlyModeItem.setSubText(stringBuilder.length() > 0
                ? stringBuilder.toString().substring(0, stringBuilder.length() - 1) : "");
        scheduleAdapter.notifyDataSetChanged();
    }

    /**
     * 备份数据报警设置
     *
     * @param notificationSettings
     */
    private void backupSettings(IOContolRef.APP_NOTIFICATION_RESP notificationSettings) {
        // Builds a new object field by field from the current settings; it is the rollback target
        // when a push fails.
        originalSettings = new IOContolRef.APP_NOTIFICATION_RESP();
        originalSettings.setCount(notificationSettings.getCount());
        originalSettings.setEventinfos(notificationSettings.getEventinfos());
        originalSettings.setInterval(notificationSettings.getInterval());
        originalSettings.setSensitivity(notificationSettings.getSensitivity());
    }

    /**
     * 更新数据报警设置
     */
    private void pushAlertSettings() {
        // The snapshot is taken before the event list is rebuilt from eventEnableMap, so a
        // rollback shows the switches as they were before the toggle.
        backupSettings(notificationSettings);

        // Layout: bytes 0–3 hold the interval in little-endian order, byte 4 the sensitivity, byte
        // 5 the event count, and from byte 16 each event takes four bytes: enable, type, then two
        // zeros.
        byte[] newSettings = new byte[60];

        // 间隔
        if (notificationSettings.getInterval() > 600) {
            notificationSettings.setInterval(600);
        }
        if (notificationSettings.getInterval() < 60) {
            notificationSettings.setInterval(60);
        }
        System.arraycopy(ByteUtils.intToLeBytes(notificationSettings.getInterval()), 0, newSettings, 0, 4);

        // 灵敏度
        if (notificationSettings.getSensitivity() > 9) {
            notificationSettings.setSensitivity(9);
        }
        if (notificationSettings.getSensitivity() < 3) {
            notificationSettings.setSensitivity(3);
        }
        newSettings[4] = new Integer(notificationSettings.getSensitivity()).byteValue();

        // The count is taken from the map, so it always matches the number of event entries
        // written below.
        notificationSettings.setCount(eventEnableMap.size());
        newSettings[5] = (byte) eventEnableMap.size(); // 事件数量

        int index = 0;
        List<IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT> eventinfos = new ArrayList<>();
        for (Map.Entry<Integer, Integer> map : eventEnableMap.entrySet()) {
            // Event i starts at byte 16 + 4*i; with two events the bytes used are 16, 17 and 20,
            // 21. HashMap iteration order decides which event goes first.
            newSettings[16 + 4 * index] = map.getValue().byteValue();
            newSettings[17 + 4 * index] = map.getKey().byteValue();
            index ++;

            IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT eventinfo = new IOContolRef.APP_NOTIFICATION_RESP.NOTIFICATION_EVENT();
            eventinfo.setType(map.getKey());
            eventinfo.setEnable(map.getValue());
            eventinfos.add(eventinfo);
        }
        notificationSettings.setEventinfos(eventinfos);

        showLoading2();
        cameraCommander.sendCommand(channel, 45074,
                45074, newSettings, new CommandCallback() {
                    @Override
                    public int onResponse(int i, String s, int i1, byte[] bytes) {
                        // A negative first byte means the camera refused; the snapshot is restored
                        // and redrawn with listeners detached, so the redraw does not trigger
                        // another push.
                        byte respnse = bytes[0];
                        ViseLog.i("respnse status : " + respnse);
                        hideLoading2();
                        if (respnse < 0) {
                            showFailedDialog();
                            notificationSettings = originalSettings;
                            unbindSwitchListeners();
                            applyAlertSettings(notificationSettings);
                            bindSwitchListeners();
                            return -1;
                        }
                        // The cache is updated only after the camera accepts the new settings.
                        spCache.put("sp_value_motion", notificationSettings);
                        return -1;
                    }

                    @Override
                    public void onFailure(String s) {
                        hideLoading2();
                        new OkDialog(RecordScheduleActivity.this,
                                getString(R.string.deviceSettingPromFailedContent),
                                getString(R.string.commonOkBtnLabel)).show();
                        // A transport failure rolls back the same way a refusal does.
                        notificationSettings = originalSettings;
                        unbindSwitchListeners();
                        applyAlertSettings(notificationSettings);
                        bindSwitchListeners();
                    }
                });
    }

    /**
     * 对应事件打开关闭操作
     *
     * @param property
     * @param enable
     */
    private void setEventSwitch(int property, int enable) {
        // Only the exact value enabledFlag counts as on; any other value shows the switch off. Any
        // event type that is found makes its switch visible.
        boolean en = (enable == enabledFlag);
        if (property == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_SOUND) {
            soundSwitch.setChecked(en);
            soundSwitch.setVisibility(View.VISIBLE);
        } else if (property == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_DOOR) {
            doorSwitch.setChecked(en);
            doorSwitch.setVisibility(View.VISIBLE);
        } else if (property == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_MOTIOM) {
            motionSwitch.setChecked(en);
            motionSwitch.setVisibility(View.VISIBLE);
        } else if (property == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_PIR) {
            pirContainer.setVisibility(View.VISIBLE);
            pirSwitch.setChecked(en);
            pirSwitch.setVisibility(View.VISIBLE);
        }
    }

    private void appendEventName(int property, StringBuilder stringBuilder) {
        if (property == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_SOUND) {
            stringBuilder.append(getString(R.string.deviceSettingMotionAlertEventSoundLabel));
            // The separator follows the app language: the Chinese enumeration comma for "zh_CN",
            // an ASCII comma otherwise. applyAlertSettings trims the last one.
            if ("zh_CN".equals(MyApplication.getLanguage())){
                stringBuilder.append("、");
            }else{
                stringBuilder.append(",");
            }
        } else if (property == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_DOOR) {
        } else if (property == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_MOTIOM) {
            stringBuilder.append(getString(R.string.deviceSettingMotionAlertEventMotionLabel));
            if ("zh_CN".equals(MyApplication.getLanguage())){
                stringBuilder.append("、");
            }else{
                stringBuilder.append(",");
            }
        } else if (property == IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_PIR) {
        }
    }

    /**
     * 将“灵敏度值”置换为String描述
     *
     * @param sens
     * @return
     */
    private String getSensitivityText(int sens) {
        String result = "";
        // Only 9, 5 and 3 have labels; any other value gives an empty string.
        if (sens == 9) {
            result = getResources().getString(R.string.deviceSettingMotionSensitivityHigh);
        } else if (sens == 5) {
            result = getResources().getString(R.string.deviceSettingMotionSensitivityMedium);
        } else if (sens == 3) {
            result = getResources().getString(R.string.deviceSettingMotionSensitivityLow);
        }
        return result;
    }

    /**
     * 将"间隔值"置换为String描述
     *
     * @param interval
     * @return
     */
    private String getIntervalText(int interval) {
        String result = "";
        // Values are seconds: 60, 120, 180, 300 and 600 map to the 1, 2, 3, 5 and 10 minute
        // labels; anything else gives an empty string.
        if (interval == 60) {
            result = getResources().getString(R.string.deviceSettingMotionInterval1Minutes);
        } else if (interval == 120) {
            result = getResources().getString(R.string.deviceSettingMotionInterval2Minutes);
        } else if (interval == 180) {
            result = getResources().getString(R.string.deviceSettingMotionInterval3Minutes);
        } else if (interval == 300) {
            result = getResources().getString(R.string.deviceSettingMotionInterval5Minutes);
        } else if (interval == 600) {
            result = getResources().getString(R.string.deviceSettingMotionInterval10Minutes);
        }
        return result;
    }

    /**
     * 给相应的Switch Button绑定触发事件
     */
    private void bindSwitchListeners() {
        // This activity handles all four event switches through onCheckedChanged.
        soundSwitch.setOnCheckedChangeListener(this);
        motionSwitch.setOnCheckedChangeListener(this);
        pirSwitch.setOnCheckedChangeListener(this);
        doorSwitch.setOnCheckedChangeListener(this);
    }

    private void unbindSwitchListeners() {
        // Used around programmatic setChecked calls so a rollback redraw does not start a push.
        soundSwitch.setOnCheckedChangeListener(null);
        motionSwitch.setOnCheckedChangeListener(null);
        pirSwitch.setOnCheckedChangeListener(null);
        doorSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each event switch writes its enable flag under its event type. After the switch
        // statement the whole settings block is pushed, so every toggle costs one camera command.
        switch (compoundButton.getId()) {
            case R.id.uisb_switch_sound:
                eventEnableMap.put(IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_SOUND, b ? enabledFlag : disabledFlag);
                break;
            case R.id.uisb_switch_motion:
                eventEnableMap.put(IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_MOTIOM, b ? enabledFlag : disabledFlag);
                break;
            case R.id.uisb_switch_pir:
                eventEnableMap.put(IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_PIR, b ? enabledFlag : disabledFlag);
                break;
            case R.id.uisb_switch_door:
                eventEnableMap.put(IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_DOOR, b ? enabledFlag : disabledFlag);
                break;
            case R.id.uisb_switch_notification:
                //开关
                updateNotificationSwitch(b ? 1 : 0);
                updateNotificationConfig(b ? 1 : 0);
                break;
        }
        if (compoundButton.getId() != R.id.uisb_switch_notification) {
            pushAlertSettings();
        }
    }

    /**
     * 上报信息设置配置
     *
     * @param notification 上报信息(0:关闭 1:开启)
     */
    private void updateNotificationConfig(Integer notification) {
        showLoading2();
        // Any earlier request with the same tag is cancelled first, so only the latest toggle's
        // response is handled.
        ViseHttp.cancelTag(updateStatusTag);
        // Posts to the updateConfig path for the device pid, with the token from the memory cache
        // and the value "0" or "1", skipping any HTTP cache.
        PostRequest request = (PostRequest) ViseHttp.POST("/api/userdevice/updateConfig/" + device.getPid())
                .tag(updateStatusTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("notification", notification.toString())
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult baseResult) {
                handleResult(baseResult);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading2();
                // On a transport error the switch is flipped back and the error message is shown.
                revertNotificationSwitch(notification);
                final OkDialog dialog = new OkDialog(context, errMsg, context.getString(R.string.commonOkBtnLabel));
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            /**
             * 处理上报信息设置的返回结果
             *
             * @param baseResult 返回实体基类
             */
            public void handleResult(BaseResult baseResult) {
                hideLoading2();
                // Only code "0" is success; any other code reverts the switch and shows the
                // server's message.
                if (!"0".equals(baseResult.getCode())) {
                    revertNotificationSwitch(notification);
                    final OkDialog dialog = new OkDialog(context, baseResult.getMsg(), context.getString(R.string.commonOkBtnLabel));
                    dialog.setListener(new OkDialog.OkDialogListener() {
                        @Override
                        public void onButtonClick(int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
                // Recorded only on success, so the back arrow reports a value the server accepted.
                notificationData = notification.toString();
            }
        });
    }


    /**
     * 更新发送信息开关状态
     *
     * @param notification 上报信息(0:关闭 1:开启)
     */
    private void updateNotificationSwitch(Integer notification) {
        // null and 0 mean off and 1 means on; any other value leaves the switch unchanged.
        if (notification == null || notification == 0) {
            notificationSwitch.setChecked(false);
        } else if (notification == 1) {
            notificationSwitch.setChecked(true);
        }
    }

    private void revertNotificationSwitch(Integer notification) {
        // The listener is detached while flipping, so the revert does not send another request. A
        // requested 1 shows off; any other value shows on.
        notificationSwitch.setOnCheckedChangeListener(null);
        updateNotificationSwitch(notification == 1 ? 0 : 1);
        notificationSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == intervalRequestCode && resultCode == RESULT_OK) {
            // The interval screen returns an IntervalItem. The label is updated and the value
            // stored, creating an empty settings object if none was loaded. The value reaches the
            // camera only with the next pushAlertSettings, which clamps it.
            IntervalItem item = (IntervalItem) data.getSerializableExtra("intent_extra_interval");
            if (item != null) {
                intervalItem.setRightText(item.getName());
                if (notificationSettings == null) {
                    notificationSettings = new IOContolRef.APP_NOTIFICATION_RESP();
                }
                if (notificationSettings.getInterval() != item.getInterval()) {
                    notificationSettings.setInterval(item.getInterval());
                }
            }
        } else if (requestCode == sensitivityRequestCode && resultCode == RESULT_OK) {
            // Same handling for sensitivity, returned under "extra_sensitivity".
            SensitivityItem item = (SensitivityItem) data.getSerializableExtra("extra_sensitivity");
            if (item != null) {
                sensitivityItem.setRightText(item.getName());
                if (notificationSettings == null) {
                    notificationSettings = new IOContolRef.APP_NOTIFICATION_RESP();
                }
                if (notificationSettings.getSensitivity() != item.getSensitivity()) {
                    notificationSettings.setSensitivity(item.getSensitivity());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading2();
        // Cancels any pending notification update tagged updateStatusTag.
        ViseHttp.cancelTag(updateStatusTag);
    }

    /**
     * 提示设置失败
     */
    private void showFailedDialog() {
        // Hides the spinner itself, so failure paths can call this without hiding it first.
        hideLoading2();
        new OkDialog(this,
                getString(R.string.deviceSettingPromFailedContent),
                getString(R.string.deviceSettingPromOkBtnLabel)).show();
    }

    /**
     * 提示错误
     */
    private void showErrorDialog() {
        // Shows the same failure text as showFailedDialog; applyRecordStatus calls it for mode and
        // level pairs it does not recognise.
        hideLoading2();
        new OkDialog(this,
                getString(R.string.deviceSettingPromFailedContent),
                getString(R.string.deviceSettingPromOkBtnLabel)).show();
    }
}
