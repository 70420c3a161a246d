/*
 * Shows and edits one family: its name, a banner background, and its member, device and scene
 * lists, with ways to add to or delete each and to delete the family itself. initData reads the
 * family id and name from the intent, attaches a FamilyEditPresenter and registers on the event
 * bus, and onResume asks the presenter for the family info, which comes back through
 * showFamilyInfo to fill the three adapters. Changes are sent to the presenter, and results return
 * through the FamilyEditContract.View2 callbacks such as onMemberRemoved, onImageUploaded or
 * onPictureUpdated, which update the lists or the banner. Three flags, set when the image picker,
 * the system gallery or a scene result returns, make the next onResume skip the reload, and
 * onDestroy detaches the presenter and leaves the bus.
 */
package com.briririo.smarthome.business.family.familyedit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.family.SystemGalleryActivity;
import com.briririo.smarthome.business.family.bean.FamilyInfoBean;
import com.briririo.smarthome.business.family.bean.MemberBean;
import com.briririo.smarthome.business.family.bean.RandomImgBean;
import com.briririo.smarthome.business.family.familyedit.device.FamilyDeviceAddActivity;
import com.briririo.smarthome.business.family.familyedit.device.FamilyDeviceAdapter;
import com.briririo.smarthome.business.family.familyedit.member.InvitFamilyMemberActivity;
import com.briririo.smarthome.business.family.familyedit.member.MemberListAdapter;
import com.briririo.smarthome.business.family.familyedit.scene.ExecuteSceneProgressActivity;
import com.briririo.smarthome.business.family.familyedit.scene.OTABatchUpdateActivity;
import com.briririo.smarthome.business.family.familyedit.scene.SceneInfo;
import com.briririo.smarthome.business.family.familyedit.scene.SceneListAdapter;
import com.briririo.smarthome.business.family.sceneedit.BottomSelectDialog;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.family.sceneedit.scenemode.SceneModeActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.briririo.smarthome.framework.event.DevNameEvent;
import com.briririo.smarthome.framework.event.SystemFamilyBgEvent;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View2 so the presenter attached in initData can deliver results here; views are bound
 * in initToolbar, listeners are set in initViews and state is built in initData, and those later
 * steps dereference views bound earlier.
 */
