/*
 * Hosts the home screen, made of a toolbar, a left drawer menu, a pull-to-refresh area and one
 * content fragment at a time: device list, feedback or about. Setup runs through initToolbar
 * (views and menu), initViews and initData. initData creates a DeviceManager, binds the cached
 * user info, shows the device list and finally attaches this screen as the manager's view.
 * DeviceManager then calls back through the WorkBenchView methods, which put camera and accessory
 * lists on the event bus, stop the refresh spinner and add or remove menu entries. Network
 * changes, resume, pushes and pull-to-refresh reload devices; stop resets the page and destroy
 * tears down every local device connection.
 */
package com.briririo.smarthome.business.workbench;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.WebViewActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.pullrefresh.PullToRefreshView;
import com.briririo.smarthome.business.adddevice.SelectTypeActivity;
import com.briririo.smarthome.business.family.familylist.FamilyListActivity;
import com.briririo.smarthome.business.push.PushEvent;
import com.briririo.smarthome.business.qrscan.CaptureActivity;
import com.briririo.smarthome.business.userinfo.UserInfoActivity;
import com.briririo.smarthome.business.workbench.about.AboutFrag;
import com.briririo.smarthome.business.workbench.feedback.FeedBackFrag;
import com.briririo.smarthome.business.workbench.main.WorkBenchFrag;
import com.briririo.smarthome.business.workbench.tvterminal.TerminalActivity;
import com.briririo.smarthome.framework.event.AccessoryListEvent;
import com.briririo.smarthome.framework.event.CameraListEvent;
import com.briririo.smarthome.framework.event.FeedBackSendEvent;
import com.briririo.smarthome.framework.event.NickNameEvent;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作台首页
 * 功能：
 * 1.设备列表的展示
 * 2.跳转到家庭列表
 * 3.跳转到添加设备界面
 * 4.侧滑菜单
 */

public class WorkBenchActivity extends BaseActivity implements WorkBenchContract.WorkBenchView {
    /**
     * Updated by the network listener on every change event and readable without an instance; it
     * stays true until the first event arrives.
     */
    public static boolean networkConnected = true;
    /**
     * Read by the live view's no-video watchdog; static and true from the start like
     * networkConnected, as the live view also runs without this screen.
     */
    public static boolean isActive = true;

    private InputMethodManager inputMethodManager;

    private Toolbar toolbar;//标题栏
    private TextView titleView;//标题
    private TextView rightContentView;
    private ImageView iconView;//标题栏图标
    private ImageView subIconView;
    private TextView networkStatusView;//网络状态展示

    private DrawerLayout drawerLayout;//整个首页容器
    private PullToRefreshView pullRefreshView;

    private ActionBarDrawerToggle drawerToggle;

    private ListView menuListView;
    private LinearLayout menuHeader;
    private TextView userNameView;
    private MenuAdapter menuAdapter;
    private WorkBenchFrag workBenchFrag;
    private FeedBackFrag feedBackFrag;
    private AboutFrag aboutFrag;
    private DeviceManager deviceManager;

    /**
     * Filled by bindUserInfo; stays empty when neither the memory cache nor the preference cache
     * holds user info.
     */
    private String email = "";

