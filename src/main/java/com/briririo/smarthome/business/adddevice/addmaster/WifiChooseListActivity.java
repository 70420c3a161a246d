/*
 * Lets the user pick the Wi-Fi network a device should join from access points reported over
 * Bluetooth. initData loads the list and current network passed in key_bundle and makes
 * WifiHandler the listener of BleResponseManager. The refresh icon clears the list and sends
 * command "87" to the connected device. Notify events are hex-encoded and queued on
 * BleResponseManager, and the handler receives message 135 for one network, kept sorted by signal,
 * and 136 to end the scan and hide the loading view. Picking a row or tapping the toolbar back
 * arrow returns the current network under result code 6.
 */
package com.briririo.smarthome.business.adddevice.addmaster;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.briririo.smarthome.framework.ble.common.BleHandler;
import com.briririo.smarthome.framework.bluetooth.BleConnectionManager;
import com.briririo.smarthome.framework.event.ConnectEvent;
import com.briririo.smarthome.framework.event.NotifyDataEvent;
import com.olympia.babyruf.R;
import com.vise.baseble.utils.HexUtil;
import com.vise.log.ViseLog;
import com.vise.xsnow.event.Subscribe;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WifiChooseListActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;
    TextView selectedSsidText;
    ImageView authIcon;
    ImageView signalIcon;
    ImageView refreshIcon;
    ListView wifiListView;
    LinearLayout selectedLayout;
    ImageView checkedIcon;
    LinearLayout dataLayout;
    private WifiListAdapter adapter;
    /**
     * Working list read directly by the adapter; initData replaces it with the list passed in the
     * intent.
     */
    private ArrayList<APInfo> wifiList = new ArrayList<>();
    /**
     * Network shown in the selected row and returned to the caller; null when none was passed in
     * or picked.
     */
    private APInfo currentAp;
    private WifiHandler wifiHandler;
    /**
     * Position of the row that shows the label in getView, or -1 when no network qualifies.
     */
    private int recommendedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ds_wifi_list);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        toolbarTitle = (TextView) findView(R.id.tv_toolbar_title);
        checkedIcon = (ImageView) findView(R.id.iv_ds_checked);
        selectedSsidText = (TextView) findView(R.id.tv_ds_ssid_selected);
        authIcon = (ImageView) findView(R.id.iv_ds_auth);
        signalIcon = (ImageView) findView(R.id.iv_ds_signal);
        selectedLayout = (LinearLayout) findView(R.id.ll_ds_selected);
        wifiListView = (ListView) findView(R.id.lv_ds_wifi_list);
        dataLayout = (LinearLayout) findView(R.id.ll_ds_layout_data);
        refreshIcon = (ImageView) findView(R.id.iv_toolbar_sub_icon);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.setImageResource(R.mipmap.ic_wifi_refresh);

        toolbar.setTitle("");
        toolbarTitle.setText(getString(R.string.addMasterWifiListTitle));
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Back navigation also returns the current network, so the caller gets result code 6 even
        // without a new pick; currentAp may be null here.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("key_current_ssid", currentAp);
                intent.putExtra("key_bundle", bundle);
                setResult(6, intent);
                finish();
            }
        });

        // The selected-network row stays hidden until initData or a scan result supplies a current
        // network.
        selectedLayout.setVisibility(View.GONE);
        adapter = new WifiListAdapter(this);
        wifiListView.setAdapter(adapter);

        wifiListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initViews() {
        setClickListener(refreshIcon);
    }

    @Override
    protected void initData() {
        wifiHandler = new WifiHandler(this, getMainLooper());
        BleResponseManager.getInstance().setListener(wifiHandler);
        // Expects key_bundle in the launching intent, which GatewayStep2Frag supplies.
        Bundle bundle = getIntent().getBundleExtra("key_bundle");
        // The passed list becomes the working list, which a refresh clears and scan results
        // extend.
        wifiList = (ArrayList<APInfo>) bundle.getSerializable("key_wifi_next");
        currentAp = (APInfo) bundle.getParcelable("key_current_ssid");
        updateRecommendedIndex();
        adapter.notifyDataSetChanged();
        if (currentAp != null) {
            showSelectedAp(currentAp);
        }
    }

    @Override
    protected void onViewClick(View view) {
        // refreshIcon is the only registered click view, so every click here is a refresh; the
        // loading view is hidden again when message 136 arrives.
        showLoading2();
        String mSendData = BlueToothHelper.buildCommand("87", "");
        BleConnectionManager.getInstance()
                            .sendDataToConnected(mSendData);
        // Old entries are dropped at once, so the list fills only with networks from this scan.
        wifiList.clear();
        adapter.notifyDataSetChanged();
        selectedLayout.setVisibility(View.GONE);
    }


    /**
     * Runs on the main looper passed in initData and reaches the activity through a weak
     * reference.
     */
    private class WifiHandler extends BleHandler {
        private WeakReference<WifiChooseListActivity> activityRef;

        public WifiHandler(WifiChooseListActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // one scanned access point
                case 135:
                    // For message 135, msg.obj must be an APInfo.
                    APInfo ap = (APInfo) msg.obj;
                    activityRef.get()
                               .onWifiFound(ap);
                    break;
                // scan finished
                case 136:
                    activityRef.get()
                               .onWifiScanFinished();
                    break;
            }
        }
    }

    private void showSelectedAp(APInfo info) {
        selectedLayout.setVisibility(View.VISIBLE);
        selectedSsidText.setText(info.getSsid());
        int rssi = info.getSignal();
        // Signal is split into four bars: 0-25, 26-50, 51-75 and 76-100; a value outside 0-100
        // leaves the icon as it was. Example: 60 gives the third bar.
        if (rssi >= 0 && rssi <= 25) {
            signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_1);
        } else if (rssi > 25 && rssi <= 50) {
            signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_2);
        } else if (rssi > 50 && rssi <= 75) {
            signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_3);
        } else if (rssi > 75 && rssi <= 100) {
            signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_4);
        }
    }

    private void addWifiAp(APInfo mApInfo) {
        // No scheduler is set before flatMap, so adding and sorting run on the calling thread,
        // here the main looper of WifiHandler; observeOn then posts the UI update as a separate
        // main-thread task.
        addDisposable2(Observable.just(mApInfo)
                               .flatMap(new io.reactivex.functions.Function<APInfo, ObservableSource<APInfo>>() {
                                   @Override
                                   public ObservableSource<APInfo> apply(APInfo apInfo) throws Exception {
                                       wifiList.add(apInfo);
                                       // highest signal value first
                                       Collections.sort(wifiList, new Comparator() {
                                           @Override
                                           public int compare(Object o1, Object o2) {
                                               APInfo info1 = (APInfo) o1;
                                               APInfo info2 = (APInfo) o2;
                                               // Example: signals 40, 80 and 60 end up ordered 80,
                                               // 60, 40; equal signals keep their relative order
                                               // because Collections.sort is stable.
                                               if (info1.getSignal() < info2.getSignal()) {
                                                   return 1;
                                               } else if (info1.getSignal() == info2.getSignal()) {
                                                   return 0;
                                               } else {
                                                   return -1;
                                               }
                                           }
                                       });
                                       return Observable.just(apInfo);
                                   }
                               })
                               .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                               .subscribe(new io.reactivex.functions.Consumer<APInfo>() {
                                   @Override
                                   public void accept(APInfo apInfo) throws Exception {
                                       // When a found network has the same SSID as the current
                                       // one, the selected row is shown from the stored current
                                       // entry and its signal, not from the new one.
                                       if (currentAp != null && currentAp.getSsid()
                                                                         .equals(apInfo.getSsid())) {
                                           showSelectedAp(currentAp);
                                       }
                                       updateRecommendedIndex();
                                       adapter.notifyDataSetChanged();
                                   }
                               }));
    }

    /**
     * Walks the list in order and keeps the first network with a signal of 0-75; since the list is
     * sorted strongest first, this is the strongest such network. Example: signals 90, 70, 40 give
     * index 1, and 90, 85 give -1. An empty list runs no iteration and keeps the previous index.
     */
    private void updateRecommendedIndex() {
        for (APInfo ap : wifiList) {
            if (ap.getSignal() >= 0 && ap.getSignal() <= 75) {
                recommendedIndex = wifiList.indexOf(ap);
                break;
            } else {
                recommendedIndex = -1;
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped network becomes currentAp and is returned with result code 6, which
            // GatewayStep2Frag reads in onActivityResult.
            APInfo info = wifiList.get(position);
            currentAp = info;
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_current_ssid", currentAp);
            intent.putExtra("key_bundle", bundle);
            setResult(6, intent);
            finish();
        }
    };

    /**
     * Reads wifiList and recommendedIndex directly, so notifyDataSetChanged must follow every
     * change to either of them.
     */
    private class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public WifiListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not clickable while the list is empty.
            if (wifiList.size() == 0) return false;
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row keeps its ViewHolder in the tag, so its views are looked up only when
            // the row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wifi_list, null, false);
                holder = new ViewHolder();
                holder.ssidText = (TextView) convertView.findViewById(R.id.tvSSID);
                holder.authIcon = (ImageView) convertView.findViewById(R.id.iv_imgauth);
                holder.signalIcon = (ImageView) convertView.findViewById(R.id.tv_imgsignal);
                holder.notRecommendLabel = (LinearLayout) convertView.findViewById(R.id.ll_not_recommend_wifi_label);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                holder.ssidText.setText(wifiList.get(position)
                                               .getSsid());
                // Auth type 1 hides the auth icon; any other value shows it.
                if (wifiList.get(position)
                            .getAuthType() != 1) {
                    holder.authIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.authIcon.setVisibility(View.GONE);
                }

                int rssi = wifiList.get(position)
                                   .getSignal();
                // Reset first because a recycled row may still show the label from another
                // position.
                holder.notRecommendLabel.setVisibility(View.GONE);
                if (position == recommendedIndex) {
                    holder.notRecommendLabel.setVisibility(View.VISIBLE);
                }
                // Same four signal bars as showSelectedAp.
                if (rssi >= 0 && rssi <= 25) {
                    holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_1);
                } else if (rssi > 25 && rssi <= 50) {
                    holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_2);
                } else if (rssi > 50 && rssi <= 75) {
                    holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_3);
                } else if (rssi > 75 && rssi <= 100) {
                    holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_4);
                }
            }
            return convertView;
        }

        private final class ViewHolder {
            public TextView ssidText;

            public ImageView authIcon;

            public ImageView signalIcon;

            public LinearLayout notRecommendLabel;
        }
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void showConnectedDevice(ConnectEvent connectEvent) {
        // A failed connection closes the picker without setting a result; a null event is ignored.
        if (connectEvent != null && !connectEvent.isSuccess()) {
            finish();
        }
    }

    @Subscribe
    public void showDeviceNotifyData(NotifyDataEvent notifyDataEvent) {
        if (notifyDataEvent != null && notifyDataEvent.getData() != null &&
                notifyDataEvent.getBluetoothLeDevice() != null) {
            // Raw notify bytes are hex-encoded and queued on BleResponseManager, whose listener is
            // the WifiHandler set in initData.
            String data = HexUtil.encodeHexStr(notifyDataEvent.getData());
            BleResponseManager.getInstance()
                              .enqueueData(data);
        }
    }

    private void onWifiFound(APInfo ap) {
        ViseLog.i("获取wifi列表返回");
        addWifiAp(ap);
        ViseLog.e(ap.getSsid());
    }

    private void onWifiScanFinished() {
        ViseLog.i("获取wifi列表结束返回");
        // Ends the loading view shown by a refresh.
        hideLoading2();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed, so the picker closes only through the toolbar arrow,
        // a row pick or a failed connection; other keys return false without reaching the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
