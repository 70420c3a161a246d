/*
 * Shows the detail screen for one accessory. It reads the device from the "accessory_device" extra
 * and the intent action, then places one fragment, chosen by model code, into the modify
 * container. The door sensor, doorbell and smart button fragments receive both the device and the
 * action under "extra_action"; the RGB fragment gets the device only. An unmatched code logs an
 * error and leaves the container empty. titleView is found in initToolbar and used in initData, so
 * initToolbar must run first.
 */
package com.briririo.smarthome.business.accessory;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.accessory.doorbell.DoorBellFrag;
import com.briririo.smarthome.business.accessory.doorsensor.DoorSensorFrag;
import com.briririo.smarthome.business.accessory.rgb.RgbFrag;
import com.briririo.smarthome.business.accessory.smartbutton.SmartButtonFrag;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

public class AccessoryModifyActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private String action;
    private DeviceModel deviceModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessory_modify);
    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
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
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // The extra must be present, since getModelCode is called on the result just below and a
        // null would throw NullPointerException.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("accessory_device");
        action = getIntent().getAction();
        titleView.setText(getResources().getString(R.string.deviceDetailTitle));
        // Each code maps to one fragment: "010401" door sensor, "010402" doorbell, "010403" RGB,
        // "010407" smart button.
        if ("010401".equals(deviceModel.getModelCode())) {
            showDoorSensorFrag();
        } else if ("010402".equals(deviceModel.getModelCode())) {
            showDoorBellFrag();
        } else if ("010403".equals(deviceModel.getModelCode())) {
            showRgbFrag();
        } else if ("010407".equals(deviceModel.getModelCode())) {
            showSmartButtonFrag();
        } else {
            ViseLog.e("Nothing Fragment");
        }
    }

    /**
     * Each show method builds a fresh fragment with its own argument Bundle and hands it to
     * switchFragment for fl_modify_container.
     */
    private void showDoorSensorFrag() {
        DoorSensorFrag doorSensorFrag = DoorSensorFrag.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("accessory_device", deviceModel);
        bundle.putString("extra_action", action);
        doorSensorFrag.setArguments(bundle);
        switchFragment(R.id.fl_modify_container,doorSensorFrag);
    }

    private void showDoorBellFrag() {
        DoorBellFrag doorBellFrag = DoorBellFrag.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("extra_action", action);
        bundle.putSerializable("accessory_device", deviceModel);
        doorBellFrag.setArguments(bundle);
        switchFragment(R.id.fl_modify_container,doorBellFrag);
    }

    /**
     * Only the device goes into these arguments; no "extra_action" is put, unlike the other three
     * fragments.
     */
    private void showRgbFrag() {
        RgbFrag rgbFrag = RgbFrag.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("accessory_device", deviceModel);
        rgbFrag.setArguments(bundle);
        switchFragment(R.id.fl_modify_container,rgbFrag);
    }

    private void showSmartButtonFrag() {
        SmartButtonFrag smartButtonFrag = SmartButtonFrag.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("extra_action", action);
        bundle.putSerializable("accessory_device", deviceModel);
        smartButtonFrag.setArguments(bundle);
        switchFragment(R.id.fl_modify_container,smartButtonFrag);
    }

}