    /**
     * Index of the menu entry whose content is showing, starting at 0 to match the device list
     * shown in initData. Only 0, 4 and 5 are ever stored, because entries 1 to 3 open other
     * activities and leave the current content in place.
     */
    private int selectedMenu;//选中的菜单项标识


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_bench);
        this.setNetworkListener(new NetworkListener() {
            @Override
            public void onNetworkChanged(NetworkInfo.State state, Connectivity netType) {
                ViseLog.e("networkChange isConnect：" + (state == NetworkInfo.State.CONNECTED));
                // Any state other than CONNECTED stores false, but only CONNECTED and DISCONNECTED
                // trigger either branch below; a CONNECTING state changes the flag alone.
                networkConnected = state == NetworkInfo.State.CONNECTED;
                if (state == NetworkInfo.State.CONNECTED) {
                    networkStatusView.setVisibility(View.GONE);
                    // Each connect installs a fresh listener with a 1000 ms argument, which opens
                    // the system Wi-Fi settings when the status banner is tapped.
                    networkStatusView.setOnClickListener(new ThrottledClickListener(1000L) {
                        @Override
                        public void onThrottledClick(View v) {
                            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    });
                    //网络恢复且token为空时重新获取token
                    if (deviceManager != null) {
                        // deviceManager stays null until initData runs. An empty pushToken is
                        // treated as missing, and registerPush is retried once the network is
                        // back.
                        if (TextUtils.isEmpty(deviceManager.pushToken)) {
                            ViseLog.e("网络恢复，重新获取token");
                            deviceManager.registerPush();
                        }
                    }
                } else if (state == NetworkInfo.State.DISCONNECTED) {
                    if (deviceManager != null) {
                        // The spinner is stopped too, so a refresh started just before the drop
                        // does not spin forever.
                        deviceManager.disconnectOnlineDevices();
                    }
                    pullRefreshView.setRefreshing(false);
                    networkStatusView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    protected void initToolbar() {
        // Finds every view this screen uses, including the drawer, menu and refresh views, so
        // initMenu and initData depend on this running first.
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        rightContentView = (TextView) findView(R.id.tv_toolbar_right_content);
        iconView = (ImageView) findView(R.id.iv_toolbar_icon);
        subIconView = (ImageView) findView(R.id.iv_toolbar_sub_icon);
        networkStatusView = (TextView) findView(R.id.tv_network_status);
        drawerLayout = (DrawerLayout) findView(R.id.dl_workmain_cover);
        menuListView = (ListView) findView(R.id.lv_left_menu);
        menuHeader = (LinearLayout) findView(R.id.ll_menu_header);
        userNameView = (TextView) findView(R.id.tv_menu_head_user_name);
        pullRefreshView = (PullToRefreshView) findView(R.id.fl_workmain_pullrefreshview);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.mainTitle));
        setSupportActionBar(toolbar);
        // The home button plus ActionBarDrawerToggle turn the toolbar navigation icon into the
        // drawer toggle; the icon is then swapped for the menu image.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_toggole);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.workbenchDrawerOpen, R.string.workbenchDrawerClose) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // The soft keyboard is hidden on any drawer state change, so it never stays open
                // over the sliding menu.
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Must come after menuListView is found above.
        initMenu();
    }

    /**
     * 初始化左侧菜单
     */
    private void initMenu() {
        // The order here fixes the positions selectMenuItem switches on: 0 device list, 1 family,
        // 2 store, 3 FAQ, 4 feedback, 5 about.
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(getString(R.string.mainMenuManagerLabel), R.mipmap.icon_menu_device, R.mipmap.icon_menu_device_h));
        menuItems.add(new MenuItem(getString(R.string.mainMenuFamilyLabel), R.mipmap.icon_menu_family, R.mipmap.icon_menu_family_h));
        menuItems.add(new MenuItem(getString(R.string.mainMenuStoreLabel), R.mipmap.icon_menu_store, R.mipmap.icon_menu_store_h));
        menuItems.add(new MenuItem(getString(R.string.mainMenuFaqLabel), R.mipmap.icon_menu_faq, R.mipmap.icon_menu_faq_h));
        menuItems.add(new MenuItem(getString(R.string.mainMenuFeebackLabel), R.mipmap.icon_menu_feedback, R.mipmap.icon_menu_feedback_h));
        menuItems.add(new MenuItem(getString(R.string.mainMenuAboutGoLabel), R.mipmap.icon_menu_about, R.mipmap.icon_menu_about_h));
        menuAdapter = new MenuAdapter(WorkBenchActivity.this);
        menuAdapter.setItems(menuItems);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectMenuItem(position);
            }
        });
    }

    @Override
    protected void initViews() {
        addClickListener(menuHeader);
    }


    @Override
    protected void initData() {
        deviceManager = new DeviceManager(this);
        deviceManager.addListener(this);

        // May be null, for example right after a process restart, in which case bindUserInfo falls
        // back to the preference cache.
        UserInfoResult userInfo = (UserInfoResult) MemoryCache.getInstance().get("mcache_userinfo", UserInfoResult.class);
        bindUserInfo(userInfo);

        // Runs before the refresh listener exists and creates workBenchFrag, so a pull can reload
        // its families.
        showDeviceList();
        pullRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always goes to the server (ONLY_REMOTE), whereas onResume allows a cached
                // list first (FIRST_CACHE).
                deviceManager.loadDevicesByType("all", CacheMode.ONLY_REMOTE);
                deviceManager.loadTerminals();
                if (workBenchFrag != null) {
                    workBenchFrag.loadFamilies();
                }
            }
        });
        // Attaching comes last, so DeviceManager's callbacks find the adapter, views and fragment
        // already in place.
        onInitComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs initData to have created deviceManager. Without a network it skips loading and
        // only resets the page.
        if (isNetworkAvailable()) {
            deviceManager.loadDevicesByType("all", CacheMode.FIRST_CACHE);
            deviceManager.loadTerminals();
            if (workBenchFrag != null) {
                workBenchFrag.loadFamilies();
            }
        } else {
            showNoNetwork();
        }
    }

    private void selectMenuItem(int position) {

        // Position 6 lies past the six entries from initMenu, so it exists only after addMenuItem
        // appends entries. It opens TerminalActivity without touching selectedMenu or closing the
        // drawer.
        if (position == 6) {
            openTerminal();
            return;
        }

        // Tapping the entry already shown only closes the drawer; for example, tapping 0 while the
        // device list is up.
        if (selectedMenu == position) {
            //点击相同菜单直接关闭菜单
            closeDrawer();
            return;
        }

        // Entries 1 to 3 launch other screens, so the old index is kept. For example, going from
        // feedback (4) to FAQ (3) leaves selectedMenu at 4, so back still returns to the device
        // list. These entries are also never treated as a repeat tap.
        if (position != 2 && position != 3 && position != 1) {
            selectedMenu = position;
        }

        switch (position) {
            case 0:
                showDeviceList();
                break;
            case 1:
                openFamilyList();
                break;
            case 2:
                openStore();
                break;
            case 3:
                openFaq();
                break;
            case 4:
                openFeedback();
                break;
            case 5:
                openAbout();
                break;
            default:
                break;
        }
        closeDrawer();
    }

    private void bindUserInfo(UserInfoResult userInfo) {
        if (userInfo == null) {
            // The fallback reads preferences and copies any hit into the memory cache for later
            // readers. The token is restored into memory even when no user info is found.
            SpCache spCache = new SpCache(context, "sp_userinfo");
            UserInfoResult userInfoResult = (UserInfoResult) spCache.get("sp_value_userinfo");
            if (null != userInfoResult) {
                MemoryCache.getInstance().put("mcache_userinfo", userInfoResult);
                userInfo = userInfoResult;
            }
            SpCache spCache2 = new SpCache(this);
            String token = spCache2.get("sp_vlaue_token", "");
            MemoryCache.getInstance().put("mcache_token", token);
        }
        // With nothing in either cache, the name view stays unchanged and email stays empty.
        if (userInfo == null) {
            return;
        }
        email = userInfo.getEmail();
        // Shows the nickname, or the email when the nickname is empty.
        userNameView.setText(StringUtil.isEmpty(userInfo.getNickName()) ? userInfo.getEmail() : userInfo.getNickName());
    }

    @Override
    protected void onViewClick(View v) {
        // Only the menu header is registered through addClickListener in initViews, and it opens
        // the user info screen.
        switch (v.getId()) {
            case R.id.ll_menu_header:
                startActivity(new Intent(WorkBenchActivity.this, UserInfoActivity.class));
                break;
        }
    }

    /**
     * 显示设备列表
     */
    public void showDeviceList() {
        titleView.setText(getString(R.string.mainTitle));
        // Clears the right-hand text left over from the feedback screen.
        rightContentView.setText("");

        iconView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_add));
        iconView.setVisibility(View.VISIBLE);
        iconView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(WorkBenchActivity.this, SelectTypeActivity.class);
                startActivity(intent);
            }
        });
        subIconView.setImageResource(R.mipmap.icon_scan);
        subIconView.setVisibility(View.VISIBLE);
        subIconView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {

                // The scanner opens only after the camera permission is granted; a refusal and a
                // "don't ask again" both show the same settings dialog.
                PermissionManager.instance().with(WorkBenchActivity.this).request(new OnPermissionCallback() {

                    @Override
                    public void onRequestAllow(String permissionName) {
                        Intent cameraIntent = new Intent(WorkBenchActivity.this, CaptureActivity.class);
                        // Request code 5 is the one onActivityResult matches for the scan result.
                        startActivityForResult(cameraIntent, 5);
                    }

                    @Override
                    public void onRequestRefuse(String permissionName) {
                        OkCancelDialog okCancelDialog = new OkCancelDialog(WorkBenchActivity.this,
                                WorkBenchActivity.this.getResources().getString(R.string.permissionCameraUsageDescription),
                                WorkBenchActivity.this.getResources().getString(R.string.commonCancelBtnLabel),
                                WorkBenchActivity.this.getResources().getString(R.string.permissionSettingLabel));
                        // Not cancelable, so the user has to pick one of the two buttons.
                        okCancelDialog.setCancelable(false);
                        okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onCancel() {
                                // The dialog's onCancel callback is the one that opens the app
                                // settings; onConfirm does nothing.
                                openAppSettings("android.permission.CAMERA");
                            }

                            @Override
                            public void onConfirm() {

                            }
                        });
                        okCancelDialog.show();
                    }

                    @Override
                    public void onRequestNoAsk(String permissionName) {
                        OkCancelDialog okCancelDialog = new OkCancelDialog(WorkBenchActivity.this,
                                WorkBenchActivity.this.getResources().getString(R.string.permissionCameraUsageDescription),
                                WorkBenchActivity.this.getResources().getString(R.string.commonCancelBtnLabel),
                                WorkBenchActivity.this.getResources().getString(R.string.permissionSettingLabel));
                        okCancelDialog.setCancelable(false);
                        okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onCancel() {
                                openAppSettings("android.permission.CAMERA");
                            }

                            @Override
                            public void onConfirm() {

                            }
                        });
                        okCancelDialog.show();
                    }
                }, "android.permission.CAMERA");
            }
        });
        // Created once and reused on every switch, so the fragment keeps its state between visits.
        if (workBenchFrag == null) {
            workBenchFrag = WorkBenchFrag.newInstance();
        }
        switchFragment(R.id.fl_workmain_content, workBenchFrag);
    }

    private void openAppSettings(String permissionName) {
        // Opens this app's page in the system settings, built from a package: URI of the app's own
        // package name.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; for request 5 the scanned text is read from the
        // "result" extra and only logged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5:
                    ViseLog.e("扫码结果：" + data.getStringExtra("result"));
                    break;
            }
        }
    }

    /**
     * 显示家庭列表
     */
    public void openFamilyList() {
        startActivity(new Intent(WorkBenchActivity.this, FamilyListActivity.class));
    }

    /**
     * 显示商城
     */
    public void openStore() {

        // The store page opens in WebViewActivity, with its address and title passed as the "url"
        // and "title" extras.
        Intent intent = new Intent(WorkBenchActivity.this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", AppConfig.storeUrl);
        bundle.putString("title", getString(R.string.mainMenuStoreLabel));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 显示常见问题
     */
    public void openFaq() {
        Intent intent = new Intent(WorkBenchActivity.this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        // Any Chinese locale maps to zh_CN and every other language to en_US. For example, zh-TW
        // gives "?lang=zh_CN", while fr gives "?lang=en_US".
        String lang = "zh".equals(getResources().getConfiguration().locale.getLanguage()) ? "zh_CN" : "en_US";
        bundle.putString("url", AppConfig.faqUrl + "?lang=" + lang);
        bundle.putString("title", getString(R.string.mainMenuFaqLabel));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 显示意见反馈
     */
    public void openFeedback() {
        titleView.setText(getString(R.string.feedBackTitle));
        rightContentView.setText(getString(R.string.feedBackSendLabel));
        rightContentView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                // Tapping Send only posts FeedBackSendEvent on the bus; the sending itself is left
                // to whatever subscribes to that event.
                BusManager.getBus().post(new FeedBackSendEvent());
            }
        });
        iconView.setVisibility(View.GONE);
        subIconView.setVisibility(View.GONE);
        if (feedBackFrag == null) {
            feedBackFrag = FeedBackFrag.newInstance();
        }
        switchFragment(R.id.fl_workmain_content, feedBackFrag);
    }

    /**
     * 显示关于
     */
    public void openAbout() {
        titleView.setText(getString(R.string.aboutTitle));
        rightContentView.setText("");
        iconView.setVisibility(View.GONE);
        subIconView.setVisibility(View.GONE);
        // Drops the Send listener installed by openFeedback, so tapping the blank right-hand text
        // does nothing here.
        rightContentView.setOnClickListener(null);
        if (aboutFrag == null) {
            aboutFrag = AboutFrag.newInstance();
        }
        switchFragment(R.id.fl_workmain_content, aboutFrag);
    }

    /**
     * 关闭左侧菜单
     */
    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }


    /**
     * 重置页面
     */
    private void resetPage() {
        // Shared by showNoNetwork and onStop: stops the spinner and closes the drawer.
        stopRefreshing();
        closeDrawer();
    }

    /**
     * With the screen set up, DeviceManager gets it as the view its WorkBenchView calls go to.
     */
    private void onInitComplete() {
        deviceManager.attachView(this);
    }

    @Override
    public void showNoNetwork() {
        resetPage();
    }

    @Override
    public void postCameraList(List<DeviceModel> list, int searchType) {
        // The list and search type are wrapped in an event and posted on the bus, rather than
        // shown by this activity directly.
        CameraListEvent event = new CameraListEvent();
        event.setSearchType(searchType);
        event.setCameraData(list);
        BusManager.getBus().post(event);
    }

    @Override
    public void postAccessoryList(List<DeviceModel> list, int searchType) {
        AccessoryListEvent event = new AccessoryListEvent();
        event.setSearchType(searchType);
        event.setAccessoryData(list);
        BusManager.getBus().post(event);
    }

    @Override
    public void stopRefreshing() {
        // Guards against a call before initToolbar has found the refresh view.
        if (pullRefreshView != null) {
            pullRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void addDisposable(io.reactivex.disposables.Disposable disposable) {
        addSubscription(disposable);
    }

    @Override
    public void addMenuItem(MenuItem item) {
        // menuAdapter is null until initMenu runs, and calls before that are dropped.
        if (menuAdapter != null) {
            menuAdapter.addItem(item);
        }
    }

    @Override
    public void removeMenuItem(String label) {
        if (menuAdapter != null) {
            menuAdapter.removeItem(label);
        }
    }

    /**
     * 跳转到智能终端
     */
    public void openTerminal() {
        startActivity(new Intent(WorkBenchActivity.this, TerminalActivity.class));
    }

    @Subscribe
    public void changeMainView(IEvent event) {
        // Receives every IEvent posted on the bus, and the two checks are independent. A
        // NickNameEvent updates the drawer name, and a PushEvent forces a remote device reload.
        if (event != null && event instanceof NickNameEvent) {
            NickNameEvent nickNameEvent = (NickNameEvent) event;
            userNameView.setText(nickNameEvent.getNickname());
        }
        if (event != null && event instanceof PushEvent) {
            deviceManager.loadDevicesByType("all", CacheMode.ONLY_REMOTE);
        }
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and does nothing else on that press.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {//检查左菜单是否打开
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // From feedback or about, back returns to the device list through selectMenuItem(0), which
        // resets selectedMenu to 0; from the device list, back finishes the activity.
        if (selectedMenu == 4 || selectedMenu == 5) {
            selectMenuItem(0);
        } else {
            finish();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops the spinner and closes the drawer, so it is closed on return.
        resetPage();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each connection in the static DeviceManager.localDevices is disconnected first and then
        // destroyed through IOTCManager.
        for (DeviceConnection deviceConnection : DeviceManager.localDevices) {
            deviceConnection.disconnect();
            IOTCManager.getInstance().destroy(deviceConnection);
        }
    }

    /**
     * 判断当前网络是否可用
     *
     * @return true 可用/false 不可用
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network counts as unavailable.
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

}
