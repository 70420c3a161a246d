/*
 * Second setup step, shown while the gateway searches for the doorbell: a looping press-button
 * animation above a tips text, with no clicks handled.
 */
package com.briririo.smarthome.business.adddevice.adddoorbell;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class DoorBellStep2Frag extends BaseFragment {

    private TextView pressButtonView, tipsText;

    public static DoorBellStep2Frag newInstance() {
        return new DoorBellStep2Frag();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_step2;
    }

    @Override
    protected void bindViews(View v) {
        pressButtonView = (TextView) v.findViewById(R.id.tv_press_door);
        // The animation list is set as the background here so that initData's cast to
        // AnimationDrawable finds it, which means initData must run after bindViews.
        pressButtonView.setBackgroundResource(R.drawable.press_dingdong_anmi_list);
        tipsText = (TextView) v.findViewById(R.id.tv_step2_tips);
        // The tips string resource is passed to setText as it is, so it is shown as plain text.
        String htmlContent = getString(R.string.doorbellSetupTips);
        tipsText.setText(htmlContent);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        AnimationDrawable pressButtonAnim = (AnimationDrawable) pressButtonView.getBackground();
        pressButtonAnim.start();
    }

    @Override
    protected void onViewClick(View v) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
