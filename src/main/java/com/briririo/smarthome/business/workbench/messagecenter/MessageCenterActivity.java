/*
 * Shows the event messages for a chosen date and set of devices in a paged list. initData fills
 * the static selectedDevices, sets selectedDate to today and calls loadMessages. loadMessages
 * posts one tagged request and keeps the whole reply in allMessages. shownMessages, the list given
 * to the adapter, grows 20 items at a time through appendMessages as the scroll listener asks.
 * Pull to refresh and an OK result from MessageFilterActivity, which edits the same static fields,
 * both reload and reset paging. Tapping a message opens a live view screen for its device with
 * playback extras.
 */
package com.briririo.smarthome.business.workbench.messagecenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.pullrefresh.PullToRefreshView;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.LiveViewRouter;
import com.briririo.smarthome.business.workbench.messagecenter.adapter.MessageListAdapter;
import com.briririo.smarthome.business.workbench.messagecenter.bean.MessageItem;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.TimeUtil;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MessageCenterActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private ImageView iconView;
    private TextView deviceNameView;
    private TextView dateView;
    private RecyclerView messageRecycler;
    private MessageListAdapter messageAdapter;
    private List<MessageItem> allMessages = new ArrayList<>();
    private List<MessageItem> shownMessages = new ArrayList<>();
    /**
     * Date in yyyy-MM-dd form. It is static so MessageFilterActivity can read it and write the
     * chosen date back before returning.
     */
    public static String selectedDate;
    /**
     * Devices whose messages are queried. It is static and edited in place by
     * MessageFilterActivity, so both screens share the same list.
     */
    public static List<DeviceModel> selectedDevices = new ArrayList<>();

    /**
     * A static initializer, so the language is read once when the class loads, not per screen.
     */
    private static String languageCode = MyApplication.getLanguage();
    private TextView emptyView;
    private PullToRefreshView refreshView;

    private LoadMoreScrollListener scrollListener = null;
    /**
     * Size of the full device set found by loadDevices; updateDeviceLabel treats a selection of
     * equal size as all devices.
     */
    private int selectedDeviceCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        iconView = (ImageView) findView(R.id.iv_toolbar_icon);
        deviceNameView = (TextView) findView(R.id.tv_device_name);
        dateView = (TextView) findView(R.id.tv_date);
        messageRecycler = (RecyclerView) findView(R.id.lv_message);
        refreshView = (PullToRefreshView) findView(R.id.fl_messagecenter_pullrefreshview);
        refreshView.setEnabled(true);
        //toolbar
        toolbar.setTitle("");
        titleView.setText(getString(R.string.messageCenterTitle));
        iconView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_select));
        iconView.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                //返回
                finish();
            }
        });
        //空状态
        emptyView = (TextView) findView(R.id.no_message);

    }

    @Override
    protected void initViews() {
        setClickListener(iconView);
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ViseLog.e("刷新");
                // Reloads the same date and device set, then restarts paging from page zero.
                loadMessages(selectedDate);
                if(scrollListener != null){
                    scrollListener.reset();
                }
            }
        });

    }

    @Override
    protected void initData() {
        messageAdapter = new MessageListAdapter(this, this);
        // Fills selectedDevices before the first loadMessages below, which shows the empty view
        // and returns if that list is empty.
        loadDevices();
        //初始化日期
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence + 1. Locale.US keeps the digits ASCII so the
        // filter screen can split and parse this form.
        selectedDate = String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        ViseLog.i("Date " + selectedDate);
        loadMessages(selectedDate);
        //配置消息列表
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, OrientationHelper.VERTICAL, false);
        messageRecycler.setLayoutManager(layoutManager);
        messageRecycler.setAdapter(messageAdapter);

        scrollListener = new LoadMoreScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Moves the next 20 items from allMessages into shownMessages. The notify is
                // posted so the adapter change runs after the current scroll callback rather than
                // inside it.
                appendMessages(shownMessages);
                messageRecycler.post(new Runnable() {
                    public void run() {
                        messageAdapter.notifyDataSetChanged();
                    }
                });
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager1 = ((LinearLayoutManager) recyclerView.getLayoutManager());
                int firstCompletelyVisibleItemPosition = layoutManager1.findFirstCompletelyVisibleItemPosition();
                // Pull to refresh is allowed only while the top item is fully visible; -1 (no
                // item, as in an empty list) also passes.
                if (firstCompletelyVisibleItemPosition <= 0 ) {
                    refreshView.setEnabled(true);
                } else {
                    refreshView.setEnabled(false);
                }
            }
        };
        messageRecycler.addOnScrollListener(scrollListener);
        messageAdapter.setOnItemClickListener(new MessageListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //点击了消息体,全屏播放回放
                MessageItem messageItem = shownMessages.get(position);
                DeviceModel deviceModel = DeviceManager.findModelByPid(messageItem.getDevicePid());
                Class<?> liveViewClass = LiveViewRouter.resolveLiveViewClass(deviceModel);
                Intent intent = new Intent(MessageCenterActivity.this, liveViewClass);
                intent.putExtra("device_model_index", deviceModel);
                intent.putExtra("playback_timestamp", messageItem.getOccurTime());
                intent.putExtra("playback_offest", messageItem.getOffset());
                intent.putExtra("playback_snapshot_url", messageItem.getFilePath());
                startActivity(intent);
            }
        });

    }

    private void hideRefresh() {
        if(refreshView != null){
            refreshView.setRefreshing(false);
        }
    }

    /**
     * Copies up to 20 more items from allMessages onto the end of list, starting at list's current
     * size, then hands list to the adapter. With 45 loaded and 20 shown it adds indices 20 to 39,
     * next time 40 to 44, and once the sizes match it does nothing. Callers notify the adapter
     * afterwards.
     */
    private void appendMessages(List<MessageItem> list) {
        int currentPageSize = list.size();
        ViseLog.e(currentPageSize +"---...");
        if(currentPageSize != allMessages.size()){
            ViseLog.e("当前"+currentPageSize +"; 增加20条---");
            int limit = 20;
            //判断剩余的数量
            for (int i = currentPageSize; i < currentPageSize + limit; i++) {
                if(i < allMessages.size()){
                    list.add(allMessages.get(i));
                }else{
                    break;
                }
            }
            ViseLog.e("结束,第："+list.size() +"条---");
            messageAdapter.setMessages(list);
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_toolbar_icon:
                //选择设备
                startActivityForResult(new Intent(MessageCenterActivity.this, MessageFilterActivity.class), 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the filter screen started in onViewClick. That screen has already
        // written selectedDate and selectedDevices into the static fields, so only a reload is
        // needed.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            //选择了设备和时间
            loadMessages(selectedDate);
            scrollListener.reset();
        }
    }

    /**
     * Refreshes both header labels first. With no device selected it shows the empty view at once;
     * otherwise it joins the pids and posts the query.
     */
    private void loadMessages(String queryDate) {
        showMessageList();
        showLoading2();
        updateDeviceLabel();
        updateDateLabel();
        StringBuilder devicePids = new StringBuilder();
        if (selectedDevices.size() == 0) {
            shownMessages.clear();
            messageAdapter.notifyDataSetChanged();
            hideLoading2();
            showEmptyView();
            return;
        }

        // Joins pids with commas, so devices with pids A and B give "A,B".
        for (int i = 0; i < selectedDevices.size(); i++) {
            if (i == 0) {
                devicePids = new StringBuilder(selectedDevices.get(i).getPid());
            } else {
                devicePids.append(",");
                devicePids.append(selectedDevices.get(i).getPid());
            }
        }
        // Both lists are emptied before the request so the reply replaces earlier results rather
        // than adding to them.
        shownMessages.clear();
        allMessages.clear();
        messageAdapter.notifyDataSetChanged();

        // Cancels any earlier request with the same tag, so only the latest date and device choice
        // can deliver results.
        ViseHttp.cancelTag("tag_req_message");
        ViseHttp.POST("/api/ipcdata/getEventMessages")
                .tag("tag_req_message")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addForm("timeZoneOffsetMinutes", TimeUtil.getTimeZoneOffsetHours() * 60)
                .addForm("queryDate", queryDate)
                .addForm("devicePids", devicePids.toString())
                .request(new TypeToken<BaseResult<ArrayList<MessageItem>>>() {
                }.getType())
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        BaseResult<ArrayList<MessageItem>> result = (BaseResult<ArrayList<MessageItem>>) o;
                        // Code "0" means success, and null data then becomes an empty list. Any
                        // other code turns into an error carrying the server's message.
                        if ("0".equals(result.getCode())) {
                            if (result.getData() == null) {
                                return Observable.just(new ArrayList<MessageItem>());
                            } else {
                                return Observable.just(result.getData());
                            }
                        } else {
                            return Observable.error(new Throwable(result.getMsg()));
                        }
                    }
                })
                .subscribe(new ApiCallbackSubscriber<ArrayList<MessageItem>>(new ACallback<ArrayList<MessageItem>>() {
                    @Override
                    public void onSuccess(ArrayList<MessageItem> messageItems) {
                        handleMessages(messageItems);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Stops both spinners and shows the empty view, which also hides the list.
                        hideRefresh();
                        hideLoading2();
                        messageAdapter.setMessages(shownMessages);
                        messageAdapter.notifyDataSetChanged();
                        showEmptyView();
                        ViseLog.e(errMsg);
                    }

                    // An empty reply shows the empty view. Otherwise the whole reply is kept in
                    // allMessages and refreshMessageList shows only the first page.
                    private void handleMessages(ArrayList<MessageItem> messageList) {
                        hideLoading2();
                        if (messageList.size() == 0) {
                            shownMessages.clear();
                            messageAdapter.setMessages(shownMessages);
                            messageAdapter.notifyDataSetChanged();
                            showEmptyView();
                            return;
                        }
                        hideRefresh();
                        showMessageList();
                        allMessages.addAll(messageList);
                        refreshMessageList();
                    }
                }));
    }

    /**
     * Shows the all-devices label when the selection size equals the count from loadDevices;
     * otherwise it shows the selected device names joined by " , ". Only sizes are compared, not
     * which devices are in the list.
     */
    private void updateDeviceLabel() {
        if (selectedDeviceCount == selectedDevices.size()) {
            //全部设备
            deviceNameView.setText(getString(R.string.messageFilterAllLabel));
        } else {
            StringBuilder devicePids = new StringBuilder();
            for (int i = 0; i < selectedDevices.size(); i++) {
                if (i == 0) {
                    devicePids = new StringBuilder(selectedDevices.get(i).getDeviceName());
                } else {
                    devicePids.append(" , ");
                    devicePids.append(selectedDevices.get(i).getDeviceName());
                }
            }
            deviceNameView.setText(devicePids);
        }
    }

    /**
     * Splits selectedDate on "-" into year, month and day. For zh_CN it writes year 年 month 月 day
     * 日; otherwise parts [y, m, d] become "m/d/y".
     */
    private void updateDateLabel() {
        //排版yyyy-mm-dd
        String format = selectedDate;
        String[] dateParts = format.split("-");
        String labelText;
        if ("zh_CN".equals(languageCode)) {
            labelText = dateParts[0]
                    + "年"
                    + dateParts[1]
                    + "月"
                    + dateParts[2]
                    + "日";
        } else {
            //mm/dd/yyyy
            labelText = dateParts[1]
                    + "/"
                    + dateParts[2]
                    + "/"
                    + dateParts[0];
        }
        dateView.setText(labelText);
    }

    /**
     * Shows the first page after a reply; shownMessages is empty here, so appendMessages takes
     * items 0 to 19.
     */
    private void refreshMessageList() {
        appendMessages(shownMessages);
        messageAdapter.notifyDataSetChanged();
        if (shownMessages.size() == 0) {
            showEmptyView();
        }
    }


    private void showEmptyView() {
        // Also stops the pull-to-refresh spinner, so every empty outcome ends a refresh.
        hideRefresh();
        messageRecycler.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showMessageList() {
        messageRecycler.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an in-flight message request so no reply is handled after the screen is
        // destroyed.
        ViseHttp.cancelTag("tag_req_message");
    }

    /**
     * Rebuilds selectedDevices from two sources and records the total as selectedDeviceCount. It
     * first takes every local device that is not a guest (guest flag null or 0). It then adds each
     * family device whose pid is not already present.
     */
    private void loadDevices() {
        // With no scheduler given, the Rx chain runs synchronously inside subscribe, so the list
        // is filled before the family loop below runs.
        addDisposable2(Observable.just("").flatMap(new Function<String, ObservableSource<List<DeviceModel>>>() {
            @Override
            public ObservableSource<List<DeviceModel>> apply(String s) throws Exception {
                List<DeviceModel> deviceList = new ArrayList<>();
                for (DeviceConnection deviceConnection : DeviceManager.localDevices) {
                    DeviceModel deviceModel = deviceConnection.getDevice();
                    deviceList.add(deviceModel);
                }
                return Observable.just(deviceList);
            }
        }).subscribe(new Consumer<List<DeviceModel>>() {
            @Override
            public void accept(List<DeviceModel> models) throws Exception {
                // Clearing first makes a repeated call replace the selection rather than extend
                // it; with no local devices it stays empty here.
                selectedDevices.clear();
                if(models == null || models.isEmpty()){
                    return;
                }
                for(DeviceModel deviceModel :models){
                    if(deviceModel.getGuestFlag() == null || deviceModel.getGuestFlag().intValue() == 0){
                        selectedDevices.add(deviceModel);
                    }
                }
                selectedDeviceCount = selectedDevices.size();
            }
        }));
        // Duplicates are found by pid, so a family device sharing a pid with a local one is not
        // added again.
        for (String familyID : DeviceManager.familyDevices.keySet()) {
            for (DeviceConnection deviceConnection : DeviceManager.familyDevices.get(familyID)) {
                boolean contained = false;
                for (DeviceModel deviceModel : selectedDevices) {
                    if (deviceModel.getPid().equals(deviceConnection.getDevice().getPid())) {
                        contained = true;
                        break;
                    }
                }
                if (!contained) {
                    selectedDevices.add(deviceConnection.getDevice());
                }
            }
        }
        selectedDeviceCount = selectedDevices.size();
    }
}
