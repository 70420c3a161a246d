/*
 * Choice screen between adding a device and visiting the store. The add button returns RESULT_OK
 * without data and closes. The store button opens WebViewActivity with AppConfig.storeUrl and the
 * store label as its title, then closes this screen without setting a result, so the caller does
 * not see RESULT_OK.
 */
package com.briririo.smarthome.business.adddevice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.WebViewActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.framework.network.AppConfig;
import com.olympia.babyruf.R;

/**
 * 选择添加手机设备还是前往商城页面购买设备
 */
public class DeviceBuyActivity extends BaseActivity {

    /*** 顶部标题栏控件 */
    private Toolbar toolbar;
    private TextView titleText;
    private Button storeButton;
    private Button addDeviceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_buy);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);

        toolbar.setTitle("");
        titleText.setText(getString(R.string.selectDeviceTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        storeButton = (Button) findView(R.id.bt_store);
        addDeviceButton = (Button) findView(R.id.bt_add_device);
    }

    @Override
    protected void initViews() {
        setClickListener(addDeviceButton);
        setClickListener(storeButton);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onViewClick(View view) {

        // Built before the switch, but only the store branch uses it.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.bt_add_device:
                // No Intent data is attached; the caller can only tell that the add option was
                // chosen.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.bt_store:
                intent.setClass(this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                // WebViewActivity reads the "url" and "title" extras from this bundle.
                bundle.putString("url", AppConfig.storeUrl);
                bundle.putString("title", getString(R.string.mainMenuStoreLabel));
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing right after startActivity means going back from the store page skips
                // this screen.
                finish();
                break;
        }
    }
}
