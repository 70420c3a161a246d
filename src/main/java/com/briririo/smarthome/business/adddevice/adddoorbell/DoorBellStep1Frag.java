package com.briririo.smarthome.business.adddevice.adddoorbell;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

/**
 * First setup step. It shows the searching animation and, through onResume(), asks the host activity to
 * enter listen mode.
 */
public class DoorBellStep1Frag extends BaseFragment {

    private TextView searchDeviceText;

    public static DoorBellStep1Frag newInstance() {
        return new DoorBellStep1Frag();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_step1;
    }

    @Override
    protected void bindViews(View v) {
        searchDeviceText = (TextView) v.findViewById(R.id.tv_search_device);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        // The layout must give tv_search_device an AnimationDrawable background, or this cast
        // throws ClassCastException.
        AnimationDrawable searchDeviceAnim = (AnimationDrawable) searchDeviceText.getBackground();
        searchDeviceAnim.start();
    }

    @Override
    protected void onViewClick(View v) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The value of getActivity() must be a SetupDoorBellActivity, or this cast throws
        // ClassCastException.
        SetupDoorBellActivity act = (SetupDoorBellActivity) getActivity();
        act.startListening();
    }
}
