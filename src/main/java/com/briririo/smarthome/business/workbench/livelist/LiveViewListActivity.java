/*
 * Shows the user's devices in two tabs, owned and shared, with a side drawer menu and a toolbar
 * button that starts adding a device. The DeviceListPresenter created in initData loads the "all"
 * device list on each resume and on pull-to-refresh, and calls showDeviceList back. showDeviceList
 * sorts the result by name and splits it by guest flag into myDevices and sharedDevices, which are
 * handed to MyDeviceFragment and SharedDeviceFragment. Event handlers unbind deleted devices on
 * the server and then rebuild the lists from DeviceManager.localDevices through loadDeviceList,
 * apply renames, and drop devices whose sharing was withdrawn. onDestroy disconnects and destroys
 * every connection in DeviceManager.localDevices.
 */
package com.briririo.smarthome.business.workbench.livelist;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.WebViewActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.base.wiget.tablayout.SlidingTabLayout;
import com.briririo.smarthome.business.adddevice.addqrcodedevices.SetupQRCodeDeviceActivity;
import com.briririo.smarthome.business.push.PushEvent;
import com.briririo.smarthome.business.userinfo.UserInfoActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.MenuAdapter;
import com.briririo.smarthome.business.workbench.MenuItem;
import com.briririo.smarthome.business.workbench.about.AboutActivity;
import com.briririo.smarthome.business.workbench.gallery.GalleryActivity;
import com.briririo.smarthome.business.workbench.gallery.adapter.FragmentTabAdapter;
import com.briririo.smarthome.business.workbench.messagecenter.MessageCenterActivity;
import com.briririo.smarthome.framework.event.DeleteEvent;
import com.briririo.smarthome.framework.event.DevNameEvent;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements LiveListContract.View2 so the presenter can call showDeviceList, showLoading,
 * hideLoading and addSubscription back on this activity.
 */
public class LiveViewListActivity extends BaseActivity implements LiveListContract.View2
{
    private LinearLayout deviceListLayout;

    private SlidingTabLayout tabs;

    private ViewPager vpTab;

    private MyDeviceFragment myDeviceFragment;

    private SharedDeviceFragment sharedDeviceFragment;

    private Button storeButton;

    private RelativeLayout rlEmpty;

    /**
     * True from onCreate until the first onResume, so the loading indicator appears only on first
     * display and not on every return to this screen.
     */
    private boolean is_new_activity = false;

    private DrawerLayout drawerLayout;

    private LinearLayout menuHeaderLayout;

    private ListView leftMenuList;

    /**
     * Index of the drawer item last kept as selected, starting at the int default 0;
     * selectMenuItem stores only positions outside 1 to 3, so of the four items only 0 is ever
     * stored.
     */
    private int currentMenuPosition;

    private ActionBarDrawerToggle drawerToggle;

    private InputMethodManager inputMethodManager;

    private MenuAdapter leftMenuAdapter;

    private DeviceListPresenter presenter;

    private Toolbar toolbar;

    private TextView titleText;

    private ImageView addIcon;

    private TextView userNameText;

    /**
     * Tag attached to every unbind request that deleteDevice sends.
     */
    private final String requestTag = "req_tag_remove_list";

    /**
     * Owned devices, meaning a guest flag of null or 0; the same list object is cleared and
     * refilled on each load and passed to MyDeviceFragment, so the fragment's deviceList refers to
     * it.
     */
    private List<DeviceModel> myDevices = new ArrayList<>();

