/*
 * Launch screen that gates entry to the app on permissions, server country info and an update
 * check. Once phone-state and storage permissions are granted, it arms a 10 s fallback that enters
 * the app, fetches country info for the locale, and then checks for an app update. A newer version
 * with force flag 1 shows a single-button dialog, and flag 0 shows a two-button one. Installing
 * asks for the read and then the write storage permission. It then either opens Google Play
 * (googleplay channel) or downloads the APK behind a progress dialog and launches the installer.
 * enterApp is the common exit: it cancels pending callbacks and both request tags, then routes to
 * the guide, login or live list.
 */
package com.briririo.smarthome.business.launch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.briririo.cameramodule.util.CallbackExecutor;
import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.AppManager;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.UpdateProgressDialog;
import com.briririo.smarthome.business.login.LoginActivity;
import com.briririo.smarthome.business.login.bean.GlobalInfo;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.api.AppApiService;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.ChannelUtil;
import com.briririo.smarthome.framework.util.DateFormatUtil;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.model.AppUpdate;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import java.io.File;
import java.util.Locale;

/**
 * @ClassName: SplashActivity
 * @Description: 启动页
 */

public class SplashActivity extends BaseActivity {
    /**
     * Created at most once; the null check in handleUpdate keeps a repeated result from stacking a
     * second dialog.
     */
    OkCancelDialog optionalUpdateDialog = null;
    OkDialog forceUpdateDialog = null;
    /**
     * Assigned only in startApkDownload; downloadListener and installApk use it after that.
     */
    UpdateProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a download still in progress.
     */
    private AppUpdateDownloader apkDownloader;
    /**
     * Set only when the server reports a newer version; installUpdate and startApkDownload read
     * its force flag.
     */
    AppUpdate appUpdate;
    private SpCache spCache;
    private SpCache updateCache;
    /**
     * The default locale's country, used both as the query to getGlobalInfo and as part of the
     * cache key.
     */
    private String countryCode;

    /**
     * 后台强制显示前台更新展示框
     */
    private OkDialog.OkDialogListener forceUpdateListener = new OkDialog.OkDialogListener() {
        @Override
        public void onButtonClick(int buttonIndex) {
            // The only button leads to installation, so a forced update offers no path into the
            // app from this dialog.
            checkAppUpdateInstall();
        }
    };
    /**
     * 后台选择显示前台更新展示框监听
     */
    private OkCancelDialog.OkCancelListener optionalUpdateListener = new OkCancelDialog.OkCancelListener() {
        @Override
        public void onConfirm() {
            // onConfirm enters the app without updating.
            enterApp();
        }

        @Override
        public void onCancel() {
            // onCancel closes the dialog and starts the install path.
            optionalUpdateDialog.dismiss();
            checkAppUpdateInstall();
        }
    };

