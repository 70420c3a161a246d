/*
 * Third wizard screen: shows an animated icon while the bind request runs, then, when the host
 * calls showBindResult, swaps in the success or failure image and tip text.
 */
package com.briririo.smarthome.business.adddevice.addrgb;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class RgbStep3Frag extends BaseFragment {
    private TextView iconView;
    private TextView tipsView;
    /**
     * Holds the last value given to showBindResult; it starts as true before any result arrives.
     */
    private boolean bindSuccess = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public static RgbStep3Frag newInstance() {
        RgbStep3Frag fragment = new RgbStep3Frag();
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_rgb_step3;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void bindViews(View view) {
        iconView = (TextView) view.findViewById(R.id.tv_step3);
        tipsView = (TextView) view.findViewById(R.id.tv_step3_tips);
    }

    @Override
    protected void initData() {
        // Expects the layout to give tv_step3 an AnimationDrawable background, or the cast throws;
        // iconView must already be set by bindViews.
        AnimationDrawable animation = (AnimationDrawable) iconView.getBackground();
        animation.start();
    }

    /**
     * Needs the views bound; setting a new background replaces the running animation with a still
     * image.
     */
    public void showBindResult(boolean success) {
        this.bindSuccess = success;
        if (this.bindSuccess) {
            iconView.setBackgroundResource(R.mipmap.bind_light_success);
            tipsView.setText(context.getResources().getString(R.string.lightPairingSuccessfulTips));
        } else {
            iconView.setBackgroundResource(R.mipmap.bind_door_fail);
            tipsView.setText(context.getResources().getString(R.string.lightPairingFailedTips));
        }
    }

    @Override
    protected void onViewClick(View view) {
    }
}
