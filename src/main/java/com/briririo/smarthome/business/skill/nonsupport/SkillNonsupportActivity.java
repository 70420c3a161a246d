/*
 * Shows a screen saying that a skill needs a newer app or newer firmware, picked by the
 * intent_nonsupport_type extra, and runs the matching update when the button is tapped. For the
 * app path, it asks the OTA server for the latest app version and compares it with the installed
 * one. After a confirmation dialog and read-then-write storage permission requests, it either
 * opens Google Play or downloads and installs the APK. For the firmware path, it looks up the
 * device, lets NonsupportPresenterImpl run the check, and starts the upgrade as soon as the
 * presenter reports a reply. appUpdate is filled by the version check and read by downloadApk, so
 * a download only follows a check that found a newer version.
 */
package com.briririo.smarthome.business.skill.nonsupport;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.AppManager;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.UpdateProgressDialog;
import com.briririo.smarthome.business.launch.AppUpdateDownloader;
import com.briririo.smarthome.business.launch.VersionComparator;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.api.AppApiService;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.util.ChannelUtil;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.model.AppUpdate;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import java.io.File;

/**
 * 技能不支持页面
 */

public class SkillNonsupportActivity extends BaseActivity implements NonsupportContract.NonsupportView {
    private Toolbar toolbar;
    private TextView titleText;
    private TextView tipsText;
    private Button updateButton;
    private SpCache spCache;
    /**
     * Reply from checkUpdate that reported a newer version; downloadApk hands it to the
     * downloader.
     */
    private AppUpdate appUpdate;
    /**
     * Confirmation dialog for the app update; its listener starts the permission chain.
     */
    private OkCancelDialog dialog;
    /**
     * Created in downloadApk; updated and closed by downloadListener and closed by installApk.
     */
    private UpdateProgressDialog progressDialog;
    /**
     * Created only for type 2, so it stays null on the app-update path; onDestroy checks for that.
     */
    private NonsupportPresenterImpl presenter;
    /**
     * Kept so onDestroy can cancel a running download.
     */
    private AppUpdateDownloader apkDownloader;

