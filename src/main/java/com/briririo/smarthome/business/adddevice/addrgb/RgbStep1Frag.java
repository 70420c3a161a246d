/*
 * First wizard screen: a static layout with no views or data of its own, used to start the host
 * activity's listening mode when it is shown.
 */
package com.briririo.smarthome.business.adddevice.addrgb;

import android.view.View;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class RgbStep1Frag extends BaseFragment {
    public static RgbStep1Frag newInstance() {
        RgbStep1Frag fragment = new RgbStep1Frag();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SetupRgbActivity) getActivity()).startMonitor();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_rgb_step1;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void bindViews(View view) {

    }

    @Override
    protected void onViewClick(View view) {

    }
}
