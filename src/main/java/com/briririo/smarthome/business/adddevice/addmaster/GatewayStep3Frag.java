/*
 * Shows the binding-in-progress animation for the last add-device step, then switches to a success
 * or failure image when the host calls showBindSuccess or showBindFailed. The tips button appears
 * on either outcome; it disconnects Bluetooth and replaces the flow with the live view list. The
 * help button appears only on failure and opens a language-specific help page in WebViewActivity.
 */
package com.briririo.smarthome.business.adddevice.addmaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.WebViewActivity;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.ble.BleServiceLauncher;
import com.briririo.smarthome.framework.network.ServerPathConstants;
import com.olympia.babyruf.R;

public class GatewayStep3Frag extends BaseFragment {

    private TextView          bindStatusText;
    private Button            bindTipsButton;
    private Button            helpButton;

    private AnimationDrawable statusAnimation;
    /**
     * Set to 999 after a failed bind and to Activity.RESULT_OK after a successful one; it stays
     * zero until either is called.
     */
    private int               bindResultCode;

    @Override
    public void onAttach(Activity activity) {
        // Set ahead of super.onAttach so the flag is already on while the base class attaches.
        setEventBusEnabled(true);
        super.onAttach(activity);
    }

    public static GatewayStep3Frag newInstance() {
        return new GatewayStep3Frag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gateway_step3;
    }

    @Override
    protected void bindViews(View view) {
        bindStatusText = (TextView) findView(R.id.tv_adddevice_bindstatus);
        bindTipsButton = (Button) findView(R.id.tv_adddevice_bindtips);
        helpButton = (Button) findView(R.id.bt_add_device_help);
    }

    @Override
    protected void initViews() {
        setClickListener(bindTipsButton);
        setClickListener(helpButton);
    }

    @Override
    protected void initData() {
        // showBindFailed and showBindSuccess stop this animation, so they must run after initData
        // has stored it.
        statusAnimation = (AnimationDrawable) bindStatusText.getBackground();
        statusAnimation.start();
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.tv_adddevice_bindtips:
                // Disconnects the Bluetooth device before leaving, then finishes the host activity
                // so the add-device screens are closed.
                BleServiceLauncher.sendDisconnect(getActivity());
                Intent intent = new Intent(getContext(), LiveViewListActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
                break;
            case R.id.bt_add_device_help:
                openHelpPage();
                break;
        }
    }

    private void openHelpPage() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        String language = MyApplication.getLanguage();
        String url;
        // Only the exact string "zh_CN" selects the Chinese page; any other language, including
        // null, gets the English one.
        if("zh_CN".equals(language)){
            url = "https://" + MyApplication.getInstance().getHost() + "/" + ServerPathConstants.SERVER_PATH + "/help/add_device_help_zh.html";
        }else{
            url = "https://" + MyApplication.getInstance().getHost() + "/" + ServerPathConstants.SERVER_PATH + "/help/add_device_help_en.html";
        }
        bundle.putString("url", url);
        bundle.putString("title", getContext().getString(R.string.qrcodeScanHelpTips));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void showBindFailed() {
        // Stops the progress animation before replacing the background with a fixed image.
        statusAnimation.stop();
        bindStatusText.setBackgroundResource(R.mipmap.bind_device_fail);
        bindTipsButton.setVisibility(View.VISIBLE);
        // Only the failure path shows the help button.
        helpButton.setVisibility(View.VISIBLE);
        bindResultCode = 999;
    }

    public void showBindSuccess() {
        statusAnimation.stop();
        bindStatusText.setBackgroundResource(R.mipmap.bind_device_success);
        bindTipsButton.setVisibility(View.VISIBLE);
        bindResultCode = Activity.RESULT_OK;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
