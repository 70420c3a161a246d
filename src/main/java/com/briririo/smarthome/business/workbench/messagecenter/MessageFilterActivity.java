/*
 * Lets the user pick which devices and which date the message center shows. Row taps edit
 * MessageCenterActivity.selectedDevices in place, and a copy taken in initData lets back
 * navigation restore it. Three picker wheels are filled from resources, with years from 1970 to
 * 2100, and any wheel change runs clampDay to keep the day inside the chosen month. Save writes
 * the picked date back to MessageCenterActivity.selectedDate as yyyy-MM-dd and returns RESULT_OK
 * so the caller reloads.
 */
package com.briririo.smarthome.business.workbench.messagecenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.liveview.PickerView;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.messagecenter.adapter.DeviceFilterAdapter;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MessageFilterActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private TextView saveView;
    private ListView deviceListView;
    private DeviceFilterAdapter adapter;

    /**
     * Rows shown in the list; the click handler reads a row's device by its position here.
     */
    private List<DeviceModel> deviceList = new ArrayList<>();

    private PickerView monthPicker;
    private PickerView dayPicker;
    private PickerView yearPicker;

    private String[] monthNames;
    private String[] dayNames;
    private List<String> yearLabels = new ArrayList<>();
    private List<String> monthLabels = new ArrayList<>();
    private List<String> dayLabels = new ArrayList<>();
    /**
     * Copies of the labels used for lookups: a year label's index is its offset from 1970, and a
     * day label's index is the day minus 1.
     */
    private List<String> yearValues = new ArrayList<>();
    private List<String> dayValues= new ArrayList<>();
    /**
     * Snapshot of the shared selection taken on entry, put back on back navigation so unsaved taps
     * are dropped.
     */
    private List<DeviceModel> originalSelection;
    private String languageCode = MyApplication.getLanguage();

    /**
     * Bounds of the year wheel: 1970 to 2100 gives 131 labels, with index 0 as 1970.
     */
    private static int minYear = 1970;
    private static int maxYear = 2100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_filter);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        saveView = (TextView) findView(R.id.tv_toolbar_right_content);
        deviceListView = (ListView) findView(R.id.lv_message_device);
        //toolbar
        toolbar.setTitle("");
        titleView.setText(getString(R.string.messageCenterTitle));
        saveView.setText(getString(R.string.messageCenterFilterSave));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                //返回
                restoreSelectedDevices();
                finish();
            }
        });
        //日期选择
        monthNames = getResources().getStringArray(R.array.galleryStringMonthsJan);
        dayNames = getResources().getStringArray(R.array.stringDays);
        // Labels must exist before setData below hands them to the pickers.
        buildPickerData();
        monthPicker = (PickerView) findView(R.id.pv_message_month);
        dayPicker = (PickerView) findView(R.id.pv_message_day);
        yearPicker = (PickerView) findView(R.id.pv_message_year);

        yearPicker.setData(yearLabels);
        monthPicker.setData(monthLabels);
        dayPicker.setData(dayLabels);

    }

    @Override
    protected void initViews() {
        setClickListener(saveView);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles membership by device id: a match is removed, otherwise the device is
                // added. Returning right after the removal stops the for-each before it can step
                // through a list it just changed.
                DeviceModel deviceModel = deviceList.get(position);
                for (DeviceModel model : MessageCenterActivity.selectedDevices) {
                    if (model.getDeviceId().equals(deviceModel.getDeviceId())) {
                        MessageCenterActivity.selectedDevices.remove(model);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                MessageCenterActivity.selectedDevices.add(deviceModel);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void initData() {
        originalSelection = new ArrayList<>();
        originalSelection.addAll(MessageCenterActivity.selectedDevices);
        ViseLog.e(originalSelection);
        // Preselects the wheels from the current yyyy-MM-dd date: month m at index m - 1, day d at
        // d - 1, and year y at y - 1970. The pickers are found in initToolbar, which must have run
        // first.
        String[] dateParts = MessageCenterActivity.selectedDate.split("-");
        ViseLog.e(MessageCenterActivity.selectedDate);
        //month 1-12
        monthPicker.setSelected(Integer.parseInt(dateParts[1]) - 1);
        //day 1-31
        dayPicker.setSelected(Integer.parseInt(dateParts[2]) - 1);
        //year：1970-
        yearPicker.setSelected(Integer.parseInt(dateParts[0]) - minYear);
        adapter = new DeviceFilterAdapter(this, deviceList);
        deviceListView.setAdapter(adapter);
        yearPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                //矫正
                clampDay();
            }
        });
        monthPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                //矫正
                clampDay();
            }
        });
        dayPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                //矫正
                clampDay();
            }
        });
    }

    /**
     * Caps the day at the picked month's length, with February at 29 in leap years (divisible by 4
     * but not 100, or by 400). Picking day 31 and then month 2 in a non-leap year moves the day
     * wheel to dayValues index 27, the 28th label. Days within range are left alone.
     */
    private void clampDay() {
        int year = selectedYear();
        int month = selectedMonth();
        int day = selectedDay();
        int[] dayRanges = new int[]{
                31,//1 January
                28,//2 February
                31,//3 March
                30,//4 April
                31,//5 May
                30,//6 June
                31,//7 July
                31,//8 August
                30,//9 September
                31,//10 October
                30,//11 November
                31//12 December
        };
        //计算月份和天数
        if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
            //闰年
            dayRanges[1] = 29;
        }
        if (day > dayRanges[month - 1]) {
            //大于该月份的实际
            day = dayRanges[month - 1];
            dayPicker.setSelected(dayValues.get(day - 1));
        }
    }

    private int selectedYear() {
        for (int i = 0; i < yearValues.size(); i++) {
            if (yearPicker.getCurrentItem().equals(yearValues.get(i))) {
                // The label's index is the offset from 1970, matching minYear; an unmatched label
                // falls back to 1970.
                return 1970 + i;
            }
        }
        return 1970;
    }

    private int selectedMonth() {
        // monthLabels are copied from monthNames, so the index plus 1 is the month number; no
        // match gives 1.
        for (int i = 0; i < monthNames.length; i++) {
            if (monthPicker.getCurrentItem().equals(monthNames[i])) {
                return i + 1;
            }
        }
        return 1;
    }
    private int selectedDay() {
        // The dayValues index plus 1 is the day; no match gives 1.
        for (int i = 0; i < dayValues.size(); i++) {
            if (dayPicker.getCurrentItem().equals(dayValues.get(i))) {
                return i + 1;
            }
        }
        return 1;
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.tv_toolbar_right_content:
                //保存
                //gatherDate
                int year = selectedYear();
                int month = selectedMonth();
                int day = selectedDay();
                // Selected devices are already in the shared list, so only the date is written.
                // Locale.US keeps the digits ASCII for the yyyy-MM-dd form the caller splits, and
                // RESULT_OK makes the caller reload.
                MessageCenterActivity.selectedDate = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Restores after super has finished the screen; any taps made since entry are still
        // dropped.
        restoreSelectedDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device list is rebuilt from the device manager on each resume.
        loadFilterDevices();
    }

    private void buildPickerData() {
        monthLabels.addAll(Arrays.asList(monthNames));
        String yearSuffix = "";
        // Only zh_CN year labels get the 年 suffix; others are bare numbers.
        if ("zh_CN".equals(languageCode)) {
            yearSuffix = "年";
        }
        for (int i = minYear; i <= maxYear; i++) {
            yearLabels.add(i + yearSuffix);
        }
        yearValues.addAll(yearLabels);
        // Days 1 to 3 each take their own dayNames entry and days 4 to 31 share the fourth, so the
        // resource needs at least four entries; this gives 31 labels in all.
        dayLabels.add("1" + dayNames[0]);
        dayLabels.add("2" + dayNames[1]);
        dayLabels.add("3" + dayNames[2]);
        for (int i = 4; i <= 31; i++) {
            dayLabels.add(i + dayNames[3]);
        }
        dayValues.addAll(dayLabels);
    }

    /**
     * Collects local devices that are not guests (guest flag null or 0), then family devices whose
     * pid is not already listed. It then clears the adapter, and if any devices were found,
     * appends them to deviceList and gives them to the adapter.
     */
    private void loadFilterDevices() {
        List<DeviceModel> models = new ArrayList<>();
        for (DeviceConnection deviceConnection: DeviceManager.localDevices){
            if(deviceConnection.getDevice().getGuestFlag() == null || deviceConnection.getDevice().getGuestFlag().intValue() == 0){
                models.add(deviceConnection.getDevice());
            }
        }

        for (String familyID : DeviceManager.familyDevices.keySet()) {
            for (DeviceConnection deviceConnection : DeviceManager.familyDevices.get(familyID)) {
                boolean contained = false;
                for (DeviceModel deviceModel : models) {
                    if (deviceModel.getPid().equals(deviceConnection.getDevice().getPid())) {
                        contained = true;
                        break;
                    }
                }
                if (!contained) {
                    models.add(deviceConnection.getDevice());
                }
            }
        }
        adapter.clear();
        if(models.isEmpty()){
            return;
        }
        deviceList.addAll(models);
        adapter.setDevices(models);
    }

    private void restoreSelectedDevices() {
        // Clears and refills in place, so MessageCenterActivity keeps holding the same list
        // object.
        MessageCenterActivity.selectedDevices.clear();
        MessageCenterActivity.selectedDevices.addAll(originalSelection);
    }
}