    /**
     * Only onCancel acts: it closes the dialog and starts the storage permission requests, while
     * onConfirm does nothing.
     */
    private OkCancelDialog.OkCancelListener dialogListener = new OkCancelDialog.OkCancelListener() {
        @Override
        public void onConfirm() {
        }

        @Override
        public void onCancel() {
            dialog.dismiss();
            requestReadStoragePermission();
        }
    };

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_nonsupport);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        titleText.setText(R.string.skillVersionSupportTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Back arrow finishes the activity through a ThrottledClickListener built with 1000L.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        tipsText = (TextView) findView(R.id.tv_update_tips);
        updateButton = (Button) findView(R.id.btn_update);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // A missing extra defaults to 1, the app-update path; values other than 1 and 2 leave the
        // button without a click listener.
        int type = intent.getIntExtra("intent_nonsupport_type", 1);
        if (type == 1) {
            tipsText.setText(R.string.skillAppVersionSupportTips);
            updateButton.setOnClickListener(new ThrottledClickListener(1000L) {
                @Override
                public void onThrottledClick(View v) {
                    checkUpdate();
                }
            });
        } else if (type == 2) {
            // Device is found by the id of the serialized DeviceModel extra, so type 2 needs that
            // extra or this line throws NullPointerException.
            DeviceConnection device = DeviceManager.findDevice(((DeviceModel) intent.getSerializableExtra("device_model")).getDeviceId());
            tipsText.setText(R.string.skillFirmwareVersionSupportTips);
            updateButton.setOnClickListener(new ThrottledClickListener(1000L) {
                @Override
                public void onThrottledClick(View v) {
                    handleFirmwareUpdate(device);
                }
            });
            // Presenter is bound with setView rather than attachView and gets this activity as its
            // context for dialogs and activity starts.
            presenter = new NonsupportPresenterImpl(this, device);
            presenter.setView(this);
        }
        // Button text is the same for both types.
        updateButton.setText(R.string.skillAppVersionSupportUpdate);
    }

    /**
     * 检测更新
     */
    private void checkUpdate() {
        // Loading stays visible until the reply callback or the failure callback hides it.
        showLoading2();
        spCache = new SpCache(this);
        String url = spCache.get("sp_ota_url", AppConfig.appUpdateBaseUrl);
        AppLogger.i("检查更新");
        // Cancelling the tag first drops an earlier check still in flight, so only the latest
        // reply is handled.
        ViseHttp.cancelTag("App_aupdate");
        ViseHttp.RETROFIT()
                .connectTimeOut(5)
                .tag("App_aupdate")
                .baseUrl(url)
                .create(AppApiService.class)
                .checkAppUpdate(VersionUtil.getVersionName(this))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiCallbackSubscriber<>(new ACallback<AppUpdate>() {
                    @Override
                    public void onSuccess(AppUpdate data) {
                        handleUpdate(data);
                    }

                    // Runs on the main thread; a reply without data or a product model counts as
                    // no update.
                    public void handleUpdate(AppUpdate appUpdate) {
                        hideLoading2();
                        AppLogger.i(appUpdate);
                        if (appUpdate != null
                                && appUpdate.getData() != null
                                && appUpdate.getData().getProductmodel() != null) {
                            String currentVersion = VersionUtil.getVersionName(SkillNonsupportActivity.this);
                            String otaVersion = appUpdate.getData().getProductmodel().getVersion();
                            boolean isNeedUpdate = isNewerVersion(currentVersion, otaVersion);
                            // When the server version is not newer, only a log line is written and
                            // the user just sees the loading indicator disappear.
                            if (!isNeedUpdate) {
                                AppLogger.e("当前版本已是最新版本");
                            } else {
                                // Storing the reply here is what lets a later downloadApk pass it
                                // to the downloader.
                                SkillNonsupportActivity.this.appUpdate = appUpdate;
                                dialog = new OkCancelDialog(SkillNonsupportActivity.this, getString(R.string.launchUpdateTips), getString(R.string.commonCancelBtnLabel), getString(R.string.commonOkBtnLabel));
                                dialog.setListener(dialogListener);
                                // Not cancelable, so the dialog only closes through its buttons.
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        } else {
                            AppLogger.i("没有更新");
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        AppLogger.i("检查更新失败 : " + errMsg);
                        // Any request failure shows the generic network-error dialog.
                        OkDialog okDialog = new OkDialog(context, getString(R.string.commonNetworkErrorTips), getString(R.string.commonOkBtnLabel));
                        okDialog.show();
                    }
                }));
    }

    /**
     * 比较两个字符串中版本号的大小
     */
    private boolean isNewerVersion(String currentVersion, String newVersion) {
        boolean result = false;
        if (!TextUtils.equals(currentVersion, "0.0.0.0") && !TextUtils.equals(newVersion, "0.0.0.0")) {
            VersionComparator currVersion = new VersionComparator(currentVersion);
            VersionComparator upgradeVersion = new VersionComparator(newVersion);
            //返回值小于0，则表示前面版本号小(即newVersion 大)
            int result2 = currVersion.compareTo(upgradeVersion);
            result = result2 < 0;
        }
        return result;
    }

    /**
     * 申请读取存储权限
     */
    private void requestReadStoragePermission() {
        // Read access is requested first and write access only after read is granted; only a
        // granted write request reaches dispatchUpdateByChannel.
        PermissionManager.instance().with(this).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {
                requestWriteStoragePermission();
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                // Refusal and never-ask show the same non-cancelable dialog: onConfirm exits the
                // app, and onCancel opens this app's settings page, which also exits the app.
                OkCancelDialog notAllowDialog = new OkCancelDialog(SkillNonsupportActivity.this, getResources().getString(R.string.permissionPhoneSDUsageDescription), getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
                notAllowDialog.setCancelable(false);
                notAllowDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        AppManager.getInstance().exitApp();
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings("android.permission.READ_EXTERNAL_STORAGE");
                    }
                });
                notAllowDialog.show();
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                OkCancelDialog settingDialog = new OkCancelDialog(SkillNonsupportActivity.this, getResources().getString(R.string.permissionPhoneSDUsageDescription), getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
                settingDialog.setCancelable(false);
                settingDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        AppManager.getInstance().exitApp();
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings("android.permission.READ_EXTERNAL_STORAGE");
                    }
                });
                settingDialog.show();
            }
        }, "android.permission.READ_EXTERNAL_STORAGE");
    }

    private void requestWriteStoragePermission() {
        PermissionManager.instance().with(this).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {
                dispatchUpdateByChannel();
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                // Same handling as for read access, but naming the write permission when opening
                // settings.
                OkCancelDialog notAllowDialog = new OkCancelDialog(SkillNonsupportActivity.this, getResources().getString(R.string.permissionPhoneSDUsageDescription), getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
                notAllowDialog.setCancelable(false);
                notAllowDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        AppManager.getInstance().exitApp();
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings("android.permission.WRITE_EXTERNAL_STORAGE");
                    }
                });
                notAllowDialog.show();
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                OkCancelDialog settingDialog = new OkCancelDialog(SkillNonsupportActivity.this, getResources().getString(R.string.permissionPhoneSDUsageDescription), getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
                settingDialog.setCancelable(false);
                settingDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        AppManager.getInstance().exitApp();
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings("android.permission.WRITE_EXTERNAL_STORAGE");
                    }
                });
                settingDialog.show();
            }
        }, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * 打开当前应用程序的详情设置
     */
    private void openAppSettings(String permissionName) {
        // Opens the system details page for this package by a package URI.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        // exitApp runs right after startActivity, so the app closes while the settings page opens.
        AppManager.getInstance().exitApp();
    }

    /**
     * 根据渠道分发升级操作
     */
    private void dispatchUpdateByChannel() {
        // Only the "googleplay" channel goes to the store and closes this screen; "briririo" and
        // any other channel download the APK.
        String channel = ChannelUtil.getChannel(this);
        ViseLog.e(channel);
        if ("googleplay".equals(channel)) {
            openGooglePlay();
            finish();
        } else if ("briririo".equals(channel)) {
            downloadApk();
        } else {
            downloadApk();
        }
    }

    /**
     * 打开谷歌市场应用更新页面
     */
    private void openGooglePlay() {
        ViseLog.e("谷歌更新");
        // Market URI is limited to the Play Store package. If starting it throws, for example
        // ActivityNotFoundException when that app is absent, the web page is tried instead, and
        // only when some activity can handle it.
        try {
            //market://details?id=包名   id : 包名
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ViseLog.e("无法跳转Google Play Store: " + e);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * 下载apk安装
     */
    private void downloadApk() {
        // appUpdate must already be set by checkUpdate, since it is the task's only argument.
        final AppUpdateDownloader downloader = new AppUpdateDownloader(this, downloadListener, AppConfig.downloadName);
        apkDownloader = downloader;
        downloader.execute(appUpdate);
        progressDialog = new UpdateProgressDialog(this, getString(R.string.launchUpdatingLabels), getString(R.string.commonCancelBtnLabel));
        // The button cancels the task only while its status is RUNNING, then closes the dialog
        // either way.
        progressDialog.setListener(new UpdateProgressDialog.UpdateProgressDialogListener() {
            @Override
            public void onButtonClick(int which) {
                if ((downloader != null) && (downloader.getStatus() == AsyncTask.Status.RUNNING)) {
                    downloader.cancel(true);
                }
                progressDialog.cancel();
            }
        });
        progressDialog.show();
    }

    /**
     * apk 下载监听
     */
    AppUpdateDownloader.DownloadListener downloadListener = new AppUpdateDownloader.DownloadListener() {
        @Override
        public void onProgress(int progress) {
            // Progress is divided by 100, so a reported 45 becomes 0.45f on the progress view.
            progressDialog.getProgressView().setProgress(progress / 100.0f);
        }

        @Override
        public void onResult(int errorCode, File file) {
            // -1 closes the dialog without a message, 0 installs the file, and any other code
            // leaves the dialog open.
            if (errorCode == -1) {
                AppLogger.e("更新下载失败");
                progressDialog.cancel();
            } else if (errorCode == 0) {
                AppLogger.e("更新下载成功");
                installApk(file);
            }
        }
    };

    /**
     * 下载完成安装
     */
    private void installApk(File file) {
        // A null file does nothing and leaves the progress dialog open.
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 24) {
                //生成content类型的URI
                Uri contentUri = FileProvider.getUriForFile(context, "com.briririo.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            progressDialog.cancel();
            ViseLog.e("安装");
            startActivity(intent);
        }
    }

    private void handleFirmwareUpdate(DeviceConnection device) {
        // Only connection state 1 starts the check; otherwise this call only restarts the device
        // and starts no check.
        if (device.getConnectionState() == 1) {
            presenter.checkUpdate(device);
        } else {
            //重连
            device.restart();
        }
    }

    @Override
    public void showLoading() {
        // Maps the presenter's loading calls onto showLoading2, the same indicator the app check
        // uses.
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }

    @Override
    public void showFirmwareUpdate(DeviceConnection device, FirmwareUpdateResp resp) {
        // Upgrade starts right away with the reply's product model; the user is not asked to
        // confirm.
        presenter.startUpgrade(device, resp.getData().getProductmodel());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the current fields, which are still null if no download was ever started.
        AppUpdateDownloader.cancel(apkDownloader, progressDialog);
        // Presenter exists only on the firmware path.
        if (presenter != null) {
            presenter.detachView();
        }
    }

}
