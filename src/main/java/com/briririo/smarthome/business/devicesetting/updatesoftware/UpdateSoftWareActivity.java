/*
 * Shows the device's firmware page. Without an update offer in the intent it shows the current
 * version; with one it shows the offered version and a localized description. UpdatePresenter,
 * created in initData, queries the device's auto-upgrade setting and reports it through
 * showStatus, which sets the switch and stores the value in a preference cache. Only after
 * onCheckFinished does toggling the switch send a new flag to the device. The update button asks
 * the presenter to send the offered firmware to the device.
 */
package com.briririo.smarthome.business.devicesetting.updatesoftware;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;

import java.util.Locale;

/**
 * 固件管理(设备升级)页面
 */
public class UpdateSoftWareActivity extends DevSettingBaseActivity implements UpdateContract.View2 {

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private UISwitchButton autoUpdateSwitch;
    private LinearLayout latestVersionLayout;
    private TextView devVersionText, updateVersionText, updateDetailText;
    private Button updateButton;

    private UpdatePresenter presenter;
    private DeviceConnection camera;
    private DeviceModel device;
    private FirmwareUpdateResp firmwareInfo;
    private int channel;
    private SpCache cache;

    /**
     * Status value from the device that means auto-upgrade is on. Any other value is treated as
     * off.
     */
    private final int stateOn = 1;
    private final int stateOff = 0;
    private boolean forUpgrade = false; // 是否是强制升级

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_device);
    }

    @Override
    protected void onViewClick(View view) {
        if (view.getId() == R.id.btn_update) {
            // Reads the offered firmware, so it relies on the device_version extra being present.
            this.presenter.sendUpdateInfo(this.channel, this.device.getDeviceId(), this.firmwareInfo.getData().getProductmodel());
        }
    }

    @Override
    protected void initViews() {
        toolbar = findView(R.id.tb_common_toolbar);
        toolbarTitle = findView(R.id.tv_toolbar_title);
        autoUpdateSwitch = findView(R.id.uisb_auto_update);
        latestVersionLayout = findView(R.id.ll_latest_version);
        devVersionText = findView(R.id.tv_dev_version);
        updateVersionText = findView(R.id.tv_update_version);
        updateDetailText = findView(R.id.tv_update_detail);
        updateButton = findView(R.id.btn_update);
        cache = new SpCache(this, "firmwar_update_auto");
        // The last cached switch state is shown until the device's status arrives.
        boolean checked = (boolean) cache.get("firmwar_update_auto_value", false);
        autoUpdateSwitch.setChecked(checked);

        toolbar.setTitle("");
        toolbarTitle.setText(getString(R.string.deviceSettingSoftWareTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        this.forUpgrade = getIntent().getBooleanExtra("is_forupgrade", false);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                UpdateSoftWareActivity.this.finish();
            }
        });
        this.device = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // If no live connection is found, camera stays null and channel stays 0.
        camera = DeviceManager.findDevice(device.getDeviceId());
        if (camera != null) {
            channel = camera.getChannelId();
        }
        this.firmwareInfo = (FirmwareUpdateResp) getIntent().getSerializableExtra("device_version");
        // Without an offer, only the current version is shown, in lowercase.
        if (this.firmwareInfo == null) {
            this.latestVersionLayout.setVisibility(View.VISIBLE);
            UpdateSoftWareActivity.this.findView(R.id.ll_update_version).setVisibility(View.GONE);
            String version = device.getDeviceVersion().toLowerCase();
            devVersionText.setText(version);
        } else {
            this.latestVersionLayout.setVisibility(View.GONE);
            UpdateSoftWareActivity.this.findView(R.id.ll_update_version).setVisibility(View.VISIBLE);
            String version = firmwareInfo.getData().getProductmodel().getVersion();
            // Chinese locales get the Chinese description. All others get the default description.
            if ("zh".equals(Locale.getDefault().getLanguage())) {
                updateDetailText.setText(firmwareInfo.getData().getProductmodel().getDescriptionCn());
            } else {
                updateDetailText.setText(firmwareInfo.getData().getProductmodel().getDescription());
            }
            updateVersionText.setText(version);
        }
    }

    @Override
    protected void initListeners() {
        setDebounceClick(updateButton);
    }

    @Override
    protected void initData() {
        this.presenter = new UpdatePresenter(this, camera, firmwareInfo);
        this.presenter.attachView(this);
        this.presenter.queryUpgradeStatus(channel, device.getDeviceId());
    }

    @Override
    public void showLoading() {
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }

    @Override
    public void showStatus(int status) {
        autoUpdateSwitch.setChecked(status == stateOn ? true : false);
        // The cache keeps the last device status for the next time this page opens.
        cache.put("firmwar_update_auto_value", status == stateOn ? true : false);
    }

    @Override
    public void onCheckFinished() {
        // The listener is registered only after the status check, so setChecked calls made before
        // this point, in initViews and showStatus, do not send a flag back to the device.
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showLoading2();
                // The flag byte is 1 for on and 0 for off.
                presenter.sendUpgradeFlag(channel, device.getDeviceId(), (byte)(isChecked ? 1 : 0));
            }
        });
    }

    @Override
    public boolean isForUpgrade() {
        return this.forUpgrade;
    }

    @Override
    public void showNetworkError() {
        // For a forced upgrade, the back arrow is set again so the user can leave after a network
        // error.
        if (this.forUpgrade) {
            toolbar.setNavigationIcon(R.mipmap.ic_back);
            toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
                @Override
                public void onThrottledClick(View v) {
                    UpdateSoftWareActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }
}
