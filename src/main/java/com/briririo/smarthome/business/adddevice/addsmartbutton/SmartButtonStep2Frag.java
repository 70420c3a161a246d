/*
 * Step 2 page of the smart button setup, shown while the gateway searches: it sets a press
 * animation as the icon's background, shows the setup tip text and starts the animation.
 */
package com.briririo.smarthome.business.adddevice.addsmartbutton;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class SmartButtonStep2Frag extends BaseFragment {
    private TextView pressIcon, tipsText;


    public static SmartButtonStep2Frag newInstance() {
        return new SmartButtonStep2Frag();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_step2;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindViews(View parentView) {
        pressIcon = (TextView) parentView.findViewById(R.id.tv_press_door);
        // Setting the animation list here gives initData an AnimationDrawable to cast and start.
        pressIcon.setBackgroundResource(R.drawable.press_dingdong_anmi_list);
        
        tipsText = (TextView) parentView.findViewById(R.id.tv_step2_tips);
        tipsText.setText(getString(R.string.doorbellSetupTips));
    }

    @Override
    protected void initData() {
        ((AnimationDrawable) pressIcon.getBackground()).start();
    }

    @Override
    protected void onViewClick(View v) {

    }

    /**
     * Unlike step 1, resuming this page sends no gateway command.
     */
    @Override
    public void onResume() {
        super.onResume();

    }
}
