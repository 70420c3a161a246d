/*
 * Live-view screen that adds a clarity selector to the AbsLiveView toolbar: a label showing the
 * current clarity, and a list of option views that replaces the label while open. Clicking an
 * option asks CLiveViewPresenter to send the matching byte code to the camera. The presenter later
 * calls setClarity and adjustTitleStyle on this activity to update the label text, the highlight
 * colours, and which of label or list is visible. initData builds and attaches that presenter, and
 * the timeline and live callbacks hide or restore the selector.
 */
package com.briririo.smarthome.business.liveview.cliveview;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.liveview.AbsLiveView;
import com.olympia.babyruf.R;

import java.util.TimeZone;

/**
 * 直播页面
 */
public class CLiveViewActivity extends AbsLiveView implements CLiveViewContract {
    private LinearLayout resolutionList;
    private TextView currentResolutionView;
    private TextView autoView;
    private TextView hdtoView;
    private TextView sdView;
    private TextView tsView;

    /**
     * Last clarity code given to setClarity; 2 is the code that setClarity shows as the standard
     * label.
     */
    private int clarity = 2;// 默认标清

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clive_view);

        // presenter is dereferenced here, so it must already be assigned by the time
        // super.onCreate returns.
        presenter.defaultStreamType = 2;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        currentResolutionView = findView(R.id.tv_current_resolution);// 视频分辨率 开关
        resolutionList = findView(R.id.ll_resolution_list);//分辨率选择列表
        // 分辨率列表中的四项
        autoView = findView(R.id.tv_auto);
        hdtoView = findView(R.id.tv_hdto);
        sdView = findView(R.id.tv_sd);
        tsView = findView(R.id.tv_ts);
        resolutionList = findView(R.id.ll_resolution_list);
        // sdView stays hidden, so only auto, hdto and ts can be clicked, although sdView still
        // gets a listener and a text colour.
        sdView.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        // attachView stores this activity inside the presenter, and the presenter's switchClarity
        // and onDataReceived paths use it to call back.
        presenter = new CLiveViewPresenter(this, camera.getDevice(), liveViewContent, screenHeight, screenWidth, guestMode);
        ((CLiveViewPresenter) presenter).attachView((MvpView) this);

        super.initData();
        // Tapping the video area while the list is open closes it and restores the label; while
        // the list is closed the tap changes nothing.
        liveViewContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (resolutionList.getVisibility() == View.VISIBLE) {
                    resolutionList.setVisibility(View.GONE);
                    currentResolutionView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        setClickListener(currentResolutionView);
        setClickListener(autoView);
        setClickListener(hdtoView);
        setClickListener(sdView);
        setClickListener(tsView);
    }

    @Override
    protected void onViewClick(final View v) {
        super.onViewClick(v);
        // Codes sent per option are auto 3, hdto 0, sd 1 and ts 2; setClarity reads the same codes
        // back when choosing the label.
        switch (v.getId()) {
            case R.id.tv_auto://切换视频源
                ((CLiveViewPresenter) presenter).switchClarity(camera, (byte) 3);
                break;
            case R.id.tv_current_resolution:
                // 0 equals View.VISIBLE, so this opens the list and hides the label.
                adjustTitleStyle(0);
                break;
            case R.id.tv_hdto://切换视频源
                ((CLiveViewPresenter) presenter).switchClarity(camera, (byte) 0);
                break;
            case R.id.tv_sd://切换视频源
                ((CLiveViewPresenter) presenter).switchClarity(camera, (byte) 1);
                break;
            case R.id.tv_ts://切换视频源
                ((CLiveViewPresenter) presenter).switchClarity(camera, (byte) 2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeLineChanged(final long time, final boolean isNow, final TimeZone timeZone) {
        // Both the label and the list are hidden only when isNow holds; other timeline changes
        // leave them as they are.
        if (isNow) {
            currentResolutionView.setVisibility(View.GONE);
            resolutionList.setVisibility(View.GONE);
        }
        super.onTimeLineChanged(time, isNow, timeZone);
    }

    @Override
    public void switchToLive() {
        super.switchToLive();
        // GONE here brings the label back and closes the list.
        adjustTitleStyle(View.GONE);
    }

    /**
     * 切换视频分辨率时，Toolbar上 分辨率开关和分辨率列表只显示一个
     */
    public void adjustTitleStyle(final int status) {
        // Posted with runOnUiThread so callers on any thread can use it; status values other than
        // GONE and VISIBLE, such as INVISIBLE, change nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == View.GONE) {
                    currentResolutionView.setVisibility(View.VISIBLE);
                    resolutionList.setVisibility(View.GONE);
                } else if (status == View.VISIBLE) {
                    currentResolutionView.setVisibility(View.GONE);
                    resolutionList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 通过设备端返回的视频源，更新视图
     */
    public void setClarity(final byte clarity) {
        // The code is stored at once, while the views update later on the UI thread. Code 0 shows
        // the 1080P label and highlights hdto, 1 shows HD and highlights sd, 2 shows standard and
        // highlights ts, and any other value, such as 3, shows auto.
        this.clarity = clarity;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (clarity == 0) {
                    currentResolutionView.setText(getString(R.string.liveViewClarity1080PLabel));
                    hdtoView.setTextColor(getResources().getColor(R.color.material_blue_500));
                    sdView.setTextColor(getResources().getColor(R.color.white));
                    tsView.setTextColor(getResources().getColor(R.color.white));
                    autoView.setTextColor(getResources().getColor(R.color.white));
                } else if (clarity == 1) {
                    currentResolutionView.setText(getString(R.string.liveViewClarityHDLabel));
                    sdView.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdtoView.setTextColor(getResources().getColor(R.color.white));
                    tsView.setTextColor(getResources().getColor(R.color.white));
                    autoView.setTextColor(getResources().getColor(R.color.white));
                } else if (clarity == 2) {
                    currentResolutionView.setText(getString(R.string.liveViewClarityStandardLabel));
                    tsView.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdtoView.setTextColor(getResources().getColor(R.color.white));
                    sdView.setTextColor(getResources().getColor(R.color.white));
                    autoView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    currentResolutionView.setText(getString(R.string.liveViewClarityAutoLabel));
                    autoView.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdtoView.setTextColor(getResources().getColor(R.color.white));
                    tsView.setTextColor(getResources().getColor(R.color.white));
                    sdView.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }
}
