/*
 * Lets the user aim a gateway camera for a door sensor and save that view as a named position on
 * the server. The launching intent carries a serialized accessory device, and its gateway id
 * selects a camera connection. A DoorSensorPresenter built over that connection draws the stream
 * into the surface container and sends pan commands. The shared inBackground flag, set when the
 * screen is left and by the system-event receiver, decides whether onPause stops the stream and
 * onResume restarts it. Connection callbacks and a 15-second refresh timer move the view between a
 * connecting spinner, a tap-to-refresh panel and enabled controls, while three tagged HTTP calls
 * load, save and delete the position.
 */
package com.briririo.smarthome.business.accessory.doorsensor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.accessory.AccessoryContract.AccessoryDetailView;
import com.briririo.smarthome.business.liveview.CustomScrollView;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.util.List;

/**
 * Implements long-click and touch for the two pan buttons, connection-state callbacks for the
 * camera, and the detail-view callbacks that the presenter drives.
 */
public class DoorPositionActivity extends BaseActivity implements View.OnLongClickListener, View.OnTouchListener, CameraEventListener, AccessoryDetailView {
    private TextView connectingVideoText, positionTipsView, turnLeftIcon, turnLeftLabel, talkTipsView, turnRightIcon, turnRightLabel;
    private FrameLayout surfaceContainer, liveViewContent;
    private View connectingBackground;
    private CountdownTimer refreshTimer;
    private AnimationDrawable connectingAnimation;
    private ImageButton talkIcon;
    private LinearLayout clickRefreshLayout, noLiveViewContainer;
    private CustomScrollView liveViewScroll;
    private TextView liveOfflineText;
    /**
     * Set by the state-5 connection branch; a state-1 callback restarts the stream only when this
     * is true, so a state 1 with no state 5 before it is ignored.
     */
    private boolean waitingReconnect;
    /**
     * Real screen size split by length, so the values are the same in portrait and landscape; both
     * are handed to the presenter in initData.
     */
    private int longSide, shortSide;
    private CustomListItem positionNameItem;
    private DeviceConnection cameraDevice;
    private DeviceModel device;
    /**
     * True while the stream is meant to be off because the screen was left. onPause stops the
     * stream only when it is set, onResume restarts the stream and clears it, and the receiver
     * ignores screen on/off while it is set.
     */
    private boolean inBackground;
    private DoorSensorPresenter doorSensorManager;
    private SystemEventReceiver systemEventReceiver;
    private SpCache positionCache;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView toolbarSubIcon;
    private String intentAction;
    private float refreshRate;
    /**
     * Set by onLongClick and cleared on the matching finger release in onTouch, which is where the
     * hold command is ended.
     */
    private boolean longPressed;
    /**
     * Option codes compared in onOptionSelected.
     */
    private final int onFlag = 1;
    private final int offFlag = 0;
    /**
     * True when opened with the door-bind action; passed to savePosition, so a successful save
     * goes on to the live list instead of only finishing.
     */
    private boolean fromDoorBind = false;
    /**
     * 监听系统广播的类
     */
    class SystemEventReceiver extends BroadcastReceiver {
        /**
         * Extra key and the two values of the close-system-dialogs broadcast that mark a Home or
         * Recents press; any other reason is ignored.
         */
        final String SYSTEM_REASON = "reason";
        final String SYSTEM_RECENTAPPS_REASON = "recentapps";
        final String SYSTEM_HOME_REASON = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Home or Recents stops video and marks background. Screen off stops video and screen
            // on restarts it, but only while not already in background.
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null && (reason.equals(SYSTEM_HOME_REASON) || reason.equals(SYSTEM_RECENTAPPS_REASON))) {
                    // Nothing to stop when the stream was already stopped, or while the connecting
                    // spinner is still up.
                    if (inBackground || connectingBackground.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    ViseLog.e("LiveView 切换到后台 isSwitchBackground [" + inBackground + "]");
                    stopStream();
                    // Marking background here makes the following onPause stop the stream again
                    // harmlessly, and makes the next onResume restart it.
                    inBackground = true;
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ViseLog.e("ACTION_SCREEN_ON");
                // Screen events are ignored while in background, so only the onResume path
                // restarts the stream.
                if (inBackground) {
                    return;
                }
                startPreview();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ViseLog.e("ACTION_SCREEN_OFF");
                if (inBackground) {
                    return;
                }
                stopStream();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is shown, so live video is not cut by the screen
        // timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_door_position);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        systemEventReceiver = new SystemEventReceiver();
        // Registered here and unregistered in onDestroy, so it receives events for the whole
        // activity lifetime, including while stopped.
        registerReceiver(systemEventReceiver, intentFilter);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        toolbarTitle = (TextView) findView(R.id.tv_toolbar_title);
        toolbarSubIcon = (ImageView) findView(R.id.iv_toolbar_sub_icon);
        positionTipsView = (TextView) findView(R.id.tv_position_tips);
        positionNameItem = (CustomListItem) findView(R.id.ci_position_name);
        clickRefreshLayout = (LinearLayout) findView(R.id.ll_click_refresh);
        liveOfflineText = (TextView) findView(R.id.tv_live_offline);
        surfaceContainer = (FrameLayout) findView(R.id.ll_surfaceview_container);
        liveViewContent = (FrameLayout) findView(R.id.ll_liveview_content);
        turnLeftIcon = (TextView) findView(R.id.tv_turnLeft_icon);
        turnLeftLabel = (TextView) findView(R.id.tv_turnLeft_label);
        talkIcon = (ImageButton) findView(R.id.tv_talk_icon);
        talkTipsView = (TextView) findView(R.id.tv_talk_tips);
        turnRightIcon = (TextView) findView(R.id.tv_turnRight_icon);
        turnRightLabel = (TextView) findView(R.id.tv_turnRight_label);
        connectingVideoText = (TextView) findView(R.id.tv_connecting_video);
        connectingBackground = findView(R.id.ll_connecting_bg);
        // The connecting icon's background must be an AnimationDrawable, or the cast fails;
        // showError starts it when the spinner is shown.
        connectingAnimation = (AnimationDrawable) findView(R.id.iv_connecting_icon).getBackground();
        talkIcon.setBackground(getResources().getDrawable(R.drawable.selector_video_save));
        talkTipsView.setText(getString(R.string.doorSensorPositionTurnSaveLabel));
        toolbar.setTitle("");
        toolbarTitle.setText(getString(R.string.addDoorPositionTitle));
        noLiveViewContainer = (LinearLayout) findView(R.id.ll_no_live_view_container);
        liveViewScroll = (CustomScrollView) findView(R.id.sv_liveview);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        intentAction = getIntent().getAction();
        // The door-bind flow replaces the back arrow with a left-side skip label. Every other
        // entry gets a back arrow and the delete icon image.
        if (!StringUtil.isEmpty(intentAction) && "action.from.door.bind".equals(intentAction)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView toolbarTitleLeft = (TextView)findView(R.id.tv_toolbar_title_left);
            toolbarTitleLeft.setText(getString(R.string.addDoorPositionSkipLabel));
            positionTipsView.setText(getString(R.string.addDoorPositionExplainTips));
            fromDoorBind = true;
            toolbar.setNavigationIcon(null);
            toolbarTitleLeft.setOnClickListener(new ThrottledClickListener(1000) {
                @Override
                public void onThrottledClick(View v) {
                    // Stops video and marks background first, so later lifecycle callbacks do not
                    // restart the stream; then it opens the live list and the workbench, each as a
                    // new task.
                    prepareExit();
                    Intent intent = new Intent(context, LiveViewListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    openWorkbench();
                }
            });
        } else {
            getSupportActionBar().setHomeButtonEnabled(true);
            positionTipsView.setText(getString(R.string.doorSensorPositionTips));
            toolbar.setNavigationIcon(R.mipmap.ic_back);
            toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
                @Override
                public void onThrottledClick(View v) {
                    // Stops video before finishing, so the stream is not left running.
                    prepareExit();
                    finish();
                }
            });
            // Only the icon image is set here; applyPosition makes it visible once a saved
            // position is loaded.
            toolbarSubIcon.setImageResource(R.mipmap.icon_delete_white);
        }
        refreshRate = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
        Point screenScale = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(screenScale);
        // For example, a real size of 1080 x 2340 gives shortSide 1080 and longSide 2340 in either
        // orientation.
        if (screenScale.x > screenScale.y) {
            shortSide = screenScale.y;
            longSide = screenScale.x;
        } else {
            shortSide = screenScale.x;
            longSide = screenScale.y;
        }
        // The video area spans the short side and takes 14/48 of the long side: with 2340 that is
        // 2340 * 14 / 48 = 32760 / 48 = 682 px after integer division.
        liveViewContent.setLayoutParams(new LinearLayout.LayoutParams(shortSide, longSide * 14 / 48));
        // Controls start disabled, with grey labels, until the presenter reports video through
        // showProgress.
        setControlsEnabled(false);
    }

