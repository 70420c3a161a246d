/*
 * First screen of the door sensor pairing flow. It plays the search tip's frame animation, and
 * each time it resumes it asks its host SetupDoorActivity to send the listen command; a success
 * reply from that command moves the host on to step two.
 */
package com.briririo.smarthome.business.adddevice.adddoor;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class DoorStep1Frag extends BaseFragment {
    private TextView searchTipView;

    public static DoorStep1Frag newInstance() {
        return new DoorStep1Frag();
    }


    @Override
    protected void initViews() {

    }

    @Override
    protected void bindViews(View view) {
        searchTipView = (TextView) view.findViewById(R.id.tv_search_device);
    }

    /**
     * Casts the tip's background, so the layout must give tv_search_device an AnimationDrawable
     * background. searchTipView is set in bindViews.
     */
    @Override
    protected void initData() {
        ((AnimationDrawable) searchTipView.getBackground()).start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_step1;
    }

    @Override
    protected void onViewClick(View view) {

    }

    //进入监听模式
    @Override
    public void onResume() {
        // The cast ties this fragment to SetupDoorActivity as its host; any other activity throws
        // ClassCastException here.
        super.onResume();
        ((SetupDoorActivity) getActivity()).startListening();
    }
}
