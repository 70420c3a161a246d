/*
 * Final setup step: it runs a binding animation while the server request is pending, then shows a
 * still success or failure image once SetupDoorBellActivity reports the result.
 */
package com.briririo.smarthome.business.adddevice.adddoorbell;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class DoorBellStep3Frag extends BaseFragment {

    private TextView bindStatusView;

    public static DoorBellStep3Frag newInstance() {
        return new DoorBellStep3Frag();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_step3;
    }

    @Override
    protected void bindViews(View v) {
        bindStatusView = (TextView) findView(R.id.tv_bind_device);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        // The layout background of tv_bind_device must be an AnimationDrawable, or this cast
        // throws ClassCastException.
        AnimationDrawable bindAnim = (AnimationDrawable) bindStatusView.getBackground();
        bindAnim.start();
    }

    @Override
    protected void onViewClick(View v) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replacing the background also removes the running animation. The activity calls this with
     * true from its success path and with false from its failure path.
     */
    public void showBindResult(boolean success) {
        if (success) {   //绑定成功
            bindStatusView.setBackgroundResource(R.mipmap.bind_dingdong_successful);
        } else {  //绑定失败
            bindStatusView.setBackgroundResource(R.mipmap.bind_dingdong_fail);
        }
    }
}