public class FamilyEditActivity extends BaseActivity implements FamilyEditContract.View2 {
    private Toolbar toolbar;
    private TextView titleView;
    private LinearLayout addMemberLayout;
    private TextView inviteMemberText;
    private LinearLayout addDeviceLayout;
    private TextView addDeviceText;
    private TextView addSceneText;
    private LinearLayout nickEditLayout;
    private TextView familyNickText;
    /**
     * Created and attached in initData and detached in onDestroy; data loads and changes go
     * through it.
     */
    private FamilyEditPresenter presenter;
    private FrameLayout bgLayout;
    private ListView deviceListView;
    private ListView sceneListView;
    private ListView memberListView;
    private MemberListAdapter memberAdapter;
    private FamilyDeviceAdapter deviceAdapter;
    private SceneListAdapter sceneAdapter;
    /**
     * Current family name; set from the intent, overwritten by DevNameEvent, and passed to the
     * rename screen.
     */
    private String familyNick;
    /**
     * Display sides in pixels, ordered so screenShortSide is the smaller one in either
     * orientation; only the short side sizes the banner.
     */
    private int screenShortSide, screenLongSide;
    /**
     * Last scaled image read back from the picker result, kept only to be JPEG-encoded for upload.
     */
    private Bitmap bitmap;
    private ImageView nickEditIcon;
    private ImageView bgSelectIcon;
    /**
     * Built on first use in showBgPopup and reused for later opens.
     */
    private BottomSelectDialog bgPopup;
    /**
     * Created lazily by whichever of the camera or album requests runs first; onActivityResult
     * calls it for codes 1001 to 1003, so it must be set before those results arrive.
     */
    private ImagePicker permissionHelper;
    private RequestOptions glideOption;
    /**
     * Shared Glide target that paints the loaded drawable as the banner background; every
     * loadBackground call reuses it.
     */
    private SimpleTarget glideTarget;
    private String familyId;
    /**
     * Default preferences store, read for a saved server host that overrides the AppConfig
     * default.
     */
    private SpCache spCache;
    /**
     * isReturn, isResultAlbum and isResultSceneInfo mark a return from the picker, the system
     * gallery or a scene result; onResume skips the family reload while any is set and then clears
     * all three.
     */
    private boolean isReturn = false;
    private boolean isResultAlbum = false;
    private boolean isResultSceneInfo = false;
    private Button removeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_edit);
    }

    @Override
    protected void initToolbar() {
        // Binds all views here, including the lists and the remove button, not only the toolbar;
        // initViews and initData use these fields, so they depend on this having run first.
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);

        // An empty toolbar title leaves titleView as the only title shown.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView.setText(getString(R.string.editFamilyTitle));
        addMemberLayout = (LinearLayout) findView(R.id.ll_title_add_member);
        inviteMemberText = (TextView) findView(R.id.tv_family_invite_member);
        addDeviceLayout = (LinearLayout) findView(R.id.ll_title_add_device);
        addDeviceText = (TextView) findView(R.id.tv_family_add_device);
        addSceneText = (TextView) findView(R.id.tv_family_add_scene);
        nickEditLayout = (LinearLayout) findView(R.id.ll_family_nick_edit);
        familyNickText = (TextView) findView(R.id.tv_family_nick);
        bgLayout = (FrameLayout) findView(R.id.fl_family_bg);
        nickEditIcon = (ImageView) findView(R.id.iv_family_nick_edit);
        bgSelectIcon = (ImageView) findView(R.id.iv_family_bg_select);
        deviceListView = (ListView) findView(R.id.lv_add_device);
        sceneListView = (ListView) findView(R.id.lv_add_scene);
        memberListView = (ListView) findView(R.id.lv_invite_member);
        removeButton = (Button) findView(R.id.btn_remove);
    }

    @Override
    protected void initViews() {
        // These are the ids handled by onViewClick.
        setDebounceClick(addMemberLayout);
        setDebounceClick(inviteMemberText);
        setDebounceClick(addDeviceLayout);
        setDebounceClick(addDeviceText);
        setDebounceClick(addSceneText);
        setDebounceClick(nickEditLayout);
        setDebounceClick(familyNickText);
        setDebounceClick(nickEditIcon);
        setDebounceClick(bgSelectIcon);
        setDebounceClick(removeButton);

        // Returning false leaves the long press unconsumed, so the click listener may also run;
        // the isShowing check in showBgPopup keeps that from opening the dialog twice.
        bgLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showBgPopup();
                return false;
            }
        });

        bgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBgPopup();
            }
        });
    }

    @Override
    protected void initData() {
        // A missing extra leaves the field null, and it is then passed to the presenter and the
        // child screens as is.
        familyNick = getIntent().getStringExtra("family_nick");
        familyId = getIntent().getStringExtra("family_id");
        familyNickText.setText(familyNick);

        presenter = new FamilyEditPresenter(context);
        presenter.attachView(this);
        // Registered here and unregistered in onDestroy; changeDevName and updateSystemBg receive
        // events only between these two calls.
        BusManager.getBus().register(this);

        // getRealSize reports the full display; for example 2340x1080 in landscape gives short
        // side 1080 and long side 2340.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        if (size.x > size.y) {
            screenShortSide = size.y;
            screenLongSide = size.x;
        } else {
            screenShortSide = size.x;
            screenLongSide = size.y;
        }
        /************ glide获取bitmap下载 ************/
        glideOption = new RequestOptions()
                .placeholder(R.mipmap.bg_banner_scene_select)
                .error(R.mipmap.bg_banner_scene_select)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        glideTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                bgLayout.setBackground(drawable);
            }
        };
        spCache = new SpCache(this);
        // The banner spans the short side with a height ratio of 0.5625 (9:16); with a short side
        // of 1080 the height is 607.5, truncated to 607 by the int cast.
        bgLayout.setLayoutParams(new LinearLayout.LayoutParams(screenShortSide, (int)(screenShortSide*0.5625)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the family on every resume except the one right after the picker, the system
        // gallery or a result with code 10010.
        if(!(isResultAlbum || isReturn || isResultSceneInfo)){
            presenter.queryFamilyInfo(familyId);
        }
        // Clearing after the check means each flag suppresses only one resume.
        isReturn = false;
        isResultAlbum = false;
        isResultSceneInfo = false;
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.ll_family_nick_edit:
            case R.id.tv_family_nick:
            case R.id.iv_family_nick_edit:
                // The name shown here changes only through changeDevName or a reload on resume.
                Intent intent = new Intent(FamilyEditActivity.this, ModifyFamilyNameActivity.class);
                intent.putExtra("family_nick", familyNick);
                intent.putExtra("family_id", familyId);
                startActivity(intent);
                break;
            case R.id.iv_family_bg_select:
                showBgPopup();
                break;
            case R.id.ll_title_add_device:
            case R.id.tv_family_add_device:
                intent = new Intent(this, FamilyDeviceAddActivity.class);
                intent.putExtra("family_id", familyId);
                startActivity(intent);
                break;
            case R.id.tv_family_add_scene:
                // Before scene creation, devices of the checked models with old firmware are sent
                // to batch update instead; the scene screen opens only when none are found.
                List<DeviceModel> unsupportedDevices = getUnsupportedDevices();
                if (unsupportedDevices.size() > 0) {
                    intent = new Intent(this, OTABatchUpdateActivity.class);
                    // getUnsupportedDevices returns an ArrayList, which is what makes this cast
                    // hold.
                    intent.putExtra("unsupport_family_devices", (Serializable) unsupportedDevices);
                } else {
                    intent = new Intent(this, SceneModeActivity.class);
                    intent.putExtra("family_id", familyId);
                }
                startActivity(intent);

                break;
            case R.id.ll_title_add_member:
            case R.id.tv_family_invite_member:
                intent = new Intent(this, InvitFamilyMemberActivity.class);
                intent.putExtra("family_id", familyId);
                startActivity(intent);
                break;
            case R.id.btn_remove:
                // Deleting the family needs confirmation; onFamilyDeleted then finishes this
                // screen.
                OkCancelDialog okCancelDialog = new OkCancelDialog(this, this.getString(R.string.editFamilyDeleteTipsLabel), this.getString(R.string.commonOkBtnLabel), this.getString(R.string.commonCancelBtnLabel));
                okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        presenter.deleteFamily(familyId);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                okCancelDialog.show();
                break;
        }
    }

    // Devices whose firmware is too old to take part in scenes
    private List<DeviceModel> getUnsupportedDevices(){
        // Scans each connected local device; only the two model codes below are checked against
        // SCENE_SUPPORT_MIN_VERSION, so any other model is never reported.
        List<DeviceModel> devices = new ArrayList<>();
        for (DeviceConnection connection:DeviceManager.localDevices){
            DeviceModel deviceModel = connection.getDevice();
            String version = deviceModel.getDeviceVersion();
            String modelCode = deviceModel.getModelCode();
            if("010324".equals(modelCode)){
                // A device is listed when VersionUtil finds its version below the minimum; both
                // branches apply the same test.
                if(!VersionUtil.isVersionAtLeast(version,AppConstants.SCENE_SUPPORT_MIN_VERSION)){
                    devices.add(deviceModel);
                }
            }else if("010320".equals(modelCode)){
                if(!VersionUtil.isVersionAtLeast(version,AppConstants.SCENE_SUPPORT_MIN_VERSION)){
                    devices.add(deviceModel);
                }
            }
        }
        return devices;
    }

    //设定客厅图片
    private void showBgPopup() {
        // Lazy creation keeps one dialog and one listener for the activity's lifetime.
        if (bgPopup == null) {
            bgPopup = new BottomSelectDialog(
                    this,
                    getString(R.string.editSceneModifyBgPopCamera),
                    getString(R.string.editSceneModifyBgPopAlbum),
                    getString(R.string.editSceneModifyBgPopDefault),
                    getString(R.string.editSceneModifyBgPopCancel)
            );
            bgPopup.setListener(new BottomSelectDialog.OptionClickListener() {
                @Override
                public void onZeroItemClick() {
                    requestCameraPermission();
                }

                @Override
                public void onFirstItemClick() {
                    requestAlbumPermission();
                }

                @Override
                public void onSecondItemClick() {
                    // Set before leaving so the resume after the gallery does not reload the
                    // family.
                    isResultAlbum = true;
                    Intent intent = new Intent(FamilyEditActivity.this, SystemGalleryActivity.class);
                    intent.putExtra("intent_bg_type", 1);
                    startActivity(intent);
                }

                @Override
                public void onThirdItemClick() {

                }
            });
        }
        // Keeps repeated taps, or the long-press-then-click sequence, from showing the dialog
        // twice.
        if (!bgPopup.isShowing()) {
            bgPopup.show();
        }
    }

    /**
     * Both request methods share one ImagePicker, so the crop and result URI used later come from
     * the same instance.
     */
    private void requestCameraPermission() {
        if (permissionHelper == null) {
            permissionHelper = new ImagePicker(this);
        }
        permissionHelper.takePhoto(getResources().getString(R.string.permissionSceneModifyBgCameraTips));
    }

    private void requestAlbumPermission() {
        if (permissionHelper == null) {
            permissionHelper = new ImagePicker(this);
        }
        permissionHelper.selectPicture(getResources().getString(R.string.permissionSceneModifyBgAlbumTips));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 and 1002 start cropping with first argument 1 and 0 respectively, and 1003 loads
        // the image at the picker's result URI; each sets isReturn so the following onResume does
        // not reload.
        switch (requestCode) {
            case 1001:
                permissionHelper.startCrop(1, data);
                isReturn = true;
                break;
            case 1002:
                if (data != null) {
                    permissionHelper.startCrop(0, data);
                }
                isReturn = true;
                break;
            case 1003:
                isReturn = true;
                saveBgBitmap(data);
                break;
        }
        // Checked apart from the request code; a result code of 10010 makes the next resume skip
        // the reload.
        if(resultCode == 10010){
            isResultSceneInfo = true;
        }
    }

    private void saveBgBitmap(Intent data) {
        // A null intent ends here with nothing uploaded.
        if (data == null) {
            return;
        }
        try {
            // The image comes from the picker's result URI rather than from data, so data serves
            // only as a presence check.
            bitmap = permissionHelper.loadScaledBitmap(permissionHelper.getResultUri(), 1080);
            if (bitmap == null) {
                return;
            }
            //上传到服务器
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality; the bytes and a name made of the current
            // millisecond time plus .jpg go to uploadImage, whose result returns through
            // onImageUploaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data1 = baos.toByteArray();
            String filename = System.currentTimeMillis() + ".jpg";
            presenter.uploadImage(data1, filename);
        } catch (IOException e) {
            // Only IOException is caught; it is logged and the background stays as it was.
            AppLogger.logMessage(e.getMessage());
        }
    }

    @Subscribe
    public void changeDevName(IEvent iEvent) {
        // Every bus event reaches both subscribers, so each filters by type; this one updates the
        // label and familyNick together so a later rename starts from the new name.
        if (iEvent != null && iEvent instanceof DevNameEvent) {
            familyNickText.setText(((DevNameEvent) iEvent).getNickname());
            familyNick = ((DevNameEvent) iEvent).getNickname();
        }
    }

    @Subscribe
    public void updateSystemBg(IEvent iEvent) {
        if (iEvent != null && iEvent instanceof SystemFamilyBgEvent) {
            // The event's image path is stored as the family picture; the banner refreshes when
            // onPictureUpdated arrives.
            String filePath = ((SystemFamilyBgEvent) iEvent).getImgUrl();
            presenter.updateFamilyPicture(familyId, filePath);
        }
    }

    @Override
    public void showFamilyInfo(FamilyInfoBean familyInfoBean) {
        //只有管理员才可以删除家庭
        List<MemberBean> memberList = familyInfoBean.getMemberList();
        // Reads the cached login user; userInfo must be non-null here, since getUid is called for
        // every member with a non-empty id.
        SpCache userSpCache = new SpCache(context, "sp_userinfo");
        UserInfoResult userInfo = (UserInfoResult) userSpCache.get("sp_value_userinfo");
        String creatorId = familyInfoBean.getFamilyInfo().getCreatorId();
        // The delete button is shown only when the current user is in the member list and is also
        // the creator; nothing here hides it again.
        for(MemberBean memberBean:memberList){
            String userId = memberBean.getUserId();
            if(!TextUtils.isEmpty(userId)){
                if(userId.equals(userInfo.getUid()) && userId.equals(creatorId)){
                    removeButton.setVisibility(View.VISIBLE);
                }
            }
        }
        try {
            String familyPicture = familyInfoBean.getFamilyInfo().getFamilyPicture();
            if (!StringUtil.isEmpty(familyPicture)) {
                // A saved host takes precedence over the default built from AppConfig; the default
                // ends in "/", so appending api/file/download?filePath= and the picture path gives
                // the full download URL.
                String host = spCache.get("sp_server_host", "https://"+AppConfig.defaultServerHost+"/"+AppConfig.defaultServerPath + "/");
                loadBackground(new URL(host + "api/file/download?filePath=" + familyPicture));
            } else {
                // With no stored picture a random one is requested; showRandomBg both shows it and
                // saves it as the family picture.
                presenter.queryRandomBg();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        List<MemberBean> memberBeans = familyInfoBean.getMemberList();
        // The member list is rebuilt only when there are members; otherwise any earlier adapter
        // stays on the list view.
        if (memberBeans.size() > 0) {
            memberAdapter = new MemberListAdapter(this);
            memberAdapter.setOnMemberActionListener(new MemberListAdapter.OnMemberActionListener() {
                @Override
                public void onAction(final MemberBean memberBean, final int position) {
                    OkCancelDialog okCancelDialog = new OkCancelDialog(FamilyEditActivity.this,getString(R.string.editFamilyDeleteMemberPopTips),getString(R.string.editFamilyDeletePopDeleteLabel),getString(R.string.commonCancelBtnLabel));
                    okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                        @Override
                        public void onConfirm() {
                            // position is passed through so onMemberRemoved can drop the same row.
                            presenter.removeMember(familyId, memberBean.getUserId(), position);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    okCancelDialog.show();

                }
            });
            memberListView.setAdapter(memberAdapter);
            // The creator id goes to the adapter together with the members.
            memberAdapter.setMembers(memberBeans, familyInfoBean.getFamilyInfo().getCreatorId());
        }

        List<DeviceModel> deviceInfos = familyInfoBean.getDeviceList();
        // With devices, the header and list replace the add-device text; onDeviceRemoved keeps the
        // same toggle in step as rows are deleted.
        if (deviceInfos.size() > 0) {
            addDeviceText.setVisibility(View.GONE);
            addDeviceLayout.setVisibility(View.VISIBLE);
            deviceAdapter = new FamilyDeviceAdapter(this);
            deviceListView.setAdapter(deviceAdapter);
            deviceAdapter.setOnDeleteListener(new FamilyDeviceAdapter.OnDeleteListener() {
                @Override
                public void onDelete(final DeviceModel deviceInfo, final int position) {
                        OkCancelDialog okCancelDialog = new OkCancelDialog(FamilyEditActivity.this,getString(R.string.editFamilyDeleteDevicePopTips),getString(R.string.editFamilyDeletePopDeleteLabel),getString(R.string.commonCancelBtnLabel));
                        okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                            @Override
                            public void onConfirm() {
                                // Devices are removed by pid; position only tells onDeviceRemoved
                                // which row to drop.
                                String pid = deviceInfo.getPid();
                                presenter.removeDevice(familyId, pid, position);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        okCancelDialog.show();

                }
            });
            deviceAdapter.setDevices(deviceInfos);
        } else {
            addDeviceLayout.setVisibility(View.GONE);
            addDeviceText.setVisibility(View.VISIBLE);
        }

        /*******************   场景    *********************/
        List<Scene> sceneList = familyInfoBean.getSceneList();
        // Unlike the member adapter, the scene adapter is always recreated, so an empty list still
        // replaces earlier rows.
        sceneAdapter = new SceneListAdapter(this);
        sceneAdapter.setDeleteListener(new SceneListAdapter.OnSceneDeleteListener() {
            @Override
            public void onDelete(final Scene scene, final int position) {
                    OkCancelDialog okCancelDialog = new OkCancelDialog(FamilyEditActivity.this,getString(R.string.editFamilyDeleteScenePopTips),getString(R.string.editFamilyDeletePopDeleteLabel),getString(R.string.commonCancelBtnLabel));
                    okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                        @Override
                        public void onConfirm() {
                            presenter.deleteScene(familyId, scene.getSceneId(), position);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    okCancelDialog.show();

            }
        });
        // The outcome of executing a scene comes back through showSceneResult.
        sceneAdapter.setActionListener(new SceneListAdapter.OnSceneActionListener() {
            @Override
            public void onAction(Scene scene) {
                //执行场景
                presenter.executeScene(scene);
            }
        });
        // Toggling is confirmed through onSceneSwitched, which sets the matching scene's flag, and
        // onSceneSwitchDone, which redraws.
        sceneAdapter.setEnabledListener(new SceneListAdapter.OnSceneEnabledListener() {
            @Override
            public void onEnabledChanged(Scene scene,Integer position,boolean isEnabled) {
                //切换场景
                presenter.switchScene(scene,position, isEnabled);
            }
        });
        sceneListView.setAdapter(sceneAdapter);

        sceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The scene travels whole in the intent, so Scene must be Serializable or
                // Parcelable for this putExtra to compile.
                Scene scene = (Scene) sceneAdapter.getItem(i);
                Intent intent = new Intent(FamilyEditActivity.this,SceneInfomationActivity.class);
                intent.putExtra("scene_detail",scene);
                startActivity(intent);
            }
        });
        // Filled after the listeners are set, so rows are built with them attached.
        sceneAdapter.replaceScenes(sceneList);
    }

    private void loadBackground(URL url) {
        // The saved picture, the random image and the uploaded picture all load through here into
        // the shared target; the placeholder shows while loading and also on error.
        Glide.with(context)
                .load(url)
                .apply(glideOption)
                .into(glideTarget);
    }

    @Override
    public void onFamilyDeleted() {
        finish();
    }

    @Override
    public void onMemberRemoved(int position) {
        // The adapter decides whether removing this member should close the screen; when it
        // returns true the activity finishes.
        if (memberAdapter.removeMember(position)) {
            finish();
        }
    }

    @Override
    public void onDeviceRemoved(int position) {
        deviceAdapter.removeDevice(position);
        // Falls back to the add-device text once the last device row is gone.
        if (deviceAdapter.getCount() == 0) {
            addDeviceLayout.setVisibility(View.GONE);
            addDeviceText.setVisibility(View.VISIBLE);
        } else {
            addDeviceText.setVisibility(View.GONE);
            addDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSceneDeleted(int position) {
        sceneAdapter.removeScene(position);
    }

    @Override
    public void onPictureUpdated(String picPath) {
        // An empty path leaves the current background; otherwise the URL is built from the same
        // host and download path as in showFamilyInfo.
        if (!StringUtil.isEmpty(picPath)) {
            String host = spCache.get("sp_server_host", "https://"+AppConfig.defaultServerHost+"/"+AppConfig.defaultServerPath + "/");
            try {
                loadBackground(new URL(host+"api/file/download?filePath=" + picPath));
            } catch (MalformedURLException e) {
                AppLogger.logThrowable(e);
            }
        }
    }

    @Override
    public void showLoading() {
        this.showLoadingDialog();
    }

    @Override
    public void hideLoading() {
        this.dismissLoadingDialog();
    }

    @Override
    public void onImageUploaded(String imageUrl) {
        // Second step of an upload: the uploaded image's path is saved as the family picture,
        // after which onPictureUpdated shows it.
        presenter.updateFamilyPicture(familyId, imageUrl);
    }

    @Override
    public void showError(String message) {
        // Each error opens a new single-button dialog that closes itself when tapped.
        final OkDialog okDialog = new OkDialog(context, message, getString(R.string.commonOkBtnLabel));
        okDialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int position) {
                okDialog.cancel();
            }
        });
        okDialog.show();
    }

    @Override
    public void showRandomBg(RandomImgBean randomImgBean) {
        try {
            String bgUrl = randomImgBean.getImgPath();
            if (!StringUtil.isEmpty(bgUrl)) {
                String host = spCache.get("sp_server_host", "https://"+AppConfig.defaultServerHost+"/"+AppConfig.defaultServerPath + "/");
                loadBackground(new URL(host+"api/file/download?filePath=" + bgUrl));
                // Saving the random path means the next showFamilyInfo finds a picture and skips
                // queryRandomBg.
                presenter.updateFamilyPicture(familyId, bgUrl);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void showSceneResult(SceneInfo sceneInfo) {
        // sceneInfo.getSceneInfo() must be non-null whenever sceneInfo is; a scene with no actions
        // shows a notice instead of the progress screen.
        if(sceneInfo != null && !sceneInfo.getSceneInfo().getActionInfoList().isEmpty()) {
            Intent intent = new Intent(FamilyEditActivity.this, ExecuteSceneProgressActivity.class);
            intent.putExtra("intent_scene_datial", sceneInfo);
            startActivityForResult(intent, 10010);
        }else{
            OkDialog okDialog = new OkDialog(context,getString(R.string.editSceneExcuteEmptyTips),getString(R.string.commonOkBtnLabel));
            okDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the presenter and leaving the bus pair with the setup done in initData.
        presenter.detachView();
        BusManager.getBus().unregister(this);
    }

    @Override
    public void onSceneSwitchDone() {
        sceneAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSceneSwitched(String sceneId, boolean jsonStatus) {
        // Edits the adapter's own list in place and hands it back; sceneId must be non-null since
        // equals is called on it, and every scene with that id gets the new flag.
        List<Scene> sceneList = sceneAdapter.getScenes();
        for(int i = 0; i < sceneList.size(); i++){
            Scene scene = sceneList.get(i);
            if( sceneId.equals(scene.getSceneId())){
                if(jsonStatus){
                    scene.setEnable(Scene.SCENE_ENABLE);
                }else {
                    scene.setEnable(Scene.SCENE_DISABLE);
                }
            }
        }
        sceneAdapter.setScenes(sceneList);
    }
}
