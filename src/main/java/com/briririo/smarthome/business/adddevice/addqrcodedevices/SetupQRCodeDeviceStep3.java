/*
 * Step three of the QR-code flow: it waits for the outcome of binding the device and shows it.
 * bindAction, which must be set before the view is bound, selects the starting state. Success or
 * failure each shows a result image, a step label on the host activity and the tips button. Any
 * other value runs a model-specific waiting animation and shows the step-4 label. The host can
 * later call showBindSuccess or showBindFailed once the views exist. The tips button stops the
 * host's countdown and replaces the activity with the live-view list.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.olympia.babyruf.R;

/**
 * 添加设备-第三步-等待绑定结果
 *
 */
public class SetupQRCodeDeviceStep3 extends BaseFragment {

    private TextView bindStatusText;
    private AnimationDrawable bindAnim;
    /**
     * Model code from setDeviceModel; it selects the animation and the result images.
     */
    private String deviceModel;
    /**
     * Starting outcome from setBindAction, read only in bindViews.
     */
    private String bindAction;
    private Button bindTipsButton;

    public static SetupQRCodeDeviceStep3 newInstance() {
        return new SetupQRCodeDeviceStep3();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setups1_step3;
    }

    @Override
    protected void initData() {
        setClickListener(bindTipsButton);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindViews(View view) {
        bindStatusText = (TextView) findView(R.id.tv_adddevice_bindstatus);
        bindTipsButton = (Button) findView(R.id.tv_adddevice_bindtips);
        // Compared against the literals "action.success" and "action.failed"; null or any other
        // value counts as still waiting.
        if ("action.success".equals(bindAction)) {//绑定成功
            showBindSuccess();
        } else if ("action.failed".equals(bindAction)) {//绑定失败
            showBindFailed();
        } else {
            ((SetupQRCodeDeviceActivity) getActivity()).showStep4Label();
            // Only the models listed get a background here; for any other model, the cast below
            // relies on the layout's own background being an AnimationDrawable.
            if ("010330".equals(deviceModel)) {
                bindStatusText.setBackgroundResource(R.drawable.bind_s1_anim);
            } else if ("010324".equals(deviceModel) || "010394".equals(deviceModel)) {
                bindStatusText.setBackgroundResource(R.drawable.bind_bc_oc_anim);
            }
            bindAnim = (AnimationDrawable) bindStatusText.getBackground();
            bindAnim.start();
        }
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_adddevice_bindtips://绑定提示
                ((SetupQRCodeDeviceActivity) getActivity()).stopCountdown();
                Intent intent = new Intent(getContext(), LiveViewListActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
                break;
        }
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * Every model gets the same failure image. The method touches the views, so it can only run
     * after bindViews.
     */
    public void showBindFailed() {
        if ("010324".equals(deviceModel) || "010330".equals(deviceModel) || "010394".equals(deviceModel)) {
            bindStatusText.setBackgroundResource(R.mipmap.bind_door_fail);
        } else {
            bindStatusText.setBackgroundResource(R.mipmap.bind_door_fail);
        }
        ((SetupQRCodeDeviceActivity) getActivity()).showStep5Label();
        bindTipsButton.setVisibility(View.VISIBLE);
    }

    /**
     * The two capsule models get the capsule image and every other model gets the s1 image. Then
     * the step-6 label is shown and the tips button revealed.
     */
    public void showBindSuccess() {
        if ("010324".equals(deviceModel) || "010394".equals(deviceModel)) {
            bindStatusText.setBackgroundResource(R.mipmap.add_capsule_success);
        } else {
            if ("010326".equals(deviceModel)) {
                bindStatusText.setBackgroundResource(R.mipmap.add_s1_success);
            } else if ("010329".equals(deviceModel)) {
                bindStatusText.setBackgroundResource(R.mipmap.add_s1_success);
            } else if ("010330".equals(deviceModel)) {
                bindStatusText.setBackgroundResource(R.mipmap.add_s1_success);
            } else if ("010333".equals(deviceModel)) {
                bindStatusText.setBackgroundResource(R.mipmap.add_s1_success);
            } else {
                bindStatusText.setBackgroundResource(R.mipmap.add_s1_success);
            }
        }
        ((SetupQRCodeDeviceActivity) getActivity()).showStep6Label();
        bindTipsButton.setVisibility(View.VISIBLE);
    }


    /**
     * Takes effect only if called before the view is created; results that arrive later have to go
     * through showBindSuccess or showBindFailed.
     */
    public void setBindAction(String action) {
        this.bindAction = action;
    }
}