    /**
     * App更新开始监听事件
     */
    AppUpdateDownloader.DownloadListener downloadListener = new AppUpdateDownloader.DownloadListener() {
        @Override
        public void onProgress(int progress) {
            // Treats progress as a percentage and scales it to a fraction; for example, 45 becomes
            // 0.45.
            progressDialog.getProgressView().setProgress(progress / 100f);
        }

        @Override
        public void onResult(int result, File file) {
            // -1 means failure and enters the app, 0 means success and installs the file; any
            // other value is ignored.
            if (-1 == result) {
                ViseLog.i("更新下载失败");
                enterApp();
            } else if (0 == result) {
                ViseLog.i("更新下载成功");
                installApk(file);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //无状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen flags are set before super.onCreate and setContentView, for the same reason
        // as in GuideActivity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void initToolbar() {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        countryCode = Locale.getDefault().getCountry();
        // Everything else in the splash flow starts from the outcome of this permission request.
        requestPhonePermissions();
    }

    @Override
    protected void onViewClick(View v) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI pointing at this app opens its own details page in Settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        // The app exits right after Settings is started, so the flow starts over on the next
        // launch.
        AppManager.getInstance().exitApp();
    }

    private void requestPhonePermissions() {
        PermissionManager.instance().with(this).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {
                // The 10 s fallback is armed before the country request, so enterApp still runs if
                // the network calls stall.
                startSplashTimeout();
                fetchCountryList();
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                showPermissionRationale(permissionName);
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                showPermissionRationale(permissionName);
            }
        }, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    private void showPermissionRationale(String permissionName) {
        // Cancels the pending splash timeout so enterApp does not fire behind the dialog.
        CallbackExecutor.cancelAll();
        // Only the write-storage permission gets the SD-card text; any other permission, including
        // read storage, gets the phone-info text.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)) {
            OkCancelDialog okCancelDialog = new OkCancelDialog(SplashActivity.this,
                    getResources().getString(R.string.permissionPhoneSDUsageDescription),
                    getResources().getString(R.string.commonCancelBtnLabel),
                    getResources().getString(R.string.permissionSettingLabel));
            // Not cancelable, so the dialog can be left only through one of its two choices.
            okCancelDialog.setCancelable(false);
            okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    // onConfirm exits the app, while onCancel opens the app settings page.
                    AppManager.getInstance().exitApp();
                }

                @Override
                public void onCancel() {
                    openAppSettings();
                }
            });
            okCancelDialog.show();
        } else {
            OkCancelDialog okCancelDialog = new OkCancelDialog(SplashActivity.this,
                    getResources().getString(R.string.permissionPhoneInfoUsageDescription),
                    getResources().getString(R.string.commonCancelBtnLabel),
                    getResources().getString(R.string.permissionSettingLabel));
            okCancelDialog.setCancelable(false);
            okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    AppManager.getInstance().exitApp();
                }

                @Override
                public void onCancel() {
                    openAppSettings();
                }
            });
            okCancelDialog.show();
        }
    }

    private void checkAppUpdate() {
        // Without an active, available network the update check is skipped and the app is entered
        // directly.
        if (!isNetworkAvailable()) {
            ViseLog.i("当前网络不可用，将不进行App更新");
            enterApp();
            return;
        }
        spCache = new SpCache(SplashActivity.this);
        // A saved "sp_ota_url" overrides the default update host from AppConfig.
        String updateHost = spCache.get("sp_ota_url", AppConfig.appUpdateBaseUrl);
        ViseLog.e("App启动，检查更新");
        // Cancelling the tag first drops any earlier check still in flight. The request uses 5 s
        // read and write timeouts, asks about getPackageName() + ".app" on the io scheduler, and
        // delivers the result on the main thread.
        ViseHttp.cancelTag("App_aupdate");
        ((AppApiService) ViseHttp.RETROFIT()
                .readTimeOut(5)
                .writeTimeOut(5)
                .tag("App_aupdate")
                .baseUrl(updateHost)
                .create(AppApiService.class))
                .checkUpdate(getPackageName() + ".app")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiCallbackSubscriber(new ACallback() {
                    public void onSuccess(Object result) {
                        handleUpdate((AppUpdate) result);
                    }

                    public void handleUpdate(AppUpdate appUpdate) {
                        if (updateCache != null) {
                            // Records today's date as yyyyMMdd, for example 20240131 style, under
                            // "sp_value_str_app_update".
                            updateCache.put("sp_value_str_app_update", DateFormatUtil.formatNow("yyyyMMdd"));
                        }
                        if (appUpdate != null) {
                            if (appUpdate.getData() != null && appUpdate.getData().getProductmodel() != null) {
                                String currentVersion = VersionUtil.getVersionName(SplashActivity.this);
                                String nextVersion = appUpdate.getData().getProductmodel().getVersion();
                                if (!isNewerVersion(currentVersion, nextVersion)) {
                                    ViseLog.i("当前版本已是最新版本");
                                    enterApp();
                                } else {
                                    SplashActivity.this.appUpdate = appUpdate;
                                    // Cancels the splash timeout so the update dialog is not cut
                                    // short after 10 s.
                                    CallbackExecutor.cancelAll();
                                    // Force flag 1 means a forced update and 0 an optional one;
                                    // any other value enters the app.
                                    if (1 == appUpdate.getData().getProductmodel().getForceFlag()) {
                                        //强制更新
                                        if (forceUpdateDialog == null) {
                                            forceUpdateDialog = new OkDialog(SplashActivity.this, getString(R.string.launchUpdateTips), getString(R.string.commonOkBtnLabel));
                                            forceUpdateDialog.setListener(forceUpdateListener);
                                            forceUpdateDialog.setCancelable(false);
                                            forceUpdateDialog.show();
                                        }
                                    } else if (0 == appUpdate.getData().getProductmodel().getForceFlag()) {
                                        //可选更新
                                        if (optionalUpdateDialog == null) {
                                            optionalUpdateDialog = new OkCancelDialog(SplashActivity.this, getString(R.string.launchUpdateTips), getString(R.string.commonCancelBtnLabel), getString(R.string.commonOkBtnLabel));
                                            optionalUpdateDialog.setListener(optionalUpdateListener);
                                            optionalUpdateDialog.setCancelable(false);
                                            optionalUpdateDialog.show();
                                        }
                                    } else {
                                        enterApp();
                                    }
                                }
                            } else {
                                enterApp();
                            }
                        } else {
                            enterApp();
                        }
                    }

                    // A failed check still records the date and then enters the app.
                    public void onFail(int error, String msg) {
                        ViseLog.e("检查更新失败 : " + msg);
                        if (updateCache != null) {
                            updateCache.put("sp_value_str_app_update", DateFormatUtil.formatNow("yyyyMMdd"));
                        }
                        enterApp();
                    }
                }));
    }

    private void enterApp() {
        // Clears the splash timeout and both request tags, so a late callback cannot run enterApp
        // a second time.
        CallbackExecutor.cancelAll();
        ViseHttp.cancelTag("tag_get_serverurl");
        ViseHttp.cancelTag("App_aupdate");
        // The default of true treats a missing key as a first launch, which sends the user to the
        // guide.
        if (new SpCache(this, "sp_first_load").get("sp_value_bool_first", true)) {
            startActivity(new Intent(this, GuideActivity.class));
            finish();
            return;
        }
        spCache = new SpCache(this);
        String token = spCache.get("sp_vlaue_token", "");
        // Without a saved token the user goes to login.
        if (StringUtil.isEmpty(token)) {
            goToLogin();
        } else {
            // The fallback host is built from AppConfig only when no host has been saved.
            String serverHost = spCache.get("sp_server_host", "https://" + AppConfig.defaultServerHost + "/" + AppConfig.defaultServerPath + "/");
            MemoryCache.getInstance().put("mcache_token", token);
            MemoryCache.getInstance().put("mcache_expire", spCache.get("sp_value_expire", ""));
            spCache = new SpCache(context, "sp_userinfo");
            Object obj = spCache.get("sp_value_userinfo");
            AppLogger.log("用户缓存: " + obj);
            // The live list opens only when both the token and the cached user info exist;
            // otherwise the user goes to login. Every branch finishes this activity.
            if (obj != null) {
                UserInfoResult userInfoResult = (UserInfoResult) obj;
                MemoryCache.getInstance().put("mcache_userinfo", userInfoResult);
                MyApplication.getInstance().initNetwork(serverHost);
                goToLiveList();
            } else {
                goToLogin();
            }

        }
    }

    /**
     * 跳转到登录页面
     */
    public void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void goToLiveList() {
        startActivity(new Intent(this, LiveViewListActivity.class));
        finish();
    }

    private void checkAppUpdateInstall() {
        // The read permission is asked first, and the write request follows only once read is
        // allowed.
        PermissionManager.instance().with(this).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {
                requestWriteStoragePermission();
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                showPermissionRationale(permissionName);
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                showPermissionRationale(permissionName);
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void requestWriteStoragePermission() {
        PermissionManager.instance().with(this).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {
                installUpdate();
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                showPermissionRationale(permissionName);
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                showPermissionRationale(permissionName);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void installUpdate() {
        // The build channel decides between the store page and a direct APK download.
        final String channel = ChannelUtil.getChannel(this);
        ViseLog.e(channel);
        if ("googleplay".equals(channel)) {
            // For a forced update the splash closes after opening the store; an optional one
            // enters the app first and then opens the store.
            if (1 == appUpdate.getData().getProductmodel().getForceFlag()) {
                openGooglePlay();
                finish();
            } else {
                enterApp();
                openGooglePlay();
            }
        } else if ("briririo".equals(channel)) {
            // The "briririo" channel and any unlisted channel both download the APK.
            startApkDownload();
        } else {
            startApkDownload();
        }
    }

    private void openGooglePlay() {
        ViseLog.e("谷歌更新");
        // Tries the Play Store app through a market URI. If that throws, it falls back to the web
        // listing, and only if some activity can open it.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ViseLog.e("无法跳转Google Play Store: " + e);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    private void startApkDownload() {
        // The download starts before the dialog is shown, and the task is kept in apkDownloader
        // for onDestroy.
        final AppUpdateDownloader downloader = new AppUpdateDownloader(this, downloadListener, AppConfig.downloadName);
        apkDownloader = downloader;
        downloader.execute(new AppUpdate[]{appUpdate});
        progressDialog = new UpdateProgressDialog(this, getString(R.string.launchUpdatingLabels), getString(R.string.commonCancelBtnLabel));
        progressDialog.setListener(new UpdateProgressDialog.UpdateProgressDialogListener() {
            @Override
            public void onButtonClick(int buttonIndex) {
                // A running download is cancelled before the dialog closes.
                if (downloader != null && downloader.getStatus() == AsyncTask.Status.RUNNING) {
                    downloader.cancel(true);
                }
                progressDialog.cancel();
                // Cancelling a forced update closes the splash, while cancelling an optional one
                // enters the app.
                if (1 == appUpdate.getData().getProductmodel().getForceFlag()) {
                    finish();
                } else {
                    enterApp();
                }
            }
        });
        progressDialog.show();
    }

    private void installApk(File file) {
        // enterApp finishes this activity on every path, so the installer is started with NEW_TASK
        // on top of the next screen.
        enterApp();
        if (file != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 24) { //判读版本是否在7.0以上
                Uri uri = FileProvider.getUriForFile(context, "com.briririo.fileprovider", file);//包名变了，第二个参数也要变
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            // progressDialog is set here because installApk is reached only through the download
            // listener.
            progressDialog.cancel();
            ViseLog.e("安装");
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a download and its dialog if the activity is destroyed mid-download.
        AppUpdateDownloader.cancel(apkDownloader, progressDialog);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network counts as unavailable.
        if (ni == null) {
            return false;
        }
        return ni.isAvailable();
    }

    private boolean isNewerVersion(String currentVersion, String nextVersion) {
        if (TextUtils.equals(currentVersion, "0.0.0.0") || TextUtils.equals(nextVersion, "0.0.0.0")) {
            return false;
        }
        // A version counts as newer only when the current version compares below the next one.
        return new VersionComparator(currentVersion).compareTo(new VersionComparator(nextVersion)) < 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void fetchCountryList() {
        // Cancels any earlier country request so only one is in flight.
        ViseHttp.cancelTag("tag_get_serverurl");
        ((AppApiService) ViseHttp.RETROFIT()
                .readTimeOut(5)
                .writeTimeOut(5)
                .tag("tag_get_serverurl")
                .baseUrl("https://" + AppConfig.VIEINTSERVER_HOST + "/")
                .create(AppApiService.class))
                .getGlobalInfo(countryCode)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiCallbackSubscriber(new ACallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleCountryInfo((BaseResult<GlobalInfo>) result);
                    }

                    public void onFail(int error, String msg) {
                        ViseLog.e(msg);
                        checkAppUpdate();
                    }

                    // Every outcome, success, bad code, missing country or failure, ends in
                    // checkAppUpdate, so the update check runs whatever the country result.
                    public void handleCountryInfo(BaseResult<GlobalInfo> result) {
                        // Only code "0" counts as success.
                        if (result == null || !"0".equals(result.getCode())) {
                            checkAppUpdate();
                        } else {
                            GlobalInfo global = result.getData();
                            if (global.getCountry() == null) {
                                checkAppUpdate();
                            } else {
                                // The key joins the app language with the country code, so each
                                // pair caches its own country name.
                                new SpCache(context, "spname_country_info").put(MyApplication.getLanguage() + countryCode, global.getCountry().getNm());
                                MemoryCache instance = MemoryCache.getInstance();
                                instance.put("mcache_country_list_version", global.getVersion());
                                instance.put("mcache_country", global.getCountry());
                                ViseLog.e("获取当前国家列表版本信息成功");
                                checkAppUpdate();
                            }
                        }
                    }
                }));
    }


    /**
     * 启动页超时,10秒后进入App
     */
    private void startSplashTimeout() {
        // Pending callbacks are cleared first, so re-arming leaves only this timeout.
        CallbackExecutor.cancelAll();
        CallbackExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                enterApp();
            }
        }, 10 * 1000);
    }

}
