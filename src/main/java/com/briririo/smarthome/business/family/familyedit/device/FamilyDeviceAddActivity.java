/*
 * Screen for picking devices to add to a family. On each onResume it asks DeviceAddPresenter for
 * the addable devices of the family id taken from the intent. The presenter answers through the
 * View2 methods, and showDeviceList turns the devices into camera groups with their accessories
 * for AddDeviceAdapter. On save it reads the ticked pids; if any chosen device of two model codes
 * is below the minimum family version, it opens a batch update screen, and otherwise it asks the
 * presenter to add the pids.
 */
package com.briririo.smarthome.business.family.familyedit.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.util.CryptoUtil;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.family.bean.AddDeviceBean;
import com.briririo.smarthome.business.family.familyedit.scene.OTABatchUpdateActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 添加家庭设备
 */
public class FamilyDeviceAddActivity extends BaseActivity implements FamilyDeviceContract.View2 {

    /**
     * Read from the "family_id" intent extra and passed to both presenter calls.
     */
    private String familyId;
    private DeviceAddPresenter presenter;

    private AddDeviceAdapter adapter;

    private Toolbar toolbar;
    private TextView titleView;
    private TextView saveView;
    private ExpandableListView expandListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        saveView = (TextView) findView(R.id.tv_toolbar_right_content);
        expandListView = (ExpandableListView) findView(R.id.expand_list);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.editFamilyAddDeviceTitle));
        saveView.setText(getString(R.string.commonSaveLabel));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // The back arrow closes the screen.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        // Save clicks are routed to onViewClick.
        registerClickViews(saveView);
    }

    @Override
    protected void initData() {
        familyId = getIntent().getStringExtra("family_id");

        presenter = new DeviceAddPresenter();
        presenter.setView(this);

        // The default indicator is removed because each group row draws its own arrow.
        expandListView.setGroupIndicator(null);
        adapter = new AddDeviceAdapter(this);
        // The adapter's arrow passes the state the group had when bound: a collapsed group is
        // expanded and an expanded one is collapsed.
        adapter.setGroupListener(new AddDeviceAdapter.OnGroupExpandListener() {
            @Override
            public void onGroupExpandChanged(boolean isExpand, int groupPosition) {
                if (!isExpand) {
                    expandListView.expandGroup(groupPosition);

                } else {

                    expandListView.collapseGroup(groupPosition);
                }
            }
        });
        expandListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every return to the screen, including after the update screen closes.
        presenter.loadAddableDevices(familyId);
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            // 保存
            case R.id.tv_toolbar_right_content:
                // Comma-separated pids of ticked gateways and their ticked accessories; an empty
                // string means nothing was ticked, and save then does nothing.
                String deviceIds = adapter.getSelectedPids();
                if (StringUtil.isEmpty(deviceIds)) {
                    AppLogger.log("Device ID is Empty");
                    return;
                }

                // 选中的设备

                List<DeviceModel> selectedDevices = new ArrayList<>();
                for (String deviceId : deviceIds.split(",")) {
                    // Pids that DeviceManager can't resolve are left out of the version check but
                    // are still sent in deviceIds.
                    DeviceModel deviceModelTemp = DeviceManager.findModelByPid(deviceId);
                    if (deviceModelTemp != null) {
                        selectedDevices.add(deviceModelTemp);
                    }
                }

                // 检查版本是否支持
                List<DeviceModel> unsupportDevices = new ArrayList<>();
                for(DeviceModel device : selectedDevices) {

                    String deviceVersion = device.getDeviceVersion();

                    // Only models 010324 and 010320 are version-checked, both against
                    // AppConstants.MIN_FAMILY_VERSION; other models pass.
                    if("010324".equals(device.getModelCode())) {
                        if (!VersionUtil.isAtLeast(deviceVersion, AppConstants.MIN_FAMILY_VERSION)) {
                            unsupportDevices.add(device);
                        }
                    }
                    else if("010320".equals(device.getModelCode())) {
                        if (!VersionUtil.isAtLeast(deviceVersion, AppConstants.MIN_FAMILY_VERSION)) {
                            unsupportDevices.add(device);
                        }
                    }
                }

                // If any device is below the minimum, the whole list goes to
                // OTABatchUpdateActivity and nothing is added, so the user has to save again
                // afterwards.
                if(!unsupportDevices.isEmpty()) {
                    Intent unsupportIntent = new Intent(this, OTABatchUpdateActivity.class);
                    unsupportIntent.putExtra("unsupport_family_devices",(Serializable)unsupportDevices);
                    startActivity(unsupportIntent);

                    return;
                }

                // The pid string is sent exactly as built, commas included.
                presenter.addDevices(familyId, deviceIds);

                break;
        }
    }

    @Override
    public void showProgress() {
        showLoading2();
    }

    @Override
    public void hideProgress() {
        hideLoading2();
    }

    @Override
    public void showMessage(String message) {
        OkDialog dialog = new OkDialog(this.context, message, this.getString(R.string.commonOkBtnLabel));
        dialog.show();
    }

    @Override
    public void finishPage() {
        finish();
    }

    @Override
    public void showDeviceList(List<DeviceModel> devices) {
        // Emptied first, so a null or empty result leaves an empty list rather than the previous
        // devices.
        adapter.clear();

        if (devices == null || devices.isEmpty()) {
            return;
        }

        // 排序
        Collections.sort(devices, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareDevices((DeviceModel) o1, (DeviceModel) o2);

            }

            public int compareDevices(DeviceModel d1, DeviceModel d2) {
                return d1.getDeviceName().compareTo(d2.getDeviceName());

            }

        });

        // 刷新列表
        List<AddDeviceBean> addDeviceBeanList = new ArrayList<>();
        for (DeviceModel data : devices) {
            // Only camera models become groups; other devices can still appear as accessories
            // below them.
            if (!DeviceIcons.isCameraModel(data.getModelCode())) {
                continue;

            }

            DeviceModel deviceModel = data;

            // The model's password field is overwritten with the value CryptoUtil.decrypt returns,
            // which changes the same object in the list passed in.
            String remotePwd = CryptoUtil.decrypt(deviceModel.getDevicePassword(), "YOUR_DEVICE_PASSWORD_KEY", "YOUR_DEVICE_PASSWORD_IV_HEX", true);
            deviceModel.setDevicePassword(remotePwd);

            AddDeviceBean addDeviceBean = new AddDeviceBean();
            addDeviceBean.setmGateWayDevice(deviceModel);

            List<DeviceModel> deviceModelListTemp = new ArrayList<>();
            // Accessories are taken from the whole list, not only from camera models, and matched
            // by a gatewayPid equal to this group's pid.
            for (DeviceModel deviceModelTemp : devices) {
                if (deviceModelTemp.getGatewayPid() != null && deviceModelTemp.getGatewayPid().equals(deviceModel.getPid())) {
                    deviceModelListTemp.add(deviceModelTemp);

                }

            }

            addDeviceBean.setmACCESSORYDevices(deviceModelListTemp);
            addDeviceBeanList.add(addDeviceBean);
        }

        adapter.setGroups(addDeviceBeanList);

        // All groups start expanded, so accessories are visible without tapping the arrow.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandListView.expandGroup(i);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The counterpart of presenter.setView in initData.
        presenter.detachView();
    }

}
