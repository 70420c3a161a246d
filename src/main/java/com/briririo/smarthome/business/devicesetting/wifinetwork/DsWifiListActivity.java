/*
 * Asks the device to scan for Wi-Fi networks, lists them strongest first and opens the password
 * screen for the network the user taps. scanWifi clears the lists, starts a timer and sends the
 * scan request. Each reply packet is parsed into APInfo records, which sortAndDisplay sorts and
 * hands to the main thread. There the entry with status 1 fills the top panel, and the other
 * entries go to apList and the adapter. A packet whose cont byte is 1 ends the scan, and a timer
 * tick ends it otherwise. The scanning flag ties the timer, the refresh button and the reply
 * handler together.
 */
package com.briririo.smarthome.business.devicesetting.wifinetwork;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class DsWifiListActivity extends DevSettingBaseActivity {

    private Toolbar toolbar;
    private TextView titleText;
    private ImageView refreshView, refreshIcon;

    ImageView checkedIcon, authIcon, signalIcon;
    TextView selectedSsidText;
    ListView wifiListView;
    private DeviceModel deviceModel;
    private OkDialog loadingDialog;
    private IotcCommandChannel cameraController;

    private APInfo selectedAp;
    private CountdownTimer timeoutTimer;
    /**
     * The timer in scanWifi runs for this plus 5 seconds, 20,000 ms in all.
     */
    private final long timeoutMillis = 15 * 1000;
    /**
     * True from the send in scanWifi until the final packet, an error or a timer tick ends the
     * scan. The refresh button is ignored while it is set.
     */
    private boolean scanning;
    private int deviceChannel;
    LinearLayout selectedLayout;
    /**
     * SSID of the status-1 entry, passed on to the password screen. It stays null if no such entry
     * arrives.
     */
    private String previousSsid;

    private WifiListAdapter wifiAdapter;
    private ArrayList<APInfo> apList = new ArrayList<>();
    /**
     * Set from the status-1 entry. A tap on a list row with the same SSID does nothing.
     */
    private String selectedSsid;
    private HashSet<String> ssidSet = new HashSet<>();
    /**
     * The row in getView that shows the label layout: the first item after sorting whose signal is
     * between 0 and 75, or -1 when no item matches.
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
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        checkedIcon = (ImageView) findView(R.id.iv_ds_checked);
        selectedSsidText = (TextView) findView(R.id.tv_ds_ssid_selected);
        authIcon = (ImageView) findView(R.id.iv_ds_auth);
        signalIcon = (ImageView) findView(R.id.iv_ds_signal);
        selectedLayout = (LinearLayout) findView(R.id.ll_ds_selected);
        wifiListView = (ListView) findView(R.id.lv_ds_wifi_list);
        refreshView = (ImageView) findView(R.id.tv_refresh);
        refreshIcon = (ImageView) findView(R.id.iv_toolbar_sub_icon);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.setImageResource(R.mipmap.ic_wifi_refresh);
        toolbar.setTitle("");
        titleText.setText(getString(R.string.deviceSettingNetworkConfigTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                finish();
            }
        });

        selectedLayout.setVisibility(View.GONE);
        wifiAdapter = new WifiListAdapter(this);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(itemClickListener);

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedAp = apList.get(position);
            if (!StringUtil.isEmpty(selectedSsid) && selectedAp.getSsid().equals(selectedSsid)) {
                return;
            }
            openPasswordSetting(selectedAp);
        }
    };

    @Override
    protected void initViews() {
        setDebounceClick(refreshIcon);

    }

    @Override
    protected void initData() {

        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection ioControl = DeviceManager.findDevice(deviceModel.getDeviceId());
        // Without a connection the no-Wi-Fi dialog appears, and its button closes the screen.
        // Returning here keeps scanWifi from using a null cameraController.
        if (ioControl == null) {
            showNoWifiDialog();
            return;
        }
        cameraController = ioControl.getAudioController();

        if (ioControl != null) {
            deviceChannel = ioControl.getChannelId();
        }
        scanWifi();
    }

    @Override
    protected void onViewClick(View v) {
        int vID = v.getId();
        if (vID == R.id.iv_toolbar_sub_icon) {
            // A tap during a running scan is dropped, so a second scan request cannot be sent
            // while one is outstanding.
            if (scanning) {
                return;
            }
            showLoading2();
            scanWifi();
        }
    }

    private void setRefreshing(boolean refreshing) {
        if (refreshing) {
            refreshView.setVisibility(View.VISIBLE);
            // refreshView's drawable must be an AnimationDrawable, or the cast throws. The
            // animation starts after the view is made visible and stops after it is hidden.
            AnimationDrawable animationDrawable = (AnimationDrawable) refreshView.getDrawable();
            animationDrawable.start();
        } else {
            AnimationDrawable animationDrawable = (AnimationDrawable) refreshView.getDrawable();
            refreshView.setVisibility(View.GONE);
            animationDrawable.stop();
        }

    }

    /**
     * The adapter, apList and ssidSet are cleared first, so results from an earlier scan do not
     * mix with this one.
     */
    private void scanWifi() {
        wifiAdapter.updateList(null);
        apList.clear();
        ssidSet.clear();

        byte[] bytes = new byte[8];

        // Any timer left from an earlier scan is cancelled before a new one replaces the
        // reference.
        stopTimeout();

        timeoutTimer = new CountdownTimer();
        timeoutTimer.start(timeoutMillis + 5000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long remainingTimeMillis) {
                // Once a reply or an error has ended the scan, ticks do nothing. A tick that
                // arrives while scanning is still set ends the scan from here instead.
                if (!scanning)
                    return;

                scanning = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancels the outstanding scan request, then shows what has arrived:
                        // apList sorted strongest first, or the no-Wi-Fi dialog if apList is
                        // empty.
                        if (cameraController != null) {
                            cameraController.cancelRequest(45079);
                        }
                        setRefreshing(false);
                        hideLoading2();

                        if (apList != null && apList.size() > 0) {
                            Collections.sort(apList, new SignalComparator());
                            wifiAdapter.updateList(apList);
                        } else {
                            showNoWifiDialog();
                        }

                    }
                });
            }
        });

        scanning = true;
        setRefreshing(true);

        cameraController.sendCommand(deviceChannel, 45079, 45079, bytes, new CommandCallback() {
            @Override
            public int onResponse(int channelId, String topic, int ioType, byte[] data) {

                // In the reply header, the second byte is the continuation flag and the third is
                // the number of records in this packet.
                int result = data[0];
                int cont = data[1];
                int bupdate = data[2];
                byte[] ssidBuf = new byte[32];


                List<APInfo> result2 = new ArrayList<APInfo>();

                // each access point record is 40 bytes, starting at offset 8
                for (int i = 0; i < bupdate && i * 40 + 44 <= data.length; i++) {
                    // Record i keeps its SSID in bytes 8+40i to 39+40i, followed by four
                    // single-byte fields at 40+40i to 43+40i. The loop bound stops before any
                    // record that would run past the data. For example, with bupdate 3 and 100
                    // bytes, only records 0 and 1 are read, ending at bytes 43 and 83.
                    System.arraycopy(data, i * 40 + 8, ssidBuf, 0, 32);
                    String ssid = null;
                    try {
                        ssid = IOContolRef.bytesToString(ssidBuf);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    APInfo item = new APInfo(ssid, data[i * 40 + 40], data[i * 40 + 41], data[i * 40 + 42], data[i * 40 + 43]);
                    if (!StringUtil.isEmpty(item.getSsid())) {
                        result2.add(item);
                    }
                }

                if (!result2.isEmpty()) {
                    sortAndDisplay(result2);
                }

                // Any packet whose cont is not 1 returns 0 here and leaves scanning set with the
                // timer running. Only a packet with cont 1 reaches the clean-up below, which
                // returns -1.
                if (cont != 1) {
                    return 0;
                }

                scanning = false;
                stopTimeout();
                setRefreshing(false);
                hideLoading2();
                // apList leaves out the status-1 entry, so a scan that reports only that network
                // still shows the dialog. Posted so that it runs after the entries sortAndDisplay
                // has queued for the main thread.
                wifiListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apList.isEmpty()) {
                            showNoWifiDialog();
                        } else {
                            Collections.sort(apList, new SignalComparator());
                            wifiAdapter.updateList(apList);
                        }
                    }
                });
                return -1;
            }

            @Override
            public void onError(String error) {
                // Ends the scan the same way the final packet does, but always shows the no-Wi-Fi
                // dialog, even when apList already has entries.
                stopTimeout();
                scanning = false;
                setRefreshing(false);
                hideLoading2();
                showNoWifiDialog();
            }
        });

    }

    private void showNoWifiDialog() {

        // Only one dialog shows at a time, so a second call while it is showing does nothing. The
        // dialog cannot be cancelled, so its button, which finishes the activity, is the only way
        // out.
        if (loadingDialog != null && loadingDialog.isShowing())
            return;
        loadingDialog = new OkDialog(this, this.getString(R.string.deviceSettingNoWifiTips), getString(R.string.commonOkBtnLabel));
        loadingDialog.setCancelable(false);
        loadingDialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int buttonIndex) {
                finish();
            }
        });
        loadingDialog.show();
    }

    private void stopTimeout() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();
    }

    /**
     * Orders by signal, strongest first. For signals 80 and 30, compare returns 30 - 80 = -50, so
     * 80 sorts ahead.
     */
    private class SignalComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSignal((APInfo) lhs, (APInfo) rhs);
        }


        public int compareSignal(APInfo lhs, APInfo rhs) {
            return rhs.getSignal() - lhs.getSignal();
        }
    }

    private void sortAndDisplay(List<APInfo> result) {

        // Sorts this packet's records strongest first on the calling thread, in place, then emits
        // them one at a time on the main thread. Each emission either fills the top panel (status
        // 1) or is added to apList, and the adapter is refreshed after every record. The
        // subscription is handed to addDisposable2.
        Disposable wifiDisposable =
                Flowable.just(result).flatMap(new Function<List<APInfo>, Publisher<APInfo>>() {
                    @Override
                    public Publisher<APInfo> apply(List<APInfo> apList) throws Exception {
                        Collections.sort(apList, new Comparator<APInfo>() {
                            @Override
                            public int compare(APInfo o1, APInfo o2) {
                                if (o1.getSignal() < o2.getSignal())
                                    return 1;
                                else if (o1.getSignal() == o2.getSignal())
                                    return 0;
                                return -1;
                            }
                        });
                        return Flowable.fromIterable(apList);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<APInfo>() {
                    @Override
                    public void accept(APInfo apInfo) throws Exception {
                        if (apInfo.getStatus() == 1) {
                            showSelected(apInfo);
                            selectedSsid = apInfo.getSsid();

                        } else {
                            // Listable entries go to the list; the timeout keeps running until
                            // the last packet arrives.
                            apList.add(apInfo);
                        }
                        wifiAdapter.updateList(apList);
                    }
                });
        addDisposable2(wifiDisposable);

    }

    /**
     * Fills the top panel with the status-1 network and keeps its SSID in previousSsid for the
     * password screen. The signal buckets match getView: 0–25, 26–50, 51–75 and 76–100 pick icons
     * 1 to 4, and a value outside 0–100 leaves the icon unchanged.
     */
    private void showSelected(APInfo apInfo) {
        previousSsid = apInfo.getSsid();

        selectedLayout.setVisibility(View.VISIBLE);

        selectedSsidText.setText(apInfo.getSsid());

        int strength = apInfo.getSignal(); // 信号百分比
        if (strength >= 0 && strength <= 25) {
            signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_1);
        } else if (strength > 25 && strength <= 50) {
            signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_2);
        } else if (strength > 50 && strength <= 75) {
            signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_3);
        } else if (strength > 75 && strength <= 100) {
            signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_4);
        }
    }

    private void openPasswordSetting(APInfo selectedAp) {
        // Passes the tapped record, the device model and previousSsid. Request code 1 is checked
        // in onActivityResult.
        Intent intent = new Intent(this, DsWifiPwdSetActivity.class);
        Bundle saveBundle = new Bundle();
        saveBundle.putParcelable("intent_key_result_apinfo", selectedAp);
        saveBundle.putSerializable("device_model", deviceModel);
        saveBundle.putString("intent_key_before_wifi", previousSsid);
        intent.putExtras(saveBundle);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_FIRST_USER is 1, the request code used in openPasswordSetting. Any RESULT_OK
        // closes this screen, but the result data is passed back only when it carries the
        // intent_key_result_ok extra.
        if (requestCode == RESULT_FIRST_USER && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("intent_key_result_ok")) {
                    setResult(RESULT_OK, data);
                }
            }
            finish();
        }

    }


    private class WifiListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<APInfo> items = new ArrayList<>();

        public WifiListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        /**
         * Copies the given list into items, so later changes to apList show only after the next
         * call, and null or empty clears the rows. It then picks recommendedIndex: with signals
         * 90, 60 and 40, the first item at 75 or below is index 1. With no items the loop does not
         * run, and recommendedIndex keeps its previous value.
         */
        public synchronized void updateList(ArrayList<APInfo> apList) {
            items.clear();
            if (apList != null && !apList.isEmpty()) {
                items.addAll(apList);
            }

            for (APInfo info :
                    items) {
                if ((info.getSignal() >= 0 && info.getSignal() <= 75)) {
                    recommendedIndex = items.indexOf(info);
                    break;
                }
                recommendedIndex = -1;
            }

            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean isEnabled(int position) {
            // With no items every position reports disabled, and otherwise BaseAdapter's default
            // applies.
            if (items.size() == 0) {
                return false;
            } else {
                return super.isEnabled(position);
            }

        }

        @Override

        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // Each row view is inflated once and then reused. The ViewHolder stored in the tag
            // saves the findViewById lookups for recycled rows.
            if (view == null) {
                view = inflater.inflate(R.layout.item_wifi_list, null, false);
                viewHolder = new ViewHolder();

                viewHolder.ssidText = (TextView) view.findViewById(R.id.tvSSID);
                viewHolder.authIcon = (ImageView) view.findViewById(R.id.iv_imgauth);
                viewHolder.signalIcon = (ImageView) view.findViewById(R.id.tv_imgsignal);
                viewHolder.recommendLabel = (LinearLayout) view.findViewById(R.id.ll_not_recommend_wifi_label);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            if (viewHolder != null) {
                viewHolder.ssidText.setText(items.get(i).getSsid());

                // The lock icon is hidden only for authType 1 and shown for every other value.
                if (items.get(i).getAuthType() != 1) {
                    viewHolder.authIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.authIcon.setVisibility(View.GONE);
                }

                int strength = items.get(i).getSignal();
                // The label is hidden first because rows are recycled, and only the row at
                // recommendedIndex shows it.
                viewHolder.recommendLabel.setVisibility(View.GONE);
                if (i == recommendedIndex) {
                    viewHolder.recommendLabel.setVisibility(View.VISIBLE);
                }

                // For a signal outside 0–100 no icon is set, so a recycled row keeps the icon it
                // showed before.
                if (strength >= 0 && strength <= 25) {
                    viewHolder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_1);
                } else if (strength > 25 && strength <= 50) {
                    viewHolder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_2);
                } else if (strength > 50 && strength <= 75) {
                    viewHolder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_3);
                } else if (strength > 75 && strength <= 100) {
                    viewHolder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_4);
                }
            }
            return view;
        }

        private final class ViewHolder {

            public TextView ssidText;
            public ImageView authIcon;
            public ImageView signalIcon;
            public LinearLayout recommendLabel;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the scan timer and clears the command channel's pending requests after the base
        // teardown.
        stopTimeout();
        if (cameraController != null) {
            cameraController.clearAllRequests();
        }
    }
}
