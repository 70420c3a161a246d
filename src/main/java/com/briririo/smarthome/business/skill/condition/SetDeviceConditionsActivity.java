/*
 * Shows the activity_device_conditions layout and adds no behavior beyond BaseActivity's own. Its
 * toolbar, view and data setup hooks and its click handler are all empty.
 */
package com.briririo.smarthome.business.skill.condition;

import android.os.Bundle;
import android.view.View;

import com.briririo.smarthome.base.BaseActivity;
import com.olympia.babyruf.R;

public class SetDeviceConditionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_device_conditions);
    }

    @Override
    protected void initToolbar() {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onViewClick(View v) {

    }
}
