/*
 * Runs a live camera view on top of AbsLiveView and adds camera turn controls, an auto-rotate
 * toggle and a clarity picker. Taps, long presses and touches on the arrows and the turn-screen
 * control reach GLiveViewPresenter as turn commands through onViewClick, onLongClick and onTouch,
 * and clarity choices go to switchClarity. The presenter calls back setClarity, adjustTitleStyle,
 * initOrientationListener and registerScreenReceiver, and these post their view changes to the UI
 * thread. turnScreenOn, longPressing and hideTask hold the state these paths share. The presenter
 * is created in initData before super.initData runs and is detached in onDestroy after
 * super.onDestroy.
 */
package com.briririo.smarthome.business.liveview.gliveview;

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

import com.briririo.smarthome.business.liveview.AbsLiveView;
import com.olympia.babyruf.R;
import com.olympia.babyruf.R.id;
import com.vise.log.ViseLog;
import com.vise.utils.handler.HandlerUtil;

/**
 * 可旋转屏幕的实时视频直播界面
 */
public class GLiveViewActivity extends AbsLiveView implements
        View.OnLongClickListener, View.OnTouchListener, GLiveViewUi {

    private ImageButton turnScreenButton;
    private LinearLayout turnScreenLayout;
    private TextView turnLeftIcon;
    private TextView turnRightIcon;
    private TextView turnScreenLabel;

    /**
     * True while auto-rotate is on. initOrientationListener and applyOrientation set it, and
     * exitTurnScreen and registerScreenReceiver clear it. The arrow buttons read it to choose
     * between stepping the camera and leaving auto-rotate.
     */
    private boolean turnScreenOn = false;
    /**
     * Holds at most one pending delayed RestoreControlsTask. applyOrientation removes the old task
     * before posting a new one, and onDestroy removes it.
     */
    private RestoreControlsTask hideTask;
    /**
     * Set by onLongClick and cleared by onTouch on release. On that release onTouch sends stop
     * code 0 and consumes the event.
     */
    private boolean longPressing = false;
    private TextView resolutionLabel;
    private LinearLayout resolutionList;
    private TextView autoLabel;
    private TextView hdLabel;
    private TextView sdLabel;
    private TextView tsLabel;
    /**
     * Last code passed to setClarity, using the same 0 to 3 codes as switchClarity; it starts at
     * 2.
     */
    private int clarity = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xliview);
        // presenter must already be assigned by the time super.onCreate returns, or this line
        // throws NullPointerException.
        presenter.defaultStreamType = 2;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        turnLeftIcon = (TextView) findView(id.tv_turnLeft_icon);
        turnRightIcon = (TextView) findView(id.tv_turnRight_icon);
        turnScreenButton = (ImageButton) findView(id.turn_screen);
        turnScreenLayout = (LinearLayout) findView(id.ll_liveview_turn_screen);
        turnScreenLabel = (TextView) findView(id.tv_liveview_turn_screen);

        resolutionLabel = (TextView) findView(id.tv_current_resolution);
        resolutionList = (LinearLayout) findView(id.ll_resolution_list);
        autoLabel = (TextView) findView(id.tv_auto);
        hdLabel = (TextView) findView(id.tv_hdto);
        sdLabel = (TextView) findView(id.tv_sd);
        tsLabel = (TextView) findView(id.tv_ts);

        resolutionList = (LinearLayout) findView(id.ll_resolution_list);
        // Hides the sd option, so only auto, hd and ts are offered, although initViews still
        // registers a click listener for sd.
        sdLabel.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        // Created and attached before super.initData, so the presenter field already holds this
        // subclass presenter when the base setup runs. attachView also stores this activity for
        // the presenter's callbacks.
        presenter = new GLiveViewPresenter(this, camera.getDeviceModel(), liveViewContent, screenHeight, screenWidth,
                guestMode);
        ((GLiveViewPresenter) presenter).attachView((GLiveViewUi) this);
        super.initData();
        // Both listeners are needed: onTouch swaps the pressed artwork and ends a long press, and
        // onLongClick starts the continuous turn.
        turnLeftIcon.setOnTouchListener(this);
        turnRightIcon.setOnTouchListener(this);
        turnLeftIcon.setOnLongClickListener(this);
        turnRightIcon.setOnLongClickListener(this);

        liveViewContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the video collapses an open clarity list back to the single label.
                if (resolutionList.getVisibility() == View.VISIBLE) {
                    resolutionList.setVisibility(View.GONE);
                    resolutionLabel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        setClickListener(turnLeftIcon);
        setClickListener(turnRightIcon);
        setClickListener(turnScreenLayout);

        setClickListener(resolutionLabel);
        setClickListener(autoLabel);
        setClickListener(hdLabel);
        setClickListener(sdLabel);
        setClickListener(tsLabel);
    }

    @Override
    protected void onViewClick(View v) {
        super.onViewClick(v);
        switch (v.getId()) {
            // Tapping the label opens the list with style 0, and switchClarity collapses it again
            // with style 8.
            case id.tv_current_resolution:
                adjustTitleStyle(0);
                break;
            case id.tv_auto:
                ((GLiveViewPresenter) presenter).switchClarity(camera, (byte) 3);
                break;
            case id.tv_hdto:
                ((GLiveViewPresenter) presenter).switchClarity(camera, (byte) 0);
                break;
            case id.tv_sd:
                ((GLiveViewPresenter) presenter).switchClarity(camera, (byte) 1);
                break;
            case id.tv_ts:
                ((GLiveViewPresenter) presenter).switchClarity(camera, (byte) 2);
                break;
            case id.tv_turnLeft_icon:
                // While auto-rotate is on, either arrow only leaves it, which sends code 4.
                // Otherwise the arrow sends one step, code 1 for left or 2 for right, with second
                // byte 8.
                if (turnScreenOn) {
                    exitTurnScreen(false);
                } else {
                    ((GLiveViewPresenter) presenter).sendTurnCommand(camera,
                            (byte) 1, (byte) 8, false);
                }
                break;
            case id.tv_turnRight_icon:
                if (turnScreenOn) {
                    exitTurnScreen(false);
                } else {
                    ((GLiveViewPresenter) presenter).sendTurnCommand(camera,
                            (byte) 2, (byte) 8, false);
                }
                break;
            case id.ll_liveview_turn_screen:
                // Turning auto-rotate on sends code 3 and sets the local banner and state at once.
                // The reply is not used to drive the UI because fromSwitcher is false.
                if (!turnScreenOn) {
                    ((GLiveViewPresenter) presenter).sendTurnCommand(camera,
                            (byte) 3, (byte) 0, false);
                    initOrientationListener();
                } else {
                    exitTurnScreen(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 退出自动旋转
     */
    public void exitTurnScreen(boolean isDestory) {
        // With isDestory true, the device command is skipped and only the local state, snapshot
        // and buttons are reset.
        turnScreenOn = false;
        if (captureContainer.isClickable()) {
            hideSnapshot();
        }
        refreshControlButtons();
        if (!isDestory) {
            ((GLiveViewPresenter) presenter).sendTurnCommand(camera,
                    (byte) 4, (byte) 0, false);
        }
    }

    /**
     * 结束自动旋转状态（不发送指令）
     */
    public void registerScreenReceiver() {
        // Does the same local reset as exitTurnScreen(true). The presenter calls it when the
        // device status byte is 3.
        turnScreenOn = false;
        if (captureContainer.isClickable()) {
            hideSnapshot();
        }
        refreshControlButtons();
    }

    /**
     * Only 8 (show the label, hide the list) and 0 (hide the label, show the list) change
     * anything; other values do nothing. The work is posted with runOnUiThread, so callers on any
     * thread can use it.
     */
    public void adjustTitleStyle(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == 8) {
                    resolutionLabel.setVisibility(View.VISIBLE);
                    resolutionList.setVisibility(View.GONE);
                } else if (type == 0) {
                    resolutionLabel.setVisibility(View.GONE);
                    resolutionList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Stores the code at once but updates the views on the UI thread. 0 shows the 1080P label, 1
     * HD, 2 standard, and any other value, such as 3, shows auto; the matching option turns blue
     * and the rest white. For example, setClarity(2) shows the standard label and colours tsLabel.
     */
    public void setClarity(final byte type) {
        clarity = type;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == 0) {
                    resolutionLabel.setText(getString(R.string.liveViewClarity1080PLabel));
                    hdLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                    sdLabel.setTextColor(getResources().getColor(R.color.white));
                    tsLabel.setTextColor(getResources().getColor(R.color.white));
                    autoLabel.setTextColor(getResources().getColor(R.color.white));
                } else if (type == 1) {
                    resolutionLabel.setText(getString(R.string.liveViewClarityHDLabel));
                    sdLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdLabel.setTextColor(getResources().getColor(R.color.white));
                    tsLabel.setTextColor(getResources().getColor(R.color.white));
                    autoLabel.setTextColor(getResources().getColor(R.color.white));
                } else if (type == 2) {
                    resolutionLabel.setText(getString(R.string.liveViewClarityStandardLabel));
                    tsLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdLabel.setTextColor(getResources().getColor(R.color.white));
                    sdLabel.setTextColor(getResources().getColor(R.color.white));
                    autoLabel.setTextColor(getResources().getColor(R.color.white));
                } else {
                    resolutionLabel.setText(getString(R.string.liveViewClarityAutoLabel));
                    autoLabel.setTextColor(getResources().getColor(R.color.material_blue_500));
                    hdLabel.setTextColor(getResources().getColor(R.color.white));
                    tsLabel.setTextColor(getResources().getColor(R.color.white));
                    sdLabel.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * 初始化屏幕旋转状态及播放界面动画
     */
    public void initOrientationListener() {
        // In landscape only the flag and the highlighted button are set, once. In portrait the
        // tips banner is shown, and the controls are restored after 3 s.
        if (getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE) {
            if (!turnScreenOn) {
                turnScreenOn = true;
                updateControlButtons(R.id.turn_screen);
            }
        } else {
            if (turnScreenOn) {
                // If auto-rotate is already on, this return stops the banner from being inflated
                // again and the restore task from being posted again.
                return;
            }
            // Cancels a pending resetTask from the base class and does its cleanup now:
            // captureContainer becomes clickable again and the snapshot is hidden, before the
            // banner is shown.
            if (resetTask != null) {
                HandlerUtil.removeRunnable(resetTask);
                resetTask = null;
                captureContainer.setClickable(true);
                hideSnapshot();
            }
            // Reuses the recording banner layout, with the timer hidden and the auto-rotate tips
            // as its text. It is inflated with animView as parent for its layout params but not
            // attached, because the UI-thread block below adds it.
            final View recordView = LayoutInflater.from(this)
                    .inflate(R.layout.bsm_layout_recording, animView,
                            false);
            final TextView recordTime = (TextView) recordView.findViewById(id.tv_record_time);
            TextView recordTips = (TextView) recordView.findViewById(id.tv_record_tips);
            recordTime.setVisibility(View.GONE);
            recordTips.setText(R.string.liveViewVideoAutoRotateTips);
            // The banner is a sixth of the portrait height, e.g. screenWidth 1920 gives 320 px,
            // inset 10·density on each side and placed above navigationBar.
            final int height = screenWidth / 6;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears earlier content so that only one banner is shown.
                    animView.removeAllViews();
                    animView.addView(recordView);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup
                            .LayoutParams.MATCH_PARENT, height);
                    lp.setMargins((int) (density * 10), 0, (int) (density * 10), 10);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    lp.addRule(RelativeLayout.ABOVE, navigationBar.getId());
                    animView.setLayoutParams(lp);
                    animView.setVisibility(View.VISIBLE);
                    animView.startAnimation(AnimationUtils.loadAnimation(GLiveViewActivity.this,
                            R.anim.dialog_push_up_in));
                }
            });
            // Runs at once on the calling thread while the banner block is posted, so turnScreenOn
            // is already true when this method returns.
            applyOrientation();
        }
    }

    private void applyOrientation() {
        // Marks auto-rotate on, highlights the button, and replaces any pending restore task with
        // one that fires after 3000 ms.
        turnScreenOn = true;
        updateControlButtons(R.id.turn_screen);
        if (hideTask != null) {
            HandlerUtil.removeRunnable(hideTask);
        }
        hideTask = new RestoreControlsTask();
        HandlerUtil.runOnUiThreadDelay(hideTask, 3000L);
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on an arrow starts continuous turning, code 8 for left and 9 for right,
        // with second byte 8. Returning false leaves the event unconsumed; onTouch consumes the
        // release, so no single step follows.
        longPressing = true;
        byte turnArg = 0;
        if (v.getId() == R.id.tv_turnLeft_icon) {
            turnArg = 8;
        } else if (v.getId() == R.id.tv_turnRight_icon) {
            turnArg = 9;
        }
        ((GLiveViewPresenter) presenter).sendTurnCommand(camera,
                turnArg, (byte) 8, false);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only swaps the background artwork on press and release. Returning false keeps the view's
        // own click and long-press detection working.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() == R.id.tv_turnLeft_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_left_h);
            } else if (v.getId() == R.id.tv_turnRight_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_right_h);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (v.getId() == R.id.tv_turnLeft_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_left);
            } else if (v.getId() == R.id.tv_turnRight_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_right);
            }
            // After a long press, the release sends stop code 0 and returns true. This keeps the
            // view from also treating the release as a click and sending a single step.
            if (longPressing) {
                ((GLiveViewPresenter) presenter).sendTurnCommand(camera,
                        (byte) 0, (byte) 8, false);
                longPressing = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Posted 3 s after auto-rotate starts. It moves to the UI thread to hide the snapshot and
     * refresh the buttons; the turn button stays highlighted while turnScreenOn is true. It also
     * re-enables turnScreenLayout and contrastContainer2.
     */
    class RestoreControlsTask implements Runnable {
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
    protected void updateControlButtons(int index) {
        // The turn-screen index only highlights this button and returns without calling super, so
        // the other buttons keep their state.
        if (index == id.turn_screen) {
            turnScreenButton.setImageResource(R.mipmap.bsm_turn_screen_h);
            return;
        }
        // noSelection greys the turn-screen control and makes it unclickable, then lets the base
        // class update its own buttons.
        if (index == noSelection) {
            turnScreenButton.setImageResource(R.mipmap.icon_turn_screen_g);
            turnScreenLayout.setClickable(false);
            turnScreenLabel.setTextColor(getResources().getColor(R.color
                    .gray_909090));
        }
        super.updateControlButtons(index);
    }

    @Override
    protected void refreshControlButtons() {
        super.refreshControlButtons();
        // The icon follows turnScreenOn, while the control itself is always re-enabled here.
        if (!turnScreenOn) {
            turnScreenButton.setImageResource(R.mipmap.icon_turn_screen);
        } else {
            turnScreenButton.setImageResource(R.mipmap.bsm_turn_screen_h);
        }
        turnScreenLayout.setClickable(true);
        turnScreenLayout.setEnabled(true);
        turnScreenLabel.setTextColor(getResources().getColor(R.color.color_63bbf8));
    }

    @Override
    public void enableTalkButton() {
        super.enableTalkButton();
        // The arrows are enabled only in live view, not in playback. disableTalk turns them off in
        // both cases.
        if (!isPlayback) {
            turnLeftIcon.setEnabled(true);
            turnRightIcon.setEnabled(true);
            turnLeftIcon.setBackgroundResource(R.drawable.selector_turn_left);
            turnRightIcon.setBackgroundResource(R.drawable.selector_turn_right);
        }
    }

    @Override
    public void disableTalk() {
        super.disableTalk();
        turnLeftIcon.setEnabled(false);
        turnRightIcon.setEnabled(false);
        turnLeftIcon.setBackgroundResource(R.mipmap.ic_button_left_disable);
        turnRightIcon.setBackgroundResource(R.mipmap.ic_button_right_disable);
        // While talk is active, audio is also turned off through the presenter.
        if (talkActive) {
            ((GLiveViewPresenter) presenter).setAudioEnabled(false);
            ViseLog.e("disableTalkTurnUi is invoke");
        }
    }

    @Override
    protected void onDestroy() {
        // The delayed task is removed before super.onDestroy, so it cannot run against destroyed
        // views. The presenter is detached last, which clears its activity reference before late
        // command replies arrive.
        if (hideTask != null) {
            HandlerUtil.removeRunnable(hideTask);
            hideTask = null;
        }
        super.onDestroy();
        ((GLiveViewPresenter) presenter).detachView();
    }
}
