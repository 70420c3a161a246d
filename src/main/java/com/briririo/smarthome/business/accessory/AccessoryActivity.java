/*
 * Shows the accessory devices as a grid of cards. On every resume it asks an
 * AccessoryListPresenter to filter devices by the gateway DeviceModel passed in under
 * "device_model", and the presenter calls back showAccessories with a name-sorted list. The add
 * icon opens SelectTypeActivity with the same gateway extra. Tapping a card opens
 * AccessoryModifyActivity with that device and this activity's intent action. The grid view is
 * looked up in initToolbar, so initToolbar must run before initViews and initData, which both use
 * it.
 */
package com.briririo.smarthome.business.accessory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.FixGridView;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.adddevice.SelectTypeActivity;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class AccessoryActivity extends BaseActivity implements AccessoryContract.AccessoryListView {

    private Toolbar toolbar;
    private TextView titleView;
    private ImageView iconView;
    private FixGridView gridView;
    private AccessoryAdapter adapter;
    private TextView noAccessoryHint;
    /**
     * Gateway model from the launching intent; when it is null the presenter applies no gateway
     * filter and lists every collected device.
     */
    private DeviceModel deviceModel;
    /**
     * Intent action that launched this screen, passed on unchanged to AccessoryModifyActivity.
     */
    private String action;
    private AccessoryListPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessory);
    }

    @Override
    protected void initToolbar() {

        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        iconView = (ImageView) findView(R.id.iv_toolbar_icon);
        gridView = (FixGridView) findView(R.id.gv_scenes);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.accessoryTitleLabel));
        iconView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_add));
        iconView.setVisibility(View.VISIBLE);

        iconView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(AccessoryActivity.this, SelectTypeActivity.class);
                intent.putExtra("extra_device_type","accessory");
                // Reads the "device_model" extra again from the intent rather than using the
                // deviceModel field; both come from the same extra.
                intent.putExtra("device_model",getIntent().getSerializableExtra("device_model"));
                startActivity(intent);
            }
        });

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

        noAccessoryHint = (TextView) findView(R.id.tv_no_accessory_hint);
    }

    @Override
    protected void initViews() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current list, which is the list given by the
                // most recent showAccessories.
                DeviceModel deviceModel = ((AccessoryAdapter)parent.getAdapter()).getDeviceAt(position);
                Intent intent = new Intent(AccessoryActivity.this,AccessoryModifyActivity.class);
                intent.setAction(action);
                intent.putExtra("accessory_device",deviceModel);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void initData() {
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        action = getIntent().getAction();
        // Starts with an empty list so the grid has an adapter before the first load runs in
        // onResume.
        adapter = new AccessoryAdapter(AccessoryActivity.this,new ArrayList<>());
        gridView.setAdapter(adapter);
        presenter = new AccessoryListPresenter(this);
        presenter.attachView(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from SelectTypeActivity or AccessoryModifyActivity
        // rebuilds the list from DeviceManager.
        presenter.loadAccessories(deviceModel);
    }

    @Override
    public void showAccessories(List<DeviceModel> devices) {
        // An empty list shows the no-accessory hint and any device hides it, so the hint always
        // matches the list passed to the adapter.
        if (devices.size() == 0) {
            noAccessoryHint.setVisibility(View.VISIBLE);
        } else {
            noAccessoryHint.setVisibility(View.GONE);
        }
        adapter.setDevices(devices);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showLoading() {
        // Maps the contract's loading calls onto BaseActivity's loading helpers.
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }
}
