/*
 * Shows the three-step firmware upgrade screen (download, install, done) and serves as the view
 * for FirmwareUpdater. initToolbar finds the widgets and shows the download step. initData then
 * creates the presenter and starts download polling. The presenter's callbacks post their work to
 * the UI thread. A progress of exactly 1.0 switches to the install step and starts the presenter's
 * install countdown. From then on, leaving the screen only shows a warning, and onDestroy detaches
 * the presenter.
 */
package com.briririo.smarthome.business.devicesetting.updatesoftware;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.UpdateAppProgress;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DeviceSettingContract;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.olympia.babyruf.R;

public class FirwareUpgradeActivity extends BaseActivity implements DeviceSettingContract.ParamSettingView {
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private View line1, line2;
    /**
     * Set when the install step begins. From then on, both the toolbar back arrow and the back key
     * show a warning instead of leaving.
     */
    private boolean upgrading;
    private TextView navFirstTop, navSecondTop, navThreeTop, navFirstBottom, navSecondBottom, navThreeBottom, navTips;
    TextView tipText;
    UpdateAppProgress progressView;
    ImageView animImage;
    private boolean isForUpgrade;
    private AnimationDrawable animation;

    @Override
    protected void initViews() {

    }


    private FirmwareUpdater presenter;
    private DeviceModel device;
    /**
     * These are constant ints so showStep can use them as case labels.
     */
    private final int stepDownload = 1;
    private final int stepInstall = 2;
    private final int stepDone = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firware_download);
    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        toolbarTitle = findView(R.id.tv_toolbar_title);
        line1 = findView(R.id.view_adddevice_line1);
        line2 = findView(R.id.view_adddevice_line2);
        navFirstTop = findView(R.id.tv_nav_first_top);
        navSecondTop = findView(R.id.tv_nav_second_top);
        navThreeTop = findView(R.id.tv_nav_three_top);
        navFirstBottom = findView(R.id.tv_nav_first_bottom);
        navSecondBottom = findView(R.id.tv_nav_second_bottom);
        navThreeBottom = findView(R.id.tv_nav_three_bottom);
        navTips = findView(R.id.tv_nav_tips);
        navFirstBottom.setText(getString(R.string.deviceSettingSoftWareUpdatingDownload));
        navSecondBottom.setText(getString(R.string.deviceSettingSoftWareUpdatingInstall));
        navThreeBottom.setText(getString(R.string.deviceSettingSoftWareUpdatingDone));
        navTips.setText(getString(R.string.deviceSettingSoftWareUpdatingDownloadTips));
        navTips.setVisibility(View.GONE);
        tipText = findView(R.id.tv_downupdate_tip);
        progressView = findView(R.id.cp_firware_downupdate);
        animImage = findView(R.id.iv_downupdate_amin);

        toolbar.setTitle("");
        toolbarTitle.setText(getString(R.string.deviceSettingSoftWareTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.isForUpgrade = getIntent().getBooleanExtra("is_forupgrade", false);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                // While upgrading, the back arrow only shows a warning; otherwise it closes the
                // screen.
                if (FirwareUpgradeActivity.this.upgrading) {
                    new OkDialog(FirwareUpgradeActivity.this, getString(R.string.deviceSettingSoftWareUpdatingUpdateTips), getString(R.string.commonOkBtnLabel)).show();
                } else {
                    FirwareUpgradeActivity.this.finish();
                }
            }
        });
        // The screen always opens on the download step.
        showStep(stepDownload);
    }

    @Override
    protected void initData() {
        // Requires the device_model extra. The live connection is looked up by that model's device
        // id.
        this.device = (DeviceModel) getIntent().getSerializableExtra("device_model");

        DeviceConnection deviceConn = DeviceManager.findDevice(device.getDeviceId());
        presenter = new FirmwareUpdater(this, deviceConn);
        presenter.setView(this);
        // The presenter starts in the download phase; the later phases are started from
        // showProgress and by the presenter itself.
        presenter.pollDownloadProgress(0);
        // animImage is found in initToolbar, so that must run first, and its background must be an
        // AnimationDrawable or this cast fails.
        animation = (AnimationDrawable) animImage.getBackground();
        animation.start();
    }

    /**
     * Each step colours its own circle and the earlier ones blue and the later ones gray. A
     * connecting line turns blue once the step after it is reached.
     */
    private void showStep(int step) {
        switch (step) {
            case stepDownload:
                navFirstTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                navThreeTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                line1.setBackgroundColor(getResources().getColor(R.color.textColor));
                line2.setBackgroundColor(getResources().getColor(R.color.textColor));
                navFirstBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navSecondBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));
                navThreeBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));
                break;
            case stepInstall:
                navFirstTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navThreeTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_gray));
                line1.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                line2.setBackgroundColor(getResources().getColor(R.color.textColor));
                navFirstBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navSecondBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navThreeBottom.setTextColor(getResources().getColor(R.color.textBlackBlue));

                break;
            case stepDone:
                navFirstTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navSecondTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                navThreeTop.setBackground(getResources().getDrawable(R.drawable.shape_round_bg_blue));
                line1.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                line2.setBackgroundColor(getResources().getColor(R.color.material_blue_500));
                navFirstBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navSecondBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                navThreeBottom.setTextColor(getResources().getColor(R.color.material_blue_500));
                break;
        }
    }

    @Override
    public void showCode(final int code) {
        runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // Code 0 marks a download failure and code 1 any other failure. Other codes change
                // nothing.
                if (code == 0) {
                    animImage.setBackground(getResources().getDrawable(R.mipmap.update_firmware_fail));
                    tipText.setText(getString(R.string.deviceSettingSoftWareUpdatingDownloadFailedContent));
                } else if (code == 1) {
                    animImage.setBackground(getResources().getDrawable(R.mipmap.update_firmware_fail));
                    tipText.setText(getString(R.string.deviceSettingSoftWareUpdatingFialedContent));
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void showProgress(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
                // Exactly 1.0 only comes from a percent of 100. It swaps to the install animation,
                // moves to the install step and starts the countdown.
                if (progress == 1.0f) {
                    animation.stop();
                    animImage.setBackground(getResources().getDrawable(R.drawable.bsm_firware_update_amin));
                    ((AnimationDrawable) animImage.getBackground()).start();
                    showStep(stepInstall); // 准备安装...
                    tipText.setText(getString(R.string.deviceSettingSoftWareUpdatingUpdateTips));
                    // The bar is reset so it can show the install wait from zero.
                    progressView.setProgress(0.0f);
                    presenter.startUpdateCountdown(); // 启动安装等待计时
                    upgrading = true;
                }
            }
        });
    }

    @Override
    public void showRate(final float rate) {
        //更新倒计时百分比
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same bar shows the install wait as a 0 to 1 fraction computed by the
                // presenter.
                progressView.setProgress(rate);
            }
        });
    }

    @Override
    public void showIdle() {
        // Marks every step done for both success and failure. The outcome itself comes through
        // showCode and the dialogs.
        showStep(stepDone); // 完成
    }

    @Override
    public void showMessage(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OkDialog okDialog = new OkDialog(FirwareUpgradeActivity.this, message,
                        FirwareUpgradeActivity.this.getString(R.string.commonOkBtnLabel));
                okDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int button) {
                        // Confirming the result goes to the live view list rather than back to the
                        // settings page.
                        Intent intent = new Intent(FirwareUpgradeActivity.this, LiveViewListActivity.class);
                        startActivity(intent);
                        FirwareUpgradeActivity.this.finish();
                    }
                });
                okDialog.show();
            }
        });
    }

    @Override
    public void showTitle(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OkDialog okDialog = new OkDialog(FirwareUpgradeActivity.this, message,
                        FirwareUpgradeActivity.this.getString(R.string.commonOkBtnLabel));
                okDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int button) {
                        // Unlike showMessage, this only closes the screen.
                        FirwareUpgradeActivity.this.finish();
                    }
                });
                okDialog.show();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumed only while upgrading; other keys, and back before the install step, keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.upgrading) {
            new OkDialog(this, getString(R.string.deviceSettingSoftWareUpdatingUpdateTips), getString(R.string.commonOkBtnLabel)).show();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops the presenter's timers, device commands and HTTP request before this
        // activity is gone.
        presenter.detachView();
    }
}