    /**
     * Sets inBackground before stopping, so screen events are ignored while the screen is being
     * left.
     */
    private void prepareExit() {
        inBackground = true;
        if (null != cameraDevice) {
            cameraDevice.getVideoController().stop();
        }
    }

    @Override
    protected void initViews() {
        // The pan buttons use a plain click listener while the others are debounced; the pan
        // buttons also get long-click and touch listeners for continuous movement.
        setDebounceClick(toolbarSubIcon);
        setDebounceClick(positionNameItem);
        setDebounceClick(talkTipsView);
        setDebounceClick(clickRefreshLayout);
        setClickListener(turnRightIcon);
        setClickListener(turnLeftIcon);
        setDebounceClick(talkIcon);
        turnRightIcon.setOnLongClickListener(this);
        turnLeftIcon.setOnLongClickListener(this);
        turnLeftIcon.setOnTouchListener(this);
        turnRightIcon.setOnTouchListener(this);
    }

    @Override
    protected void initData() {
        // Registers for connection callbacks; the listener is removed in onDestroy.
        DeviceManager.addListener(this);
        // The intent extra must hold a DeviceModel; if it is absent, device is null and the next
        // line throws.
        device = (DeviceModel) getIntent().getSerializableExtra("accessory_device");
        cameraDevice = DeviceManager.findDevice(device.getGatewayDeviceId());
        // Uses shortSide and longSide set in initToolbar, so initToolbar must have run before
        // this.
        doorSensorManager = new DoorSensorPresenter(this, cameraDevice, surfaceContainer, shortSide, longSide);
        doorSensorManager.setView(this);
        doorSensorManager.startStream();
        // Starts as an empty Position until fetchPositionList replaces it with the first server
        // entry.
        currentPosition = new Position();
        positionCache = new SpCache(this, "sp_position");
        // Shows the cached name at once, keyed by accessory device id, before the server answer
        // arrives.
        positionNameItem.setRightText(positionCache.get(device.getDeviceId(), ""));
        fetchPositionList();
        doorSensorManager.queryTurnStatus(cameraDevice, 1);
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.ci_position_name:
                // Marks background, so onPause stops the stream while the naming screen is open
                // and onResume restarts it on return.
                inBackground = true;
                ViseLog.e(currentPosition);
                Intent intent = new Intent(this, DoorPositionNameActivity.class);
                intent.putExtra("position_name", positionNameItem.getRightText());
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_toolbar_sub_icon:
                final OkCancelDialog dialog = new OkCancelDialog(this,  getString(R.string.doorSensorPositionRemoveTips),  getString(R.string.doorSensorPositionRemoveNo),  getString(R.string.doorSensorPositionRemoveYes));
                // onConfirm only closes the dialog and onCancel runs deletePosition, so the delete
                // happens on the dialog's cancel callback.
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        dialog.cancel();
                    }

