/*
 * Runs a camera screen that shows either a live stream or recorded playback from one device, and
 * lets the user move between the two with a time line, a date picker and a return button. onCreate
 * resolves the DeviceModel, its DeviceConnection and the guest flag. initToolbar binds the views,
 * and initData then picks playback or live from the intent extras. The presenter field drives the
 * stream; nothing in this class assigns it, so it must be set before initData runs, and it reports
 * back through public methods such as showLoading, onLiveReady, showEventList, updateTalkState and
 * showContrastDialog. The shared flags isPlayback, listenEnabled, talkActive and
 * switchedToBackground keep the control buttons, the talk button and pause/resume in step across
 * screen, home-key and lifecycle events.
 */
package com.briririo.smarthome.business.liveview;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.callback.EventListCallback;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.resp.EventPosinfo;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.progressloading.KProgressHUD;
import com.briririo.smarthome.base.wiget.wave.WaveAnimation;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.devicesetting.invitation.InvitationActivity;
import com.briririo.smarthome.business.devicesetting.invitation.InvitationDetailActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.DateFormatUtil;
import com.briririo.smarthome.framework.util.DateTimeUtil;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 实时视频播放页面
 */
public abstract class AbsLiveView extends BaseActivity implements TimeLineScrollView.OnEventTypeChangeListener, TimeLineScrollView.OnTimeLineChangeListener {
    /**
     * These values are handed to setRequestedOrientation, where 1 is
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT and 0 is SCREEN_ORIENTATION_LANDSCAPE; the
     * constructor fixes them.
     */
    private final int portraitFlag;
    private final int landscapeFlag;
    /**
     * onEventTypeChanged compares the time line's event type codes with these bytes;
     * eventTypeMotion has no initializer, so it holds the default 0.
     */
    private static byte eventTypePir = 1;
    private static byte eventTypeMotion;
    private static byte eventTypeSound = 2;
    private static byte eventTypeDoor = 3;
    private static byte eventTypeFullTime = 4;
    /**
     * Passed to updateControlButtons, where it matches no view id, so the final else branch greys
     * out every control.
     */
    protected static int noSelection = -1;
    private Toolbar toolbar;
    private ImageView toolbarIcon;
    private ImageView toolbarSubIcon;
    private ImageView liveViewBackground;
    private LinearLayout timeLineContainer;
    private LinearLayout speakRotateContainer;
    protected LinearLayout navigationBar;
    private ImageView fullScreenButton;
    private CustomScrollView liveViewScroll;
    /**
     * imageTarget receives the playback snapshot loaded by loadImageUrl and sets it as the live
     * view background; imageOptions turns off both the memory cache and the disk cache for that
     * load.
     */
    private SimpleTarget<Drawable> imageTarget;
    private RequestOptions imageOptions;
    protected boolean isPlayback;
    private TextView offlineText;
    private long playbackTime;
    private ImageView fullScreenIcon;
    private ScreenEventReceiver screenReceiver;
    private OkCancelDialog firmwareDialog;
    /**
     * Set whenever the user leaves the stream on purpose (back, settings, share, firmware update,
     * home or recents key, switchDisplayMode(1)) and cleared only in onResume, which resumes the
     * stream once. While it is set, screen on/off broadcasts are ignored and onPause pauses the
     * stream.
     */
    private boolean switchedToBackground = false;
    private boolean portraitRequested = false;
    /**
     * Stays true from the full-screen tap until the device is physically turned to landscape;
     * while it is true, the orientation listener does not unlock rotation on an upright reading.
     */
    private boolean fullScreenRequested = false;
    private LinearLayout connectingContainer;
    private ImageButton talkButton;
    private WaveAnimation talkWaveAnim;
    public DeviceConnection camera;
    protected boolean suspended = false;
    private TimeLineScrollView timeLineView;
    private TimeZone timeZone;
    private TimeZone endTimeZone;
    private LinearLayout datePickContainer;
    private LinearLayout timeSelectorLeft;
    private TextView dateText;
    private SpCache firmwareSpCache;
    private View timeSelectorView;
    private DatePickerController timeSelectorHelper;
    private BottomDialog timeSelectorDialog;
    private ProgressBar eventLoading;
    private TextView timeLineNameText;
    private ImageView eventModelImage;
    private TextView eventNameText;
    private ImageView timeLineModelImage;
    private LinearLayout eventTypeContainer;
    private LinearLayout returnContainer;
    private LinearLayout sireneContainer;
    private TextView sireneText;
    private ImageButton sireneButton;
    private TextView listenText;
    private ImageButton listenButton;
    private TextView contrastText;
    private ImageButton contrastButton;
    private TextView captureText;
    private ImageButton captureButton;
    private BottomDialog contrastDialog;
    private OkDialog noVideoDialog;
    /**
     * Event query range handed in by initTimeZones and reused by queryTimeLineEvents; switchToLive
     * also compares rangeStart with playbackTime.
     */
    private long rangeStart;
    private long rangeEnd;
    private boolean listenEnabled = false;
    protected boolean talkActive = false;
    private boolean sireneEnabled = false;
    private ProgressBar contrastLoading;
    private LinearLayout contrastContent;
    private SeekBar sharpnessBar;
    private SeekBar contrastBar;
    private SeekBar brightnessBar;
    private SeekBar saturateBar;
    /**
     * The last picture values shown or sent; the seek bar listener replaces one of them and
     * resends all four.
     */
    short sharpness;
    short contrast;
    short brightness;
    short saturate;
    /**
     * When true, taps on the contrast control do not query the camera; the reset button sets it
     * back to false.
     */
    private boolean contrastLocked = false;
    protected LiveViewPresenter presenter;
    private LinearLayout clickRefreshContainer;
    protected boolean guestMode;
    int refreshCount = 0;
    private AnimationDrawable connectingAnim;
    /**
     * Starts true and is cleared when the connection already reports state 1 in initData or when
     * live or playback becomes ready; getNeedRefresh and setNeedRefresh expose it.
     */
    private boolean needRefresh = true;
    protected LinearLayout animView;
    /**
     * A one-shot switch for resumePlayback: true re-seeks to playbackTime, false re-queries the
     * day's events at the time line position and then sets itself back to true.
     */
    private boolean resumeFromPosition = true;
    /**
     * Whether the last event query reported stored events; when false, the live UI shows the
     * no-SD-card banner, and the no-video dialog switches to live instead of resuming.
     */
    private boolean hasEvents = true;
    protected DeviceModel deviceModel;
    private LinearLayout listenContainer;
    private OrientationEventListener orientationListener;
    protected FrameLayout liveViewContent;
    private LinearLayout noLiveViewContainer;
    protected TextView titleText;
    public LinearLayout captureContainer;
    protected LinearLayout contrastContainer2;

    public AbsLiveView() {
        portraitFlag = 1;
        landscapeFlag = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before anything else and unregistered in onDestroy.
        registerScreenReceiver();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // screenHeight always gets the shorter physical side and screenWidth the longer one,
        // whatever the current rotation. On a 1080x2340 panel in either orientation, screenHeight
        // is 1080 and screenWidth is 2340.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        if (point.x > point.y) {
            screenHeight = point.y;
            screenWidth = point.x;
        } else {
            screenHeight = point.x;
            screenWidth = point.y;
        }

