/*
 * Second pairing screen, shown once the gateway accepts the listen command. It sets the wake-up
 * hint text and plays the press-door frame animation while the host keeps searching for the
 * sensor.
 */
package com.briririo.smarthome.business.adddevice.adddoor;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class DoorStep2Frag extends BaseFragment {
    private TextView pressTipView;
    private TextView wakeUpTipsView;

    public static DoorStep2Frag newInstance() {
        return new DoorStep2Frag();
    }


    @Override
    protected void initViews() {

    }

    @Override
    protected void bindViews(View view) {
        pressTipView = (TextView) view.findViewById(R.id.tv_press_door);
        wakeUpTipsView = (TextView) view.findViewById(R.id.tv_step2_tips);
        //设置唤醒提示
        wakeUpTipsView.setText(getResources().getString(R.string.addDoorSensorWakeUpTips));
    }

    /**
     * pressTipView's background must be an AnimationDrawable set in the layout, or this cast
     * throws ClassCastException.
     */
    @Override
    protected void initData() {
        ((AnimationDrawable) pressTipView.getBackground()).start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_step2;
    }

    @Override
    protected void onViewClick(View view) {

    }
}
