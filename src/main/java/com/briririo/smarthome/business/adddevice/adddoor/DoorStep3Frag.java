/*
 * Third pairing screen. It plays a status animation while the bind request is running, and the
 * host calls setBindResult with the server's outcome to swap that animation for a success or
 * failure image.
 */
package com.briririo.smarthome.business.adddevice.adddoor;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class DoorStep3Frag extends BaseFragment {
    private TextView statusView;
    private boolean bindSuccess = true;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public static DoorStep3Frag newInstance() {
        return new DoorStep3Frag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindViews(View view) {
        statusView = (TextView) findView(R.id.tv_accessory_add_status);
    }

    @Override
    protected void initViews() {

    }

    /**
     * The status view's layout background must be an AnimationDrawable for this cast to work.
     */
    @Override
    protected void initData() {
        ((AnimationDrawable) statusView.getBackground()).start();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_accessory_step3;
    }

    @Override
    protected void onViewClick(View view) {

    }

    //成功或失败
    public void setBindResult(boolean isOK) {
        // Must run after bindViews has set statusView. Setting a new background resource replaces
        // the animation drawable, so the image shown changes from the animation to the result
        // picture.
        bindSuccess = isOK;
        if (bindSuccess) {
            statusView.setBackgroundResource(R.mipmap.bind_door_successful);
        } else {
            statusView.setBackgroundResource(R.mipmap.bind_door_fail);
        }
    }
}
