/*
 * Drives the home screen: a camera area, a horizontal accessory list and a pager of the current
 * family's scenes, fed by event-bus device lists and by REST calls made with ViseHttp. Camera and
 * accessory lists arrive as events on the main thread and are merged by pid into fields that
 * decide the camera layout and refresh the adapter. Family data comes from one GET, is filtered
 * and handed to HomeFamilyPagerAdapter, whose callbacks switch, execute or open scenes through
 * further requests. Execution results return through onActivityResult, which rewrites scene enable
 * states in the first family. Each request cancels its own tag before starting, so repeated taps
 * keep one request per tag in flight.
 */
package com.briririo.smarthome.business.workbench.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.accessory.AccessoryActivity;
import com.briririo.smarthome.business.adddevice.SelectTypeActivity;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.business.family.bean.HomeFamilyDataBean;
import com.briririo.smarthome.business.family.familyedit.FamilyEditActivity;
import com.briririo.smarthome.business.family.familyedit.FamilyNameEditDialog;
import com.briririo.smarthome.business.family.familyedit.scene.ExecuteSceneProgressActivity;
import com.briririo.smarthome.business.family.familyedit.scene.SceneExecuteCheckData;
import com.briririo.smarthome.business.family.familyedit.scene.SceneInfo;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.family.sceneedit.scenemode.SceneModeActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.LiveViewRouter;
import com.briririo.smarthome.business.workbench.WorkBenchContract;
import com.briririo.smarthome.business.workbench.gallery.GalleryActivity;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.business.workbench.main.scene.Scenes;
import com.briririo.smarthome.business.workbench.messagecenter.MessageCenterActivity;
import com.briririo.smarthome.framework.event.AccessoryListEvent;
import com.briririo.smarthome.framework.event.CameraListEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.event.inner.ThreadMode;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.GetRequest;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WorkBenchFrag extends BaseFragment implements WorkBenchContract.WorkBenchPresenterContract, BannerLayout.GuestActionListener {
    /**
     * Custom banner that pages through cameras; it is made visible only when two or more cameras
     * are known, and autoplay follows onResume and onPause.
     */
    BannerLayout bannerLayout;
    private LinearLayout accessoriesContainer;   //附件容器
    private RecyclerView accessoryRecycler;          //附件列表

    private FrameLayout liveVideoBlock;
    private FrameLayout galleryBlock;
    private FrameLayout cloudServiceBlock;

    /**
     * Frame sized by adjustBannerSize; with zero or one camera it shows a placeholder or the last
     * capture as its background, and with one camera it also acts as the click target.
     */
    private FrameLayout viewPagerContent;
    private LinearLayout accessoryContainer;

    /**
     * Shown only when the single known camera has guestFlag 2, offering accept and refuse buttons
     * for a device-share invitation.
     */
    private LinearLayout inviteWaitLayout;
    private TextView inviteTipText;
    private Button refuseButton, acceptButton;

    private RelativeLayout noFamilyLayout;
    private TextView addFamilyText;

    private ViewPager familyPager;
    private HomeFamilyPagerAdapter familyAdapter;
    /**
     * Filtered families (joined and current) that updateFamilyList fills and passes to
     * familyAdapter; onActivityResult reads its first element.
     */
    private List<HomeFamilyDataBean> families;


    /**
     * Stays null until the first CameraListEvent, when it takes the event's list; later events
     * merge into it by pid.
     */
    List<DeviceModel> cameraDevices;//摄像机列表

    /**
     * Created in initAccessoryList and merged by pid on each AccessoryListEvent; a search type of
     * 0 clears it first.
     */
    List<DeviceModel> accessoryDevices;//附件列表
    AccessoryListAdapter accessoryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enabled before super.onCreate runs; refleshListData only receives device-list events
        // through this event bus.
        setEventBusEnabled(true);
        super.onCreate(savedInstanceState);
    }

    public static WorkBenchFrag newInstance() {
        WorkBenchFrag fragment = new WorkBenchFrag();
        return fragment;
    }

    @Override
    protected void bindViews(View root) {
        // The BannerLayout sits under the id viewpager, inside the viewPagerContent frame.
        bannerLayout = (BannerLayout) findView(R.id.viewpager);

        accessoriesContainer = (LinearLayout) findView(R.id.ll_accessories);
        accessoryRecycler = (RecyclerView) findView(R.id.dsv_accessories_picker);

        liveVideoBlock = (FrameLayout) findView(R.id.fl_mainblock_livevideo);         //视频直播入口
        galleryBlock = (FrameLayout) findView(R.id.fl_mainblock_gallery);                 //相册入口
        cloudServiceBlock = (FrameLayout) findView(R.id.fl_mainblock_cloud_service);   //云服务入口

        accessoryContainer = (LinearLayout) findView(R.id.ll_accessory_container);
        viewPagerContent = (FrameLayout) findView(R.id.fl_viewpaper_content);

        inviteWaitLayout = (LinearLayout) findView(R.id.ll_invitewait);
        inviteTipText = (TextView) findView(R.id.tv_invite);
        refuseButton = (Button) findView(R.id.bt_refused);
        acceptButton = (Button) findView(R.id.bt_accept);

        noFamilyLayout = (RelativeLayout) findView(R.id.rl_without_family);
        addFamilyText = (TextView) findView(R.id.tv_add_family);
        familyPager = (ViewPager) findView(R.id.vp_homepage_family);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initViews() {
        // Only these five views route to onViewClick; the invite buttons, banner items and the
        // single-camera frame get their own listeners in other methods.
        setClickListener(accessoriesContainer);

        setClickListener(cloudServiceBlock);
        setClickListener(galleryBlock);
        setClickListener(liveVideoBlock);
        setClickListener(noFamilyLayout);
    }

    @Override
    protected void initData() {
        // Order matters: the accessory adapter exists before any event can reach
        // handleAccessoryList, and the family adapter gets its listeners before setAdapter and
        // before loadFamilies can deliver data.
        adjustBannerSize();
        initAccessoryList();
        // initScenes only calls loadAllScenes, so the scene migration check runs each time
        // initData runs.
        initScenes();

        families = new ArrayList<>();
        familyAdapter = new HomeFamilyPagerAdapter(context, families);
        initFamilyListeners();
        familyPager.setAdapter(familyAdapter);
        loadFamilies();
    }

    private void adjustBannerSize() {
        // Gives the banner frame the full screen width and a height of 15/48 of the screen height
        // in integer arithmetic; a 1080x1920 screen gets 1920*15/48 = 600 pixels.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int bannerHeight = screenHeight * 15 / 48;
        // The outer frame takes LinearLayout params and the banner inside it FrameLayout params,
        // matching each view's parent.
        viewPagerContent.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, bannerHeight));
        bannerLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, bannerHeight));
    }

    private void initAccessoryList() {
        // A horizontal LinearLayoutManager makes the accessory picker scroll sideways.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        accessoryRecycler.setLayoutManager(layoutManager);

        accessoryDevices = new ArrayList<>();
        // The adapter starts from the same list object that handleAccessoryList later fills.
        accessoryAdapter = new AccessoryListAdapter(getActivity(), accessoryDevices);
        accessoryRecycler.setAdapter(accessoryAdapter);
    }

    private void initScenes() {
        loadAllScenes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner autoplay is started here and stopped in onPause(), so the two calls stay paired.
        bannerLayout.startAutoPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the autoplay started in onResume so the banner does not run while the fragment is
        // paused.
        bannerLayout.stopAutoPlay();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_workbench;
    }

    @Override
    protected void onViewClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.ll_accessories:
                intent = new Intent(getActivity(), AccessoryActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.fl_mainblock_livevideo:
                intent = new Intent(getActivity(), LiveViewListActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.fl_mainblock_gallery:
                // Asks for both storage permissions at once; the gallery opens only when the
                // callback reports WRITE_EXTERNAL_STORAGE as allowed, so a READ allowance alone
                // does nothing here.
                PermissionManager.instance().with(getActivity())
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onRequestAllow(String permissionName) {
                                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)) {
                                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                                    getActivity().startActivity(intent);
                                }
                            }

                            @Override
                            public void onRequestRefuse(String permissionName) {
                                // On refusal, a non-cancelable dialog explains the photo-library
                                // use; its onCancel callback is the one that opens the app
                                // settings page, while onConfirm does nothing.
                                final OkCancelDialog dialog = new OkCancelDialog(getContext(), getResources().getString(R.string.permissionPhotoLibraryUsageDescription), getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
                                dialog.setCancelable(false);
                                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                                    @Override
                                    public void onConfirm() {

                                    }

                                    @Override
                                    public void onCancel() {
                                        openAppSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    }
                                });
                                dialog.show();
                            }

                            @Override
                            public void onRequestNoAsk(String permissionName) {
                                // The "never ask again" case shows the same dialog as a refusal,
                                // again with onCancel leading to the settings page.
                                final OkCancelDialog dialog = new OkCancelDialog(getContext(), getResources().getString(R.string.permissionPhotoLibraryUsageDescription), getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
                                dialog.setCancelable(false);
                                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                                    @Override
                                    public void onConfirm() {

                                    }

                                    @Override
                                    public void onCancel() {
                                        openAppSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    }
                                });
                                dialog.show();
                            }
                        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

                break;
            case R.id.fl_mainblock_cloud_service:
                intent = new Intent(getActivity(), MessageCenterActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.rl_without_family:
                // With no joined current family, tapping the placeholder asks for a family name;
                // createFamily is called only for a non-empty name, so confirming an empty field
                // leaves the dialog open without a request.
                final FamilyNameEditDialog dialog = new FamilyNameEditDialog(context, getString(R.string.mainFamilyAddFamilyTips),
                        getString(R.string.mainFamilyAddFamilyTipsCancel),
                        getString(R.string.mainFamilyAddFamilyTipsOk));
                dialog.setListener(new FamilyNameEditDialog.EditDialogListener() {
                    @Override
                    public void onCancel() {
                        dialog.cancel();
                    }

                    @Override
                    public void onConfirm(String familyName) {
                        if (!TextUtils.isEmpty(familyName)) {
                            createFamily(familyName);
                        }
                    }
                });
                dialog.show();

        }
    }

    private void openAppSettings(String permission) {
        // Builds a package: URI from this app's own package name so the system opens this app's
        // details page, where the user can grant permissions by hand.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(intent);
    }

    //打开摄像机
    private void openDevice(int pos) {
        // An empty camera list sends the user to device type selection instead of a live view.
        if (cameraDevices.isEmpty()) {
            Intent intent = new Intent(getActivity(), SelectTypeActivity.class);
            getActivity().startActivity(intent);
        } else {
            DeviceModel dm = cameraDevices.get(pos);
            // LiveViewRouter picks the live-view activity class for the device model; the model
            // travels as the device_model_index extra.
            Class<?> c = LiveViewRouter.resolveLiveViewClass(dm);
            Intent intent = new Intent(getActivity(), c);
            // A non-null status of 0 starts nothing; a null status or any other value opens the
            // live view.
            if (dm.getStatus() != null && dm.getStatus() == 0) {

            } else {

                intent.putExtra("device_model_index", dm);
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViseLog.i("onDestroyView");
        // Only the invitation request is cancelled here; family, scene and creation requests keep
        // their tags and may still call back after the view is gone.
        ViseHttp.cancelTag("req_check_invite");
    }

    public void showLoading() {
        showLoading3();
    }

    public void hideLoading() {
        hideLoading3();
    }

    private void handleCameraList(CameraListEvent event) {
        // Search type 0 starts a fresh list by clearing known cameras; other types only append to
        // what is already there.
        if (0 == event.getSearchType()) {
            if (cameraDevices != null) {
                cameraDevices.clear();
            }
        }

        List<DeviceModel> devicies = event.getCameraData();
        // The first event's list becomes the field itself, so on that first event no pid check is
        // done within the event.
        if (cameraDevices == null) {
            cameraDevices = devicies;
        } else {
            // Adds each incoming device whose pid is not already present; with known pids [a,b]
            // and incoming [b,c], only c is added, giving [a,b,c].
            for (int i = 0; i < devicies.size(); i++) {
                boolean flag = false;
                DeviceModel temp = devicies.get(i);
                for (DeviceModel pus : cameraDevices) {
                    if (pus.getPid().equals(temp.getPid())) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    cameraDevices.add(temp);
                }
            }
        }

        // Zero cameras show the placeholder image with no banner and no invite panel.
        if (cameraDevices.size() == 0) {
            viewPagerContent.setBackgroundResource(R.mipmap.icon_camera_bg);
            bannerLayout.setVisibility(View.GONE);
            inviteWaitLayout.setVisibility(View.GONE);
        } else if (cameraDevices.size() == 1) {
            bannerLayout.setVisibility(View.GONE);
            final DeviceModel model = cameraDevices.get(0);
            // guestFlag 2 marks a pending share invitation; the panel replaces the snapshot and no
            // click listener is set on the frame in this branch.
            if (model.getGuestFlag() != null && model.getGuestFlag() == 2) {
                showInviteWait(model);
            } else {
                inviteWaitLayout.setVisibility(View.GONE);
                // Looks for the last capture file under the app's DCIM folder for this device id;
                // if it is missing, the placeholder image is shown instead.
                String displayFile = FileUtils.getAppDcimFilePath(getContext(), cameraDevices.get(0).getDeviceId(), "captrue.jpg");
                File pic = new File(displayFile);
                if (!pic.exists()) {
                    viewPagerContent.setBackgroundResource(R.mipmap.icon_camera_bg);
                } else {
                    // decodeFile reads the whole file into a Bitmap on the main thread, since this
                    // handler runs in MAIN_THREAD mode.
                    Bitmap bitmap = BitmapFactory.decodeFile(displayFile);
                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                    viewPagerContent.setBackground(d);
                }
                viewPagerContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDevice(0);
                    }
                });
            }
        } else {//多个摄像机，使用轮播显示

            inviteWaitLayout.setVisibility(View.GONE);
            // The fragment registers itself as the banner's guest listener, so guest actions from
            // banner pages also reach onGuestAction.
            bannerLayout.setLisenter(this);
            // Views are removed before setViewUrls so a repeated event rebuilds the pages instead
            // of adding to them.
            bannerLayout.removeAllViews();
            bannerLayout.setVisibility(View.VISIBLE);

            bannerLayout.setViewUrls(cameraDevices);
            bannerLayout.setOnBannerItemClickListener(new BannerLayout.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The position from the banner indexes cameraDevices directly, so the banner
                    // pages must follow the order of that list.
                    ViseLog.e(cameraDevices.get(position).getDeviceName());
                    openDevice(position);
                }
            });


        }
    }

    private void handleAccessoryList(AccessoryListEvent event) {
        // Type 0 clears the list and type 1 appends; devices merge by pid as in handleCameraList.
        if (0 == event.getSearchType()) {
            accessoryDevices.clear();
        }

        List<DeviceModel> devicies = event.getAccessoryData();
        for (int i = 0; i < devicies.size(); i++) {
            boolean flag = false;
            DeviceModel temp = devicies.get(i);
            for (DeviceModel pus : accessoryDevices) {
                if (pus.getPid().equals(temp.getPid())) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                accessoryDevices.add(temp);
            }
        }

        //刷新列表
        if (1 == event.getSearchType()) {
            accessoryAdapter.setDevices(accessoryDevices);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_THREAD)
    public void refleshListData(IEvent event) {
        // Events are dropped while the inherited visible flag is false, so lists delivered while
        // hidden are not merged.
        if (!visible) {
            return;
        }
        // AccessoryListEvent is checked first; any other IEvent type falls through both branches
        // and is ignored.
        if (event != null && event instanceof AccessoryListEvent) {
            handleAccessoryList((AccessoryListEvent) event);
        } else if (event != null && event instanceof CameraListEvent) {
            handleCameraList((CameraListEvent) event);
        }
    }

    private void showInviteWait(final DeviceModel model) {
        inviteWaitLayout.setVisibility(View.VISIBLE);

        // The tip names the inviter by email, or by mobile number when the email is null.
        inviteTipText.setText(getString(R.string.shareDeviceReceiveTips, model.getEmail() != null ? model.getEmail() : model.getMobile()));
        // Refuse maps to acceptFlag 0 and accept to 1; both pass through onGuestAction, which
        // confirms before any request is sent.
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuestAction(model, 0);
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuestAction(model, 1);
            }
        });
    }


    public void checkInvitation(final DeviceModel model, final int acceptFlag) {
        //acceptFlag: 0 拒绝, 1 接受
        showLoading3();
        // Cancelling the tag first drops an earlier unanswered invite request, so only the latest
        // answer is sent.
        ViseHttp.cancelTag("req_check_invite");
        ViseHttp.POST("/api/userdevice/checkInvitation")
                .tag("req_check_invite")
                .addForm("token", MemoryCache.getInstance().get("mcache_token"))
                .addForm("invitationId", model.getInvitationId())
                .addForm("acceptFlag", acceptFlag)
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> checkInviteResult) {
                        hideLoading3();
                        // Server code "0" means success; any other code shows the server's message
                        // and leaves the local device unchanged.
                        if ("0".equals(checkInviteResult.getCode())) {
                            // Refusing removes the device locally; accepting changes guestFlag
                            // from the pending 2 to 1. DeviceManager.updateGuestFlag runs in both
                            // cases with the raw acceptFlag.
                            if (acceptFlag == 0)
                                DeviceManager.removeDevice(model.getDeviceId());
                            else
                                model.setGuestFlag(1);
                            DeviceManager.updateGuestFlag(model, acceptFlag);
                        } else {
                            showMessage(checkInviteResult.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading3();
                        showMessage(getString(R.string.commonNetworkErrorTips));
                    }
                });

    }

    @Override
    public void onGuestAction(final DeviceModel model, final int acceptFlag) {
        // Flags other than 0 and 1 show nothing and send no request.
        if (acceptFlag == 0) {
            final OkCancelDialog dialog = new OkCancelDialog(context,
                    getString(R.string.shareDeviceRefusedTips),
                    getString(R.string.shareDeviceCancelLable),
                    getString(R.string.shareDeviceSureLable));

            // The server call is made from the dialog's onCancel callback; onConfirm only
            // dismisses, leaving the invitation pending.
            dialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                    checkInvitation(model, acceptFlag);
                }
            });
            // The dialog is non-cancelable, so back press cannot close it without one of the two
            // callbacks running.
            dialog.setCancelable(false);
            dialog.show();

        } else if (acceptFlag == 1) {
            final OkCancelDialog dialog = new OkCancelDialog(context,
                    getString(R.string.shareDeviceAcceptTips),
                    getString(R.string.shareDeviceCancelLable),
                    getString(R.string.shareDeviceSureLable));
            dialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                    checkInvitation(model, acceptFlag);
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }


    private void showMessage(String message) {
        // A non-cancelable single-button dialog that closes only through its button;
        // showErrorDialog uses the dialog's default cancel behavior.
        final OkDialog dialog = new OkDialog(context, message,
                getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int which) {
                dialog.cancel();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    public void loadFamilies() {
        Type mtype = new TypeToken<BaseResult<ArrayList<HomeFamilyDataBean>>>() {
        }.getType();
        ViseHttp.cancelTag("tag_req_all_family_homepage");
        // The token is read from the in-memory cache under mcache_token; a missing token is sent
        // as whatever the cache returns.
        GetRequest request = ViseHttp.GET("/api/family/home")
                .tag("tag_req_all_family_homepage")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"));
        request.request(mtype)
                .flatMap(new Function<BaseResult<ArrayList<HomeFamilyDataBean>>, Observable<ArrayList<HomeFamilyDataBean>>>() {
                    @Override
                    public Observable<ArrayList<HomeFamilyDataBean>> apply(BaseResult<ArrayList<HomeFamilyDataBean>> arrayListBaseResult) throws Exception {
                        // flatMap turns a non-"0" code into an error and a null payload into an
                        // empty list, so updateFamilyList always receives a non-null list.
                        if (!"0".equals(arrayListBaseResult.getCode())) {
                            return Observable.error(new Throwable(arrayListBaseResult.getMsg()));
                        }

                        if (arrayListBaseResult.getData() == null) {
                            return Observable.just(new ArrayList<HomeFamilyDataBean>());
                        }

                        return Observable.just(arrayListBaseResult.getData());
                    }
                })
                .subscribe(new ApiCallbackSubscriber<>(new ACallback<ArrayList<HomeFamilyDataBean>>() {
                    @Override
                    public void onSuccess(ArrayList<HomeFamilyDataBean> listBaseResult) {
                        updateFamilyList(listBaseResult);
                    }

                    // Failures, including the error raised for a non-"0" code, are ignored,
                    // leaving the pager as it was.
                    @Override
                    public void onFail(int errCode, String errMsg) {

                    }
                }));
    }

    private void updateFamilyList(ArrayList<HomeFamilyDataBean> homeFamilies) {
        // The shared list is cleared and refilled in place, so familyAdapter's reference to it
        // sees the new content.
        families.clear();
        for (HomeFamilyDataBean homeFamily : homeFamilies) {
            // A family is kept only when its state is joined and its current flag is set; with
            // three joined families of which one is current, only that one stays.
            if (FamilyBean.STATE_JOINED.equals(homeFamily.getFamily().getState())) {
                if (HomeFamilyDataBean.CURRENT.equals(homeFamily.getFamily().getCurrentFlag())) {
                    families.add(homeFamily);
                }
            }
        }
        // The view check runs after filtering, so families is updated even if the layout views are
        // missing.
        if (noFamilyLayout == null) {
            return;
        }

        // No kept family hides the pager and shows the add-family placeholder; otherwise the pager
        // shows and receives the list.
        if (families.size() == 0) {
            familyPager.setVisibility(View.GONE);
            noFamilyLayout.setVisibility(View.VISIBLE);

        } else {
            noFamilyLayout.setVisibility(View.GONE);
            familyPager.setVisibility(View.VISIBLE);
            familyAdapter.setFamilies(families);
        }
    }

    private void initFamilyListeners() {
        // Picking a family opens its scene mode screen with the family id as the family_id extra.
        familyAdapter.setFamilyListener(new HomeFamilyPagerAdapter.FamilySelectListener() {
            @Override
            public void onFamilySelected(String familyId) {
                Intent intent = new Intent(context, SceneModeActivity.class);
                intent.putExtra("family_id", familyId);
                startActivity(intent);
            }
        });
        familyAdapter.setSceneActionListener(new SceneListAdapter.SceneActionListener() {
            @Override
            public void onSceneClick(Scene scene) {
                openSceneInfo(scene);
            }

            @Override
            public void onSceneEnableChanged(Scene scene, Integer enable, boolean isChecked) {
                switchScene(scene.getFamilyId(), scene.getSceneId(), enable, isChecked);
            }

            @Override
            public void onActionClick(Scene scene) {
                executeScene(scene.getFamilyId(), scene.getSceneId());
            }
        });
    }

    private void openSceneInfo(Scene scene) {
        Intent intent = new Intent(context, SceneInfomationActivity.class);
        // The Scene object goes as the scene_detail extra, so it must be Serializable or
        // Parcelable.
        intent.putExtra("scene_detail", scene);
        startActivity(intent);
    }

    private void createFamily(final String familyName) {
        // Earlier create requests are cancelled, so rapid confirms send only the last name.
        ViseHttp.cancelTag("req_tag_family_create");
        PostRequest request = ViseHttp.POST("/api/family/create")
                .tag("req_tag_family_create")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyName", familyName)
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult<FamilyBean>>() {
            @Override
            public void onSuccess(BaseResult<FamilyBean> baseResult) {
                hideLoading();
                if (!"0".equals(baseResult.getCode())) {
                    showErrorDialog(baseResult.getMsg());
                    return;
                }

                // On success the new family's id and the typed name are passed to
                // FamilyEditActivity for further setup.
                FamilyBean family = (FamilyBean) baseResult.getData();
                Intent intent = new Intent(context, FamilyEditActivity.class);
                intent.putExtra("family_nick", familyName);
                intent.putExtra("family_id", family.getFamilyId());
                startActivity(intent);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading();
                showErrorDialog(context.getString(R.string.commonNetworkErrorTips));
            }
        });
    }

    private void showErrorDialog(String message) {
        new OkDialog(context, message, getString(R.string.commonOkBtnLabel)).show();
    }

    /**
     * Shares the req_tag_execute_scene tag with switchScene, so starting either one cancels a
     * pending request of the other.
     */
    private void executeScene(String familyId, String sceneId) {
        showLoading3();
        ViseHttp.cancelTag("req_tag_execute_scene");
        PostRequest request = ViseHttp.POST("/api/family/executeScene")
                .tag("req_tag_execute_scene")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult<SceneInfo>>() {
            @Override
            public void onSuccess(BaseResult<SceneInfo> sceneInfoBaseResult) {
                hideLoading3();
                if (!"0".equals(sceneInfoBaseResult.getCode())) {
                    showMessage(sceneInfoBaseResult.getMsg());
                    // notifyDataSetChanged redraws the pages from the adapter's current data on a
                    // non-"0" code and on failure.
                    familyAdapter.notifyDataSetChanged();
                } else {
                    onSceneExecuted(sceneInfoBaseResult.getData());
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading3();
                familyAdapter.notifyDataSetChanged();
            }
        });
    }

    private void onSceneExecuted(SceneInfo sceneInfo) {
        // A null result, or a scene with no actions, shows an "empty scene" tip; otherwise the
        // progress screen runs with request code 10010.
        if (sceneInfo == null || sceneInfo.getSceneInfo().getActionInfoList().isEmpty()) {
            OkDialog dialog = new OkDialog(getActivity(), getString(R.string.editSceneExcuteEmptyTips),
                    getString(R.string.commonOkBtnLabel));
            dialog.show();
        } else {
            Intent intent = new Intent(context, ExecuteSceneProgressActivity.class);
            intent.putExtra("intent_scene_datial", sceneInfo);
            startActivityForResult(intent, 10010);
        }
    }

    private void switchScene(String familyId, final String sceneId, Integer enable, final boolean isChecked) {
        // showLoading delegates to showLoading3, which pairs with the hideLoading3 calls in both
        // callbacks.
        showLoading();
        ViseHttp.cancelTag("req_tag_execute_scene");
        PostRequest request = ViseHttp.POST("/api/family/switchScene")
                .tag("req_tag_execute_scene")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .addParam("enable", enable.toString())
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult baseResult) {
                hideLoading3();
                // The local enable value changes only on success; every path then calls
                // notifyDataSetChanged, so after a failure the views are redrawn from the
                // unchanged value.
                if (!"0".equals(baseResult.getCode())) {
                    showMessage(baseResult.getMsg());
                } else {
                    updateSceneEnable(sceneId, isChecked);
                }
                familyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading3();
                showMessage(getString(R.string.commonNetworkErrorTips));
                familyAdapter.notifyDataSetChanged();
            }
        });
    }

    private void updateSceneEnable(String sceneId, boolean isChecked) {
        // Searches every family and every scene for the id, so a scene id present in several
        // families is updated in each.
        List<HomeFamilyDataBean> homeFamilyDataBeanList = familyAdapter.getFamilies();
        for (int familyPos = 0; familyPos < homeFamilyDataBeanList.size(); familyPos++) {
            HomeFamilyDataBean homeFamilyDataBean = homeFamilyDataBeanList.get(familyPos);
            ArrayList<Scene> sceneList = homeFamilyDataBean.getSceneList();
            for (int scenePos = 0; scenePos < sceneList.size(); scenePos++) {
                Scene scene = sceneList.get(scenePos);
                if (sceneId.equals(scene.getSceneId())) {
                    // isChecked true sets SCENE_ENABLE and false sets SCENE_DISABLE; no other
                    // value is written here.
                    if (isChecked) {
                        scene.setEnable(Scene.SCENE_ENABLE);
                    } else {
                        scene.setEnable(Scene.SCENE_DISABLE);
                    }
                }
            }
            // The list is written back and the adapter's families reset, which also redraws the
            // pager with the new enable values.
            homeFamilyDataBean.setSceneList(sceneList);
            familyAdapter.setFamilies(homeFamilyDataBeanList);
        }
    }

    /**
     * 拉取所有场景
     */
    public void loadAllScenes() {
        Type mtype = new TypeToken<BaseResult<ArrayList<Scenes>>>() {
        }.getType();
        ViseHttp.cancelTag("tag_req_all_scenes");
        // The app version is sent as a form field next to the token, so the server can answer
        // according to the client version.
        PostRequest request = ViseHttp.POST("/api/scene/listAllScenes")
                .tag("tag_req_all_scenes")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addForm("appVersion", VersionUtil.getAppVersion(context))
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(mtype)
                .flatMap(new Function<BaseResult<ArrayList<Scenes>>, Observable<ArrayList<Scenes>>>() {
                    @Override
                    public Observable<ArrayList<Scenes>> apply(BaseResult<ArrayList<Scenes>> baseResult) {
                        // Same pattern as loadFamilies: a non-"0" code becomes an error and a null
                        // payload an empty list before reaching the callback.
                        if (!"0".equals(baseResult.getCode())) {
                            return Observable.error(new Throwable(baseResult.getMsg()));
                        }

                        if (baseResult.getData() == null) {
                            return Observable.just(new ArrayList<Scenes>());
                        }

                        return Observable.just(baseResult.getData());
                    }
                })
                .subscribe(new ApiCallbackSubscriber<>(new ACallback<ArrayList<Scenes>>() {
                    @Override
                    public void onSuccess(ArrayList<Scenes> allScenes) {
                        hideLoading3();
                        Scenes oldScene = null;
                        // Takes the first scene set whose selectFlag is "1"; with flags
                        // ["0","1","1"] the second entry is chosen and the loop stops there.
                        for (Scenes scenes : allScenes) {
                            if ("1".equals(scenes.getSelectFlag())) {
                                oldScene = scenes;
                                break;
                            }
                        }
                        // When such a scene set exists, SceneMigrateActivity opens with it as the
                        // intent_old_scene extra; otherwise nothing is shown.
                        if (oldScene != null) {
                            Intent intent = new Intent(getActivity(), SceneMigrateActivity.class);
                            intent.putExtra("intent_old_scene", oldScene);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.e(errMsg);
                        hideLoading3();
                    }
                }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is compared with 10010, the same number onSceneExecuted uses as its
        // request code.
        if (resultCode == 10010) {
            String executeId = data.getStringExtra("execute_scene_id");
            ViseLog.e(executeId);
            // A missing status defaults to SCENE_STATUS_FAIL, so a result without a status changes
            // no scene.
            int status = data.getIntExtra("execute_scene_status", SceneExecuteCheckData.SCENE_STATUS_FAIL);
            ViseLog.e(status);
            // On full or partial success the executed scene becomes enabled and every other scene
            // of the first family disabled; executing B among A, B and C leaves only B enabled.
            if (SceneExecuteCheckData.SCENE_STATUS_SUCCESS.equals(status) || SceneExecuteCheckData.SCENE_STATUS_PART.equals(status)) {
                HomeFamilyDataBean temp = families.get(0);
                if (temp != null) {
                    for (Scene scene : temp.getSceneList()) {
                        // Null entries in the scene list are skipped.
                        if (scene == null) {
                            continue;
                        }
                        if (scene.getSceneId().equals(executeId)) {
                            scene.setEnable(Scene.SCENE_ENABLE);
                        } else {
                            scene.setEnable(Scene.SCENE_DISABLE);
                        }
                    }
                }
                familyAdapter.notifyDataSetChanged();
            }

        }
    }

}
