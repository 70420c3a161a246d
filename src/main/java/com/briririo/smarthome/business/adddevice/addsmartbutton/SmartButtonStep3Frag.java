/*
 * Fragment that plays the animated binding tutorial and then shows the binding result in the same
 * view. initData starts the AnimationDrawable that the layout sets as the tip view's background,
 * and showBindResult later replaces that background with a success or failure image.
 */
package com.briririo.smarthome.business.adddevice.addsmartbutton;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

/**
 *  绑定网关锁——动画演示界面，并且呈现绑定结果
 */

public class SmartButtonStep3Frag extends BaseFragment {

    private TextView bindTipView;
    public static SmartButtonStep3Frag newInstance() {
        return new SmartButtonStep3Frag();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindViews(View view) {
        // 绑定界面布局
        bindTipView = (TextView) findView(R.id.tv_bind_device);
    }

    @Override
    protected void initData() {
        // 动画教程
        AnimationDrawable animationDrawable = (AnimationDrawable) bindTipView.getBackground();
        animationDrawable.start();
    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_step3;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 显示绑定结果{true:成功;false:失败}
     * @param success
     */
    public void showBindResult(boolean success) {
        // Setting a new background resource replaces the running animation, so the result image
        // stays on screen in place of the tutorial.
        if (success) {
            bindTipView.setBackgroundResource(R.mipmap.bind_dingdong_successful);
        }else {
            bindTipView.setBackgroundResource(R.mipmap.bind_dingdong_fail);
        }
    }
}
