/*
 * Shows and edits the recording schedule stored on a camera. On start it reads the device's
 * entries over the command channel, fills a list adapter with them, and keeps a separate snapshot
 * of what the device holds. Adding, editing and removing entries happen in
 * VideoScheduleEditActivity and come back through onActivityResult, which changes only the
 * adapter's list. Toggling an entry's effect in a row calls saveSchedule. That method compares the
 * adapter's list with the snapshot and, when they differ, packs every entry into one byte buffer
 * and writes it to the device. A successful write refreshes the snapshot, and a failure shows a
 * dialog and flips the toggled row back.
 */
package com.briririo.smarthome.business.devicesetting.videoschedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频计划
 */
public class VideoScheduleActivity extends DevSettingBaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private ImageView addIcon;
    private TextView noDataView;
    private ListView listView;
    /**
     * Read from the starting intent in initData and passed on to every edit screen this activity
     * opens.
     */
    private DeviceModel deviceModel;

    /**
     * Row whose effect toggle last changed, and the state it changed to. The failure paths call
     * updateEffect(selectedPosition, !enabled) to put that row back. selectedPosition stays -1
     * until the first toggle.
     */
    private int selectedPosition = -1;
    private boolean enabled;

    /**
     * Controller and channel both come from the device connection in initData and are used for
     * every read and write command here.
     */
    private IotcCommandChannel cameraController;
    private VideoScheduleAdapter adapter;
    private int channel;

    // Schedule last read from the device, compared against the adapter's list before saving
    private List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> scheduleList = new ArrayList<>();

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_schedule);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        addIcon = (ImageView) findView(R.id.iv_toolbar_icon);
        noDataView = (TextView) findView(R.id.tv_nodata);
        listView = (ListView) findView(R.id.lv_videoschedule_list);
        listView.setVisibility(View.GONE);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingVideoScheduleTitle));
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

        addIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_add));
        addIcon.setVisibility(View.VISIBLE);
        addIcon.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                // Ten entries is the cap, so the add screen only opens while the list has nine or
                // fewer. The save buffer has room for exactly this many: 4 header bytes plus 10
                // entries of 20 bytes, with 1 byte to spare.
                if (adapter.getScopes().size() > 10 || adapter.getScopes().size() == 10) {
                    new OkDialog(VideoScheduleActivity.this, getString(R.string.deviceSettingVideoScheduleOverTips), getString(R.string.commonOkBtnLabel)).show();
                    return;
                }
                Intent intent = new Intent(VideoScheduleActivity.this, VideoScheduleEditActivity.class);
                intent.putExtra("device_model", deviceModel);
                // Request code 2 marks the result as an addition in onActivityResult. The edit
                // screen also receives the whole current list.
                intent.putExtra("list", (Serializable) adapter.getScopes());
                startActivityForResult(intent, 2);
            }
        });

        noDataView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scope = adapter.getScope(position);
                Intent intent = new Intent(VideoScheduleActivity.this, VideoScheduleEditActivity.class);
                intent.putExtra("schedule_item", scope);
                // Request code 1 marks an edit of an existing row. The index goes along so the
                // result can replace or remove that same position.
                intent.putExtra("schedule_item_index", position);
                intent.putExtra("device_model", deviceModel);
                intent.putExtra("list", (Serializable) adapter.getScopes());
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void initData() {
        // Uses listView, so initViews must have run before this method.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // The channel and controller are taken from the connection once, here. Without one, the
        // screen closes.
        DeviceConnection device = DeviceManager.findDevice(deviceModel.getDeviceId());
        if (device == null) {
            finish();
            return;
        }
        channel = device.getChannelId();
        cameraController = device.getAudioController();

        // The adapter gets an empty list before the read, so the screen has a list to work with
        // until the device answers.
        adapter = new VideoScheduleAdapter(this);
        adapter.setScopes(new ArrayList<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE>());
        adapter.setListener(new VideoScheduleAdapter.OnEffectChangeListener() {
            @Override
            public void onEffectChanged(int position, boolean be) {
                // Recorded before saving so that the failure callbacks know which row to revert
                // and to which state.
                selectedPosition = position;
                enabled = be;
                saveSchedule();
            }
        });
        listView.setAdapter(adapter);

        requestSchedule();
    }

    private void requestSchedule() {
        showLoading2();
        // The read request is a 12-byte payload of zeros, with command 45103 passed as both
        // command values.
        byte[] data = new byte[12];
        cameraController.sendCommand(channel, 45103, 45103, data, new CommandCallback() {
            @Override
            public int onResponse(int cmd, String data, int data_len, byte[] msgData) {
                IOContolRef.APP_TIME_HOUR_SCOPE list = IOContolRef.TimeScheduleParser.parse(msgData);

                if (scheduleList == null) {
                    scheduleList = new ArrayList<>();
                }
                // The snapshot is filled from the parsed entries before they reach the adapter, so
                // the first save compares against exactly what the device reported.
                keepSnapshot(list.getAppHourScope());

                hideLoading2();
                // The reply's ucount decides which view shows. With zero entries the adapter keeps
                // its empty list.
                if (list.getUcount() > 0) {
                    noDataView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    adapter.setScopes(list.getAppHourScope());
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }

                return -1;
            }

            @Override
            public void onError(String errMsg) {
                // A failed read goes through the same failure dialog and toggle rollback as a
                // failed save.
                hideLoading2();
                showSaveFailure();
                if (adapter != null) {
                    adapter.updateEffect(selectedPosition, !enabled);
                }
            }
        });
    }

    private void saveSchedule() {
        showLoading2();

        //添加的list
        addDisposable2(Observable.just(adapter.getScopes())
                .flatMap(new Function<List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE>, ObservableSource<Boolean>>() {
                    // Runs on the io scheduler. The lists count as the same only when their sizes
                    // match and each adapter entry is found in the snapshot by equals. For
                    // example, a snapshot [A, B] and a list [B, A] count as the same, and nothing
                    // is sent.
                    @Override
                    public ObservableSource<Boolean> apply(List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> list) throws Exception {
                        //判断2个list是否是同一个list, 不等于添加新的list
                        if (scheduleList.size() != list.size()) {
                            return Observable.just(false);
                        } else {
                            boolean isSameList = true;
                            for (IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE item : list) {
                                //是否包含某个元素
                                if (!scheduleList.contains(item)) {
                                    isSameList = false;
                                    break;
                                }
                            }
                            return Observable.just(isSameList);
                        }
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        //aBoolean相等, 不修改
                        if (aBoolean) {
                            // The device already holds this list, so only the loading indicator is
                            // cleared and no command is sent.
                            hideLoading2();
                            return;
                        }

                        // Runs on the main thread because of observeOn, and reads the adapter's
                        // list again for packing.
                        List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> list = adapter.getScopes();

                        // Layout: count, any-enabled flag, then 20 bytes per entry starting at offset 4
                        // (start time, end time, day flags, effect at offset 19)
                        byte[] data = new byte[4 + 200 + 1];
                        int ucount = list.size();
                        data[0] = (byte) ucount;
                        // enable becomes 1 when any entry has effect 1. For example, effects 0, 1,
                        // 0 give data[1] = 1. An empty list leaves count and flag both 0.
                        int enable = 0;
                        if (list.size() == 0) {
                            data[1] = (byte) 0;
                        } else {
                            for (int i = 0; i < list.size(); i++) {
                                IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scope = list.get(i);
                                if (scope.getUeffect() == 1) {
                                    enable = 1;
                                }
                                // Entry i starts at byte i*20+4. For i = 2 the start time goes at
                                // 44, the end time at 48, the day values at 52 to 58, and the
                                // effect at 59. The tenth entry (i = 9) ends at byte 203, inside
                                // the 205-byte buffer.
                                byte[] byteTime = ByteUtils.intToLeBytes(scope.getUstarttime());
                                System.arraycopy(byteTime, 0, data, i * 20 + 4, byteTime.length);
                                byte[] byteTime2 = ByteUtils.intToLeBytes(scope.getUendtime());
                                System.arraycopy(byteTime2, 0, data, i * 20 + 8, byteTime2.length);

                                for (int j = 0; j < scope.getUdayscope().size(); j++) {
                                    // Each day value is narrowed to one byte and written at
                                    // consecutive offsets from i*20+12.
                                    data[i * 20 + 12 + j] = (byte) (int) (scope.getUdayscope().get(j));
                                }
                                data[i * 20 + 12 + 7] = (byte) scope.getUeffect();
                            }
                            data[1] = (byte) enable;
                        }

                        ViseLog.i("Data send  : " + list);
                        ViseLog.i("Data send  : " + data.toString());
                        // The whole schedule, every entry, is written in one command, not just the
                        // row that changed.
                        cameraController.sendCommand(channel, 45073, 45073, data, new CommandCallback() {
                            @Override
                            public int onResponse(int cmd, String data, int data_len, byte[] msgData) {
                                // The first reply byte is the status, and a negative value is
                                // treated as a failed write.
                                byte result = msgData[0];
                                hideLoading2();
                                if (result < 0) {
                                    showSaveFailure();
                                    adapter.updateEffect(selectedPosition, !enabled);
                                    return -1;
                                }
                                // The snapshot takes the adapter's list only after a successful
                                // write, so a later save with no further changes sends nothing.
                                keepSnapshot(adapter.getScopes());
                                return -1;
                            }

                            @Override
                            public void onError(String errMsg) {
                                hideLoading2();
                                showSaveFailure();
                                adapter.updateEffect(selectedPosition, !enabled);
                            }
                        });
                    }
                }));
    }

    // 显示失败提示
    private void showSaveFailure() {
        // Clears the loading indicator itself, so it can be called whether or not the caller
        // already did.
        hideLoading2();
        new OkDialog(VideoScheduleActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as backing out of the edit screen, leaves the list
        // untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // 移除
                    if (data.hasExtra("schedule_item_index") && !data.hasExtra("schedule_item")) {
                        int index = data.getIntExtra("schedule_item_index", -1);
                        // The index is checked against the list size, so a missing index (-1) or a
                        // stale one removes nothing.
                        if (index >= 0 && adapter.getScopes().size() > index) {
                            adapter.getScopes().remove(index);
                            adapter.notifyDataSetChanged();
                            // Removing the last entry switches back to the empty-state view.
                            if (adapter.getScopes().isEmpty()) {
                                listView.setVisibility(View.GONE);
                                noDataView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (data.hasExtra("schedule_item")) {
                        int index = data.getIntExtra("schedule_item_index", -1);
                        IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scope = (IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE) data.getSerializableExtra("schedule_item");
                        // 重复
                        if (containsSchedule(scope)) {
                            new OkDialog(this, getString(R.string.deviceSettingVideoScheduleSameRecordTips),
                                    getString(R.string.commonOkBtnLabel)).show();
                            return;
                        }

                        // These changes stay in the adapter's list. They reach the device only
                        // when saveSchedule next runs, which here happens on an effect toggle.
                        adapter.getScopes().set(index, scope);
                        adapter.notifyDataSetChanged();

                    }
                    break;
                case 2:
                    // 添加
                    if (data.hasExtra("schedule_item")) {
                        // The list view is shown before the duplicate check, so it stays visible
                        // even when the new entry is rejected.
                        listView.setVisibility(View.VISIBLE);
                        noDataView.setVisibility(View.GONE);

                        IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scope = (IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE) data
                                .getSerializableExtra("schedule_item");
                        // 重复
                        if (containsSchedule(scope)) {
                            new OkDialog(this, getString(R.string.deviceSettingVideoScheduleSameRecordTips),
                                    getString(R.string.commonOkBtnLabel)).show();
                            return;
                        }

                        // The entry is only appended locally. Like edits, it is sent with the next
                        // save.
                        adapter.getScopes().add(scope);
                        adapter.notifyDataSetChanged();
                    }

                    break;
            }
        }
    }

    /**
     * Does a linear scan with equals over the adapter's list, so APP_HOUR_SCOPE's equals decides
     * what counts as the same entry.
     */
    private boolean containsSchedule(IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE schedule) {
        boolean contains = false;
        for (IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE temp : adapter.getScopes()) {
            if (temp.equals(schedule)) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /** Replaces the snapshot of what the device holds with copies of the given entries. */
    private void keepSnapshot(List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> scopes) {
        // The old snapshot is discarded before copying, so after this call the snapshot has
        // exactly as many entries as the given list.
        scheduleList.clear();
        for (IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE item : scopes) {
            // Fresh objects keep the snapshot separate from the entries handed to the
            // adapter. That way later edits through the adapter still show up as
            // differences in saveSchedule.
            IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE temp = new IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE();
            temp.setUdayscope(item.getUdayscope());
            temp.setUeffect(item.getUeffect());
            temp.setUendtime(item.getUendtime());
            temp.setUstarttime(item.getUstarttime());
            scheduleList.add(temp);
        }
    }
}
