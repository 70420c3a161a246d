/*
 * Shows a blocking screen that moves an old scene setup to the new scene system. The screen can
 * only be left by upgrading or quitting. Before upgrading, the locally known devices of two model
 * codes are checked against a minimum firmware version. If any fall short, the batch OTA screen
 * opens with that list and no request is sent. Otherwise an upgrade request is posted. Quitting
 * posts a separate request. On a "0" result code either request closes the screen, and any other
 * result shows a dialog. Both requests are tagged so that destroy can cancel them.
 */
package com.briririo.smarthome.business.workbench.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.family.familyedit.scene.OTABatchUpdateActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.main.scene.Scenes;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.PostRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 场景迁移页面
 * 需要在升级场景之前，检查设备是否都已经升级
 */
public class SceneMigrateActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleView, oldTipsView;
    private ImageView backgroundImage;
    private Button updateButton, exitButton;

    private Scenes oldScene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findView lookups in initToolbar need this layout to be set first.
        setContentView(R.layout.activity_scene_migrate);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        // The toolbar's own title is blanked so only the custom title view shows text.
        toolbar.setTitle("");
        titleView.setText(R.string.updateSceneTitle);
        setupToolbar(toolbar);

        oldTipsView = findView(R.id.tv_scene_old_tips);
        backgroundImage = findView(R.id.iv_scenes_bg);
        updateButton = findView(R.id.bt_update_scenes);
        exitButton = findView(R.id.bt_exit_scenes);
    }

    @Override
    protected void initViews() {
        setDebounceClick(updateButton);
        setDebounceClick(exitButton);
    }

    @Override
    protected void initData() {
        // A null extra leaves the tips text and background as the layout defines them.
        oldScene = (Scenes) getIntent().getSerializableExtra("intent_old_scene");
        if (oldScene != null) {
            oldTipsView.setText(getString(R.string.updateSceneOldTips, oldScene.getName()));
            // System ids "1", "2" and "3" pick the away, home and privacy backgrounds. Any other
            // id keeps the layout's image.
            if ("1".equals(oldScene.getSceneSystemId())) {
                backgroundImage.setImageResource(R.mipmap.bg_scenes_away);
            } else if ("2".equals(oldScene.getSceneSystemId())) {
                backgroundImage.setImageResource(R.mipmap.bg_scenes_home);
            } else if ("3".equals(oldScene.getSceneSystemId())) {
                backgroundImage.setImageResource(R.mipmap.bg_scene_privacy);
            }
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.bt_update_scenes:
                updateScenes();
                break;
            case R.id.bt_exit_scenes:
                quitScenes();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops callbacks from running against a destroyed activity.
        ViseHttp.cancelTag("tag_req_update_scenes");
        ViseHttp.cancelTag("tag_req_quit_scenes");
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    private void updateScenes() {
        List<DeviceModel> unsupportDevices = findUnsupportedDevices();
        if (unsupportDevices.size() > 0) {
            //跳转到批量OTA页面
            Intent intent = new Intent(this, OTABatchUpdateActivity.class);
            // The ArrayList built by findUnsupportedDevices is Serializable, so the cast holds.
            intent.putExtra("unsupport_family_devices", (Serializable) unsupportDevices);
            startActivity(intent);
        } else {
            showLoading2();
            // An earlier upgrade request under the same tag is cancelled, so repeated taps leave
            // only one request in flight.
            ViseHttp.cancelTag("tag_req_update_scenes");
            ViseHttp.POST("/api/versioning/upgrade")
                    .tag("tag_req_update_scenes")
                    .addHeader("token", (String) MemoryCache.getInstance().get("mcache_token"))
                    .request(new ACallback<BaseResult>() {
                        @Override
                        public void onSuccess(BaseResult o) {
                            handleUpgradeResult((BaseResult) o);
                        }

                        public void handleUpgradeResult(BaseResult result) {
                            hideLoading2();
                            // Only code "0" counts as success. Otherwise the server's message is
                            // shown and the screen stays open for another try.
                            if ("0".equals(result.getCode())) {
                                finish();
                            } else {
                                showErrorDialog(result.getMsg());
                            }
                        }

                        @Override
                        public void onFail(int i, String s) {
                            hideLoading2();
                            showErrorDialog(getString(R.string.commonNetworkErrorTips));
                        }
                    });
        }
    }

    private void quitScenes() {
        showLoading2();
        ViseHttp.cancelTag("tag_req_quit_scenes");
        // Same flow as the upgrade, but with no device check first.
        ViseHttp.POST("/api/scene/quit")
                .tag("tag_req_quit_scenes")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult o) {
                        handleQuitResult((BaseResult) o);
                    }

                    public void handleQuitResult(BaseResult result) {
                        hideLoading2();
                        if ("0".equals(result.getCode())) {
                            finish();
                        } else {
                            showErrorDialog(result.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int i, String s) {
                        hideLoading2();
                        showErrorDialog(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    private void showErrorDialog(String text) {
        // Each error opens a new dialog.
        new OkDialog(context, text, context.getString(R.string.commonOkBtnLabel)).show();
    }

    /**
     * 找出未升级的设备
     */
    private List<DeviceModel> findUnsupportedDevices() {
        List<DeviceModel> unsupportDevices = new ArrayList<>();
        // Reads the shared static device list each time, so devices added since the screen opened
        // are included.
        List<DeviceConnection> deviceConnections = DeviceManager.localDevices;
        for (DeviceConnection deviceConnection : deviceConnections) {
            DeviceModel device = deviceConnection.getDevice();

            String deviceVersion = device.getDeviceVersion();
            //这两种型号的设备版本需达到要求的版本
            if ("010324".equals(device.getModelCode())) {
                if (!VersionUtil.isVersionAtLeast(deviceVersion, AppConstants.PATCH_AFTER_GATEWAY_UPGRADE)) {
                    unsupportDevices.add(device);
                }
            } else if ("010320".equals(device.getModelCode())) {
                if (!VersionUtil.isVersionAtLeast(deviceVersion, AppConstants.PATCH_AFTER_GATEWAY_UPGRADE)) {
                    unsupportDevices.add(device);
                }
            }
        }
        return unsupportDevices;
    }
}
