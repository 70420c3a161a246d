/*
 * Second wizard screen: lists the devices found so far through an adapter over a list this
 * fragment owns, and passes row taps to the host SetupRgbActivity, which is the RgbDeviceListener.
 */
package com.briririo.smarthome.business.adddevice.addrgb;

import android.view.View;
import android.widget.ListView;

import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.model.DeviceDict;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.util.ArrayList;
import java.util.List;

public class RgbStep2Frag extends BaseFragment {
    /**
     * Created with the fragment, so devices added before the views exist are kept and appear once
     * bindViews builds the adapter over this same list.
     */
    private List<DeviceDict> devices = new ArrayList<>();
    private ListView listView;
    private RgbDeviceAdapter adapter;

    public static RgbStep2Frag newInstance() {
        RgbStep2Frag fragment = new RgbStep2Frag();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_rgb_step2;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void bindViews(View view) {
        listView = (ListView) findView(R.id.lv_lights);
        adapter = new RgbDeviceAdapter(getContext(), devices, (SetupRgbActivity) getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    protected void onViewClick(View view) {
    }

    /**
     * Skips a device whose id equals one already listed; example: two scan replies with the same
     * id leave one row.
     */
    public void addDevice(DeviceDict device) {
        ViseLog.e(device);
        for (DeviceDict dev : devices) {
            if (dev.getDeviceId().equals(device.getDeviceId())) {
                return;
            }
        }
        devices.add(device);
        // The adapter is null until bindViews has run, as when the host calls this right after
        // switching the fragment in.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