                    @Override
                    public void onCancel() {
                        deletePosition();
                    }
                });
                // Not cancelable, so the dialog closes only through one of its two buttons.
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.ll_click_refresh:
                // Shows the connecting spinner and starts the 15-second timer before retrying, and
                // resets the retry count, so state-4 callbacks get five fresh restarts.
                showError();
                reconnectCount = 0;
                // With connection state 1 only the stream is restarted; otherwise the whole
                // connection is restarted from the tick of a 1000 ms countdown.
                if (cameraDevice.getConnectionState() == 1) {
                    doorSensorManager.startStream();
                } else {
                    new CountdownTimer().start(1000, new CountdownTimer.TickListener() {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            cameraDevice.restart();
                        }
                    });
                }
                break;
            case R.id.tv_talk_icon:
            case R.id.tv_talk_tips:
                // Both the save icon and its label save, using the name currently displayed, which
                // may be blank.
                savePosition(device, fromDoorBind, positionNameItem.getRightText());
                break;
            case R.id.tv_turnLeft_icon:
                // A click sends a single command with byte 1 for the left button or 2 for the
                // right, and 8 as the second byte; holding a button uses the codes in onLongClick
                // instead.
                doorSensorManager.sendPtzCommand(cameraDevice, (byte) 1, (byte) 8);
                break;
            case R.id.tv_turnRight_icon:
                doorSensorManager.sendPtzCommand(cameraDevice, (byte) 2, (byte) 8);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves the name unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 1:
                String positionName = data.getStringExtra("position_name");
                // An empty returned name keeps the previous one. The new name is only shown here
                // and reaches the server when Save is pressed.
                if (!StringUtil.isEmpty(positionName)) {
                    positionNameItem.setRightText(positionName);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls the presenter's pause on resume, paired with its resume in onPause.
        doorSensorManager.pause();
        // Only a stream stopped by leaving the screen is restarted here; the first resume after
        // creation relies on startStream in initData.
        if (inBackground) {
            startPreview();
            inBackground = false;
            ViseLog.e("=======onResume=======");
        }

        //查询状态
        if (VersionUtil.isSupported(cameraDevice.getDevice().getDeviceVersion(), AppConstants.DEVICE_STATUS_MIN_VERSION)) {
            doorSensorManager.queryDeviceStatus();
        }

    }

    /**
     * Unlike enableControls and disableControls, this also recolours the three labels; it runs
     * once at setup.
     */
    private void setControlsEnabled(boolean enabled) {
        turnLeftIcon.setEnabled(enabled);
        talkIcon.setEnabled(enabled);
        turnRightIcon.setEnabled(enabled);
        if (enabled) {
            turnLeftLabel.setTextColor(getResources().getColor(R.color.textBlackBlue));
            talkTipsView.setTextColor(getResources().getColor(R.color.textBlackBlue));
            turnRightLabel.setTextColor(getResources().getColor(R.color.textBlackBlue));
        } else {
            turnLeftLabel.setTextColor(getResources().getColor(R.color.hintTextColor));
            talkTipsView.setTextColor(getResources().getColor(R.color.hintTextColor));
            turnRightLabel.setTextColor(getResources().getColor(R.color.hintTextColor));
        }
    }


    public void dismissSaveProgress() {
        hideLoading2();
    }

    public void showSaveProgress() {
        showLoading2();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops only when the screen was left through a path that set inBackground; other pauses
        // keep the stream running.
        if (inBackground) {
            stopStream();
            ViseLog.e("=====stopAVStream is called=====");
        }
        doorSensorManager.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter, so its callbacks stop reaching this view.
        if (doorSensorManager != null) {
            doorSensorManager.detachView();
        }
        if (systemEventReceiver != null) {
            // Any exception from unregistering is swallowed, so listener removal and the request
            // cancels below still run.
            try {
                unregisterReceiver(systemEventReceiver);
            } catch (Exception e) {

            }

        }
        DeviceManager.removeListener(this);
        // Cancels in-flight requests by the tags that the three HTTP methods use, so their
        // callbacks do not touch this finished screen.
        ViseHttp.cancelTag("req_tag_save_position");
        ViseHttp.cancelTag("req_tag_get_position_list");
        ViseHttp.cancelTag("req_tag_delete_position");
    }

    @Override
    public void showProgress() {
        // Posted to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acts only while the spinner or the refresh panel is up, which is when video has
                // just arrived: it cancels the timeout and turns the controls on.
                if (connectingBackground.getVisibility() == View.VISIBLE || clickRefreshLayout.getVisibility() == View.VISIBLE) {
                    cancelRefreshTimer();
                    enableControls();
                    clickRefreshLayout.setVisibility(View.GONE);
                    connectingBackground.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectingBackground.setVisibility(View.GONE);
                clickRefreshLayout.setVisibility(View.VISIBLE);
                // With connection state 1 the text says there is no video; otherwise it asks the
                // user to refresh an offline camera.
                if (cameraDevice.getConnectionState() == 1) {
                    liveOfflineText.setText(getString(R.string.liveViewNoVideoTips));
                } else {
                    liveOfflineText.setText(getString(R.string.liveViewOfflineRefreshTips));
                }
                disableControls();
            }
        });
    }

    /**
     * 开始加载显示进度
     */
    @Override
    public void showError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returning while the spinner is already visible keeps a single running timer
                // instead of restarting it on every call.
                if (connectingBackground.getVisibility() == View.VISIBLE) {
                    return;
                }
                // The timer's tick calls hideProgress, switching to the refresh panel unless
                // showProgress cancels the timer first.
                startRefreshTimer();
                if (connectingAnimation != null && !connectingAnimation.isRunning()) {
                    connectingAnimation.start();
                }
                connectingBackground.setVisibility(View.VISIBLE);
                clickRefreshLayout.setVisibility(View.GONE);
                disableControls();
            }
        });
    }

    public void disableControls() {
        talkIcon.setBackgroundResource(R.mipmap.ic_save_disable);
        talkIcon.setEnabled(false);
        turnLeftIcon.setEnabled(false);
        turnRightIcon.setEnabled(false);
        turnLeftIcon.setBackgroundResource(R.mipmap.ic_button_left_disable);
        turnRightIcon.setBackgroundResource(R.mipmap.ic_button_right_disable);
    }

    public void enableControls() {
        talkIcon.setBackgroundResource(R.mipmap.ic_save_h);
        talkIcon.setEnabled(true);
        turnLeftIcon.setEnabled(true);
        turnRightIcon.setEnabled(true);
        turnLeftIcon.setBackgroundResource(R.drawable.selector_turn_left);
        turnRightIcon.setBackgroundResource(R.drawable.selector_turn_right);
    }

    @Override
    public void onOptionSelected(int optionCode) {
        // Option 1 stops video, calls the presenter's resume, marks background and swaps the live
        // area for the no-video placeholder. Option 0 only swaps back; the stream restarts on the
        // next onResume, because inBackground is still set.
        if (optionCode == onFlag) {
            ViseLog.e("stopAVStream is called");
            stopStream();
            doorSensorManager.resume();
            inBackground = true;
            noLiveViewContainer.setVisibility(View.VISIBLE);
            liveViewScroll.setVisibility(View.GONE);
        } else if (optionCode == offFlag) {
            noLiveViewContainer.setVisibility(View.GONE);
            liveViewScroll.setVisibility(View.VISIBLE);
        }
    }

    private synchronized void cancelRefreshTimer() {
        // Nulls the field after cancelling, so repeated calls do nothing.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void startRefreshTimer() {
        // Any earlier timer is cancelled, so only the newest 15 * 1000 = 15000 ms countdown can
        // call hideProgress.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new CountdownTimer();
        refreshTimer.start(15 * 1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                hideProgress();
            }
        });
    }

    /**
     * Counts restarts after state-4 callbacks; reset by the refresh click and by a state-1
     * callback that follows a state 5.
     */
    int reconnectCount = 0;

    @Override
    public void onConnectionStatusChanged(DeviceConnection nowDevice, int state) {
        ViseLog.e("onConnectionStatusChanged ： " + state);
        // Callbacks for other devices, or arriving while this camera has no id, are ignored.
        if (cameraDevice.getDeviceId() == null || !cameraDevice.getDeviceId().equals(nowDevice.getDeviceId())) {
            return;
        }
        if (state == 1) {
            // A state 1 acts only after a state 5 armed waitingReconnect; it then queries status,
            // clears the retry state and restarts the stream.
            if (!waitingReconnect) {
                return;
            }

            if (VersionUtil.isSupported(cameraDevice.getDevice().getDeviceVersion(), AppConstants.DEVICE_STATUS_MIN_VERSION)) {
                doorSensorManager.queryDeviceStatus();
            }
            reconnectCount = 0;
            waitingReconnect = false;
            doorSensorManager.startStream();
            ViseLog.e("Device " + cameraDevice.getDevice().getDeviceName() + " (" + cameraDevice.getDeviceId() + ") Connected");
        } else if (state == 4) {
            // Each state 4 restarts the camera on the IOTCManager executor while fewer than five
            // restarts have been made: counts 0 through 4 each trigger a restart, and the sixth
            // state 4, with the count at 5, shows the refresh panel instead.
            if (reconnectCount < 5) {
                showError();
                IOTCManager.executors.execute(new Runnable() {
                    @Override
                    public void run() {
                        cameraDevice.restart();
                    }
                });
                reconnectCount++;
                ViseLog.e("Device " + cameraDevice.getDevice().getDeviceName() + " (" + cameraDevice.getDeviceId() + ") Connect failed try reconnect : " + reconnectCount + " 次");
            } else {
                hideProgress();
                ViseLog.e("Device " + cameraDevice.getDevice().getDeviceName() + " (" + cameraDevice.getDeviceId() + ") Connect Failed");
            }
        } else if (state == 5) {
            // Arms the state-1 branch and shows the spinner while the connection is
            // re-established.
            waitingReconnect = true;
            showError();
            ViseLog.e("Device " + cameraDevice.getDevice().getDeviceName()  + " (" + cameraDevice.getDeviceId() + ") Connecting");
        }
    }

    /**
     * 长按监听
     */
    @Override
    public boolean onLongClick(View v) {
        longPressed = true;
        // Holding left sends 8 and holding right sends 9, both with 8 as the second byte; any
        // other view would send 0.
        int position = 0;
        if (v.getId() == R.id.tv_turnLeft_icon) {
            position = 8;
        } else if (v.getId() == R.id.tv_turnRight_icon) {
            position = 9;
        }
        doorSensorManager.sendPtzCommand(cameraDevice, (byte) position, (byte) 8);
        // Returning false leaves the long press unconsumed; the matching finger release in onTouch
        // ends the movement.
        return false;
    }

    /**
     * 此方法用来监听手指抬起来的动作
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Swaps the button image to its pressed form on touch down and back to normal on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() == R.id.tv_turnLeft_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_left_h);
            } else if (v.getId() == R.id.tv_turnRight_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_right_h);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == R.id.tv_turnLeft_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_left);
            } else if (v.getId() == R.id.tv_turnRight_icon) {
                v.setBackgroundResource(R.mipmap.ic_button_right);
            }
            // Returning true here consumes the release, so the plain click does not also send a
            // single-step command after a hold.
            if (longPressed) {// 检测到长按事件后抬起手指时，停止移动摄像机
                doorSensorManager.sendPtzCommand(cameraDevice, (byte) 0, (byte) 8);
                longPressed = false;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Stops video before the default back handling leaves the screen.
        prepareExit();
        super.onBackPressed();
    }

    private Position currentPosition;

    /**
     * function: 获取单个位置信息
     */
    private void fetchPositionList() {
        // Cancels any earlier list request, so only the latest response is applied.
        ViseHttp.cancelTag("req_tag_get_position_list");
        ViseHttp.POST("/api/userdeviceposition/list")
                .tag("req_tag_get_position_list")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("devicePid", device.getPid())
                .request(new ACallback<BaseResult<List<Position>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<Position>> data) {
                        if ("0".equals(data.getCode())) {
                            List<Position> positionList = data.getData();
                            // Only the first entry is applied; an empty list or a non-"0" code
                            // leaves shown the cached name set in initData.
                            if (!positionList.isEmpty()) {
                                applyPosition(positionList.get(0));
                            }
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.e(errMsg);
                        ViseLog.e(device.getDeviceId());
                        // On failure the cached name for this accessory is shown again.
                        positionNameItem.setRightText(positionCache.get(device.getDeviceId(), ""));
                    }
                });
    }

    private void applyPosition(Position position) {
        currentPosition = position;
        // A null entry is stored but leaves the display and the cache untouched.
        if (currentPosition != null) {
            positionNameItem.setRightText(currentPosition.getName());
            // Cached under the accessory device id in the "sp_position" store that initData reads.
            positionCache.put(device.getDeviceId(), currentPosition.getName());
            // The delete icon appears only once a position exists.
            toolbarSubIcon.setVisibility(View.VISIBLE);
        }
    }

    private void startPreview() {
        doorSensorManager.startStream();
    }

    private void stopStream() {
        // Guarded, so a call made before the presenter exists does nothing.
        if (doorSensorManager != null) {
            doorSensorManager.stopStream();
        }
    }

    /**
     * returnToLiveView is fromDoorBind, and device here is the same accessory passed from
     * onViewClick.
     */
    private void savePosition(final DeviceModel device, final boolean returnToLiveView, String positionName) {
        showSaveProgress();
        // Blank names fall back to the device name: "  " trims to "", so the device's own name is
        // sent. A non-blank name is sent as typed, spaces included.
        if (TextUtils.isEmpty(positionName.trim())) {
            positionName = device.getDeviceName();
        }
        // A final copy for the callback, which caches and displays the name that was actually
        // sent.
        final String savedName = positionName;
        ViseLog.i("Clicking Save Button");
        ViseHttp.cancelTag("req_tag_save_position");
        ViseHttp.POST("/api/userdeviceposition/save")
                .tag("req_tag_save_position")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addForm("devicePid", device.getPid())
                .addForm("name", positionName)
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> data) {
                        dismissSaveProgress();
                        // Only code "0" counts as success; any other code shows the server's
                        // message.
                        if ("0".equals(data.getCode())) {
                            ViseLog.i("save success" + data.toString());

                            new SpCache(context, "sp_position").put(device.getDeviceId(), savedName);
                            positionNameItem.setRightText(savedName);
                            final OkDialog dialog = new OkDialog(context, context.getString(R.string.deviceSettingsPromSuccessContent), context.getString(R.string.deviceSettingPromOkBtnLabel));
                            dialog.setListener(new OkDialog.OkDialogListener() {
                                @Override
                                public void onButtonClick(int buttonIndex) {
                                    // In the door-bind flow the OK button opens the live list and
                                    // the workbench as new tasks and stops video; otherwise it
                                    // only finishes this screen.
                                    if (returnToLiveView) {
                                        Intent intent = new Intent(context, LiveViewListActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        prepareExit();
                                        openWorkbench();
                                    } else {
                                        ((Activity) context).finish();
                                    }
                                }
                            });
                            dialog.show();
                        } else {
                            showErrorDialog(data.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // A network failure shows a generic message rather than errMsg.
                        dismissSaveProgress();
                        ViseLog.i("save failed" + errMsg);
                        showErrorDialog(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }


    private void deletePosition() {
        // Without a current position there is no pid to send, so nothing happens.
        if (currentPosition == null) {
            return;
        }
        showLoading2();
        ViseHttp.cancelTag("req_tag_delete_position");
        ViseHttp.POST("/api/userdeviceposition/delete")
                .tag("req_tag_delete_position")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addForm("pid", currentPosition.getPid())
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> data) {
                        hideLoading2();
                        if ("0".equals(data.getCode())) {
                            // On success the delete icon is hidden and the name is cleared on
                            // screen and in the "sp_position" cache.
                            toolbarSubIcon.setVisibility(View.GONE);
                            positionNameItem.setRightText("");
                            new SpCache(context, "sp_position").remove(device.getDeviceId());
                        } else {
                            ViseLog.e(data.getMsg());
                            showErrorDialog(data.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        ViseLog.e(errMsg);
                        showErrorDialog(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    private void showErrorDialog(String msg) {
        // A single-button dialog that only dismisses itself.
        final OkDialog dialog = new OkDialog(context, msg, context.getString(R.string.deviceSettingPromOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int buttonIndex) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void openWorkbench() {
        // Opens the workbench as a new task; both door-bind exits call this after starting the
        // live list.
        Intent intent = new Intent(context, WorkBenchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