    /**
     * Devices with any other guest flag, passed to SharedDeviceFragment; also cleared and refilled
     * in place on each load.
     */
    private List<DeviceModel> sharedDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Marks the first onResume after creation; onResume clears it once it has shown the
        // loading indicator.
        is_new_activity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view_list);
        sharedDeviceFragment.refreshList();

        setNetworkListener(new NetworkListener()
        {
            @Override
            public void onNetworkChanged(NetworkInfo.State state, Connectivity info)
            {
                // Only CONNECTED counts as connected; states such as CONNECTING match neither
                // branch below, and the DISCONNECTED branch takes no action.
                boolean isConnect = state == NetworkInfo.State.CONNECTED;
                ViseLog.e("networkChange isConnect：" + isConnect);
                if (isConnect)
                {
                    //网络良好情况下，如果发现pushToken为空，重新获取一次
                    if (presenter != null && TextUtils
                        .isEmpty(presenter.pushToken))
                    {
                        ViseLog.e("网络恢复，重新获取token");
                        // Registration is posted to the IOTCManager executor rather than run in
                        // the network callback, and presenter is read again inside the task
                        // because the task runs later.
                        IOTCManager.executors
                            .execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (presenter != null)
                                    {
                                        presenter.registerPushToken();
                                    }
                                }
                            });

                    }
                }
                else if (state == NetworkInfo.State.DISCONNECTED)
                {

                }
            }

        });
    }

    @Override
    protected boolean isEventBusEnabled()
    {
        return true;
    }

    @Override
    protected void initToolbar()
    {
        // These views have to be found before initViews and initData use storeButton,
        // menuHeaderLayout and tabs.
        toolbar = findView(R.id.tb_common_toolbar);
        titleText = findView(R.id.tv_toolbar_title);
        addIcon = findView(R.id.iv_toolbar_icon);
        deviceListLayout = findView(R.id.ll_livelist);
        tabs = findView(R.id.tl_livelist);
        vpTab = findView(R.id.vp_livelist);
        rlEmpty = findView(R.id.rl_device_container);
        storeButton = findView(R.id.btn_devies_store);
        drawerLayout = findView(R.id.dl_workmain_cover);
        leftMenuList = findView(R.id.lv_left_menu);
        userNameText = findView(R.id.tv_menu_head_user_name);
        menuHeaderLayout = findView(R.id.ll_menu_header);
        // The toolbar's own title is emptied so that the title appears only once, in titleText.
        toolbar.setTitle("");
        titleText.setText(getString(R.string.deviceListTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_toggole);
        // The 1000 ms argument throttles repeated taps on the navigation icon.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L)
        {
            @Override
            public void onThrottledClick(View view)
            {
                finish();
            }
        });
        addIcon.setImageDrawable(getResources()
            .getDrawable(R.mipmap.icon_add));
        addIcon.setVisibility(View.VISIBLE);
        addIcon.setOnClickListener(new ThrottledClickListener(1000L)
        {
            @Override
            public void onThrottledClick(View v)
            {
                Intent intent = new Intent(LiveViewListActivity.this, SetupQRCodeDeviceActivity.class);
                /**
                 * 为SetupQRCodeDeviceActivity的Intent加个参数“010394”
                 */
                intent.putExtra("devicecodekey", "010394");
                startActivity(intent);
            }
        });
        toolbar.setNavigationIcon(R.mipmap.ic_menu_toggole);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The overridden onDrawerStateChanged(int) calls the superclass first and then hides the soft keyboard
        // whenever input is active.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
            R.string.workbenchDrawerOpen, R.string.workbenchDrawerClose)
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {
                super.onDrawerStateChanged(newState);
                if (inputMethodManager.isActive())
                {
                    inputMethodManager.hideSoftInputFromWindow(getWindow()
                        .getDecorView().getWindowToken(), 0);
                }
            }
        };
        // Without this registration the toggle would not receive drawer state changes, so the
        // keyboard hiding above would never run.
        drawerLayout.addDrawerListener(drawerToggle);
        // Builds the drawer menu now that leftMenuList has been found.
        selectMenuItemsInit();
    }

    /**
     * Builds the four drawer entries, each a label with two icon resources. Their order fixes
     * positions 0 to 3, which selectMenuItem switches on, so reordering this list changes which
     * screen each tap opens.
     */
    private void selectMenuItemsInit()
    {
        java.util.List<MenuItem> list = new java.util.ArrayList<MenuItem>();
        list.add(new MenuItem(getString(R.string.mainMenuManagerLabel),
            R.mipmap.icon_menu_device, R.mipmap.icon_menu_device_h));
        list.add(new MenuItem(getString(R.string.mainBlockNotificationLabel),
            R.mipmap.icon_menu_message, R.mipmap.icon_menu_message_h));
        list.add(new MenuItem(getString(R.string.mainBlockSnapshotLabel),
            R.mipmap.icon_menu_gallery, R.mipmap.icon_menu_gallery_h));
        list.add(new MenuItem(getString(R.string.mainMenuAboutGoLabel),
            R.mipmap.icon_menu_about, R.mipmap.icon_menu_about_h));
        leftMenuAdapter = new MenuAdapter(this);
        leftMenuAdapter.setItems(list);
        leftMenuList.setAdapter(leftMenuAdapter);
        leftMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(android.widget.AdapterView<?>parent, View view, int position, long id)
            {
                selectMenuItem(position);
            }
        });
    }

    @Override
    protected void initViews()
    {
        // Both views send their clicks to onViewClick, whose switch handles exactly these two ids.
        setDebounceClick(storeButton);
        setDebounceClick(menuHeaderLayout);
    }

    /**
     * 加载数据
     */
    @Override
    protected void initData()
    {
        // The presenter is created here, so onResume and refreshDevices depend on initData having
        // run before them.
        presenter = new DeviceListPresenter(this);
        presenter.attach(this);
        // Uses the user info held in MemoryCache if there is any; showUserInfo falls back to
        // SpCache when this is null.
        UserInfoResult userInfoResult = MemoryCache
            .getInstance().get("mcache_userinfo", UserInfoResult.class);
        showUserInfo(userInfoResult);
        myDeviceFragment = new MyDeviceFragment();
        sharedDeviceFragment = new SharedDeviceFragment();
        // Each tab takes half the screen width, measured in pixels divided by density. For
        // example, 1080 px at density 3.0 gives 360, so each tab is 180 wide.
        float density = getResources().getDisplayMetrics().density;
        float width = getResources().getDisplayMetrics().widthPixels / density;
        tabs.setTabWidth(width / 2);
        List<Fragment> fragments = new ArrayList<Fragment>();
        List<String> fragmentTitles = new ArrayList<String>();
        fragments.add(myDeviceFragment);
        fragments.add(sharedDeviceFragment);
        fragmentTitles.add(getString(R.string.deviceListMyDeviceTabTitle));
        fragmentTitles.add(getString(R.string.deviceListSharedDeviceTabTitle));
        // Fragment order must match title order: index 0 is owned devices and index 1 is shared
        // devices.
        FragmentTabAdapter fragmentAdapter = new FragmentTabAdapter(
            getSupportFragmentManager(), fragments, fragmentTitles);
        vpTab.setAdapter(fragmentAdapter);
        tabs.setViewPager(vpTab);
        tabs.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onViewClick(View v)
    {
        switch(v.getId()){
            case R.id.btn_devies_store:
                // Opens AppConfig.storeUrl in WebViewActivity, passing the URL and the store title
                // in a Bundle under "url" and "title".
                Intent storeIntent = new Intent(this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", AppConfig.storeUrl);
                bundle.putString("title", getString(R.string.mainMenuStoreLabel));
                storeIntent.putExtras(bundle);
                startActivity(storeIntent);
                break;
            case R.id.ll_menu_header:
                startActivity(new Intent(this, UserInfoActivity.class));
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The loading indicator is shown only on the first resume after onCreate; later resumes
        // reload the list without it.
        if (is_new_activity)
        {
            is_new_activity = false;
            showLoading2();
        }
        // Reloads on every resume so that changes made on other screens show up; the presenter
        // answers through showDeviceList.
        presenter.loadDevicesByType("all");

        //判断是否被删除
        sharedDeviceFragment.refreshList();
    }

    private void showUserInfo(UserInfoResult userInfo)
    {
        // When memory holds no user info, it is read from the "sp_userinfo" SpCache and copied
        // into MemoryCache so later reads find it there.
        if (userInfo == null)
        {
            SpCache userInfoCache = new SpCache(context,
                "sp_userinfo");
            Object obj = userInfoCache.get("sp_value_userinfo");
            if(obj !=null){
                userInfo = (UserInfoResult)obj;
                MemoryCache.getInstance().put("mcache_userinfo", userInfo);
            }


            // The token is copied into MemoryCache only on this path, when no user info was in
            // memory; deleteDevice reads it back from "mcache_token".
            String token = new SpCache(this).get("sp_vlaue_token", "");
            MemoryCache.getInstance().put("mcache_token", token);

        }
        // If neither cache held user info, the header name is left as it was.
        if (userInfo == null)
        {
            return;
        }
        String accountName = StringUtil.isEmpty(userInfo.getNickName())
            ?userInfo.getEmail():userInfo.getNickName();
        userNameText.setText(accountName);
    }

    /**
     * Routes a drawer tap by position. Because positions 1 to 3 are never stored, tapping Gallery
     * (2) twice opens it twice, while tapping position 0 when 0 is stored (including on the first
     * tap) only closes the drawer.
     */
    private void selectMenuItem(int position) {
        // 点选相同item关闭slider menu
        if (this.currentMenuPosition == position) {
            this.closeDrawer();
            return;
        }
        switch (position) {
            case 0:
                this.onStoreSelected();
                break;
            case 1:
                this.openMessageCenter();
                break;
            case 2:
                this.openGallery();
                break;
            case 3:
                this.openAbout();
                break;
        }

        if (position == 1 || position == 2 || position == 3){
            //消息记录、媒体资源和APP直接弹出，不需要Init系列参数
        } else {
            this.currentMenuPosition = position;
        }
        this.closeDrawer();
    }

    private void onStoreSelected() {

    }

    private void openMessageCenter() {
        startActivity(new Intent(this, MessageCenterActivity.class));
        return;
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE before opening the gallery. If the permission is granted,
     * GalleryActivity starts; if it is refused, or refused with "don't ask again", a
     * non-cancelable dialog is shown instead.
     */
    private void openGallery() {
        PermissionManager.instance().with(this).request(new OnPermissionCallback()
        {
            @Override
            public void onRequestAllow(String permissionName)
            {
                Intent intent0 = new Intent(LiveViewListActivity.this,
                    GalleryActivity.class);
                startActivity(intent0);
            }

            @Override
            public void onRequestRefuse(String permissionName)
            {
                OkCancelDialog alertDialog = new OkCancelDialog(
                    LiveViewListActivity.this,
                    getResources().getString(R.string.permissionPhotoLibraryUsageDescription),
                    getResources().getString(R.string.commonCancelBtnLabel),
                    getResources().getString(R.string.permissionSettingLabel));
                alertDialog.setCancelable(false);
                alertDialog.setListener(new OkCancelDialog.OkCancelListener()
                {
                    @Override
                    public void onConfirm()
                    {

                    }

                    @Override
                    public void onCancel()
                    {

                        // The dialog's onCancel path opens this app's settings page, and onConfirm
                        // takes no action.
                        openAppSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                });
                alertDialog.show();
            }

            @Override
            public void onRequestNoAsk(String permissionName)
            {

                OkCancelDialog alertDialog = new OkCancelDialog(LiveViewListActivity.this,
                    getResources().getString(R.string.permissionPhotoLibraryUsageDescription),
                    getResources().getString(R.string.commonCancelBtnLabel),
                    getResources().getString(R.string.permissionSettingLabel));
                alertDialog.setCancelable(false);
                alertDialog.setListener(new OkCancelDialog.OkCancelListener()
                {
                    @Override
                    public void onConfirm()
                    {

                    }

                    @Override
                    public void onCancel()
                    {

                        openAppSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                });
                alertDialog.show();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }

    private void openAbout()
    {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Opens the system application-details settings screen for this package, addressed with a
     * "package:" URI built from getPackageName, where permissions can be changed.
     */
    private void openAppSettings(String permissionName)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(localIntent);
    }

    public void closeDrawer()
    {
        drawerLayout.closeDrawers();
    }

    @Override
    public void showLoading()
    {
        hideLoading2();
    }

    /**
     * Rebuilds both lists from the local DeviceManager.localDevices connections instead of asking
     * the server. The list is built inside flatMap, and the subscription is registered through
     * addDisposable2.
     */
    private void loadDeviceList()
    {
        addDisposable2(Observable.just("")
            .flatMap(new Function<String, ObservableSource<List<DeviceModel>>>()
            {
                @Override
                public ObservableSource<List<DeviceModel>> apply(String source)
                    throws Exception
                {
                    List<DeviceModel> devices = new ArrayList<>();
                    for (DeviceConnection deviceConnection : DeviceManager.localDevices)
                    {
                        devices.add(deviceConnection.getDevice());
                    }
                    return Observable.<List<DeviceModel>>just(devices);
                }
            }).subscribe(new Consumer<List<DeviceModel>>()
            {
                @Override
                public void accept(List<DeviceModel> devices)
                    throws Exception
                {
                    // An empty local list shows the empty view only if every
                    // DeviceManager.familyDevices entry is also empty. If any family entry has
                    // devices, the code goes on with the empty list, so both tabs are cleared but
                    // the list layout stays visible.
                    if (devices == null || devices.isEmpty())
                    {
                        boolean hasDevice = false;
                        Iterator<String> iterator = DeviceManager.familyDevices
                            .keySet().iterator();
                        while (iterator.hasNext())
                        {
                            String index = iterator.next();
                            if (!DeviceManager.familyDevices.get(index).isEmpty())
                            {
                                hasDevice = true;
                            }
                        }
                        if (!hasDevice)
                        {
                            rlEmpty.setVisibility(View.VISIBLE);
                            deviceListLayout
                                .setVisibility(View.GONE);
                            return;
                        }
                    }
                    // This code runs on the thread subscribe was called on, because no scheduler
                    // is set for it.
                    rlEmpty.setVisibility(View.GONE);
                    deviceListLayout.setVisibility(View.VISIBLE);

                    // Sorts by name in ascending order with String.compareTo, which is
                    // case-sensitive. For example, "Camera" sorts before "baby" because uppercase
                    // letters come first in UTF-16.
                    Collections.sort(devices, new Comparator()
                    {
                        //对List列表进行排序
                        @Override
                        public int compare(Object o1, Object o2)
                        {
                            DeviceModel p1 = (DeviceModel)o1;
                            DeviceModel p2 = (DeviceModel)o2;

                            //按照姓名升序排列
                            return compareByName(p1, p2);

                        }

                        private int compareByName(DeviceModel p1, DeviceModel p2)
                        {
                            String name1 = p1.getDeviceName();
                            String name2 = p2.getDeviceName();
                            return name1.compareTo(name2);
                        }

                    });

                    // The fields are cleared and refilled in place, so the myDevices used by
                    // eventResponse holds the current list.
                    myDevices.clear();
                    sharedDevices.clear();
                    // Splits devices by guest flag. For example, flags null, 0 and 2 put the first
                    // two in myDevices and the last in sharedDevices.
                    for (DeviceModel deviceModel : devices)
                    {
                        if (deviceModel.getGuestFlag() == null || deviceModel
                            .getGuestFlag() == 0)
                        {
                            myDevices.add(deviceModel);
                        }
                        else
                        {
                            sharedDevices.add(deviceModel);
                        }
                    }
                    // The same two list objects are handed to both fragments each time.
                    myDeviceFragment.setDevices(myDevices);
                    sharedDeviceFragment.setDeviceList(sharedDevices);
                }
            }));
    }

    /**
     * Handles a DeleteEvent by unbinding the device on the server, identified by pid with the
     * cached token, and then dropping its local connection. Other event types are ignored here.
     */
    @Subscribe
    public void deleteDevice(IEvent event)
    {
        if (event != null && event instanceof DeleteEvent)
        {
            showLoading2();
            final DeleteEvent deleteEvent = (DeleteEvent)event;
            String pid = deleteEvent.getPid();

            // ONLY_REMOTE skips the HTTP cache, so every unbind request reaches the server.
            PostRequest request = ViseHttp.POST("/api/userdevice/unbind")
                .tag(requestTag);
            String token = (String)MemoryCache.getInstance()
                .get("mcache_token");
            request.addParam("token", token).addParam("pid", pid);
            ((PostRequest)request.cacheMode(CacheMode.ONLY_REMOTE))
                .request(new ACallback<BaseResult>()
                {

                    @Override
                    public void onSuccess(BaseResult response)
                    {

                        handleResult(response);
                    }

                    private void handleResult(BaseResult response)
                    {
                        hideLoading2();
                        // Only the code "0" counts as success; any other code shows the server's
                        // message and leaves local connections unchanged.
                        if (!"0".equals(response.getCode()))
                        {
                            ToastUtil.showShort(response.getMsg());
                            return;
                        }

                        for (DeviceConnection deviceConnection : DeviceManager.localDevices)
                        {
                            if (deleteEvent.getDeviceid()
                                .equals(deviceConnection.getDeviceId()))
                            {
                                // Connections in state 1 or 5 are disconnected before removal;
                                // connections in any other state are only removed.
                                if (deviceConnection.getConnectionState() == 1
                                    || deviceConnection.getConnectionState() == 5)
                                {

                                    deviceConnection.disconnect();
                                }
                                // The loop breaks right after remove, so the for-each iterator is
                                // never advanced over the modified list, which avoids
                                // ConcurrentModificationException; only the first match is
                                // removed.
                                DeviceManager.localDevices.remove(deviceConnection);

                                break;

                            }
                        }
                        // Rebuilds the tabs from the remaining local connections without reloading
                        // from the server.
                        loadDeviceList();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg)
                    {
                        hideLoading2();
                        ToastUtil.showShort(errMsg);
                    }

                });
        }

    }
    /**
     * Applies a DevNameEvent rename to the matching owned devices, or removes a device named by a
     * PushEvent from the shared tab. Other event types are ignored.
     */
    @Subscribe
    public void eventResponse(IEvent event)
    {
        if (event == null)
            return;
        if (event instanceof DevNameEvent)
        {
            if (myDeviceFragment != null)
            {

                // Renames are edited in place in myDevices, and the same list is then set again so
                // the fragment redraws; shared devices are not renamed.
                for (DeviceModel deviceModel : myDevices)
                {
                    if (deviceModel.getDeviceId().equals(((DevNameEvent)event)
                        .getDeviceId()))
                    {
                        deviceModel.setDeviceName(((DevNameEvent)event)
                            .getNickname());
                    }
                }

                myDeviceFragment.setDevices(myDevices);
            }
        }
        else if (event instanceof PushEvent)
        {
            // 删除被取消共享的设备
            List<DeviceModel> devices = sharedDeviceFragment.getDeviceList();
            // No shared list is kept before a load has listed some device.
            if (devices == null)
            {
                return;
            }
            // Removes only the first device whose id matches, and breaks straight away so the
            // iteration does not continue over the changed list.
            for (DeviceModel deviceModel : devices)
            {
                if (deviceModel.getDeviceId().equals(((PushEvent)event)
                    .getDeviceId()))
                {
                    devices.remove(deviceModel);
                    break;
                }
            }

            sharedDeviceFragment.setDeviceList(devices);
            sharedDeviceFragment.refreshList();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    /**
     * Presenter subscriptions are handed to addDisposable2.
     */
    @Override
    public void addSubscription(Disposable disposable)
    {
        addDisposable2(disposable);
    }

    /**
     * Presenter callback with the server list. An empty or null result shows the empty view and
     * returns before myDevices and sharedDevices are cleared, so the fragments keep their previous
     * lists.
     */
    @Override
    public void showDeviceList(List<DeviceModel> devices)
    {
        if (devices == null || devices.isEmpty())
        {
            rlEmpty.setVisibility(View.VISIBLE);
            deviceListLayout.setVisibility(View.GONE);
            return;
        }

        rlEmpty.setVisibility(View.GONE);
        deviceListLayout.setVisibility(View.VISIBLE);
        // Sorts by name in ascending order using the same case-sensitive String.compareTo as
        // loadDeviceList.
        Collections.sort(devices, new Comparator()
        {
            //对List列表进行排序
            @Override
            public int compare(Object o1, Object o2)
            {
                DeviceModel p1 = (DeviceModel)o1;
                DeviceModel p2 = (DeviceModel)o2;

                //按照姓名升序排列
                return compareByName(p1, p2);

            }

            private int compareByName(DeviceModel p1, DeviceModel p2)
            {
                String name1 = p1.getDeviceName();
                String name2 = p2.getDeviceName();
                return name1.compareTo(name2);
            }

        });

        myDevices.clear();
        sharedDevices.clear();
        // Splitting runs after sorting, so each tab stays in name order.
        for (DeviceModel deviceModel : devices)
        {
            if (deviceModel.getGuestFlag() == null || deviceModel
                .getGuestFlag() == 0)
            {
                myDevices.add(deviceModel);
            }
            else
            {
                sharedDevices.add(deviceModel);
            }
        }
        myDeviceFragment.setDevices(myDevices);
        sharedDeviceFragment.setDeviceList(sharedDevices);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (presenter != null)
        {
            presenter.detachView();
        }

        // Every local connection is disconnected and then released through IOTCManager when this
        // screen is destroyed.
        for (DeviceConnection deviceConnection : DeviceManager.localDevices)
        {
            deviceConnection.disconnect();
            IOTCManager.getInstance().destroy(deviceConnection);
        }
    }

    @Override
    public void hideLoading()
    {
        // Ends the pull-to-refresh spinner in both tabs; each fragment's stopRefreshing returns
        // early if its refresh layout is not bound yet.
        myDeviceFragment.stopRefreshing();
        sharedDeviceFragment.stopRefreshing();
    }

    public void refreshDevices()
    {
        // Pull-to-refresh in MyDeviceFragment lands here. It loads the same "all" type as
        // onResume.
        presenter.loadDevicesByType("all");
    }
}
