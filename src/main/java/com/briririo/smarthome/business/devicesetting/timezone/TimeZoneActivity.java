/*
 * Screen for choosing a connected camera's time zone. initData finds the device's connection from
 * the intent's device model. The presenter then loads the zone list and asks the device for its
 * current zone id. showStatus stores that id and reloads the list, and showTimezones matches it
 * against the list ids to fill the header and mark the adapter. Tapping a row shows that zone in
 * the header, and the adapter animates its row out. Pressing back sends the picked zone's id as a
 * one-byte command and closes on success, or closes at once when the pick matches the device's
 * zone.
 */
package com.briririo.smarthome.business.devicesetting.timezone;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.devicesetting.DeviceSettingContract;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.model.TimezoneModel;
import com.olympia.babyruf.R;

import java.util.List;

/**
 * TimeZone界面
 *
 */

public class TimeZoneActivity extends DevSettingBaseActivity implements DeviceSettingContract.TimezoneSelectView {

    private Toolbar toolbar;
    private TextView titleText;
    TextView timezoneNameView;
    TextView timezoneTimeView;
    ImageView checkedIcon;
    LinearLayout selectedLayout;
    ListView timezoneList;
    private TimezoneAdapter adapter;
    LinearLayout dataLayout;

    /**
     * The device's current zone id as reported through showStatus; it stays -1 until the device
     * answers, and in that state back simply closes the screen.
     */
    private int selectedId = -1;
    /**
     * The zone in the header: the device's current one once known, then the user's pick.
     */
    private TimezoneModel selectedZone;
    private int channelId;
    private IotcCommandChannel cameraControl;
    private DeviceModel deviceModel;
    private TimezonePresenter presenter;
    /**
     * A tap only changes the header and the adapter's pick; nothing reaches the device until back
     * is pressed.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taken from the parent so the zone comes from the adapter's displayed list, whose
            // positions can differ from the full list once a row is removed.
            TimezoneAdapter adapter = (TimezoneAdapter)parent.getAdapter();
            TimezoneModel zone = adapter.getZone(position);
            // 显示选中
            showSelected(zone);
            // 更新列表
            adapter.setSelected(zone);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone);
    }

    @Override
    protected void initViews() {
        this.toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        this.titleText = (TextView) findView(R.id.tv_toolbar_title);
        this.timezoneNameView = (TextView) findView(R.id.tv_timezone_name);
        this.timezoneTimeView = (TextView) findView(R.id.tv_timezone_time);
        this.checkedIcon = (ImageView) findView(R.id.iv_checked);
        this.selectedLayout = (LinearLayout) findView(R.id.ll_selected);
        this.timezoneList = (ListView) findView(R.id.lv_timezone_list);
        this.dataLayout = (LinearLayout) findView(R.id.ll_layout_data);

        toolbar.setTitle("");
        titleText.setText("Time Zone");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                // 如果没有做修改，直接退出
                if (selectedId < 0 || selectedZone == null) {
                    finish();
                    return;
                }
                // 修改相同的时区，直接退出
                if (selectedZone.getId().equals("" + selectedId)) {
                    finish();
                    return;
                }
                // 发送
                showLoading2();
                queryTimeZone();
            }
        });
        // The list area and header stay hidden until showTimezones or showSelected has data to
        // show.
        dataLayout.setVisibility(View.GONE);
        selectedLayout.setVisibility(View.GONE);

        this.adapter = new TimezoneAdapter(this);
        this.timezoneList.setAdapter(adapter);
        this.timezoneList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Sets the device's zone to the header zone, then closes the screen on success or shows the
     * failure dialog.
     */
    private void queryTimeZone() {
        showLoading2();
        // The id must parse as an int or this throws; the cast keeps only its low 8 bits, e.g. id
        // "12" is sent as byte 12.
        byte[] data = IOContolRef.SingleBytePacket.build((byte) Integer.parseInt(selectedZone.getId()));
        cameraControl.sendCommand(channelId,
                45081,
                45081, data, new CommandCallback() {
            @Override
            public void onFailure(String topic) {
                showLoadFailed();
            }

            @Override
            public int onResponse(int command, String topic, int length, byte[] data) {
                // A negative flag from the reply means the device refused; the screen stays open
                // with the failure dialog. Otherwise it closes.
                int flag = IOContolRef.ByteFlagParser.parse(data);
                hideLoading2();
                if (flag < 0) {
                    showLoadFailed();
                    return -1;
                }
                finish();
                return -1;
            }
        });
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initData() {
        // Needs the "device_model" extra; without a live connection for its id there is no channel
        // to talk to, so the screen closes.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection connection = DeviceManager.findDevice(deviceModel.getDeviceId());
        if (null == connection) {
            finish();
            return;
        }
        channelId = connection.getChannelId();
        // This command channel carries both the zone query and the zone update.
        cameraControl = connection.getAudioController();
        this.presenter = new TimezonePresenter(this);
        // The view must be set before start and requestCurrentZone, because their callbacks call
        // into it.
        presenter.setView(this);
        showLoading2();
        // The cached list and the device's answer arrive in either order; showStatus runs start
        // again so the id match happens once the id is known.
        presenter.start();
        presenter.requestCurrentZone(channelId, deviceModel.getDeviceId(), cameraControl);
    }

    /**
     * The header shows the device's current zone too; leaving with that one sends nothing.
     */
    private void showSelected(TimezoneModel zone) {
        // Stored so the back handler can compare it with the device's id and send it.
        this.selectedZone = zone;
        dataLayout.setVisibility(View.VISIBLE);
        selectedLayout.setVisibility(View.VISIBLE);
        timezoneNameView.setText(zone.getAppDisplay());
        timezoneTimeView.setText(zone.getGmt());
    }

    @Override
    protected void onViewClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showLoading() {
        // These loading methods forward to the base activity's loading indicator so the presenter
        // can drive it.
        this.showLoading2();
    }

    @Override
    public void hideLoading() {
        this.hideLoading2();
    }

    @Override
    public void showStatus(int selectTimezoneId) {
        // Each call reloads the list, which also triggers a new remote fetch in the presenter.
        this.selectedId = selectTimezoneId;
        // 更新时区列表
        presenter.start();
    }

    @Override
    public void showTimezones(List<TimezoneModel> timezoneList) {
        // Can run up to twice per load, once for the cache and once for the remote result.
        this.dataLayout.setVisibility(View.VISIBLE);
        // 获取选中index
        int selectedIndex = -1;
        for (int i = 0; i < timezoneList.size(); i++) {
            // E.g. selectedId 3 with list ids "1","3" gives index 1; an id not in the list leaves
            // -1, so no header is shown and the adapter only replaces its data.
            if (timezoneList.get(i).getId().equals("" + selectedId)) {
                selectedIndex = i;
                break;
            }
        }
        // 显示选中时区
        if (selectedIndex >= 0) {
            showSelected(timezoneList.get(selectedIndex));
        }
        adapter.updateList(timezoneList, selectedIndex);
    }

    private void showLoadFailed(){
        // Hides the loader before showing a dialog that only offers OK; the screen stays open.
        hideLoading2();
        OkDialog dialog = new OkDialog(this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
        dialog.show();
    }
}
