/*
 * Shows the first, waiting step of the add-device flow as an animated background on one text view;
 * bindViews picks the background and initData starts it, so the animation runs only after both
 * have run.
 */
package com.briririo.smarthome.business.adddevice.addmaster;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.business.adddevice.adddoor.SetupDoorActivity;
import com.olympia.babyruf.R;

public class GatewayStep1Frag extends BaseFragment {

    TextView     tvAgain;

    public static GatewayStep1Frag newInstance(){
        return new GatewayStep1Frag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gateway_step1;
    }

    @Override
    protected void bindViews(View view) {
            tvAgain = (TextView) findView(R.id.tv_again);
       // Inside SetupDoorActivity the layout background is replaced by the accessory-ready
       // animation; in any other host the background from fragment_gateway_step1 is kept.
       if(getActivity() instanceof SetupDoorActivity){
           tvAgain.setBackgroundResource(R.drawable.add_accessory_ready_anim);
       }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // The cast requires the current background to be an AnimationDrawable, either the one set
        // above or the layout's own.
        AnimationDrawable animationDrawable = (AnimationDrawable) tvAgain.getBackground();
        animationDrawable.start();
    }

    @Override
    protected void onViewClick(View v) {

    }

}
