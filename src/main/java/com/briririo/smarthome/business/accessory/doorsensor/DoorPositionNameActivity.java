/*
 * Lets the user name a door position, by typing or by picking one of four preset names, and
 * returns the trimmed text as the "position_name" result when the toolbar back arrow is pressed.
 * initData fills the input from the "position_name" extra and loads the presets, and tapping a
 * preset copies it into the input. Nothing is sent over the network; the caller receives the name
 * and handles it.
 */
package com.briririo.smarthome.business.accessory.doorsensor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.devname.DevNameListAdapter;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class DoorPositionNameActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleText;
    private CustomEditext nameInput;
    private ListView nameList;

    private DevNameListAdapter nameAdapter;
    private Position position;
    private String positionName;
    private final String requestTag = "door_change_position_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_position_name);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        nameInput = (CustomEditext) findView(R.id.et_nick_input);
        nameList = (ListView) findView(R.id.lv_defaultname_list);

        toolbar.setTitle("");
        titleText.setText(getString(R.string.doorSensorPositionNameTitle));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // The back arrow acts as save: it returns RESULT_OK with the trimmed input even when that
        // is empty or unchanged; for example, "  Front " comes back as "Front".
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                String name = nameInput.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra("position_name", name);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        nameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is created in initData. A tap copies the chosen preset into the
                // input and puts the cursor at its end, so typing appends to it.
                String selectName = nameAdapter.getNameAt(position);
                nameInput.setText(selectName);
                nameInput.setSelection(selectName.length());
            }
        });
    }

    @Override
    protected void initData() {
        position = (Position) getIntent().getSerializableExtra("position");
        positionName = getIntent().getStringExtra("position_name");
        // The input starts with the name the caller passed, so returning without edits hands the
        // same text back, trimmed.
        nameInput.setText(positionName);
        nameAdapter = new DevNameListAdapter(this);

        List<String> nameStrings = new ArrayList<>();
        nameStrings.add(getResources().getString(R.string.deviceSettingNickNameDef1));
        nameStrings.add(getResources().getString(R.string.deviceSettingNickNameDef2));
        nameStrings.add(getResources().getString(R.string.deviceSettingNickNameDef3));
        nameStrings.add(getResources().getString(R.string.deviceSettingNickNameDef4));

        nameAdapter.setItems(nameStrings);
        nameList.setAdapter(nameAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading2();
    }

    @Override
    protected void onViewClick(View view) {
    }
}
