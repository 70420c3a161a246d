package com.briririo.smarthome.business.devicesetting;

import android.os.Bundle;

import com.briririo.smarthome.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that change one setting of a camera. They need the camera's connection,
 * so when DevSettingPresenter sees it drop, every open one is closed and the user is back on
 * the settings overview, which shows the device offline.
 */
public abstract class DevSettingBaseActivity extends BaseActivity {

    private static final List<DevSettingBaseActivity> openScreens = new ArrayList<>();

    public static void notifyStateChanged() {
        for (DevSettingBaseActivity screen : new ArrayList<>(openScreens)) {
            screen.finish();
        }
    }

    /**
     * Runs after initToolbar, initViews and initData, so the views it wires are all in place.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initListeners();
    }

    /**
     * These screens set their toolbar up in initViews.
     */
    @Override
    protected void initToolbar() {
    }

    protected void initListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openScreens.add(this);
    }

    @Override
    protected void onDestroy() {
        openScreens.remove(this);
        super.onDestroy();
    }
}
