/*
 * Shows the camera's SD card capacity as a pie chart with total, free and used figures, and lets
 * the user format the card. initData resolves the device connection, hides both content layouts
 * and sends a storage query. Its reply either switches to the no-card view or passes the reported
 * sizes to showStorage, which divides them by 1024 and labels them as GB. Formatting asks for
 * confirmation and sends the format command. Once the device accepts, the screen shows a waiting
 * message and starts a 60-second CountdownTimer whose listener closes the screen. onDestroy
 * cancels the timer and both outstanding commands.
 */
package com.briririo.smarthome.business.devicesetting.sdcard;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.PieChart;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * SD卡状态查询与格式化。
 */
public class SdcardActivity extends DevSettingBaseActivity {
    PieChart pieChart;
    TextView statusView;
    TextView totalView;
    TextView availableView;
    TextView usedView;
    Button formatButton;
    LinearLayout chartDescLayout;
    View dividerView;
    LinearLayout noSdcardLayout;
    LinearLayout haveSdcardLayout;

    private Toolbar toolbar;
    private TextView titleView;

    private DeviceModel deviceModel;
    private int channelNo;
    private IotcCommandChannel cameraSession;
    /**
     * Kept so that a repeated format or onDestroy can cancel the earlier countdown.
     */
    private CountdownTimer countdownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);

        pieChart = (PieChart) findView(R.id.pc_chart);
        statusView = (TextView) findView(R.id.tv_sdcard_status);
        totalView = (TextView) findView(R.id.tv_sdcard_total);
        availableView = (TextView) findView(R.id.tv_sdcard_available);
        usedView = (TextView) findView(R.id.tv_sdcard_used);
        formatButton = (Button) findView(R.id.btn_sdcard_format);
        chartDescLayout = (LinearLayout) findView(R.id.ll_chart_desc);
        dividerView = findView(R.id.view_diviver);
        noSdcardLayout = (LinearLayout) findView(R.id.ll_no_sdcard);
        haveSdcardLayout = (LinearLayout) findView(R.id.ll_have_sdcard);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingSdCardTitle));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        setClickListener(formatButton);
    }

    @Override
    protected void initData() {
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // Finishing here leaves cameraSession null, which onDestroy checks before cancelling
        // requests.
        DeviceConnection connection = DeviceManager.findDevice(deviceModel.getDeviceId());
        if (connection != null) {
            channelNo = connection.getChannelId();
        } else {
            finish();
            return;
        }
        cameraSession = connection.getAudioController();

        // showNoSdcard first resets the button, chart and labels to the empty state. Both layouts
        // are then hidden, so neither shows until the query answers.
        showNoSdcard();
        noSdcardLayout.setVisibility(View.GONE);
        haveSdcardLayout.setVisibility(View.GONE);
        queryStorage();
    }

    @Override
    protected void onViewClick(View v) {
        if (v.getId() == R.id.btn_sdcard_format) {
            String content = getString(R.string.deviceSettingSdCardFormatPromTips);
            String yesLabel = getString(R.string.deviceSettingSdCardFormatPromYesLabel);
            String noLabel = getString(R.string.deviceSettingSdCardFormatPromNoLabel);
            OkCancelDialog dialog = new OkCancelDialog(this, content, yesLabel, noLabel);
            dialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    formatSdcard();
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        }
    }

    private void queryStorage() {
        showLoading2();
        byte[] data = new byte[12];
        cameraSession.sendCommand(channelNo, 45076,
                45076, data, new CommandCallback() {
                    @Override
                    public int onResponse(int command, String deviceId, int sessionId, byte[] ack) {
                        // Logs the raw reply before it is parsed, alongside the parsed summary
                        // below.
                        VersionUtil.logBytes(ack, 10);
                        IOContolRef.SdInformationResp info = IOContolRef.SdInformationParser.parse(ack);
                        ViseLog.i(info.toString());
                        hideLoading2();
                        // An exit flag equal to SdInformationResp.lastState is treated as no card
                        // present; any other value shows the reported sizes.
                        if (info.getExitflag() == IOContolRef.SdInformationResp.lastState) {
                            showNoSdcard();
                        } else {
                            showStorage(info.getTotal(), info.getFree());
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String errDesc) {
                        showFailureDialog();
                    }
                });
    }

    private void formatSdcard() {
        showLoading2();
        byte[] data = new byte[8];
        cameraSession.sendCommand(channelNo, 45077,
                45077, data, new CommandCallback() {
                    @Override
                    public int onResponse(int command, String deviceId, int sessionId, byte[] ack) {
                        // Only the first ack byte is read, as a signed Java byte, so values from
                        // 0x80 upward count as negative and trigger the failure dialog.
                        int code = ack[0];
                        hideLoading2();
                        if (code < 0) {
                            showFailureDialog();
                            return -1;
                        }

                        // Acceptance here is followed by a wait under a message rather than a
                        // fresh storage query.
                        showLoadingWithMessage(false, getString(R.string.deviceSettingSdCardFormatTimerTips));
                        cancelCountdown();
                        // Any earlier countdown is cancelled first, so only one timer can close
                        // the screen.
                        countdownTimer = new CountdownTimer();
                        // The listener finishes the activity on whatever tick the timer delivers,
                        // without checking the card's state.
                        countdownTimer.start(60000L, new CountdownTimer.TickListener() {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                hideLoading2();
                                finish();
                            }
                        });
                        return -1;
                    }

                    @Override
                    public void onError(String errDesc) {
                        showFailureDialog();
                    }
                });
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    private void showNoSdcard() {
        noSdcardLayout.setVisibility(View.VISIBLE);
        haveSdcardLayout.setVisibility(View.GONE);
        formatButton.setEnabled(false);
        chartDescLayout.setVisibility(View.INVISIBLE);
        dividerView.setVisibility(View.INVISIBLE);
        pieChart.setVisibility(View.INVISIBLE);
        statusView.setText(getString(R.string.deviceSettingSdCardUnmounted));
        // Only the total label is reset here; the available and used labels keep whatever they
        // last showed.
        totalView.setText("0.0GB");
    }

    private void showStorage(int total, int free) {
        // A non-positive total shows the no-card layout but, unlike showNoSdcard, leaves the
        // button, chart and status text as they were.
        if (total <= 0) {
            noSdcardLayout.setVisibility(View.VISIBLE);
            haveSdcardLayout.setVisibility(View.GONE);
            return;
        }
        noSdcardLayout.setVisibility(View.GONE);
        haveSdcardLayout.setVisibility(View.VISIBLE);

        formatButton.setEnabled(true);
        chartDescLayout.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        pieChart.setVisibility(View.VISIBLE);
        statusView.setText(getString(R.string.deviceSettingSdCardMounted));
        double g = 1024.0;
        // Sizes are divided by 1024 before labelling as GB; for example, total 30720 gives
        // 30.00GB.
        double totalSpace = total/g;
        double freeSpace = free/g;
        if (free < 200) { // 剩余空间小于200M，取消绘制
            // Zeroing free as well as freeSpace makes the used slice cover the whole total. For
            // example, total 30720 with free 150 shows 0.00GB available and 30.00GB used.
            freeSpace = 0;
            free = 0;
        }
        String totalSpaceStr = formatGigabytes(totalSpace);
        String freeSpaceStr = formatGigabytes(freeSpace);
        // Used space is derived from the two rounded strings, not the raw sizes. For example,
        // total 30720 and free 10240 give 30.00 and 10.00, so used shows 20.00.
        String usedSpaceStr = formatGigabytes(Float.parseFloat(totalSpaceStr)-Float.parseFloat(freeSpaceStr));
        List<PieChart.PieSlice> data = new ArrayList<>();
        PieChart.PieSlice freeSlice = new PieChart.PieSlice();
        freeSlice.setValue((float) free);
        freeSlice.setColor(getResources().getColor(R.color.color_24c6c9));
        PieChart.PieSlice usedSlice = new PieChart.PieSlice();
        usedSlice.setValue((float) (total-free));
        usedSlice.setColor(getResources().getColor(R.color.textBlackBlue));
        data.add(usedSlice);
        data.add(freeSlice);
        pieChart.setmStartAngle(270.0F);
        pieChart.setData(data);
        totalView.setText(totalSpaceStr + "GB");
        availableView.setText(freeSpaceStr + "GB");
        usedView.setText(usedSpaceStr + "GB");
    }

    private String formatGigabytes(double gb) {
        // new BigDecimal(double) keeps the double's exact binary value, and setScale rounds it
        // half-up to two places. For example, 30000/1024 = 29.296875 becomes 29.30.
        return new BigDecimal(gb).setScale(2, RoundingMode.HALF_UP).toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading2();
        // cancelCountdown is safe to call here when no format was started, since it skips a null
        // timer.
        cancelCountdown();
        if (cameraSession != null) {
            // Both command codes are cancelled, whether or not either request is still pending.
            cameraSession.cancelRequest(45076);
            cameraSession.cancelRequest(45077);
        }
    }

    private void showFailureDialog() {
        // Hides the loader first, so callbacks can show this dialog directly on error.
        hideLoading2();
        String content = getString(R.string.deviceSettingPromFailedContent);
        String okBtn = getString(R.string.commonOkBtnLabel);
        OkDialog dialog = new OkDialog(this, content, okBtn);
        dialog.show();
    }
}
