/*
 * A help screen whose toolbar back arrow and next button both call postRetryAndFinish. That method
 * posts a RetryEvent on the shared bus and closes the screen. A SetupQRCodeDeviceActivity that is
 * still registered receives the event and redraws its QR code from the existing session, then
 * restarts polling.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.framework.event.RetryEvent;
import com.olympia.babyruf.R;
import com.vise.xsnow.event.BusManager;

public class SetupQRCodeDeviceHelpActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_qrcodedevice_help);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.qrcodeScanHelpTips));

        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                postRetryAndFinish();
            }
        });

        nextButton = findView(R.id.bt_s1_step_next);

    }

    @Override
    protected void initViews() {
        setDebounceClick(nextButton);
    }

    @Override
    protected void onViewClick(View view) {
        // Clicks are matched by view id, and the next button is the only one handled.
        if (view.getId() == R.id.bt_s1_step_next) {
            postRetryAndFinish();
        }
    }


    @Override
    protected void initData() {

    }

    /**
     * The event is posted before finish, so subscribers get it even as this screen closes. Each
     * call posts a new RetryEvent instance.
     */
    public void postRetryAndFinish() {
        RetryEvent re = new RetryEvent();
        BusManager.getBus().post(re);
        finish();
    }
}
