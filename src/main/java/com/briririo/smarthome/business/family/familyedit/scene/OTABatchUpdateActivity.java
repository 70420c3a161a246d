/*
 * Shows devices passed in the intent for batch firmware update. It asks SceneEditPresenter to
 * check firmware once per distinct model code, and the presenter reports back through
 * showFirmwareUpdate. Those results are collected in a map and handed, in full, to
 * OtaBatchUpdateAdapter, which lists all devices. The edit button switches the adapter into delete
 * mode. A confirmed delete goes through the presenter, and the row only disappears when
 * onDeviceRemoved is called back. The adapter's all-done callback decides whether the update
 * button is enabled.
 */
package com.briririo.smarthome.business.family.familyedit.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListView;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OTA批量升级
 */
public class OTABatchUpdateActivity extends BaseActivity
        implements SceneEditContract.View2 {

    private TextView editButton;

    private Button closeButton;

    private Button updateButton;

    private CustomListView deviceListView;

    private OkCancelDialog confirmDialog;

    /**
     * Despite its name, this field holds the presenter; this activity receives its callbacks as
     * View2.
     */
    private SceneEditPresenter deviceAdapter;

    //固件升级列表适配器
    private OtaBatchUpdateAdapter firmwareAdapter;

    // 设备信息
    private List<DeviceModel> devices = new ArrayList<>();

    /**
     * Holds one device per model code, built from devices, and is what firmware checks run on.
     */
    private List<DeviceModel> allDevices;

    // 固件更新信息
    private Map<String, FirmwareUpdateResp> firmwareResults = new HashMap<>();

    //底部
    private LinearLayout bottomButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_batch_update);
    }

    @Override
    protected void initToolbar() {
        // Fields found here are used by initViews and initData, so this lookup must have run
        // before either of them.
        editButton = (TextView) findView(R.id.tv_ota_batch_update_edit);
        closeButton = (Button) findView(R.id.btn_ota_batch_update_close);
        updateButton = (Button) findView(R.id.btn_ota_batch_update);
        deviceListView = (CustomListView) findView(R.id.lv_ota_batch_update_devices);
        bottomButtons = (LinearLayout) findView(R.id.ll_ota_batch_update_btn);
    }

    @Override
    protected void initViews() {
        setClickListener(editButton);
        setClickListener(closeButton);
        setClickListener(updateButton);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        devices = (List<DeviceModel>) intent.getSerializableExtra("unsupport_family_devices");

        // uniqueModels reads devices, so it must follow the assignment from the intent.
        allDevices = uniqueModels();

        deviceAdapter = new SceneEditPresenter(this, allDevices);
        deviceAdapter.setView(this);

        // 加载适配器
        firmwareAdapter = new OtaBatchUpdateAdapter(this);
        deviceListView.setAdapter(firmwareAdapter);
        firmwareAdapter.setDeleteListener(new OtaBatchUpdateAdapter.DeleteListener() {
            @Override
            public void onDelete(DeviceModel deviceModel) {
                showDeleteConfirm(deviceModel);
            }
        });
        firmwareAdapter.setAllDoneListener(new OtaBatchUpdateAdapter.AllDoneListener() {
            @Override
            public void onAllDone(final boolean allDone) {
                // The callback is posted to the UI thread, so the button is only touched there,
                // whatever thread the adapter calls from.
                OTABatchUpdateActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The update button is disabled once the adapter reports every device
                        // done, and enabled otherwise.
                        if (allDone) {
                            updateButton.setEnabled(false);
                        } else {
                            updateButton.setEnabled(true);
                        }
                    }
                });
            }
        });


        // 加载固件信息
        for (DeviceModel deviceModel : allDevices) {
            // Checks run per distinct model, not per device. For example, three devices with two
            // model codes make two checks.
            deviceAdapter.checkFirmwareUpdate(deviceModel);
        }

        // The list shows every device from the intent, including ones that share a model code.
        firmwareAdapter.setDeviceList(devices);
    }

    private void showDeleteConfirm(final DeviceModel deviceModel) {
        // Any dialog still open is dismissed before a new one is made, so only one confirmation
        // shows at a time.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        confirmDialog = new OkCancelDialog(this,
                getString(R.string.doorSensorDeleteContentTips),
                getString(R.string.doorSensorDeleteBtnLabel),
                getString(R.string.doorSensorNoBtnLabel));

        confirmDialog.setListener(new OkCancelDialog.OkCancelListener() {
            @Override
            public void onConfirm() {
                confirmDialog.dismiss();

                // 删除设备
                deviceAdapter.removeDevice(deviceModel);
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    // 获取不同的设备型号
    private List<DeviceModel> uniqueModels() {
        // Keeps the first device seen for each model code, in input order. For example, [A(m1),
        // B(m2), C(m1)] gives [A, B].
        List<DeviceModel> models = new ArrayList<>();
        for (DeviceModel deviceModel : devices) {
            boolean exist = false;

            for (DeviceModel model : models) {
                if (model.getModelCode().equals(deviceModel.getModelCode())) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                models.add(deviceModel);
            }
        }

        return models;
    }

    // 视图点击事件分发
    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_ota_batch_update_edit:
                // Delete mode hides the bottom buttons and relabels edit as done; leaving delete
                // mode restores both.
                if (!firmwareAdapter.getDeleteMode()) {
                    firmwareAdapter.setDeleteMode(true);
                    editButton.setText(getString(R.string.updateSceneFirmwareDoneLabel));
                    bottomButtons.setVisibility(View.GONE);
                } else {
                    firmwareAdapter.setDeleteMode(false);
                    editButton.setText(getString(R.string.updateSceneFirmwareEditLabel));
                    bottomButtons.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_ota_batch_update_close:
                finish();
                break;
            case R.id.btn_ota_batch_update:
                // Batch update starts only once. The button is disabled and further taps are
                // ignored while the adapter reports updating.
                if (!firmwareAdapter.getBatchUpdating()) {
                    updateButton.setEnabled(false);
                    firmwareAdapter.setBatchUpdating(true);
                }
                break;
        }
    }

    public void showFirmwareUpdate(String key, FirmwareUpdateResp updateResp) {
        // A later result with the same key replaces the earlier one, and the whole map is handed
        // to the adapter each time.
        firmwareResults.put(key, updateResp);
        firmwareAdapter.setFirmwareResponses(firmwareResults);
    }

    public void showLoading() {
        showLoading2();
    }

    public void hideLoading() {
        hideLoading2();
    }

    public void showError(String message) {
        new OkDialog(this, message,
                getResources().getString(R.string.commonOkBtnLabel)).show();
    }

    @Override
    public void onDeviceRemoved(DeviceModel deviceModel) {
        // 删除设备
        firmwareAdapter.removeDevice(deviceModel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出更新
        firmwareAdapter.exitUpdate();
        // 分离控制器
        deviceAdapter.detachView();
    }
}
