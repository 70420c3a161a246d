/*
 * Lets the user pick the weekdays an entry repeats on. initData builds seven rows, Sunday through
 * Saturday, each with a display name and a short note, and preselects them from the incoming
 * entry's day flags. Tapping a row toggles it through the adapter. The done action joins the notes
 * of the selected rows with commas and returns them as "extra_repeat" with RESULT_OK. The back
 * arrow simply finishes, which the edit screen treats as no change.
 */
package com.briririo.smarthome.business.devicesetting.videoschedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.devicesetting.recordschedule.ScheduleItem;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制参数-预约拍摄-增加或编辑-重复 界面
 */
public class VideoScheduleRepeatActivity extends DevSettingBaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private TextView doneView;
    private ListView repeatListView;

    /**
     * Read only to set the initial selection; the chosen days are never written back to it.
     */
    private IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scheduleItem;
    private ScheduleRepeatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_schedule_repeat);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        doneView = (TextView) findView(R.id.tv_toolbar_right_content);
        repeatListView = (ListView) findView(R.id.lv_videoscheduleedit_list);


        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        titleView.setText(getString(R.string.deviceSettingVideoScheduleRepeatTitle));
        doneView.setText(getString(R.string.deviceSettingVideoScheduleRepeatDoneLabel));
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        doneView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                //拼接字符串，传递到上个界面
                saveRepeat();
            }
        });
    }

    /**
     * Walks the rows in Sunday-first order. Selecting Monday and Friday, for example, gives the
     * Monday note, a comma and the Friday note, with the trailing comma removed. Selecting nothing
     * gives an empty string, which the edit screen turns into all-zero flags and an empty label.
     */
    private void saveRepeat(){

        List<ScheduleItem> data = adapter.getItems();
        StringBuffer buf = new StringBuffer();
        for (int index = 0; index < data.size(); index++) {
            if (data.get(index).isSelected()) {
                buf.append(data.get(index).getNote());
                buf.append(",");
            }
        }
        String temp = buf.toString();
        if (!StringUtil.isEmpty(temp)) {
            temp = temp.substring(0, temp.lastIndexOf(","));
        }
        // Reuses the launching intent, so the result also carries the schedule_item extra it
        // arrived with.
        Intent intent = getIntent().putExtra("extra_repeat", temp);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void initListeners() {
        repeatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggleItem(position);
            }
        });
    }

    @Override
    protected void initData() {
        // schedule_item must be present and hold at least seven day flags, since each row reads
        // its flag by position.
        scheduleItem = (IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE) getIntent().getSerializableExtra("schedule_item");
        adapter = new ScheduleRepeatAdapter(this);
        List<ScheduleItem> list = new ArrayList<>();
        // Row position equals the day's flag index, matching the order parseRepeatDays uses when
        // it reads the notes back.
        for (int index = 0; index < 7; index++) {
            ScheduleItem item = new ScheduleItem();
            if (index == 0) {
                item.setName(getResources().getString(R.string.deviceSettingVideoScheduleRepeatSundayLabel));
                item.setNote(getResources().getString(R.string.deviceSettingVideoScheduleShotSunday));
            } else if (index == 1) {
                item.setName(getResources().getString(R.string.deviceSettingVideoScheduleRepeatMondayLabel));
                item.setNote(getResources().getString(R.string.deviceSettingVideoScheduleShotMonday));
            } else if (index == 2) {
                item.setName(getResources().getString(R.string.deviceSettingVideoScheduleRepeatTuesdayLabel));
                item.setNote(getResources().getString(R.string.deviceSettingVideoScheduleShotTuesday));
            } else if (index == 3) {
                item.setName(getResources().getString(R.string.deviceSettingVideoScheduleRepeatWednesdayLabel));
                item.setNote(getResources().getString(R.string.deviceSettingVideoScheduleShotWednesday));
            } else if (index == 4) {
                item.setName(getResources().getString(R.string.deviceSettingVideoScheduleRepeatThursdayLabel));
                item.setNote(getResources().getString(R.string.deviceSettingVideoScheduleShotThursday));
            } else if (index == 5) {
                item.setName(getResources().getString(R.string.deviceSettingVideoScheduleRepeatFridayLabel));
                item.setNote(getResources().getString(R.string.deviceSettingVideoScheduleShotFriday));
            } else if (index == 6) {
                item.setName(getResources().getString(R.string.deviceSettingVideoScheduleRepeatSaturdayLabel));
                item.setNote(getResources().getString(R.string.deviceSettingVideoScheduleShotSaturday));
            }
            // Only a flag equal to 1 preselects a row; any other value leaves it unselected.
            item.setSelected(scheduleItem.getUdayscope().get(index)== 1);
            list.add(item);
        }
        adapter.setItems(list);
        repeatListView.setAdapter(adapter);
    }

    /**
     * Left empty because every click here goes through listeners attached directly to the views.
     */
    @Override
    protected void onViewClick(View v) {
    }
}
