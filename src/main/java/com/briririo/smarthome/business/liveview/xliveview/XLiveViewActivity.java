/*
 * Drives a camera live-view screen on top of AbsLiveView. It wires the left and right pan buttons,
 * a turn-screen toggle and a four-way clarity picker to XLiveViewPresenter, which sends the device
 * commands and calls back into this activity with the results. The shared turning flag decides
 * whether a pan or toggle tap sends a move or the stop command, and refreshControlButtons reads it
 * to pick the toggle icon. A long press starts a continuous move, and the matching touch-up ends
 * it with direction 0. From onCreate to onDestroy the activity also listens on the event bus for
 * device renames and for push alerts about the device on screen.
 */
package com.briririo.smarthome.business.liveview.xliveview;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.liveview.AbsLiveView;
import com.briririo.smarthome.business.push.PushEvent;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.event.DevNameEvent;
import com.olympia.babyruf.R;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;

import java.util.TimeZone;

/**
 * 实时预览界面
 */
public class XLiveViewActivity extends AbsLiveView
        implements View.OnLongClickListener, View.OnTouchListener, XLiveViewView {
    private TextView turnLeftIcon, turnRightIcon;
    private ImageButton turnScreenButton;
    private LinearLayout turnScreenLayout, resolutionList;
    private TextView turnScreenLabel;
    private TextView currentResolutionText, autoText, hdText, sdText, tsText;

    /**
     * Pending 3-second task from applyOrientation. It is kept so that a newer call, or onDestroy,
     * can cancel it before it runs.
     */
    private AutoHideTask hideTask;
    /**
     * When turning is on, every turn control stops turning instead of sending a new move.
     * longPressing is set by onLongClick and cleared on the matching ACTION_UP or ACTION_CANCEL.
     */
    private boolean turning = false, longPressing = false;

    /**
     * Last level passed to setClarity. It uses the same byte codes that sendClaritySwitch sends: 0
     * is 1080P, 1 is HD, 2 is standard and 3 is auto.
     */
    private int clarity = 2;     // 默认清晰度：标准

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xliview);
        // Registered here and unregistered in onDestroy. Both changeDevName and eventResponse
        // receive every IEvent and filter it by type.
        BusManager.getBus().register(this);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        turnLeftIcon = findView(R.id.tv_turnLeft_icon);
        turnRightIcon = findView(R.id.tv_turnRight_icon);
        turnScreenButton = findView(R.id.turn_screen);
        turnScreenLayout = findView(R.id.ll_liveview_turn_screen);
        turnScreenLabel = findView(R.id.tv_liveview_turn_screen);
        currentResolutionText = findView(R.id.tv_current_resolution);
        resolutionList = findView(R.id.ll_resolution_list);
        autoText = findView(R.id.tv_auto);
        hdText = findView(R.id.tv_hdto);
        sdText = findView(R.id.tv_sd);
        tsText = findView(R.id.tv_ts);
        resolutionList = findView(R.id.ll_resolution_list);
    }

    @Override
    protected void initData() {
        // The presenter is built and attached before super.initData runs. attachView is what lets
        // presenter callbacks such as setClarity and initOrientationListener reach this activity.
        presenter = new XLiveViewPresenter(this, camera.getDevice(), liveViewContent,
                screenHeight, screenWidth, guestMode);
        ((XLiveViewPresenter) presenter).attachView((MvpView) this);
        super.initData();
        liveViewContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video closes an open clarity list and shows the current-clarity
                // label again.
                if (resolutionList.getVisibility() == View.VISIBLE) {
                    resolutionList.setVisibility(View.GONE);
                    currentResolutionText.setVisibility(View.VISIBLE);
                }
            }
        });

        // The touch listeners swap the pressed artwork and end a long-press move. The long-click
        // listeners start that move.
        turnLeftIcon.setOnTouchListener(this);
        turnRightIcon.setOnTouchListener(this);

        turnLeftIcon.setOnLongClickListener(this);
        turnRightIcon.setOnLongClickListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setClickListener(turnLeftIcon);
        setClickListener(turnRightIcon);
        setClickListener(turnScreenLayout);
        setClickListener(currentResolutionText);
        setClickListener(autoText);
        setClickListener(hdText);
        setClickListener(sdText);
        setClickListener(tsText);
    }

    @Override
    protected void onViewClick(View v) {
        super.onViewClick(v);
        switch (v.getId()) {
            // A pan tap sends a one-shot move with command byte 8: direction 1 for left and 2 for
            // right. While turning is on, the tap only sends the stop command instead.
            case R.id.tv_turnLeft_icon:
                if (turning)
                    stopTurnScreen(false);
                else
                    ((XLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 1, (byte) 8, false);
                break;
            case R.id.tv_turnRight_icon:
                if (turning)
                    stopTurnScreen(false);
                else
                    ((XLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 2, (byte) 8, false);
                break;
            // The first tap sends direction 3 with command 0 and updates the UI at once, without
            // waiting for the reply. A second tap sends direction 4 through stopTurnScreen.
            case R.id.ll_liveview_turn_screen:
                if (!turning) {
                    ((XLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 3, (byte) 0, false);
                    initOrientationListener();
                } else
                    stopTurnScreen(false);
                break;
            case R.id.tv_current_resolution:
                // Opens the clarity list. Picking an entry hides it again through
                // sendClaritySwitch.
                adjustTitleStyle(View.VISIBLE);
                break;
            // The codes sent here are 0 for 1080P, 1 for HD, 2 for standard and 3 for auto.
            // setClarity maps the same codes back to labels.
            case R.id.tv_hdto:  // 1080P
                ((XLiveViewPresenter) presenter).sendClaritySwitch(camera, (byte) 0);
                break;
            case R.id.tv_sd:    // 高清
                ((XLiveViewPresenter) presenter).sendClaritySwitch(camera, (byte) 1);
                break;
            case R.id.tv_ts:
                ((XLiveViewPresenter) presenter).sendClaritySwitch(camera, (byte) 2);
                break;
            case R.id.tv_auto:
                // 自动
                ((XLiveViewPresenter) presenter).sendClaritySwitch(camera, (byte) 3);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        longPressing = true;
        // A long press uses direction 8 for left and 9 for right. The presenter maps these to the
        // same left or right tip as taps 1 and 2. Any other view would send 0.
        int direction = 0;
        if (view.getId() == R.id.tv_turnLeft_icon)
            direction = 8;
        else if (view.getId() == R.id.tv_turnRight_icon)
            direction = 9;
        // An active turn is stopped first with direction 4, and the long-press move is still sent
        // afterwards.
        if (turning)
            stopTurnScreen(false);
        ((XLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) direction, (byte) 8, false);
        // Returning false leaves the long click unconsumed. onTouch must therefore swallow the
        // following touch-up, or the view would also run its click handler and send an extra tap
        // move.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false on ACTION_DOWN lets the view's own touch handling run, and the
        // long-click detection depends on it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() == R.id.tv_turnLeft_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_left_h);
            } else if (v.getId() == R.id.tv_turnRight_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_right_h);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (v.getId() == R.id.tv_turnLeft_icon)
                v.setBackgroundResource(R.mipmap.ic_button_left);
            else if (v.getId() == R.id.tv_turnRight_icon)
                v.setBackgroundResource(R.mipmap.ic_button_right);
            // Only a touch-up that follows a long press sends direction 0, which stops the move.
            if (longPressing) {
                ((XLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 0, (byte) 8, false);
                longPressing = false;
                return true;
            }
        }
        return false;
    }

    /**
     * 停止转屏，设置悬浮的UI界面显示正常
     */
    public void stopTurnScreen(boolean initOrientationListener) {
        // stopTurnScreen and registerScreenReceiver both clear turning and restore the buttons.
        // They differ only in whether the stop command is sent.
        turning = false;
        if (captureContainer.isClickable())
            hideSnapshot();
        refreshControlButtons();
        // A false argument sends direction 4 to the device, and every call in this activity passes
        // false.
        if (!initOrientationListener)
            ((XLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 4, (byte) 0, false);
    }

    public void registerScreenReceiver() {
        // The presenter calls this when it reads device status 3. It resets the UI without telling
        // the device to stop.
        turning = false;
        if (captureContainer.isClickable())
            hideSnapshot();
        refreshControlButtons();
    }

    /**
     * 开始转屏：横屏只更新按钮
     * <p/>
     * 竖屏显示自动转屏提示，3秒后恢复按钮
     */
    public void initOrientationListener() {
        // In landscape only the flag and the toggle icon change. No tip is shown and no hide task
        // is scheduled.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            if (!turning) {
                turning = true;
                updateControlButtons(R.id.turn_screen);
            }
        } else {
            // 竖屏
            if (turning)
                return;
            // A pending resetTask is cancelled so it cannot run after the tip below is shown.
            if (resetTask != null) {
                HandlerUtil.removeRunnable(resetTask);
                resetTask = null;
                captureContainer.setClickable(true);
                hideSnapshot();
            }

            final View recordView = LayoutInflater.from(XLiveViewActivity.this).inflate(R.layout.bsm_layout_recording, animView, false);
            TextView recordTimeView = (TextView) recordView.findViewById(R.id.tv_record_time);
            TextView recordTipsView = (TextView) recordView.findViewById(R.id.tv_record_tips);
            recordTimeView.setVisibility(View.GONE);
            recordTipsView.setText(R.string.liveViewVideoAutoRotateTips);

            // The tip bar is one sixth of the screen width tall: a 1080 px wide screen gives 180
            // px. The side margins are 10 scaled by density.
            final int height = screenWidth / 6;
            // The view work is posted to the UI thread because this method is also entered from
            // presenter command callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animView.removeAllViews();
                    animView.addView(recordView);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height);
                    params.setMargins((int) density * 10, 0, (int) density * 10, 10);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.addRule(RelativeLayout.ABOVE, navigationBar.getId());
                    animView.setLayoutParams(params);

                    animView.setVisibility(View.VISIBLE);
                    animView.startAnimation(AnimationUtils.loadAnimation(XLiveViewActivity.this, R.anim.dialog_push_up_in));
                }
            });
            applyOrientation();
        }
    }

    private void applyOrientation() {
        // turning stays true after the 3-second task runs. Only stopTurnScreen or
        // registerScreenReceiver clear it.
        turning = true;
        updateControlButtons(R.id.turn_screen);
        // Any earlier hide task is removed first, so only the latest 3-second countdown fires.
        if (hideTask != null)
            HandlerUtil.removeRunnable(hideTask);
        hideTask = new AutoHideTask();
        HandlerUtil.runOnUiThreadDelay(hideTask, 3000);
    }

    @Override
    public void onTimeLineChanged(long millis, boolean manual, TimeZone tz) {
        // A manual timeline move hides both the clarity label and the list. switchToLive brings
        // the label back.
        if (manual) {
            currentResolutionText.setVisibility(View.GONE);
            resolutionList.setVisibility(View.GONE);
        }
        super.onTimeLineChanged(millis, manual, tz);
    }

    @Override
    public void switchToLive() {
        super.switchToLive();
        adjustTitleStyle(View.GONE);
    }

    /**
     * 设置清晰度列表的可见性，当前清晰度标签与之相反
     */
    public void adjustTitleStyle(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any other visibility, such as INVISIBLE, changes nothing.
                if (visibility == View.GONE) {
                    currentResolutionText.setVisibility(View.VISIBLE);
                    resolutionList.setVisibility(View.GONE);
                } else if (visibility == View.VISIBLE) {
                    currentResolutionText.setVisibility(View.GONE);
                    resolutionList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 通知UI清晰度修改
     */
    public void setClarity(final byte level) {
        // The level is stored at once, while the label and colours update on the UI thread. Level
        // 3, and any value outside 0 to 2, falls into the auto branch.
        clarity = level;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (level == 0) {
                    currentResolutionText.setText(getString(R.string.liveViewClarity1080PLabel));
                    hdText.setTextColor(getResources().getColor(R.color.material_blue_500));
                    sdText.setTextColor(getResources().getColor(R.color.white));
                    tsText.setTextColor(getResources().getColor(R.color.white));
                    autoText.setTextColor(getResources().getColor(R.color.white));
                } else if (level == 1) {
                    currentResolutionText.setText(getString(R.string.liveViewClarityHDLabel));
                    sdText.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdText.setTextColor(getResources().getColor(R.color.white));
                    tsText.setTextColor(getResources().getColor(R.color.white));
                    autoText.setTextColor(getResources().getColor(R.color.white));
                } else if (level == 2) {
                    currentResolutionText.setText(getString(R.string.liveViewClarityStandardLabel));
                    tsText.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdText.setTextColor(getResources().getColor(R.color.white));
                    sdText.setTextColor(getResources().getColor(R.color.white));
                    autoText.setTextColor(getResources().getColor(R.color.white));
                } else {
                    currentResolutionText.setText(getString(R.string.liveViewClarityAutoLabel));
                    autoText.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdText.setTextColor(getResources().getColor(R.color.white));
                    tsText.setTextColor(getResources().getColor(R.color.white));
                    sdText.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    @Override
    protected void refreshControlButtons() {
        super.refreshControlButtons();
        // The toggle is re-enabled and its label turned blue on every call, which undoes the grey
        // state set for noSelection.
        if (!turning) {
            turnScreenButton.setImageResource(R.mipmap.icon_turn_screen);
        } else {
            turnScreenButton.setImageResource(R.mipmap.bsm_turn_screen_h);
        }
        turnScreenLayout.setClickable(true);
        turnScreenLayout.setEnabled(true);
        turnScreenLabel.setTextColor(getResources().getColor(R.color.color_63bbf8));
    }

    @Override
    protected void updateControlButtons(int exceptId) {
        // For the turn-screen id only the toggle icon is highlighted. super is skipped, so the
        // other buttons keep their state.
        if (exceptId == R.id.turn_screen) {
            turnScreenButton.setImageResource(R.mipmap.bsm_turn_screen_h);
            return;
        }
        // noSelection greys and disables the toggle in addition to whatever super does.
        if (exceptId == noSelection) {
            // 全部禁用时转屏按钮也置灰
            turnScreenButton.setImageResource(R.mipmap.icon_turn_screen_g);
            turnScreenLayout.setClickable(false);
            turnScreenLabel.setTextColor(getResources().getColor(R.color.gray_909090));
        }
        super.updateControlButtons(exceptId);
    }

    @Override
    public void disableTalk() {
        super.disableTalk();
        // The pan buttons follow the talk button's enabled state and get the disabled artwork.
        // enableTalkButton restores the selector drawables.
        turnLeftIcon.setEnabled(false);
        turnRightIcon.setEnabled(false);
        turnLeftIcon.setBackgroundResource(R.mipmap.ic_button_left_disable);
        turnRightIcon.setBackgroundResource(R.mipmap.ic_button_right_disable);
    }

    @Override
    public void enableTalkButton() {
        super.enableTalkButton();
        turnLeftIcon.setEnabled(true);
        turnRightIcon.setEnabled(true);
        turnLeftIcon.setBackgroundResource(R.drawable.selector_turn_left);
        turnRightIcon.setBackgroundResource(R.drawable.selector_turn_right);
    }

    /**
     * 修改标题
     */
    @Subscribe
    public void changeDevName(IEvent event) {
        if (event != null) {
            if (event instanceof DevNameEvent) {
                titleText.setText(((DevNameEvent) event).getNickname());
            }
        }
    }

    @Subscribe
    public void eventResponse(IEvent event) {
        if (event == null) {
            return;
        }
        if (event instanceof PushEvent) {
            // Only alerts for the device on screen have an effect. They pause the stream, set
            // suspended and show a non-cancelable dialog whose button opens the live-view list.
            String curDevId = deviceModel.getDeviceId();
            PushEvent pushEvent = (PushEvent) event;
            if (curDevId.equals(pushEvent.getDeviceId())) {
                //暂停取流
                pauseStream();
                suspended = true;
                final OkDialog dialog = new OkDialog(context, pushEvent.getMessage(), getString(R.string.commonOkBtnLabel));
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int key) {
                        Intent intent = new Intent(context, LiveViewListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The pending hide task is removed first, so it cannot touch the views after the activity
        // is destroyed.
        if (hideTask != null)
            HandlerUtil.removeRunnable(hideTask);
        super.onDestroy();
        BusManager.getBus().unregister(this);
    }

    /**
     * Runs 3 seconds after applyOrientation. It moves to the UI thread and restores the snapshot
     * area and control buttons; because turning is still set, the toggle keeps its highlighted
     * icon.
     */
    class AutoHideTask implements Runnable {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSnapshot();
                    refreshControlButtons();
                    turnScreenLayout.setClickable(true);
                    contrastContainer2.setEnabled(true);
                }
            });
        }
    }

}
