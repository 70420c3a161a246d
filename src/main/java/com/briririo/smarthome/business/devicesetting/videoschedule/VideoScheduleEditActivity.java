/*
 * Edits one recording time window for a camera: a start time and an end time from four wheel
 * pickers, an enable switch, and the repeat days chosen in VideoScheduleRepeatActivity. initData
 * reads the device, the full schedule list and an optional entry with its index from the launching
 * intent. It then fills the pickers, the switch and the repeat label. save checks the input,
 * copies the list, appends or updates the entry, and sendSchedules packs every entry into one
 * 205-byte command for the device. The remove button sends the list without the entry. Times are
 * kept as minutes since midnight, and repeat days as seven 0/1 flags starting with Sunday.
 */
package com.briririo.smarthome.business.devicesetting.videoschedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.base.wiget.wheelpicker.WheelPicker;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class VideoScheduleEditActivity extends DevSettingBaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private TextView saveView;
    private TextView repeatView;
    private LinearLayout repeatLayout;
    private WheelPicker fromHourPicker;
    private WheelPicker fromMinutePicker;
    private WheelPicker toHourPicker;
    private WheelPicker toMinutePicker;
    private UISwitchButton enableSwitch;
    private Button removeButton;

    private List<String> hourList;
    private List<String> minuteList;

    /**
     * The full list as received from the caller; save and remove send modified copies of it and
     * leave this list's order and size alone.
     */
    private List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> scheduleList;
    private IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scheduleItem;
    /**
     * -1 means a new entry is being added; otherwise it is that entry's position in scheduleList.
     */
    private int scheduleIndex = -1;

    private IotcCommandChannel cameraControl;
    private DeviceModel deviceModel;
    private int deviceChannel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_schedule_edit);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);

        titleView = (TextView) findView(R.id.tv_toolbar_title);
        saveView = (TextView) findView(R.id.tv_toolbar_right_content);
        repeatView = (TextView) findView(R.id.tv_repeat);
        repeatLayout = (LinearLayout) findView(R.id.ll_repeat);
        fromHourPicker = (WheelPicker) findView(R.id.wp_from_hour);
        fromMinutePicker = (WheelPicker) findView(R.id.wp_from_minute);
        toHourPicker = (WheelPicker) findView(R.id.wp_to_hour);
        toMinutePicker = (WheelPicker) findView(R.id.wp_to_minute);
        enableSwitch = (UISwitchButton) findView(R.id.uisb_videoschedule_model);
        repeatView = (TextView) findView(R.id.tv_repeat);
        removeButton = (Button) findView(R.id.btn_remove);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingVideoScheduleDetailTitle));
        saveView.setText(getString(R.string.deviceSettingVideoScheduleSaveLabel));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        saveView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void initListeners() {
        setClickListener(repeatLayout);
        setClickListener(removeButton);
    }

    @Override
    protected void initData() {
        // If the device has no live connection, the screen closes before any view is filled, so
        // cameraControl is never used while unset.
        deviceModel = (DeviceModel)getIntent().getSerializableExtra("device_model");
        DeviceConnection deviceConnection = DeviceManager.findDevice(deviceModel.getDeviceId());
        if (deviceConnection == null) {
            finish();
            return;
        }
        deviceChannel = deviceConnection.getChannelId();
        // sendSchedules sends its command through this controller on deviceChannel.
        cameraControl = deviceConnection.getAudioController();

        scheduleList = (List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE>) getIntent().getSerializableExtra("list");
        // Normalises a missing or empty list to a new empty list, so the later copies and the
        // duplicate scan need no null checks.
        if (scheduleList == null || scheduleList.isEmpty()) {
            scheduleList = new ArrayList<>();
        }
        if (getIntent().hasExtra("schedule_item")) {
            scheduleItem = (IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE) getIntent().getSerializableExtra("schedule_item");
            scheduleIndex = getIntent().getIntExtra("schedule_item_index", -1);
        }
        hourList = Arrays.asList(getResources().getStringArray(R.array.WheelArrayHour)); //小时选项
        minuteList = Arrays.asList(getResources().getStringArray(R.array.WheelArrayMinute)); //分钟选项

        // A new entry starts and ends at the current time, e.g. 14:35 gives 14*60+35 = 875 for
        // both. Because save rejects equal start and end times, the user must move at least one
        // picker before saving.
        if (scheduleItem == null) {
            scheduleItem = new IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE();
            //获取当前系统时间
            Calendar calendar = Calendar.getInstance();
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK counts Sunday as 1, so this maps Sunday to flag 0 and Saturday to flag
            // 6, matching the order parseRepeatDays uses.
            int dayIndex = weekday -1;

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int currentTime = hour * 60 + minute;

            ViseLog.i("Default start time, hour : " + hour + " minute : " + minute);

            scheduleItem.setUstarttime(currentTime);
            scheduleItem.setUendtime(currentTime);
            scheduleItem.setUeffect(1);

            List<Integer> repeatList = new ArrayList<>();
            for (int index = 0; index < 7; index++) {
                if (index == dayIndex) {
                    //当前时间索引，默认设置为1，其他为0
                    repeatList.add(1);
                } else {
                    repeatList.add(0);
                }
            }
            scheduleItem.setUdayscope(repeatList);
        }

        // Only an existing entry can be removed, so the button shows only when an index was passed
        // in.
        if (scheduleIndex < 0) {
            removeButton.setVisibility(View.GONE);
        } else {
            removeButton.setVisibility(View.VISIBLE);
        }

        initFromTime(scheduleItem.getUstarttime());
        initToTime(scheduleItem.getUendtime());

        enableSwitch.setChecked(scheduleItem.getUeffect() == 1);

        // This assumes a non-empty result contains a comma, since everything from the last comma
        // on is cut off before the text is put into the Every-days label.
        String repeatDate = VersionUtil.formatDayScope(this, scheduleItem.getUdayscope());
        if (StringUtil.isEmpty(repeatDate)) {
            // An empty label is what save later reads as "no repeat day chosen".
            repeatView.setText("");
        } else {
            repeatDate = repeatDate.substring(0, repeatDate.lastIndexOf(","));
            repeatView.setText(getString(R.string.deviceSettingVideoSchedulEveryLabel, repeatDate));
        }
    }

    private void initFromTime(int minute) {
        // Splits minutes since midnight, e.g. 875 gives hour 14 and minute 35, then selects the
        // picker rows that show those numbers.
        int hour = minute / 60;
        int min = minute % 60;
        fromHourPicker.setSelectedItemPosition(indexOfValue(hour, hourList), false);
        fromMinutePicker.setSelectedItemPosition(indexOfValue(min, minuteList), false);
    }

    private void initToTime(int minute) {
        int hour = minute / 60;
        int min = minute % 60;
        toHourPicker.setSelectedItemPosition(indexOfValue(hour, hourList), false);
        toMinutePicker.setSelectedItemPosition(indexOfValue(min, minuteList), false);
    }

    /**
     * Returns the first position whose entry parses to intValue. An entry that cannot be parsed is
     * logged and counts as -1, so it never matches. If no entry matches, the result is 0, and the
     * picker falls back to its first row.
     */
    private int indexOfValue(int intValue, List<String> list) {
        int result = 0;
        for (int index = 0; index < list.size(); index++) {
            int currentValue = -1;
            try {
                currentValue = Integer.parseInt(list.get(index));
            } catch (Exception e) {
                ViseLog.e(e.toString());
            }
            if (currentValue == intValue) {
                result = index;
                break;
            }
        }

        return result;
    }

    private void save() {
        // Each value is parsed back from the picker's display strings; a parse failure yields 0
        // rather than an error.
        int fromHour = parseWheelValue(fromHourPicker.getCurrentItemPosition(), hourList);
        int fromMinute = parseWheelValue(fromMinutePicker.getCurrentItemPosition(), minuteList);
        int toHour = parseWheelValue(toHourPicker.getCurrentItemPosition(), hourList);
        int toMinute = parseWheelValue(toMinutePicker.getCurrentItemPosition(), minuteList);

        // For example, 23:15 gives 23*60+15 = 1395. Only equal times are rejected below, so a
        // window whose end is earlier than its start, such as 22:00 to 06:00, is accepted.
        int fromTimeValue = fromHour * 60 + fromMinute;
        int toTimeValue = toHour * 60 + toMinute;

        if (fromTimeValue == toTimeValue) {
            new OkDialog(this, getString(R.string.deviceSettingVideoScheduleTimeInvalidTips), getString(R.string.commonOkBtnLabel)).show();
            return;
        }

        // The check reads the displayed label rather than the day flags, so it depends on
        // onActivityResult and initData leaving the label empty when no day is chosen.
        if (StringUtil.isEmpty(repeatView.getText().toString())) {
            new OkDialog(this, getString(R.string.deviceSettingVideoScheduleRepeatDateTips), getString(R.string.commonOkBtnLabel)).show();
            return;
        }

        // The picked times and switch state are written into scheduleItem before the duplicate
        // check, so even a save that is then rejected changes scheduleItem.
        scheduleItem.setUstarttime(fromTimeValue);
        scheduleItem.setUendtime(toTimeValue);
        scheduleItem.setUeffect(enableSwitch.isChecked() ? 1 : 0);

        //判断是否存在
        if (isDuplicate(scheduleItem)) {
            new OkDialog(this, getString(R.string.deviceSettingVideoScheduleSameRecordTips), getString(R.string.commonOkBtnLabel)).show();
            return;
        }

        //复制列表，新增或更新条目后提交到设备保存
        List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> tempList = new ArrayList<>();
        // Only the list is copied; its elements are the same objects that scheduleList holds.
        tempList.addAll(scheduleList);
        if (scheduleIndex < 0) {
            tempList.add(scheduleItem);
        } else {
            if (tempList.size() > scheduleIndex) {
                // Copies the fields onto the existing element instead of replacing it; because
                // that element is shared, scheduleList's entry changes too. If the index is out of
                // range, the list is sent unchanged.
                tempList.get(scheduleIndex).setUdayscope(scheduleItem.getUdayscope());
                tempList.get(scheduleIndex).setUeffect(scheduleItem.getUeffect());
                tempList.get(scheduleIndex).setUendtime(scheduleItem.getUendtime());
                tempList.get(scheduleIndex).setUstarttime(scheduleItem.getUstarttime());
            }
        }

        sendSchedules(false, tempList);
    }

    /**
     * Turns comma-joined short day names into seven 0/1 flags, Sunday first. It compares against
     * the same string resources that VideoScheduleRepeatActivity puts in each row's note, so the
     * two must stay in step. For example, the Monday and Wednesday short names joined by a comma
     * give [0,1,0,1,0,0,0]. Unknown names are ignored, and empty input gives all zeros.
     */
    private List<Integer> parseRepeatDays(String content) {
        List<Integer> list = new ArrayList<>();
        for (int index = 0; index < 7; index++) {
            list.add(0);
        }

        if (StringUtil.isEmpty(content)) {
            return list;
        }

        String[] items = content.split(",");
        for (String item : items) {
            if (getResources().getString(R.string.deviceSettingVideoScheduleShotSunday).equals(item)) {
                list.set(0, 1);
            } else if (getResources().getString(R.string.deviceSettingVideoScheduleShotMonday).equals(item)) {
                list.set(1, 1);
            } else if (getResources().getString(R.string.deviceSettingVideoScheduleShotTuesday).equals(item)) {
                list.set(2, 1);
            } else if (getResources().getString(R.string.deviceSettingVideoScheduleShotWednesday).equals(item)) {
                list.set(3, 1);
            } else if (getResources().getString(R.string.deviceSettingVideoScheduleShotThursday).equals(item)) {
                list.set(4, 1);
            } else if (getResources().getString(R.string.deviceSettingVideoScheduleShotFriday).equals(item)) {
                list.set(5, 1);
            } else if (getResources().getString(R.string.deviceSettingVideoScheduleShotSaturday).equals(item)) {
                list.set(6, 1);
            }
        }

        return list;
    }

    /**
     * Returns 0 when the entry is not a number or the index is out of range; the exception is only
     * logged.
     */
    private int parseWheelValue(int index, List<String> timeList) {
        int value = 0;
        try {
            value = Integer.valueOf(timeList.get(index));
        } catch (Exception e) {
            ViseLog.e(e.toString());
        }
        return value;
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.ll_repeat: {
                // Passes the current item so the repeat screen can preselect its days. Request
                // code 0x0B is the one onActivityResult matches.
                startActivityForResult(new Intent(this, VideoScheduleRepeatActivity.class).putExtra("schedule_item", scheduleItem), 0x0B);
                break;
            }
            case R.id.btn_remove: {
                List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> tempList = new ArrayList<>();
                tempList.addAll(scheduleList);
                // A new entry has nothing on the device to remove, so the screen just closes.
                if (scheduleIndex < 0) {
                    finish();
                    break;
                }
                if (tempList.size() > scheduleIndex) {
                    tempList.remove(scheduleIndex);
                    // The true flag makes the success handler return only the removed index.
                    sendSchedules(true, tempList);
                } else {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled repeat screen returns no data and is ignored; on RESULT_OK, data is assumed
        // to be present.
        if (resultCode == RESULT_OK && requestCode == 0x0B) {
            String temp = data.getStringExtra("extra_repeat");
            List<Integer> dayList = parseRepeatDays(temp);
            // Replaces the day flags outright, then rebuilds the label the same way initData does,
            // so an empty selection clears the label.
            scheduleItem.setUdayscope(dayList);

            //EveryDate
            String repeatDate = VersionUtil.formatDayScope(this, scheduleItem.getUdayscope());
            if (!StringUtil.isEmpty(repeatDate)) {
                repeatDate = repeatDate.substring(0, repeatDate.lastIndexOf(","));
            }
            if (StringUtil.isEmpty(repeatDate)) {
                repeatView.setText("");
            } else {
                repeatView.setText(getString(R.string.deviceSettingVideoSchedulEveryLabel, repeatDate));
            }
        }
    }

    /**
     * A linear scan that stops at the first match.
     */
    private boolean isDuplicate(IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE item) {
        for (IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scope : scheduleList) {
            if (scope.equals(item)) {
                return true;
            }
        }
        return false;
    }

    private void sendSchedules(boolean isRemove, List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> list) {
        showLoading2();
        // The same command code is passed for both type arguments of sendCommand.
        int ICAMERA_USER_SET_TIMESCOPE = 0xB011;
        // Layout: byte 0 holds the entry count and byte 1 holds the enabled flag. Entry i occupies
        // bytes i*20+4 to i*20+19: start time at +4, end time at +8, day flags at +12 to +18, and
        // the entry's own flag at +19. For example, entry 1 has its start at bytes 24–27 and its
        // flag at byte 39. Ten entries end at byte 199.
        byte[] data = new byte[205];
        //1字节记录数
        int count = list.size();
        // The count is truncated to one byte.
        data[0] = (byte)count;

        //1字节状态位
        if (count == 0) {
            // An empty list sends all zeros after the count.
            data[1] = 0x00;
        } else {
            //生效状态
            int state = 0;
            for (int index = 0; index < list.size(); index++) {
                IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scope = list.get(index);
                if (scope.getUeffect() == 1) {
                    // Byte 1 becomes 1 when at least one entry is enabled.
                    state = 1;
                }
                //开始数据计算索引
                int startIndex = index * 20;

                //起始时间：4
                byte[] startTime = ByteUtils.intToLeBytes(scope.getUstarttime());
                System.arraycopy(startTime,0, data, startIndex +4, startTime.length);

                //结束时间：4
                byte[] endTime = ByteUtils.intToLeBytes(scope.getUendtime());
                System.arraycopy(endTime,0, data, startIndex+8, endTime.length);

                //日期：7
                for (int innerIndex = 0; innerIndex < scope.getUdayscope().size(); innerIndex++) {
                    data[startIndex+12+innerIndex] = (byte)scope.getUdayscope().get(innerIndex).intValue();
                }

                //状态位：1
                data[startIndex + 19] = (byte)scope.getUeffect();
            }
            data[1] = (byte) state;
        }

        ViseLog.i("Data send  : " +list);
        ViseLog.i("Data send  : " + data.toString());
        cameraControl.sendCommand(deviceChannel,  ICAMERA_USER_SET_TIMESCOPE, ICAMERA_USER_SET_TIMESCOPE, data,  new CommandCallback() {
            @Override
            public int onResponse(int calType, String msgType, int arg2, byte[] data) {
                // Only the first byte of the reply is read; a negative value counts as a failure.
                byte res = data[0];
                hideLoading2();
                if (res < 0) {
                    showSendFailedDialog();
                } else {
                    // A successful remove returns just the index, so the caller can drop that
                    // entry.
                    if (isRemove) {
                        if (scheduleIndex >= 0) {
                            Intent intent = new Intent();
                            intent.putExtra("schedule_item_index", scheduleIndex);
                            setResult(RESULT_OK, intent);
                            finish();
                            return -1;
                        }
                    }
                    // Reuses the launching intent, so for an edit the original index extra travels
                    // back along with the updated item.
                    Intent intent = getIntent().putExtra("schedule_item", scheduleItem);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                return -1;
            }

            @Override
            public void onFailure(String msg) {
                hideLoading2();
                showSendFailedDialog();
            }
        });
    }

    /**
     * It hides the loading indicator itself, so the callers' own hide calls only repeat that step.
     */
    private void showSendFailedDialog() {
        hideLoading2();
        new OkDialog(VideoScheduleEditActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel)).show();
    }
}