        // The intent must carry "device_model_index"; if it is missing, the next line throws on
        // the null model.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model_index");
        camera = DeviceManager.findDevice(deviceModel.getDeviceId());
        // A null guest flag or a flag of 0 means owner mode; any other value turns on guest mode,
        // which hides sharing and locks the date picker.
        guestMode = deviceModel.getGuestFlag() != null && deviceModel.getGuestFlag() != 0;
    }

    /**
     * Listens for system dialog closing (home and recents), screen on and off, user present and
     * headset plug; ACTION_USER_PRESENT is registered but has no branch in onReceive.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        screenReceiver = new ScreenEventReceiver();
        registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Pauses and resumes the stream around home-key, recents and screen events, and mutes or
     * unmutes the speaker when a headset is plugged in or removed.
     */
    class ScreenEventReceiver extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";
        final String stateKey = "state";
        final int headsetUnplugged = 0;
        final int headsetPlugged = 1;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null) {
                    if (reason.equals(homeKeyReason) || reason.equals(recentAppsReason)) {
                        // The receiver does nothing while already in the background or while the
                        // connecting overlay is up, so a half-started connection is not paused.
                        if (switchedToBackground || connectingContainer.getVisibility() == View.VISIBLE) {
                            return;
                        }
                        ViseLog.e("LiveView 切换到后台 isSwitchBackground [" + switchedToBackground + "]");
                        pauseStream();
                        switchedToBackground = true;
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // When the screen comes back on, playback resumes only if the user had not left
                // the screen on purpose.
                ViseLog.e("ACTION_SCREEN_ON");
                if (switchedToBackground) {
                    return;
                }
                resumePlayback();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ViseLog.e("ACTION_SCREEN_OFF");
                if (switchedToBackground) {
                    return;
                }
                pauseStream();
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The "state" extra is 0 when unplugged and 1 when plugged; any other value, or a
                // missing extra, leaves the speaker as it is.
                if (intent.hasExtra(stateKey)) {
                    if (intent.getIntExtra(stateKey, -1) == headsetUnplugged) {
                        presenter.setSpeakerMuted(false);
                    } else if (intent.getIntExtra(stateKey, -1) == headsetPlugged) {
                        presenter.setSpeakerMuted(true);
                    }
                }
            }
        }
    }

    /**
     * Binds every view used later, so it must run before initViews and initData. The connecting
     * icon's drawable is cast to AnimationDrawable, so the layout has to supply an animation list
     * there.
     */
    @Override
    protected void initToolbar() {

        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);

        titleText = (TextView) findView(R.id.tv_toolbar_title);
        toolbarIcon = (ImageView) findView(R.id.iv_toolbar_icon);
        toolbarSubIcon = (ImageView) findView(R.id.iv_toolbar_sub_icon);
        liveViewContent = (FrameLayout) findView(R.id.ll_liveview_content);
        connectingContainer = (LinearLayout) findView(R.id.ll_connecting_bg);
        ImageView connectingIcon = (ImageView) findView(R.id.iv_connecting_icon);
        connectingAnim = (AnimationDrawable) connectingIcon.getDrawable();
        clickRefreshContainer = (LinearLayout) findView(R.id.ll_click_refresh);
        offlineText = (TextView) findView(R.id.tv_live_offline);
        animView = (LinearLayout) findView(R.id.ll_anim_view);
        timeLineContainer = (LinearLayout) findView(R.id.ll_timeline_container);
        speakRotateContainer = (LinearLayout) findView(R.id.ll_speakandrotate_container);
        navigationBar = (LinearLayout) findView(R.id.ll_navigation_bar);
        fullScreenButton = (ImageView) findView(R.id.rb_full_screen);
        fullScreenIcon = (ImageView) findView(R.id.iv_fullscreen);
        liveViewScroll = (CustomScrollView) findView(R.id.sv_liveview);
        datePickContainer = (LinearLayout) findView(R.id.iv_date_pick);
        returnContainer = (LinearLayout) findView(R.id.iv_liveview_return);
        //截屏
        captureContainer = (LinearLayout) findView(R.id.ll_liveview_capture);
        //声音
        listenContainer = (LinearLayout) findView(R.id.ll_liveview_listen);
        //调整UI
        contrastContainer2 = (LinearLayout) findView(R.id.ll_liveview_contast);
        sireneContainer = (LinearLayout) findView(R.id.ll_liveview_sirene);
        // The siren control and the event type banner start hidden; updatePlaybackUi later shows
        // the banner.
        sireneContainer.setVisibility(View.GONE);
        captureButton = (ImageButton) findView(R.id.rb_capture);
        listenButton = (ImageButton) findView(R.id.rb_liveview_audio_listen);
        contrastButton = (ImageButton) findView(R.id.rb_contast);
        sireneButton = (ImageButton) findView(R.id.rb_sirene);


        captureText = (TextView) findView(R.id.tv_liveview_capture);
        contrastText = (TextView) findView(R.id.tv_liveview_contast);
        listenText = (TextView) findView(R.id.tv_liveview_listen);
        sireneText = (TextView) findView(R.id.tv_liveview_sirene);


        eventTypeContainer = (LinearLayout) findView(R.id.ll_event_type);
        eventTypeContainer.setVisibility(View.GONE);
        eventModelImage = (ImageView) findView(R.id.iv_event_model);
        eventNameText = (TextView) findView(R.id.tv_event_name);
        timeLineModelImage = (ImageView) findView(R.id.iv_timeline_model);
        timeLineNameText = (TextView) findView(R.id.tv_timeline_name);
        timeLineView = (TimeLineScrollView) findView(R.id.tl_scrollview);
        dateText = (TextView) findView(R.id.tv_date);
        talkButton = (ImageButton) findView(R.id.tv_talk_icon);
        liveViewBackground = (ImageView) findView(R.id.iv_liveview_bg);
        eventLoading = (ProgressBar) findView(R.id.pg_liveview_event_loading);
        talkWaveAnim = new WaveAnimation();
        noLiveViewContainer = (LinearLayout) findView(R.id.ll_no_live_view_container);


        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // The throttle ignores repeat taps within 1000 ms.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View view) {
                // Device audio is stopped only when neither overlay is showing, that is, when a
                // stream was actually playing.
                if (connectingContainer.getVisibility() == View.GONE && clickRefreshContainer.getVisibility() == View.GONE) {
                    presenter.stopDeviceAudio();
                }
                // Marking the screen as backgrounded makes the onPause that follows finish() pause
                // the stream.
                switchedToBackground = true;
                finish();
            }
        });


    }

    /**
     * Starts the orientation listener and registers the views whose taps are handled by id in
     * onViewClick.
     */
    @Override
    protected void initViews() {
        initOrientationListener();
        setClickListener(toolbarIcon);
        setClickListener(toolbarSubIcon);
        setClickListener(clickRefreshContainer);
        setClickListener(datePickContainer);
        setClickListener(fullScreenIcon);
        setClickListener(returnContainer);
        setClickListener(fullScreenButton);
        setClickListener(talkButton);
        setClickListener(animView);
        setClickListener(captureContainer);
        setClickListener(listenContainer);
        setClickListener(contrastContainer2);
        setClickListener(sireneContainer);
    }

    /**
     * Decides when a forced orientation is released back to the sensor, based on the device's
     * physical angle in degrees.
     */
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // After a full-screen tap, landscape stays locked until the device is held near 90
                // or 270 degrees; rotation is then unlocked and the flag cleared. For example, a
                // reading of 10 right after the tap changes nothing.
                if (fullScreenRequested) {
                    if ((orientation >= 85 && orientation <= 95) || (orientation > 265 && orientation <= 285)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        fullScreenRequested = false;
                    }
                } else {
                    // Without a pending full-screen request, holding the device near upright (0 to
                    // 30 or 331 to 359) unlocks rotation again, which releases the portrait lock
                    // set by the exit button or by back. OrientationEventListener reports -1 when
                    // the device lies flat, and -1 falls in no range.
                    if ((orientation >= 0 && orientation <= 30) || (orientation > 330 && orientation <= 359)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            }
        };

        // Devices without an orientation sensor never get the listener enabled, so forced
        // orientations stay until initTimeZones switches to sensor.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Epoch seconds as a string, taken from the intent; null means the screen opened in live mode.
     * resumePlaybackByTimestamp and showNoVideoTips consume it, and showNoVideoTips clears it.
     */
    private String playbackTimestamp;
    protected int screenWidth;
    protected int screenHeight;
    protected float density;

    /**
     * Sets up the header, the snapshot target and the orientation, then either starts playback
     * from the intent timestamp or starts a live connection.
     */
    @Override
    protected void initData() {

        ViseLog.e("======================");


        playbackTimestamp = (String) getIntent().getSerializableExtra("playback_timestamp");
        String playbackSnapshot = getIntent().getStringExtra("playback_snapshot_url");

        titleText.setText(deviceModel.getDeviceName());


        density = getResources().getDisplayMetrics().density;

        // The share icon shows only for a non-guest whose cached uid equals the device's owner id;
        // shareVisible remembers that, so switchDisplayMode(0) can restore it.
        SpCache userInfoCache = new SpCache(context, "sp_userinfo");
        UserInfoResult userInfo = (UserInfoResult) userInfoCache.get("sp_value_userinfo");
        if (!guestMode && userInfo.getUid().equals(deviceModel.getUserId())) {
            toolbarSubIcon.setVisibility(View.VISIBLE);
            toolbarSubIcon.setImageResource(R.mipmap.icon_share);
            shareVisible = true;

        } else {
            toolbarSubIcon.setVisibility(View.GONE);
        }
        toolbarIcon.setVisibility(View.VISIBLE);
        toolbarIcon.setImageResource(R.mipmap.icon_setting);

        // The background is sized to short side by long side times 14/48. At 1080x2340 that is
        // 1080 wide and 2340*14/48 = 682 high after integer division.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenHeight, screenWidth * 14 / 48);
        liveViewBackground.setLayoutParams(params);

        imageTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                liveViewBackground.setBackground(resource);
            }
        };
        imageOptions = new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);




        // onConfigurationChanged does not fire for the orientation the activity starts in, so a
        // landscape start applies the landscape layout here.
        adjustTitleStyle(getResources().getConfiguration().orientation);
        final int specification = getResources().getConfiguration().orientation;

        if (specification == Configuration.ORIENTATION_LANDSCAPE) {
            applyOrientation();
        }

        // Queued audio commands are cleared before any stream starts.
        camera.getAudioController().clearCommands();
        ViseLog.e("LiveView InitData Clear Commands");

        // When the connection already reports state 1, the presenter checks for a duplicate
        // channel and the refresh flag is cleared.
        if (camera.getConnectionState() == 1) {
            presenter.hasDuplicateChannel(camera);
            needRefresh = false;
        }

        if (playbackTimestamp != null) {
            isPlayback = true;
            loadImageUrl(playbackSnapshot);
            showLoading();
            // "playback_offest" must hold an integer string; Integer.parseInt throws on null or
            // non-numeric text.
            timeZone = DateTimeUtil.getTimeZone(Integer.parseInt(getIntent().getStringExtra("playback_offest")));
            initTimeLine(timeZone);
            initTimeSelector(playbackTimestamp, timeZone);
            setLoadingVisibility(View.VISIBLE);
            // In state 4 the connection is restarted on the IOTCManager executor, keeping the
            // blocking restart off the UI thread.
            if (camera.getConnectionState() == 4) {
                IOTCManager.executors.execute(new Runnable() {
                    @Override
                    public void run() {
                        camera.restart();
                        ViseLog.e("switch To LiveView Show fail try to reconnect");
                    }
                });
            }
        } else {// live show
            // Live mode starts by asking the presenter to connect; the time zones and time line
            // come later through initTimeZones.
            presenter.retryConnect();
        }
    }

    /**
     * Registers this activity for time line changes. Guests are fixed to live: the time line jumps
     * to now, its events are cleared with a null list, and the live UI is shown with hasEvents
     * true so the no-SD banner stays hidden.
     */
    public void initTimeLine(TimeZone timeZone) {
        timeLineView.setOnTimeLineChangeListener(this);
        timeLineView.setOnEventTypeChangeListener(this);

        if (guestMode) {
            long startTime = DateTimeUtil.getCalendar(timeZone).getTimeInMillis();
            seekTimeLine(startTime);
            showEventList(null, true);
            updatePlaybackUi(false, true);
            refreshControlButtons();
        }
    }

    /**
     * Called by the time line when the user scrolls. A playback seek switches into playback mode;
     * anything else returns to live.
     */
    @Override
    public void onTimeLineChanged(long timeInMillis, boolean isPlaybackSeek, TimeZone displayTimeZone) {
        playbackTime = timeInMillis;
        // The first seek out of live highlights only capture and shows the return button; later
        // seeks skip that and go straight to loading.
        if (isPlaybackSeek) {
            if (!isPlayback) {
                updatePlaybackUi(true, hasEvents);
                updateControlButtons(R.id.rb_capture);
                returnContainer.setVisibility(View.VISIBLE);
            }
            isPlayback = true;
            disableTalk();
            showLoading();

            ViseLog.i("请求视频时间点： " + DateTimeUtil.formatTime(displayTimeZone, timeInMillis, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")) + ", TimeInmillis:" + timeInMillis);

            // The presenter takes seconds; for example, 90500 ms becomes 90.
            presenter.seekPlayback(playbackTime / 1000);
        } else {
            isPlayback = false;
            eventTypeContainer.setVisibility(View.GONE);
            switchToLive();
        }
    }

    /**
     * Shows the icon and label for the event type under the time line cursor, matching codes 0 to
     * 4 against the byte fields; any other code leaves the banner unchanged.
     */
    @Override
    public void onEventTypeChanged(int eventType) {
        if (eventTypeMotion == eventType) {
            eventModelImage.setImageResource(R.mipmap.ic_motion_event);
            eventNameText.setText(R.string.liveViewPlayBackMotionLabel);
        } else if (eventTypePir == eventType) {
            eventModelImage.setImageResource(R.mipmap.ic_pir_event);
            eventNameText.setText(R.string.liveViewPlayBackPIRLabel);

        } else if (eventTypeSound == eventType) {
            eventModelImage.setImageResource(R.mipmap.ic_sound_event);
            eventNameText.setText(R.string.liveViewPlayBackSoundLabel);

        } else if (eventTypeDoor == eventType) {
            eventModelImage.setImageResource(R.mipmap.ic_door_sensor_event);
            eventNameText.setText(R.string.liveViewPlayBackDoorLabel);

        } else if (eventTypeFullTime == eventType) {
            eventModelImage.setImageResource(R.mipmap.ic_full_time);
            eventNameText.setText(R.string.liveViewPlayBackFullLabel);
        }
    }

    /**
     * Builds the date picker bottom sheet and fills dateText with the chosen day in MM/dd/yyyy for
     * the given time zone.
     */
    private void initTimeSelector(String playbackTimestamp, TimeZone timeZone) {
        timeSelectorView = LayoutInflater.from(this).inflate(R.layout.layout_list_time_selector, null, false);
        timeSelectorLeft = (LinearLayout) timeSelectorView.findViewById(R.id.time_selector_left);
        setDebounceClick(timeSelectorView.findViewById(R.id.bt_list_time_selector_cancel));
        setDebounceClick(timeSelectorView.findViewById(R.id.bt_list_time_selector_ok));
        timeSelectorDialog = BottomDialog.showBottomDialog(this, timeSelectorView);
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

        // The formatter uses the device time zone, so the date shown is the camera's local day,
        // not the phone's.
        dateFormat.setTimeZone(timeZone);
        timeSelectorHelper = new DatePickerController(timeSelectorLeft);
        String date;
        Date setDate = DateTimeUtil.getCalendar(timeZone).getTime();
        if (playbackTimestamp == null) {
            date = dateFormat.format(setDate);
        } else {
            // playbackTimestamp is in seconds; for example, "1500" becomes 1,500,000 ms before
            // formatting.
            setDate.setTime(Long.parseLong(playbackTimestamp) * 1000);
            date = dateFormat.format(setDate);
        }
        timeSelectorHelper.setDate(setDate, timeZone);
        dateText.setText(date);
    }

    /**
     * Posted to the UI thread because presenter callbacks may arrive on other threads.
     */
    public void setLoadingVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventLoading.setVisibility(visibility);
            }
        });
    }

    /**
     * Only the list reaches the time line, and a null list is passed to clear it; callers store
     * hasEvents themselves.
     */
    public void showEventList(final List<EventPosinfo> eventPosinfos, final boolean hasEvents) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeLineView.setEvents(eventPosinfos);
            }
        });
    }

    /**
     * Switches the labels and buttons under the video between live (selectionMade false) and
     * playback (true).
     */
    public void updatePlaybackUi(final boolean selectionMade, final boolean hasEvents) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guests cannot open the date picker, so they cannot leave the current day.
                if (guestMode) {
                    datePickContainer.setClickable(false);
                } else {
                    datePickContainer.setClickable(true);
                }

                // In live mode, an empty event result shows the no-SD-card banner in place of an
                // event type.
                if (!selectionMade) {
                    //Live
                    if (hasEvents) {
                        eventTypeContainer.setVisibility(View.GONE);
                    } else {
                        eventTypeContainer.setVisibility(View.VISIBLE);
                        eventModelImage.setImageResource(R.mipmap.ic_no_sd);
                        eventNameText.setText(R.string.liveViewStorageNoSdcardTips);
                    }
                    timeLineModelImage.setImageResource(R.mipmap.ic_live);
                    timeLineModelImage.setVisibility(View.VISIBLE);
                    timeLineNameText.setText(R.string.liveViewLiveLabel);
                    timeLineNameText.setVisibility(View.VISIBLE);
                    returnContainer.setVisibility(View.GONE);
                } else {
                    //PlayBack
                    eventTypeContainer.setVisibility(View.VISIBLE);
                    // In playback, the live badge is hidden, the talk button is turned off and
                    // only capture stays usable.
                    timeLineModelImage.setVisibility(View.GONE);
                    timeLineNameText.setText(R.string.liveViewPlayBackLabel);
                    timeLineNameText.setVisibility(View.GONE);
                    timeLineNameText.setText(R.string.liveViewPlayBackLabel);

                    returnContainer.setVisibility(View.VISIBLE);
                    disableTalk();
                    updateControlButtons(R.id.rb_capture);
                }
            }
        });
    }

    /**
     * Passes the flag straight to the time line's auto-seek; resumePlaybackByTimestamp turns it
     * off.
     */
    public void setTimeLineEnabled(boolean enabled) {
        timeLineView.setAutoSeek(enabled);
    }

    /**
     * Stores the position so resumePlayback can seek back to it, and moves the time line in the
     * current time zone, which is null until initTimeZones or initData sets it.
     */
    public void seekTimeLine(long startTime) {
        playbackTime = startTime;
        timeLineView.setTime(startTime, timeZone);
    }

    /**
     * Shows one OK dialog whose text is fixed when it is first built; later calls reuse it with a
     * new listener. txPaused is used for a playback that was opened by timestamp: there it shows
     * once, because the timestamp is cleared, and OK stops playback and closes the screen.
     */
    public void showNoVideoTips(final boolean txPaused, final boolean hasEvents) {
        if (noVideoDialog == null) {
            String message;
            if (!hasEvents) {
                message = getString(R.string.liveViewNoVideoRecordTips) + getString(R.string.liveViewStorageNoSdcardTips);
            } else {
                message = getString(R.string.liveViewNoVideoRecordTips);
            }

            noVideoDialog = new OkDialog(this, message, getString(R.string.commonOkBtnLabel));
        }

        // When txPaused is true and the timestamp is already empty, nothing is shown.
        if (txPaused) {
            if (!StringUtil.isEmpty(playbackTimestamp)) {
                playbackTimestamp = null;

                noVideoDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int button) {
                        camera.getVideoController().stopPlayback();
                        finish();
                    }
                });
                if (!noVideoDialog.isShowing()) {
                    noVideoDialog.show();
                }
            }
        } else {
            noVideoDialog.setListener(new OkDialog.OkDialogListener() {
                @Override
                public void onButtonClick(int button) {
                    // OK restarts the connection if it is not in state 1. Otherwise, in playback,
                    // resumeFromPosition is set to false so resumePlayback re-queries the day
                    // rather than re-seeking; with no events it goes to live.
                    if (camera.getConnectionState() != 1) {
                        camera.restart();
                    } else {
                        if (isPlayback) {
                            resumeFromPosition = false;
                        }
                        if (hasEvents) {
                            resumePlayback();
                        } else {
                            switchToLive();
                        }
                    }
                }
            });
            if (!noVideoDialog.isShowing()) {
                noVideoDialog.show();
            }
        }
    }

    /**
     * Re-enables all four controls with their active colors; the listen icon follows listenEnabled
     * and is left untouched while a talk session is active.
     */
    protected void refreshControlButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setImageResource(R.mipmap.icon_screen_capture);
                captureContainer.setClickable(true);
                captureContainer.setEnabled(true);
                captureText.setTextColor(getResources().getColor(R.color.color_63bbf8));
                if (listenEnabled && !talkActive) {
                    listenButton.setImageResource(R.mipmap.ic_bsm_liveview_audio_open_h);
                    listenContainer.setClickable(true);
                    listenContainer.setEnabled(true);
                    listenText.setTextColor(getResources().getColor(R.color.color_63bbf8));
                } else if (!talkActive) {
                    listenButton.setImageResource(R.mipmap.ic_bsm_liveview_audio_close_h);

                    listenContainer.setClickable(true);
                    listenContainer.setEnabled(true);
                    listenText.setTextColor(getResources().getColor(R.color.color_63bbf8));
                }
                contrastButton.setImageResource(R.mipmap.icon_contrast);
                contrastContainer2.setClickable(true);
                contrastContainer2.setEnabled(true);
                contrastText.setTextColor(getResources().getColor(R.color.color_63bbf8));
                sireneButton.setImageResource(R.mipmap.icon_sirene_h);
                sireneContainer.setClickable(true);
                sireneContainer.setEnabled(true);
                sireneText.setTextColor(getResources().getColor(R.color.color_63bbf8));


            }
        });
    }

    /**
     * Returns to live: sets today's date in the device time zone, tells the presenter, moves the
     * time line to now and restores the live controls and the talk button.
     */
    public void switchToLive() {
        isPlayback = false;
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        dateFormat.setTimeZone(timeZone);
        final String todayText = dateFormat.format(new Date());
        dateText.setText(todayText);
        presenter.switchToLiveStream();

        Calendar nowCal = DateTimeUtil.getCalendar(timeZone);
        long todayStartTime = nowCal.getTimeInMillis();
        // The events are cleared only when the last position lies before the queried range. For
        // example, rangeStart 1000 and playbackTime 500 give 500 > 0, so the list is cleared.
        if (rangeStart-playbackTime>0){
            showEventList(new ArrayList<EventPosinfo>(), hasEvents);
        }
        seekTimeLine(todayStartTime);
        updatePlaybackUi(false, hasEvents);
        enableTalkButton();
        refreshControlButtons();
    }

    /**
     * The talk button is re-enabled only outside playback, since talking to a recording has no
     * meaning.
     */
    public void enableTalkButton() {
        if (!isPlayback) {
            talkButton.setBackgroundResource(R.drawable.list_talk);
            talkButton.setEnabled(true);
        }
    }

    private void resetTalkButton() {
        // A talk start animation still running on the button is stopped.
        Drawable talkBackground = talkButton.getBackground();
        if (talkBackground instanceof AnimationDrawable) {
            ((AnimationDrawable) talkBackground).stop();
        }
    }

    private void loadImageUrl(String url) {
        Glide.with(context).load(url).apply(imageOptions).into(imageTarget);
    }

    /**
     * Relies on the activity receiving configuration changes itself; the new orientation is read
     * back from resources in applyOrientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation();
    }

    /**
     * Landscape hides every control around the video, sets the window to full screen and posts a
     * scroll to the top. Portrait restores the controls and clears full screen. Other orientation
     * values change nothing.
     */
    private void applyOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustTitleStyle(Configuration.ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            timeLineContainer.setVisibility(View.GONE);
            speakRotateContainer.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);
            hideSnapshot();
            toolbar.setVisibility(View.GONE);
            fullScreenIcon.setVisibility(View.VISIBLE);
            fullScreenIcon.setClickable(true);
            fullScreenButton.setVisibility(View.GONE);
            presenter.setVolume(getResources().getConfiguration().orientation);
            // The scroll is posted so it runs after the layout has applied the hidden views.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    liveViewScroll.fullScroll(View.FOCUS_UP);
                }
            });
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            adjustTitleStyle(Configuration.ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            presenter.setVolume(getResources().getConfiguration().orientation);
            timeLineContainer.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            navigationBar.setVisibility(View.VISIBLE);
            fullScreenButton.setVisibility(View.VISIBLE);
            fullScreenIcon.setVisibility(View.GONE);
            fullScreenIcon.setClickable(false);
            speakRotateContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In portrait, names longer than 12 characters wrap to two lines at the smaller size. "Living
     * Room Camera" has 18 characters, so it wraps; landscape always keeps one line.
     */
    private void adjustTitleStyle(int state) {
        if (Configuration.ORIENTATION_LANDSCAPE == state) {
            titleText.setSingleLine(true);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_20));
        } else {
            if (titleText.getText().toString().length() > 12) {
                titleText.setSingleLine(false);
                titleText.setMaxLines(2);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_16));
            } else {
                titleText.setSingleLine(true);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_20));
            }
        }
    }

    /**
     * Slides the snapshot preview out only if it is visible, so repeated calls do not replay the
     * animation.
     */
    protected void hideSnapshot() {
        if (animView.getVisibility() == View.VISIBLE) {
            animView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_push_up_out));
            animView.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches taps by view id. That includes buttons inside the contrast and date picker
     * sheets, which are registered through setDebounceClick.
     */
    @Override
    protected void onViewClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.bt_image_param_cancel:
                contrastDialog.dismiss();
                break;
            // Reset sends 128 for all four picture values and shows 128 on each bar; the bars
            // update only if the dialog is showing.
            case R.id.bt_image_param_reset:
                contrastLocked = false;
                refreshControlButtons();
                showContrastDialog(false, (short) 128, (short) 128, (short) 128, (short) 128);
                presenter.sendPresetPosition(camera, (short) 128, (short) 128, (short) 128, (short) 128);
                break;
            // Opening another screen counts as leaving, so onPause pauses the stream and onResume
            // resumes it.
            case R.id.iv_toolbar_sub_icon:
                switchedToBackground = true;
                intent.setClass(context, InvitationActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            // Guests see their invitation details, and owners see device settings with the live
            // view action set.
            case R.id.iv_toolbar_icon:
                switchedToBackground = true;
                if (guestMode) {
                    intent.setClass(this, InvitationDetailActivity.class);
                } else {
                    intent.setAction("action.from.liveview");
                    intent.setClass(this, DeviceSettingActivity.class);
                }
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;
            // Forces landscape and sets fullScreenRequested, so the orientation listener holds
            // that lock until the device is turned.
            case R.id.rb_full_screen:
                fullScreenRequested = true;
                portraitRequested = false;
                setRequestedOrientation(this.landscapeFlag);
                hideSnapshot();
                break;
            // Forces portrait; the orientation listener unlocks it once the device reads upright.
            case R.id.iv_fullscreen:
                fullScreenRequested = false;
                portraitRequested = true;
                setRequestedOrientation(this.portraitFlag);
                break;
            // The tap is ignored while the network is down. In state 1 the stream is resumed
            // directly; otherwise the connection is restarted from the countdown callback started
            // with 1000 ms.
            case R.id.ll_click_refresh:
                if (!WorkBenchActivity.networkConnected) {
                    return;
                }

                showLoading();
                refreshCount = 0;
                if (camera.getConnectionState() == 1) {
                    resumePlayback();
                    return;
                }
                new CountdownTimer().start(1 * 1000, new CountdownTimer.TickListener() {
                    @Override
                    public void onTick(long tick) {
                        camera.restart();
                    }
                });

                break;
            // The picker is reset to the date currently shown. If that text does not parse, the
            // exception is printed and the sheet opens with its previous date.
            case R.id.iv_date_pick:
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                dateFormat.setTimeZone(timeZone);
                try {
                    Date date = dateFormat.parse(dateText.getText().toString());
                    timeSelectorHelper.resetDate(date, timeZone);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                timeSelectorDialog.show();
                break;
            case R.id.bt_list_time_selector_cancel:
                timeSelectorDialog.dismiss();
                break;
            // A day later than now gets a tip and nothing else. A value exactly equal to now goes
            // to live. Anything earlier switches to playback and queries that day's events.
            case R.id.bt_list_time_selector_ok:
                long selectTimeMillis = timeSelectorHelper.getTimeMillis(timeZone);
                final String dateText2 = timeSelectorHelper.getDateText();
                long nowTimeMillis = DateTimeUtil.getCalendar(timeZone).getTimeInMillis();
                if (selectTimeMillis > nowTimeMillis) {
                    timeSelectorDialog.dismiss();
                    new OkDialog(AbsLiveView.this, getString(R.string.liveViewRecordQueryTips), getString(R.string.commonOkBtnLabel)).show();
                    return;
                }
                timeSelectorDialog.dismiss();
                final long targetTime2 = selectTimeMillis;
                if (targetTime2 == nowTimeMillis) {
                    switchToLive();
                    return;
                }
                isPlayback = true;
                updatePlaybackUi(isPlayback, hasEvents);
                setLoadingVisibility(View.VISIBLE);
                queryEvents(nowTimeMillis, dateText2, targetTime2);
                break;
            case R.id.iv_liveview_return:
                //实时
                switchToLive();
                break;
            case R.id.ll_liveview_capture:
                //截屏
                PermissionManager.instance().with(this).request(new OnPermissionCallback() {
                    @Override
                    public void onRequestAllow(String permissionName) {
                        // The callback runs once per permission; only the write permission
                        // triggers the screenshot. Capture stays unclickable until
                        // SnapshotHideTask or showContrastDialog re-enables it.
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)) {
                            captureContainer.setClickable(false);
                            presenter.saveScreenshot();
                        }
                    }

                    @Override
                    public void onRequestRefuse(String permissionName) {


                        // If permission is refused, a dialog that cannot be cancelled is shown;
                        // its onCancel opens the app settings and onConfirm does nothing.
                        OkCancelDialog captrueDialog = new OkCancelDialog(AbsLiveView.this, getResources().getString(R.string.permissionPhotoLibraryUsageDescription),
                                getResources().getString(R.string.commonCancelBtnLabel),
                                getResources().getString(R.string.permissionSettingLabel));
                        captrueDialog.setCancelable(false);
                        captrueDialog.setListener(new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void onCancel() {
                                openAppSettings();
                            }
                        });
                        captrueDialog.show();
                    }

                    @Override
                    public void onRequestNoAsk(String permissionName) {
                        OkCancelDialog captrueDialog = new OkCancelDialog(AbsLiveView.this, getResources().getString(R.string.permissionPhotoLibraryUsageDescription),
                                getResources().getString(R.string.commonCancelBtnLabel),
                                getResources().getString(R.string.permissionSettingLabel));
                        captrueDialog.setCancelable(false);
                        captrueDialog.setListener(new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void onCancel() {
                                openAppSettings();
                            }
                        });
                        captrueDialog.show();
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

                break;
            case R.id.ll_liveview_contast:
                //调整UI
                if (!contrastLocked) {
                    // The camera is queried for its current picture values; the result comes back
                    // through showContrastDialog.
                    presenter.queryPosition(camera);
                }
                break;
            case R.id.ll_liveview_listen:
                //声音
                toggleAudioListen();
                break;
            case R.id.ll_liveview_sirene:
                // Devices below the siren firmware version get a tip instead.
                if (!VersionUtil.isFeatureSupported(deviceModel.getDeviceVersion(), AppConstants.SIRENE_MIN_VERSION)) {
                    new OkDialog(AbsLiveView.this, getString(R.string.liveViewFirmwareFeatureNotSupportTips),getString(R.string.commonOkBtnLabel)).show();
                    return;
                }
                // Only a siren that is off asks for confirmation; confirming marks it on, shows
                // the loading dialog and asks the presenter to start the stream. stopSireneAnim
                // clears the flag again.
                if (!sireneEnabled) {
                    final OkCancelDialog dialog = new OkCancelDialog(AbsLiveView.this, getString(R.string.liveViewSireneTipsContent), getString(R.string.liveViewSireneTipsOpenLabel), getString(R.string.liveViewSireneTipsCloseLabel));
                    dialog.setListener(new OkCancelDialog.OkCancelListener() {
                        @Override
                        public void onConfirm() {
                            sireneEnabled = true;
                            showSireneActive();
                            presenter.requestStreamStart();
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.tv_talk_icon:
                // Without the microphone permission, a request with code 1 is made and
                // onRequestPermissionsResult repeats the branch below once it is granted.
                if (ContextCompat.checkSelfPermission(AbsLiveView.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    return;
                }
                // Starting talk while listening first calls setAudioEnabled(false) behind a
                // spinner; without listening it calls setVideoQuality(false). updateTalkState
                // reports the result.
                if (!talkActive) {
                    if (listenEnabled) {
                        presenter.setAudioEnabled(false);
                        showLoadingWithStyle(false, KProgressHUD.Style.SPIN_INDETERMINATE);
                        listenButton.setImageResource(R.mipmap.ic_bsm_liveview_audio_close_h);
                    } else {
                        presenter.setVideoQuality(false);
                    }
                } else {
                    // An active talk is stopped with setAudioEnabled(false), and a spinner shows
                    // until updateTalkState reports back.
                    presenter.setAudioEnabled(false);
                    showLoadingWithStyle(false, KProgressHUD.Style.SPIN_INDETERMINATE);
                }
                break;
        }
    }


    /**
     * Flips listening. Switching off calls setAudioEnabled(true). Switching on while talking first
     * calls setAudioEnabled(false) to end the talk; switching on while the talk start animation
     * runs only shows a spinner. Otherwise it highlights listen and calls setVideoQuality(true).
     */
    private void toggleAudioListen() {
        if (listenEnabled) {
            listenEnabled = false;
            refreshControlButtons();
            presenter.setAudioEnabled(true);
        } else {
            listenEnabled = true;
            if (talkActive) {
                showLoadingWithStyle(false, KProgressHUD.Style.SPIN_INDETERMINATE);
                presenter.setAudioEnabled(false);
                return;
            }
            // getClass() is compared exactly, so only a plain AnimationDrawable background counts
            // as a talk start in progress.
            final Drawable backgroundDrawable = talkButton.getBackground();
            if (AnimationDrawable.class.equals(backgroundDrawable.getClass())) {
                AnimationDrawable animationDrawable = (AnimationDrawable) backgroundDrawable;
                if (animationDrawable.isRunning()) {
                    showLoadingWithStyle(false, KProgressHUD.Style.SPIN_INDETERMINATE);
                    return;
                }
            }
            updateControlButtons(R.id.rb_liveview_audio_listen);
            presenter.setVideoQuality(true);
        }
    }


    public void showSireneActive() {
        showLoadingDialog();
    }

    /**
     * Stops the stream and loads the events of the day named by dateText2 in the device time zone.
     * With events it seeks to targetTime2 and starts the time line timer; with none it shows the
     * no-video dialog.
     */
    private void queryEvents(long nowTimeMillis, final String dateText2, final long targetTime2) {
        long current = DateTimeUtil.parseCalendar(timeZone, dateText2, new SimpleDateFormat("MM/dd/yyyy")).getTime();
        // Java evaluates arguments left to right, so the first argument is midnight and the second
        // is midnight + 86,400,000 − 1. For midnight M, that is [M, M + 86,399,999].
        presenter.stopStreamThenQuery(current, (current += 24 * 60 * 60 * 1000) - 1, timeZone, new EventListCallback() {
            @Override
            public void onResult(final List<EventPosinfo> eventPosinfos, final boolean hasEvents, boolean isJson) {
                ViseLog.e("queryEventList Resp call back");
                setLoadingVisibility(View.GONE);
                // A null or empty list shows the no-video dialog in its resumable form, not the
                // form that closes the screen.
                if (eventPosinfos == null || eventPosinfos.isEmpty()) {
                    HandlerUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoVideoTips(false, hasEvents);
                        }
                    });
                } else {
                    showEventList(eventPosinfos, hasEvents);
                    AbsLiveView.this.hasEvents = hasEvents;
                    HandlerUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dateText.setText(dateText2);
                            returnContainer.setVisibility(View.VISIBLE);
                            showLoading();
                            seekTimeLine(targetTime2);
                            timeLineView.startTimer();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the picture settings sheet on first use. With loading true it shows a spinner;
     * otherwise it fills the four bars and stores their values, but only while the sheet is
     * showing.
     */
    public void showContrastDialog(final boolean loading, final short sharpness, final short contrast, final short brightness, final short saturate) {
        if (contrastDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_contast, animView, false);
            contrastContent = (LinearLayout) view.findViewById(R.id.rl_image_param_content);
            contrastLoading = (ProgressBar) view.findViewById(R.id.pb_image_loading);
            setDebounceClick(view.findViewById(R.id.bt_image_param_cancel));
            setDebounceClick(view.findViewById(R.id.bt_image_param_reset));
            sharpnessBar = (SeekBar) view.findViewById(R.id.sb_sharpness);
            contrastBar = (SeekBar) view.findViewById(R.id.sb_contrast);
            brightnessBar = (SeekBar) view.findViewById(R.id.sb_brightness);
            saturateBar = (SeekBar) view.findViewById(R.id.sb_saturate);
            sharpnessBar.setOnSeekBarChangeListener(seekBarListener);
            contrastBar.setOnSeekBarChangeListener(seekBarListener);
            brightnessBar.setOnSeekBarChangeListener(seekBarListener);
            saturateBar.setOnSeekBarChangeListener(seekBarListener);
            contrastDialog = BottomDialog.showBottomDialog(this, view);
        }
        // A pending snapshot hide is cancelled and done now, so the preview does not overlap the
        // sheet and capture becomes clickable again.
        if (resetTask != null) {
            HandlerUtil.removeRunnable(resetTask);
            resetTask = null;
            captureContainer.setClickable(true);
            hideSnapshot();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    contrastContent.setVisibility(View.INVISIBLE);
                    contrastLoading.setVisibility(View.VISIBLE);
                    if (!contrastDialog.isShowing()) {
                        contrastDialog.show();
                    }
                } else {
                    if (contrastDialog.isShowing()) {
                        contrastContent.setVisibility(View.VISIBLE);
                        contrastLoading.setVisibility(View.INVISIBLE);
                        AbsLiveView.this.sharpness = sharpness;
                        AbsLiveView.this.contrast = contrast;
                        AbsLiveView.this.brightness = brightness;
                        AbsLiveView.this.saturate = saturate;
                        sharpnessBar.setProgress(sharpness);
                        contrastBar.setProgress(contrast);
                        brightnessBar.setProgress(brightness);
                        saturateBar.setProgress(saturate);
                    }
                }
            }
        });
    }

    /**
     * Scheduled by showBitmapSnapshot 3 seconds after a capture; it hides the preview and
     * re-enables capture on the UI thread.
     */
    public class SnapshotHideTask implements Runnable {
        SnapshotHideTask() {
        }

        @Override
        public void run() {
            AbsLiveView.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSnapshot();
                    captureContainer.setClickable(true);
                }
            });
        }
    }

    /**
     * Unless suspended, restarts the stream, resumes playback after a deliberate leave and checks
     * for firmware updates unless that dialog is already up. The device state query depends only
     * on the firmware version.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!suspended) {
            presenter.startStream();
            if (switchedToBackground) {
                resumePlayback();
                switchedToBackground = false;
            }
            if (firmwareDialog == null || !firmwareDialog.isShowing()) {
                presenter.checkFirmwareUpdate(camera.getDevice(), guestMode);
            }
        }
        if (VersionUtil.isFeatureSupported(deviceModel.getDeviceVersion(), AppConstants.DEVICE_STATE_MIN_VERSION)) {
            presenter.queryDeviceState();
        }
    }

    /**
     * Does nothing unless the connection reports state 1. Live reconnects. Playback either
     * re-seeks to playbackTime or, when resumeFromPosition is false, reloads the day at the time
     * line's current position.
     */
    private void resumePlayback() {
        if (camera.getConnectionState() == 1) {
            if (!isPlayback) {
                presenter.retryConnect();
            } else {
                if (resumeFromPosition) {
                    presenter.seekPlayback(playbackTime / 1000);
                } else {
                    resumeFromPosition = true;
                    if (timeZone == null) {
                        // When no time zone is known yet, it is built from the device's offset in
                        // hours converted to seconds; for example, 8 becomes 28800.
                        int timeZoneSeconds = (int) (deviceModel.getTimezone() * 3600);
                        timeZone = DateTimeUtil.getTimeZone(timeZoneSeconds);
                    }
                    final String dateText = DateTimeUtil.formatTime(timeZone, timeLineView.getCurrentScrollTime(), new SimpleDateFormat("MM/dd/yyyy"));
                    long nowTimeMillis = DateTimeUtil.getCalendar(timeZone).getTimeInMillis();
                    // If the time line holds no events, the screen falls back to live instead of
                    // querying an empty day.
                    if (timeLineView.hasEvents()) {
                        queryEvents(nowTimeMillis, dateText, timeLineView.getCurrentScrollTime());
                    } else {
                        switchToLive();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a deliberate leave pauses talk and listening; the presenter's stopStream runs on
        // every pause.
        if (switchedToBackground) {
            pauseStream();
            ViseLog.e("stopAVStream is called");
        }
        presenter.stopStream();
    }

    /**
     * Ends any talk session (indicated by talkActive or a wave image on the button) and any
     * listening, so neither is left running. The presenter null check covers only the first call.
     */
    protected void pauseStream() {
        if (presenter != null) {
            presenter.cancelNoVideoWatch();
        }
        if (talkActive || talkButton.getDrawable() != null) {
            this.talkWaveAnim.stop();
            this.talkButton.setImageDrawable(null);
            presenter.setAudioEnabled(false);
            talkActive = false;
            resetTalkButton();
            talkButton.setClickable(true);
            ViseLog.e("Talk two way is close");
        }
        // Listening is ended with setAudioEnabled(true), the same call toggleAudioListen makes
        // when switching listening off.
        if (listenEnabled) {
            presenter.setAudioEnabled(true);
            resetTalkButton();
            listenEnabled = false;
        }
    }

    /**
     * Shows the connecting overlay, or the offline message when there is no network. All controls
     * are greyed and talk is turned off until onLiveReady or hideLoadingAfterEvents clears the
     * overlay.
     */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!WorkBenchActivity.networkConnected) {
                    showOffline();
                } else {
                    // An overlay that is already visible returns early, so the presenter's idle
                    // timer is started once per loading phase.
                    if (connectingContainer.getVisibility() == View.VISIBLE) {
                        return;
                    } else {
                        AbsLiveView.this.presenter.startIdleTimer();
                    }
                    if (connectingAnim != null && !connectingAnim.isRunning()) {
                        connectingAnim.start();
                    }
                    connectingContainer.setVisibility(View.VISIBLE);
                    clickRefreshContainer.setVisibility(View.GONE);
                    updateControlButtons(noSelection);
                    disableTalk();
                }
            }
        });
    }

    /**
     * Replaces the connecting overlay with the tap-to-refresh view. The message depends on
     * connection state 1 and on the network, and any talk session is ended.
     */
    public void showOffline() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectingContainer.setVisibility(View.GONE);
                clickRefreshContainer.setVisibility(View.VISIBLE);
                if (camera.getConnectionState() == 1) {
                    offlineText.setText(getString(R.string.liveViewNoVideoTips));
                } else if (!WorkBenchActivity.networkConnected) {
                    offlineText.setText(getString(R.string.commonNetworkErrorTips));
                } else {
                    offlineText.setText(getString(R.string.liveViewOfflineRefreshTips));
                }
                presenter.cancelIdleTimer();
                updateControlButtons(noSelection);
                if (talkActive) {
                    if (talkWaveAnim.isRunning()) {
                        talkWaveAnim.stop();
                        talkButton.setImageDrawable(null);
                    }
                    resetTalkButton();
                }
                disableTalk();
                talkActive = false;
            }
        });
    }

    /**
     * Sets the control row for one mode, chosen by view id. The capture id means playback: capture
     * is active, while contrast and siren are greyed. Any id not listed, such as noSelection,
     * greys everything.
     */
    protected void updateControlButtons(int id) {
        if (id == R.id.rb_capture) {
            captureButton.setImageResource(R.mipmap.icon_screen_capture_h);
            captureContainer.setClickable(true);
            captureContainer.setEnabled(true);
            captureText.setTextColor(getResources().getColor(R.color.material_blue_500));
            contrastButton.setImageResource(R.mipmap.icon_contrast_g);
            contrastContainer2.setClickable(false);
            contrastContainer2.setEnabled(false);
            contrastText.setTextColor(getResources().getColor(R.color.gray_909090));
            sireneButton.setImageResource(R.mipmap.icon_sirene_n);
            sireneContainer.setClickable(false);
            sireneContainer.setEnabled(false);
            sireneText.setTextColor(getResources().getColor(R.color.gray_909090));
        } else if (id == R.id.rb_liveview_audio_listen) {
            // The listen id only swaps the icon and leaves the enabled state alone.
            listenButton.setImageResource(R.mipmap.ic_bsm_liveview_audio_open_h);
        } else if (id == R.id.rb_contast) {
            // The contrast id highlights contrast but disables it, and greys capture out.
            contrastButton.setImageResource(R.mipmap.icon_contrast_h);
            contrastContainer2.setEnabled(false);
            captureButton.setImageResource(R.mipmap.icon_screen_capture_g);
            captureContainer.setClickable(false);
            captureContainer.setEnabled(false);
            captureText.setTextColor(getResources().getColor(R.color.gray_909090));
        } else if (id == R.id.rb_sirene) {
            // The siren id re-enables the control only while the siren is off.
            if (!sireneEnabled) {
                sireneButton.setImageResource(R.mipmap.icon_sirene_h);
                sireneContainer.setClickable(true);
                sireneContainer.setEnabled(true);
                sireneText.setTextColor(getResources().getColor(R.color.color_63bbf8));
            }

        } else {
            captureButton.setImageResource(R.mipmap.icon_screen_capture_g);
            captureContainer.setClickable(false);
            captureContainer.setEnabled(false);
            captureText.setTextColor(getResources().getColor(R.color.gray_909090));
            resetListenButton();
            contrastButton.setImageResource(R.mipmap.icon_contrast_g);
            contrastContainer2.setClickable(false);
            contrastContainer2.setEnabled(false);
            contrastText.setTextColor(getResources().getColor(R.color.gray_909090));
            sireneButton.setImageResource(R.mipmap.icon_sirene_n);
            sireneContainer.setClickable(false);
            sireneContainer.setEnabled(false);
            sireneText.setTextColor(getResources().getColor(R.color.gray_909090));
        }
    }

    /**
     * Greys listen out but keeps its open or closed icon, so the state stays visible while
     * disabled.
     */
    private void resetListenButton() {
        if (listenEnabled) {
            listenButton.setImageResource(R.mipmap.ic_bsm_liveview_audio_open_g);
        } else {
            listenButton.setImageResource(R.mipmap.ic_bsm_liveview_audio_close_g);
        }
        listenContainer.setClickable(false);
        listenContainer.setEnabled(false);
        listenText.setTextColor(getResources().getColor(R.color.gray_909090));
    }

    /**
     * Stops the wave, shows the disabled talk icon and disables the button; an active talk is also
     * ended through setAudioEnabled(false). talkActive is left for the caller to clear.
     */
    public void disableTalk() {
        if (talkWaveAnim != null && talkWaveAnim.isRunning()) {
            talkWaveAnim.stop();
            talkButton.setImageDrawable(null);
            talkButton.setBackground(getResources().getDrawable(R.drawable.list_talk));
        }
        talkButton.setBackgroundResource(R.mipmap.ic_talk_n);
        talkButton.setEnabled(false);
        if (talkActive) {
            presenter.setAudioEnabled(false);
            resetTalkButton();
            ViseLog.e("disableTalkTurnUi is invoke");
        }
    }

    /**
     * The list_sirene drawable must be an AnimationDrawable for the cast.
     */
    public void startSireneAnim() {
        sireneButton.setImageDrawable(getResources().getDrawable(R.drawable.list_sirene));
        AnimationDrawable anim = (AnimationDrawable) sireneButton.getDrawable();
        if (!anim.isRunning()) {
            anim.start();
        }
    }

    /**
     * Clearing sireneEnabled makes the next siren tap ask for confirmation again.
     */
    public void stopSireneAnim() {
        sireneEnabled = false;
        sireneButton.setImageDrawable(getResources().getDrawable(R.mipmap.icon_sirene_h));
    }

    /**
     * Resumes after an interruption. A playback opened by timestamp reloads that moment; other
     * playback re-queries the day. If the user had left on purpose, it only marks playback to
     * re-query, for onResume to act on.
     */
    public void resumeAfterBackground() {
        if (!switchedToBackground) {
            if (isPlayback) {
                if (!StringUtil.isEmpty(playbackTimestamp)) {
                    resumePlaybackByTimestamp();
                    return;
                } else {
                    resumeFromPosition = false;
                }
            }
            resumePlayback();
        } else {
            if (isPlayback) {
                resumeFromPosition = false;
            }
        }
    }

    /**
     * Reloads the day that contains playbackTimestamp. Formatting to yyyy-MM-dd and parsing back
     * gives that day's midnight in the device time zone, so a 15:30 timestamp queries from 00:00
     * to 23:59:59.999.
     */
    private void resumePlaybackByTimestamp() {
        final String dateText2 = DateTimeUtil.formatTime(timeZone, Long.parseLong(playbackTimestamp) * 1000, new SimpleDateFormat("yyyy-MM-dd"));
        long time = DateTimeUtil.parseCalendar(timeZone, dateText2, new SimpleDateFormat("yyyy-MM-dd")).getTime();
        final String dateText = DateTimeUtil.formatTime(timeZone, Long.parseLong(playbackTimestamp) * 1000, new SimpleDateFormat("MM/dd/yyyy"));
        presenter.requestEventList(time, time + 24 * 60 * 60 * 1000 - 1, timeZone, timeZone, new EventListCallback() {
            @Override
            public void onResult(final List<EventPosinfo> eventPosinfos, final boolean hasEvents, boolean isJson) {
                setLoadingVisibility(View.GONE);
                showEventList(eventPosinfos, hasEvents);
                AbsLiveView.this.hasEvents = hasEvents;
                // No events ends in the no-video dialog in its closing form, which stops playback
                // and finishes the screen.
                if (!hasEvents || eventPosinfos == null || eventPosinfos.size() <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoVideoTips(true, hasEvents);
                        }
                    });
                    return;
                }
                // Auto-seek is turned off before seeking, so the time line holds the requested
                // moment while its timer runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbsLiveView.this.dateText.setText(dateText);
                        returnContainer.setVisibility(View.VISIBLE);
                        updatePlaybackUi(isPlayback, AbsLiveView.this.hasEvents);
                        setTimeLineEnabled(false);
                        seekTimeLine(Long.parseLong(playbackTimestamp) * 1000);
                        timeLineView.startTimer();
                    }
                });
            }
        });
    }

    /**
     * Slides up a capture preview above the navigation bar and schedules it to hide after 3
     * seconds. A null bitmap shows the failure icon with the storage full message.
     */
    public void showBitmapSnapshot(Bitmap bitmap) {
        final View bsmLayoutSnapshot = LayoutInflater.from(this).inflate(R.layout.bsm_layout_snapshot, animView, false);
        ImageView imageView = (ImageView) bsmLayoutSnapshot.findViewById(R.id.iv_snapshot);
        TextView textView = (TextView) bsmLayoutSnapshot.findViewById(R.id.tv_snapshot_desc);
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17) {
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        // The sizes come from the long and short sides. At 1080x2340, the preview is 2340/6 = 390
        // high, the image is 1080/3 = 360 wide and 390 − 97 = 293 high.
        final int animLayoutHeight = screenWidth / 6;
        int animLayoutWidth = screenHeight / 3;
        if (bitmap == null) {
            imageView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.liveViewStorgeFullTips));
            imageView.setImageResource(R.mipmap.bsm_liveview_screenshot_fail);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = animLayoutWidth;
            layoutParams.height = animLayoutHeight - animLayoutHeight / 4;
            imageView.setLayoutParams(layoutParams);
        } else {
            imageView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.liveViewStorageSaveTips));
            imageView.setImageBitmap(bitmap);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = animLayoutWidth;
            layoutParams.height = animLayoutHeight - animLayoutHeight / 4;
            imageView.setLayoutParams(layoutParams);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animView.removeAllViews();
                animView.addView(bsmLayoutSnapshot);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // density is cast before multiplying, so 2.75 gives 20 px side margins.
                params.setMargins((int) density * 10, 0, (int) density * 10, 10);
                params.height = animLayoutHeight;
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ABOVE, navigationBar.getId());
                animView.setLayoutParams(params);
                animView.setVisibility(View.VISIBLE);
                animView.startAnimation(AnimationUtils.loadAnimation(AbsLiveView.this, R.anim.dialog_push_up_in));
            }
        });
        // A single task instance is reused; showContrastDialog cancels it through the same
        // reference.
        if (resetTask == null) {
            resetTask = new SnapshotHideTask();
        }
        HandlerUtil.runOnUiThreadDelay(resetTask, 3 * 1000);
    }

    /**
     * Blocks repeat taps while talk starts; the list_talk background must be an AnimationDrawable.
     */
    public void startTalkAnim() {
        talkButton.setClickable(false);
        talkButton.setBackground(getResources().getDrawable(R.drawable.list_talk));
        AnimationDrawable anim = (AnimationDrawable) talkButton.getBackground();
        if (!anim.isRunning()) {
            anim.start();
        }
    }

    /**
     * Posted to the UI thread; if a talk session is active, it stops the wave, resets the button
     * and clears talkActive.
     */
    public void stopTalkAnim() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (talkActive) {
                    if (talkWaveAnim.isRunning()) {
                        talkWaveAnim.stop();
                        talkButton.setImageDrawable(null);
                    }
                    resetTalkButton();
                    talkActive = false;
                }
            }
        });
    }

    /**
     * Applies the presenter's talk result. isTalk marks a report that must not change talkActive,
     * and active is the new audio state. While an overlay is up, only the flag is stored.
     */
    public void updateTalkState(boolean isTalk, boolean active) {
        if (connectingContainer.getVisibility() == View.VISIBLE || clickRefreshContainer.getVisibility() == View.VISIBLE) {
            talkActive = active;
            talkButton.setClickable(true);
            ViseLog.e("Talk two way request is later call back, controlTalkTwoWayAnimation is called [" + talkActive + "]");
            return;
        }
        // When listening, a talk start in progress is cancelled with setAudioEnabled(false), and
        // the button goes back to its idle animation drawable.
        if (listenEnabled && active) {
            talkWaveAnim.stop();
            Drawable talkBackground = talkButton.getBackground();
            if (AnimationDrawable.class.equals(talkBackground.getClass())) {
                AnimationDrawable talkAnim = (AnimationDrawable) talkBackground;
                if (talkAnim.isRunning()) {
                    talkAnim.stop();
                    presenter.setAudioEnabled(false);
                    if (!isTalk) {
                        this.talkActive = active;
                    }
                }
            }
            talkButton.setImageDrawable(null);
            talkButton.setBackground(getResources().getDrawable(R.drawable.list_talk));
        } else {
            talkButton.setClickable(true);
            // A started talk shows the wave drawable over the normal talk background.
            if (active && !isTalk) {
                talkButton.setImageDrawable(null);
                talkButton.setBackground(getResources().getDrawable(R.mipmap.ic_talk_normal));
                talkButton.setImageDrawable(talkWaveAnim);
                if (!talkWaveAnim.isRunning()) {
                    talkWaveAnim.start();
                }
            } else if (!active) {
                // A stop clears both animations. If talk was active while listening, listening
                // resumes through setVideoQuality(true). If listening is on without an active
                // talk, it is dropped through setVideoQuality(false).
                resetTalkButton();
                this.talkWaveAnim.stop();
                Drawable talkBackground = talkButton.getBackground();
                if (AnimationDrawable.class.equals(talkBackground.getClass())) {
                    AnimationDrawable talkAnim = (AnimationDrawable) talkBackground;
                    if (talkAnim.isRunning()) {
                        talkAnim.stop();
                    }
                }
                talkButton.setImageDrawable(null);
                talkButton.setBackground(getResources().getDrawable(R.drawable.list_talk));
                if (listenEnabled && talkActive) {
                    talkActive = false;
                    presenter.setVideoQuality(true);
                    refreshControlButtons();
                    ViseLog.e("start listening");
                    return;
                } else if (listenEnabled && !isTalk) {
                    this.listenEnabled = false;
                    presenter.setVideoQuality(false);
                    return;
                }
            }
            // Reports with isTalk true leave talkActive unchanged.
            if (!isTalk) {
                this.talkActive = active;
            }
            refreshControlButtons();
        }
    }

    /**
     * A forced update cannot be dismissed: confirm opens the update and cancel closes the screen.
     * An optional update is shown at most once per calendar day per device.
     */
    public void showFirmwareUpdate(final FirmwareUpdateResp.Data.ProductModel productModels) {
        if (firmwareDialog == null) {
            firmwareDialog = new OkCancelDialog(this, getString(R.string.liveViewFirmwareUpdateTips), getString(R.string.commonOkBtnLabel), getString(R.string.commonCancelBtnLabel));
        } else if (firmwareDialog.isShowing()) {
            firmwareDialog.dismiss();
        }
        // The force flag is compared as the string "1"; any other value, including null, is
        // treated as optional.
        if ("1".equals(productModels.getForceFlag())) {
            firmwareDialog.setCancelable(false);
            firmwareDialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    switchedToBackground = true;
                    presenter.openUpdateActivity(camera, true);
                    firmwareDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    switchedToBackground = true;
                    finish();
                }
            });
            firmwareDialog.show();
        } else {
            String currentDate = DateFormatUtil.formatNow("yyyyMMdd");
            if (firmwareSpCache == null) {
                firmwareSpCache = new SpCache(this, camera.getDevice().getDeviceId());
            }
            // Fixed-width yyyyMMdd strings compare in date order, and the "00000000" default sorts
            // below every real date, so the first check always shows. Once today's string is
            // stored, compareTo returns 0 and the dialog is skipped until the date changes.
            String firmwareUpdateDate = firmwareSpCache.get("sp_value_str_firmware_update", "00000000");
            if (currentDate.compareTo(firmwareUpdateDate) <= 0) {//已经非强制提示过一次
                return;
            } else {
                firmwareDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        if (firmwareSpCache != null) {
                            firmwareSpCache.put("sp_value_str_firmware_update", DateFormatUtil.formatNow("yyyyMMdd"));
                        }
                        switchedToBackground = true;
                        presenter.openUpdateActivity(camera, false);
                        firmwareDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        if (firmwareSpCache != null) {
                            firmwareSpCache.put("sp_value_str_firmware_update", DateFormatUtil.formatNow("yyyyMMdd"));
                        }
                        firmwareDialog.dismiss();
                    }
                });
                firmwareDialog.show();
            }
        }
    }

    /**
     * Loads events for the stored range and time zones, records hasEvents and refreshes the live
     * or playback labels to match.
     */
    public void queryTimeLineEvents() {
        setLoadingVisibility(View.VISIBLE);
        presenter.requestEventList(rangeStart, rangeEnd, timeZone, endTimeZone, new EventListCallback() {
            @Override
            public void onResult(final List<EventPosinfo> eventPosinfos, final boolean hasEvents, boolean isJson) {
                AbsLiveView.this.hasEvents = hasEvents;
                final Calendar calendar = DateTimeUtil.getCalendar(timeZone);
                seekTimeLine(calendar.getTimeInMillis());
                showEventList(eventPosinfos, hasEvents);
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisibility(View.GONE);
                        if (!AbsLiveView.this.hasEvents) {
                            updatePlaybackUi(isPlayback, hasEvents);
                        } else {
                            updatePlaybackUi(isPlayback, hasEvents);
                        }
                    }
                });
            }
        });

    }

    /**
     * Playback is ready: the overlays are removed, the controls are set to capture-only and talk
     * is turned off. A hidden return button also triggers this, so the controls are set even
     * without an overlay.
     */
    public void hideLoadingAfterEvents() {
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                needRefresh = false;
                if (connectingContainer.getVisibility() == View.VISIBLE || clickRefreshContainer.getVisibility() == View.VISIBLE || returnContainer.getVisibility() == View.GONE) {
                    presenter.cancelIdleTimer();
                    connectingContainer.setVisibility(View.GONE);
                    clickRefreshContainer.setVisibility(View.GONE);
                    updateControlButtons(R.id.rb_capture);
                    disableTalk();
                }
            }
        });
    }

    public void onLiveReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                needRefresh = false;
                // Acts only while an overlay is showing, so repeated ready reports do not toggle
                // listening again.
                if (connectingContainer.getVisibility() == View.VISIBLE || clickRefreshContainer.getVisibility() == View.VISIBLE) {
                    presenter.cancelIdleTimer();
                    refreshControlButtons();
                    enableTalkButton();
                    // listening is switched on automatically the first time the live stream is ready
                    if (!autoListenDone) {
                        autoListenDone = true;
                        toggleAudioListen();
                    }
                    connectingContainer.setVisibility(View.GONE);
                    clickRefreshContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Dismisses the loading dialog opened by showSireneActive.
     */
    public void refreshLive() {
        dismissLoadingDialog();
    }

    /**
     * Receives the device time zones and the event range. The time line uses the end zone first,
     * then the start zone, then the existing one. timeZone changes only for a non-null start zone.
     */
    public void initTimeZones(final TimeZone startTimeZone, TimeZone endTimeZone, long rangeStart, long rangeEnd) {
        if (endTimeZone != null) {
            timeLineView.setTimeLineCurrentTimeZone(endTimeZone);
        } else if (startTimeZone != null) {
            timeLineView.setTimeLineCurrentTimeZone(startTimeZone);
        } else if (timeZone != null) {
            timeLineView.setTimeLineCurrentTimeZone(timeZone);
        }
        if (startTimeZone != null) {
            timeZone = startTimeZone;
        }
        if (endTimeZone != null) {
            this.endTimeZone = endTimeZone;
        } else if (timeZone != null) {
            this.endTimeZone = timeZone;
        }
        final Calendar calendar = DateTimeUtil.getCalendar(startTimeZone);
        // A timestamp playback keeps its own position; otherwise the time line jumps to now.
        if (playbackTimestamp == null) {
            seekTimeLine(calendar.getTimeInMillis());
        }
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        // Rotation is unlocked once the time line is configured.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initTimeLine(startTimeZone);
                fullScreenButton.setVisibility(View.VISIBLE);
                datePickContainer.setVisibility(View.VISIBLE);
                if (!isPlayback) {
                    initTimeSelector(playbackTimestamp, startTimeZone);
                }
            }
        });
        // Guests and playback skip the event query; guests stay on live, and playback loads its
        // own day.
        if (guestMode || isPlayback) {
            return;
        }
        queryTimeLineEvents();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the microphone request from the talk button; a grant repeats that button's
        // start branch.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (listenEnabled) {
                presenter.setAudioEnabled(false);
                listenButton.setImageResource(R.mipmap.ic_bsm_liveview_audio_close_g);
                listenContainer.setClickable(false);
                listenContainer.setEnabled(false);
                listenText.setTextColor(getResources().getColor(R.color.gray_909090));
            } else {
                presenter.setVideoQuality(false);
            }
        } else {
            // A refusal shows a dialog that cannot be cancelled; onCancel opens the app settings.
            OkCancelDialog audioDialog = new OkCancelDialog(AbsLiveView.this, getResources().getString(R.string.permissionMicrophoneUsageDescription),
                    getResources().getString(R.string.commonCancelBtnLabel),
                    getResources().getString(R.string.permissionSettingLabel));
            audioDialog.setCancelable(false);
            audioDialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {
                    openAppSettings();
                }
            });
            audioDialog.show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens this app's system settings page, addressed by package name.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Mode 1 stops the stream and shows the no-live placeholder; it also marks the screen as
     * backgrounded, so onResume resumes it. Mode 0 restores the view and the share icon. Other
     * values do nothing.
     */
    public void switchDisplayMode(int mode) {
        if (mode == 1) {
            ViseLog.e("stopAVStream is called");
            pauseStream();
            presenter.stopStream();
            switchedToBackground = true;
            noLiveViewContainer.setVisibility(View.VISIBLE);
            liveViewScroll.setVisibility(View.GONE);
            toolbarSubIcon.setVisibility(View.GONE);
            toolbarIcon.setVisibility(View.VISIBLE);
        } else if (mode == 0) {
            noLiveViewContainer.setVisibility(View.GONE);
            liveViewScroll.setVisibility(View.VISIBLE);
            toolbarSubIcon.setVisibility(shareVisible ? View.VISIBLE : View.GONE);
            toolbarIcon.setVisibility(View.VISIBLE);
        }
    }

    public boolean getNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * In landscape, back returns to portrait instead of leaving. Otherwise device audio stops only
     * if a stream was up, and the screen is marked as backgrounded before finishing.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(portraitFlag);
            return;
        }
        if (connectingContainer.getVisibility() == View.GONE && clickRefreshContainer.getVisibility() == View.GONE) {
            presenter.stopDeviceAudio();
        }
        this.switchedToBackground = true;
        super.onBackPressed();
    }

    /**
     * Disables the orientation listener and dismisses the date sheet. Before the activity goes
     * away, it unregisters the screen receiver, clears the time line listeners and releases the
     * presenter's view.
     */
    @Override
    protected void onDestroy() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (timeSelectorDialog != null && timeSelectorDialog.isShowing()) {
            timeSelectorDialog.dismiss();
        }
        if (listenEnabled) {
            listenEnabled = false;
        }
        if (talkActive) {
            talkActive = false;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (timeLineView != null) {
            timeLineView.clearListeners();
        }
        if (presenter != null) {
            presenter.releaseView();
        }
        super.onDestroy();
    }

    /**
     * resetTask holds the pending snapshot hide. autoListenDone makes onLiveReady switch listening
     * on only the first time live is ready.
     */
    protected SnapshotHideTask resetTask;
    protected boolean autoListenDone;
    /**
     * Set in initData for owners, so switchDisplayMode(0) restores the share icon only for them.
     */
    private boolean shareVisible = false;

    /**
     * Sends picture values only when a bar is released, not while it is dragged.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final int viewId = seekBar.getId();
            // The bar progress is offset by one; for example, progress 127 is sent as 128.
            final short value = (short) (seekBar.getProgress() + 1);
            // The presenter call takes contrast, brightness, sharpness and saturate in that order;
            // each branch swaps in the new value at its own position and keeps the other three.
            if (viewId == R.id.sb_sharpness) {
                presenter.sendPresetPosition(camera, contrast, brightness, value, saturate);
                sharpness = value;
            } else if (viewId == R.id.sb_contrast) {
                presenter.sendPresetPosition(camera, value, brightness, sharpness, saturate);
                contrast = value;
            } else if (viewId == R.id.sb_saturate) {
                presenter.sendPresetPosition(camera, contrast, brightness, sharpness, value);
                saturate = value;
            } else if (viewId == R.id.sb_brightness) {
                presenter.sendPresetPosition(camera, contrast, value, sharpness, saturate);
                brightness = value;
            }
        }
    };
}
