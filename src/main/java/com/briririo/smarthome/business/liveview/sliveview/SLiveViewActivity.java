/*
 * Runs the live-view screen for a camera that can turn left and right. It adds turn arrows, a
 * turn-screen toggle and a clarity picker on top of AbsLiveView. Taps, long presses and touches on
 * these views become calls to SLiveViewPresenter, which sends the device commands and calls back
 * into showClarity, adjustTitleStyle, initOrientationListener and registerScreenReceiver. The
 * isTurnScreen flag is shared by the click handlers, the long-press path and the delayed
 * ResetTurnTask, and it decides whether an arrow tap leaves turn mode or sends a step turn.
 * initData creates and binds the presenter that every handler casts and calls.
 */
package com.briririo.smarthome.business.liveview.sliveview;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.smarthome.business.liveview.AbsLiveView;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.handler.HandlerUtil;

import java.util.TimeZone;

public class SLiveViewActivity extends AbsLiveView implements SLiveViewUi, View.OnLongClickListener,
        View.OnTouchListener {

    private TextView turnLeftIcon;
    private TextView turnRightIcon;
    private LinearLayout turnScreenLayout;
    private ImageButton turnScreenButton;
    private TextView turnScreenText;
    private TextView currentResolution;
    private TextView autoButton;
    private TextView hdButton;
    private TextView sdButton;
    private TextView tsButton;
    private LinearLayout resolutionList;
    /**
     * True while turn mode is shown as active. initOrientationListener and applyOrientation set
     * it, and exitTurnScreen and registerScreenReceiver clear it. ResetTurnTask leaves it
     * unchanged.
     */
    private boolean isTurnScreen = false;
    /**
     * The pending delayed task from applyOrientation, kept so a new one can replace it and
     * onDestroy can cancel it.
     */
    private ResetTurnTask resetTurnTask;
    /**
     * Set by onLongClick and cleared on the next ACTION_UP or ACTION_CANCEL, which also sends the stop turn
     * command.
     */
    private boolean longPressing = false;
    /**
     * The last value passed to showClarity. It starts at 2, the value the tsButton choice sends.
     */
    private int clarity = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xliview);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        turnLeftIcon = (TextView) findView(R.id.tv_turnLeft_icon);
        turnRightIcon = (TextView) findView(R.id.tv_turnRight_icon);
        turnScreenButton = (ImageButton) findView(R.id.turn_screen);
        turnScreenLayout = (LinearLayout) findView(R.id.ll_liveview_turn_screen);
        turnScreenText = (TextView) findView(R.id.tv_liveview_turn_screen);
        currentResolution = (TextView) findView(R.id.tv_current_resolution);
        resolutionList = (LinearLayout) findView(R.id.ll_resolution_list);
        autoButton = (TextView) findView(R.id.tv_auto);
        hdButton = (TextView) findView(R.id.tv_hdto);
        sdButton = (TextView) findView(R.id.tv_sd);
        tsButton = (TextView) findView(R.id.tv_ts);
        resolutionList = (LinearLayout) findView(R.id.ll_resolution_list);
    }

    @Override
    protected void initData() {
        // The presenter is created and bound here, before the listeners below are attached, so
        // every handler that casts and calls it finds it set.
        presenter = new SLiveViewPresenter(SLiveViewActivity.this, camera.getDevice(), liveViewContent,
                screenHeight, screenWidth, guestMode);
        ((SLiveViewPresenter) presenter).bindView(this);
        super.initData();
        // Tapping the video collapses an open clarity list back to the single current-clarity
        // label.
        liveViewContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (resolutionList.getVisibility() == View.VISIBLE) {
                    resolutionList.setVisibility(View.GONE);
                    currentResolution.setVisibility(View.VISIBLE);
                }
            }
        });
        // Each arrow gets a touch listener, for pressed backgrounds and the stop command, and a
        // long-press listener, for continuous turning. Their plain clicks arrive through
        // onViewClick.
        turnLeftIcon.setOnTouchListener(this);
        turnRightIcon.setOnTouchListener(this);
        turnLeftIcon.setOnLongClickListener(this);
        turnRightIcon.setOnLongClickListener(this);
        // The clarity list offers only auto, HD and the tsButton choice, and initViews sets no
        // click listener for sdButton either.
        sdButton.setVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setClickListener(turnLeftIcon);
        setClickListener(turnRightIcon);
        setClickListener(turnScreenLayout);
        setClickListener(currentResolution);
        setClickListener(autoButton);
        setClickListener(hdButton);
        setClickListener(tsButton);
    }

    @Override
    protected void onViewClick(View v) {
        super.onViewClick(v);
        // An arrow tap sends a single step turn (type 1 or 2, speed 8) unless turn mode is on. In
        // turn mode the tap only leaves turn mode.
        switch (v.getId()) {
            case R.id.tv_turnLeft_icon:
                if (isTurnScreen) {
                    exitTurnScreen(false);
                } else {
                    ((SLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 1, (byte) 8, false);
                }
                break;
            case R.id.tv_turnRight_icon:
                if (isTurnScreen) {
                    exitTurnScreen(false);
                } else {
                    ((SLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 2, (byte) 8, false);
                }
                break;
            case R.id.ll_liveview_turn_screen:
                // Entering turn mode sends type 3 at speed 0 and then runs initOrientationListener
                // locally. isTour is false, so the device reply does not run it a second time.
                if (!isTurnScreen) {
                    ((SLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 3, (byte) 0, false);
                    initOrientationListener();
                } else {
                    exitTurnScreen(false);
                }
                break;
            // Opens the clarity list: adjustTitleStyle(0) hides the label and shows the list.
            case R.id.tv_current_resolution:
                adjustTitleStyle(0);
                break;
            // The sent byte becomes the shown clarity once the device answers, because
            // switchClarity passes it back to showClarity. Tapping auto (3) therefore ends in
            // showClarity's final else branch.
            case R.id.tv_auto:
                ((SLiveViewPresenter) presenter).switchClarity(camera, (byte) 3);
                break;
            case R.id.tv_hdto:
                ((SLiveViewPresenter) presenter).switchClarity(camera, (byte) 0);
                break;
            case R.id.tv_ts:
                ((SLiveViewPresenter) presenter).switchClarity(camera, (byte) 2);
                break;
        }
    }

    /**
     * Leaves turn mode: it clears the flag, hides the snapshot if captureContainer is still
     * clickable, and resets the turn-screen button. With fromScreen false it also sends turn type
     * 4 at speed 0; every call shown passes false.
     */
    public void exitTurnScreen(boolean fromScreen) {
        isTurnScreen = false;
        if (captureContainer.isClickable())
            hideSnapshot();
        refreshControlButtons();
        if (!fromScreen)
            ((SLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 4, (byte) 0, false);
    }

    /**
     * Does the same local reset as exitTurnScreen but sends no command. The presenter calls it
     * when a device status reply starts with 3.
     */
    public void registerScreenReceiver() {
        isTurnScreen = false;
        if (captureContainer.isClickable())
            hideSnapshot();
        refreshControlButtons();
    }

    /**
     * Enters turn mode and shows a tip. In landscape it only sets the flag and highlights the
     * button, with no tip and no reset timer. In portrait a call made while already in turn mode
     * does nothing. Otherwise any pending resetTask is cancelled and its snapshot hidden, then the
     * tip is shown and applyOrientation schedules the 3 s reset.
     */
    public void initOrientationListener() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!isTurnScreen) {
                isTurnScreen = true;
                updateControlButtons(R.id.turn_screen);
            }
            return;
        } else {
            if (isTurnScreen)
                return;
            if (resetTask != null) {
                HandlerUtil.removeRunnable(resetTask);
                resetTask = null;
                captureContainer.setClickable(true);
                hideSnapshot();
            }
        }
        // The tip reuses the recording banner layout, with its time field hidden and the
        // auto-rotate message set.
        final View rootView = LayoutInflater.from(this).inflate(R.layout.bsm_layout_recording, animView, false);
        TextView tvRecordTime = (TextView) rootView.findViewById(R.id.tv_record_time);
        TextView tvRecordTips = (TextView) rootView.findViewById(R.id.tv_record_tips);
        tvRecordTime.setVisibility(View.GONE);
        tvRecordTips.setText(R.string.liveViewVideoAutoRotateTips);
        // The presenter's status callback calls this method without posting to the UI thread, so
        // the view changes are posted here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animView.removeAllViews();
                animView.addView(rootView);
                // The banner spans the width and is screenWidth / 6 tall, e.g. 180 px on a
                // 1080-wide screen. density is truncated before the multiplication, so density
                // 2.75 gives 20 px side margins.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 6);
                params.setMargins((int) density * 10, 0, (int) density * 10, 10);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                // ABOVE navigationBar keeps the banner over the bottom bar.
                params.addRule(RelativeLayout.ABOVE, navigationBar.getId());
                animView.setLayoutParams(params);
                // 显示屏幕旋转中
                animView.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(SLiveViewActivity.this,
                        R.anim.dialog_push_up_in);
                animView.startAnimation(anim);
            }
        });
        applyOrientation();
    }

    /**
     * Marks turn mode and restarts a single 3000 ms timer. Any earlier ResetTurnTask is removed
     * first, so repeated calls leave only one reset pending.
     */
    private void applyOrientation() {
        isTurnScreen = true;
        updateControlButtons(R.id.turn_screen);
        if (resetTurnTask != null)
            HandlerUtil.removeRunnable(resetTurnTask);
        resetTurnTask = new ResetTurnTask();
        HandlerUtil.runOnUiThreadDelay(resetTurnTask, 3000);
    }

    @Override
    public void onTimeLineChanged(long timestamp, boolean playback, TimeZone currentZone) {
        if (playback) {
            currentResolution.setVisibility(View.GONE);
            resolutionList.setVisibility(View.GONE);
        }
        super.onTimeLineChanged(timestamp, playback, currentZone);
    }

    @Override
    public void switchToLive() {
        super.switchToLive();
        // Back in live mode, the current-clarity label is shown again in place of the list.
        adjustTitleStyle(8);
    }

    /**
     * Style 8 shows the label and hides the list, style 0 does the reverse, and any other value
     * changes nothing. The numbers match View.GONE and View.VISIBLE as applied to the list. The
     * work is posted to the UI thread so presenter callbacks may call this method.
     */
    public void adjustTitleStyle(final int style) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (style == 8) {
                    currentResolution.setVisibility(View.VISIBLE);
                    resolutionList.setVisibility(View.GONE);
                } else if (style == 0) {
                    currentResolution.setVisibility(View.GONE);
                    resolutionList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Stores the value, then updates the label and highlight on the UI thread. 0 highlights HD
     * with the 1080P label, and 2 highlights tsButton with the standard label. 1 shows the HD
     * label with nothing highlighted, and any other value, such as 3, highlights auto.
     */
    public void showClarity(final byte value) {
        clarity = value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (value == 0) {
                    currentResolution.setText(getString(R.string.liveViewClarity1080PLabel));
                    hdButton.setTextColor(getResources().getColor(R.color.material_blue_500));
                    tsButton.setTextColor(getResources().getColor(R.color.white));
                    autoButton.setTextColor(getResources().getColor(R.color.white));
                } else if (value == 1) {
                    currentResolution.setText(getString(R.string.liveViewClarityHDLabel));
                    hdButton.setTextColor(getResources().getColor(R.color.white));
                    tsButton.setTextColor(getResources().getColor(R.color.white));
                    autoButton.setTextColor(getResources().getColor(R.color.white));
                } else if (value == 2) {
                    currentResolution.setText(getString(R.string.liveViewClarityStandardLabel));
                    tsButton.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdButton.setTextColor(getResources().getColor(R.color.white));
                    autoButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    currentResolution.setText(getString(R.string.liveViewClarityAutoLabel));
                    autoButton.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdButton.setTextColor(getResources().getColor(R.color.white));
                    tsButton.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        longPressing = true;
        int zeroType = 0;
        if (v.getId() == R.id.tv_turnLeft_icon) {
            zeroType = 8;
        } else if (v.getId() == R.id.tv_turnRight_icon) {
            zeroType = 9;
        }
        if (isTurnScreen)
            exitTurnScreen(false);
        ((SLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) zeroType, (byte) 8, false);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() == R.id.tv_turnLeft_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_left_h);
            } else if (v.getId() == R.id.tv_turnRight_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_right_h);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (v.getId() == R.id.tv_turnLeft_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_left);
            } else if (v.getId() == R.id.tv_turnRight_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_right);
            }
            if (longPressing) {
                ((SLiveViewPresenter) presenter).sendTurnCommand(camera, (byte) 0, (byte) 8, false);
                longPressing = false;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void updateControlButtons(int currentId) {
        if (currentId == R.id.turn_screen) {
            turnScreenButton.setImageResource(R.mipmap.bsm_turn_screen_h);
            return;
        } else if (currentId == noSelection) {
            turnScreenButton.setImageResource(R.mipmap.icon_turn_screen_g);
            turnScreenLayout.setClickable(false);
            turnScreenText.setTextColor(getResources().getColor(R.color.gray_909090));
        }
        // 最后处理父类的联动样式
        super.updateControlButtons(currentId);
    }

    @Override
    protected void refreshControlButtons() {
        super.refreshControlButtons();
        if (!isTurnScreen) {
            turnScreenButton.setImageResource(R.mipmap.icon_turn_screen);

        } else {
            turnScreenButton.setImageResource(R.mipmap.bsm_turn_screen_h);
        }
        turnScreenLayout.setClickable(true);
        turnScreenLayout.setEnabled(true);
        turnScreenText.setTextColor(getResources().getColor(R.color.color_63bbf8));
    }

    @Override
    public void enableTalkButton() {
        super.enableTalkButton();
        if (isPlayback)
            return;
        turnLeftIcon.setEnabled(true);
        turnRightIcon.setEnabled(true);
        // 启用按钮
        turnLeftIcon.setBackgroundResource(R.drawable.selector_turn_left);
        turnRightIcon.setBackgroundResource(R.drawable.selector_turn_right);
    }

    @Override
    public void disableTalk() {
        super.disableTalk();
        turnLeftIcon.setEnabled(false);
        turnRightIcon.setEnabled(false);
        // 关闭按钮
        turnLeftIcon.setBackgroundResource(R.mipmap.ic_button_left_disable);
        turnRightIcon.setBackgroundResource(R.mipmap.ic_button_right_disable);
        if (talkActive) {
            SLiveViewPresenter xLiveViewPresenter = (SLiveViewPresenter) presenter;
            xLiveViewPresenter.setAudioEnabled(false);
            ViseLog.e("disableTalkTurnUi is invoke");
        }
    }

    /**
     * applyOrientation posts this 3 s after entering turn mode. It hides the snapshot, refreshes
     * the buttons, and re-enables the turn-screen control and contrastContainer2. It leaves
     * isTurnScreen set, so the refreshed icon stays highlighted.
     */
    class ResetTurnTask implements Runnable {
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

    @Override
    protected void onDestroy() {
        if (resetTurnTask != null)
            HandlerUtil.removeRunnable(resetTurnTask);
        super.onDestroy();
        ((SLiveViewPresenter) presenter).detachView();
    }
}
