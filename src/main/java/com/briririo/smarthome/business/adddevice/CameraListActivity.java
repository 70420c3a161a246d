package com.briririo.smarthome.business.adddevice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像机列表
 */
public class CameraListActivity extends BaseActivity {

    /*** 顶部标题栏控件 */
    private Toolbar toolbar;
    private TextView titleText;
    private TextView leftTitleText;
    private DeviceModelAdapter adapter;
    private ListView deviceListView;
    private String accessoryType;

    private io.reactivex.disposables.Disposable subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_list);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        leftTitleText = (TextView) findView(R.id.tv_toolbar_title_left);
        deviceListView = (ListView) findView(R.id.lv_camera);

        toolbar.setTitle("");
        titleText.setText(getString(R.string.addMasterTitle));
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

        accessoryType = getIntent().getStringExtra("add_accessory_type");
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The model comes from the adapter at the tapped position, so it reflects the list
                // set by the latest onResume.
                final DeviceModel model = ((DeviceModelAdapter) adapterView.getAdapter()).getModelAt(position);
                // formatVersion runs first, so both the equality test and isNewer compare the
                // formatted string.
                String version = VersionUtil.formatVersion(model.getDeviceVersion());

                // 固件版本不低于 8.1.10.11 才可选用
                if (version.equals("8.1.10.11") || VersionUtil.isNewer(version, "8.1.10.11")) {
                    Intent data = new Intent();
                    data.putExtra("device_model", model);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    ViseLog.e("请更新固件");
                    final OkCancelDialog dialog = new OkCancelDialog(CameraListActivity.this, getString(R.string.deviceListFirmwareUpdateTips), getString(R.string.deviceListFirmwareUpdateOK), getString(R.string.deviceListFirmwareUpdateCancel));
                    dialog.setListener(new OkCancelDialog.OkCancelListener() {
                        @Override
                        public void onConfirm() {
                            dialog.dismiss();
                            // The settings screen opens on top of this activity, which stays open;
                            // on return, onResume rebuilds the list with any updated version.
                            openDeviceSettings(model);
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Starts with an empty list so the view has an adapter before onResume fills it.
        adapter = new DeviceModelAdapter(this);
        adapter.setModels(new ArrayList<DeviceModel>());
        deviceListView.setAdapter(adapter);
    }

    private void openDeviceSettings(DeviceModel model) {
        ViseLog.e("前往设置");
        Intent deviceSetting = new Intent(context, DeviceSettingActivity.class);
        deviceSetting.putExtra("device_model", model);
        context.startActivity(deviceSetting);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        // A fresh list each time, so devices removed from DeviceManager since the last resume drop
        // out.
        List<DeviceModel> list = new ArrayList<>();
        for (DeviceConnection device : DeviceManager.localDevices) {
            DeviceModel model = device.getDevice();
            // Null and 0 both count as the user's own device; any other guest flag leaves a local
            // camera out.
            if (model.getGuestFlag() == null || model.getGuestFlag() == 0) {
                if (DeviceIcons.isSpecialCameraModel(model.getModelCode())) {
                    list.add(model);
                }
            }
        }
        for (String id : DeviceManager.familyDevices.keySet()) {
            List<DeviceConnection> devices = DeviceManager.familyDevices.get(id);

            // Family devices get no guest flag check; only the model filter and the duplicate
            // check apply to them.
            for (DeviceConnection d : devices) {
                DeviceModel model = d.getDevice();

                boolean isThere = false;
                // Linear search by device id over everything already listed; for example, a camera
                // that is both local and in a family appears once, as its local model, and two
                // family entries with the same id collapse to the first.
                for (DeviceModel localModel : list) {
                    String pid = localModel.getDeviceId();
                    if (model.getDeviceId().equals(pid)) {
                        isThere = true;
                        break;
                    }
                }
                if (!isThere) {
                    if (DeviceIcons.isSpecialCameraModel(model.getModelCode())) {
                        list.add(model);
                    }
                }
            }
        }

        adapter.setModels(list);
    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }
}
