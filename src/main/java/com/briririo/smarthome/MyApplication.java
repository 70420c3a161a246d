/*
 * Sets up the app process on start. It records the instance for static access, loads config and
 * certificates, configures logging, restores or resets the REST client, initializes the database,
 * checks for media codecs and starts device services. Order matters: initLog and initNetwork read
 * AppConfig and the certificate cache that loadConfigAndCerts fills. restoreSession sets baseHost,
 * so it must run before initDefaultNetwork or updateRestHost. initNetwork builds the HTTP client
 * from the cached certificates, the shared headers and the host field, and updateRestHost later
 * swaps only the base URL.
 */
package com.briririo.smarthome;

import android.content.Intent;
import android.media.MediaCodecList;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.manager.CameraManager;
import com.briririo.smarthome.business.iotc.api.AppProcessMonitorService;
import com.briririo.smarthome.db.DbHelper;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.briririo.smarthome.framework.bluetooth.BleConnectionManager;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.CertificateSslHelper;
import com.briririo.smarthome.framework.network.StreamCache;
import com.briririo.smarthome.framework.network.TokenRefreshInterceptor;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.log.inner.LogcatTree;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.logging.HttpLoggingInterceptor;

public class MyApplication extends MultiDexApplication {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because getLanguage, called inside initNetwork, reaches the resources through
        // getInstance.
        instance = this;

        loadConfigAndCerts();
        initLog();
        restoreSession();
        initReserved();
        DbHelper.getInstance().init(this);

        detectHardwareDecoder();
        initDeviceManager();
    }

    /**
     * Host name of the current REST server; the hostname verifiers read it at each check, so
     * changing it changes which name is accepted.
     */
    private String host;
    private String baseHost;

    /**
     * Static and reused, so each initNetwork call overwrites the same keys rather than adding new
     * ones.
     */
    private static Map<String, String> commonHeaders = new HashMap<>();

    /**
     * Chooses the server for the REST client. With no saved token it uses the default; with a
     * token it takes the saved server URL, defaulting to baseHost. Missing cached user info or an
     * empty server URL clears the user cache and falls back to the default; otherwise the path
     * part of the saved URL goes to ViseHttp.mPath and that URL is used.
     */
    private void restoreSession() {
        baseHost = "https://" + AppConfig.serverHost + "/" + AppConfig.defaultServerPath + "/";
        SpCache sharedPreferences = new SpCache(this);
        String token = sharedPreferences.get("sp_vlaue_token", "");
        if (StringUtil.isEmpty(token)) {
            //用户未登录
            initDefaultNetwork();
            return;
        }
        String serverHost = sharedPreferences.get("sp_server_host", baseHost);
        SpCache userCache = new SpCache(this, "sp_userinfo");
        Object userInfo = userCache.get("sp_value_userinfo");
        AppLogger.log("用户缓存: "+userInfo);
        if (userInfo == null || TextUtils.isEmpty(serverHost)) {
            //用户信息或者环境信息为空
            userCache.clear();
            initDefaultNetwork();
        } else {
            ViseHttp.mPath = VersionUtil.getPathFromUrl(serverHost);
            initNetwork(serverHost);
        }
    }

    private void initLog() {
        ViseLog.getLogConfig().configAllowLog(AppConfig.logOutEnabled)//是否输出日志
                .configShowBorders(false);//是否排版显示
        ViseLog.plant(new LogcatTree());

        // Camera module logging and its audio state flag follow the same config switch as app
        // logging.
        CameraManager.getInstance().enableLogging(AppConfig.logOutEnabled);
        CameraManager.getInstance().setAudioState(AppConfig.logOutEnabled);
    }


    public void initNetwork(String url) {
        ViseHttp.init(this);
        ViseLog.e("初始化网络-主机:" + url);

        // 从缓存读取证书并创建 SSLSocketFactory
        List<InputStream> certStreams = new ArrayList<>();
        // Each cached chunk is wrapped as its own stream; if none were cached, the list stays
        // empty and createSocketFactory gets no certificates.
        List<byte[]> cached = StreamCache.getCachedChunks();
        if (cached != null && !cached.isEmpty()) {
            for (byte[] block : cached) {
                certStreams.add(new ByteArrayInputStream(block));
            }
        }
        SSLSocketFactory sslSocketFactory = CertificateSslHelper.createSocketFactory(certStreams);

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(AppConfig.logOutEnabled ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);//请求日志拦截器

        commonHeaders.put("lang", getLanguage());
        commonHeaders.put("appVersion", VersionUtil.getVersionName(getBaseContext()));
        commonHeaders.put("corp", "Contoso");
        commonHeaders.put("appPackage", getPackageName() + ".app");
        commonHeaders.put("platform", "2");
        commonHeaders.put("appId", "smart");
        // Assigned before the verifiers are created; they read the field when a connection is
        // checked, not when they are built.
        host = VersionUtil.getHostFromUrl(url);
        ViseHttp.CONFIG()
                .baseUrl("https://" + host + "/")
                //支持cookie持久化
                .setCookie(true)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        ViseLog.e("VerifierHost:" + hostname + ",mHost:" + host);
                        return host.equals(hostname);
                    }
                })
                .globalHeaders(commonHeaders)
                .SSLSocketFactory(sslSocketFactory)
                .writeTimeout(20)
                .readTimeout(20)
                .interceptor(httpLoggingInterceptor)
                .interceptor(new TokenRefreshInterceptor());
        // The same check is also set on the underlying OkHttp builder.
        ViseHttp.getOkHttpBuilder()//okhttp设置
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        ViseLog.e("VerifierHost:" + hostname + ",mHost:" + host);
                        return host.equals(hostname);
                    }

                });
    }


    /**
     * Reads the raw resource named by the config_file string, then caches each file under
     * assets/certs for initNetwork. If that resource does not exist, neither config nor
     * certificates are loaded; an IOException stops caching at the failing certificate.
     */
    private void loadConfigAndCerts() {
        // Load config
        String fileName = getString(R.string.config_file);

        int resId = getResources().getIdentifier(fileName, "raw", getPackageName());
        if (resId == 0) {
            return;
        }
        AppConfig.load(getResources().openRawResource(resId));
        // Load certs from assets
        try {
            String[] certs = getAssets().list("certs");
            if (certs != null) {
                for (String cert : certs) {
                    StreamCache.cacheStream(getAssets().open("certs/" + cert));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getLanguage() {
        String lang = MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
        // Maps the locale language to a header value: zh gives zh_CN, de gives de_DE, and anything
        // else, for example fr, gives en_US.
        return "zh".equals(lang) ? "zh_CN":"de".equals(lang) ? "de_DE" : "en_US";
    }


    /**
     * Sets isSoftDecode to true when no media codecs are listed and to false otherwise; if the
     * class lookup throws, the flag keeps its earlier value.
     */
    private void detectHardwareDecoder() {
        // 检测是否支持硬件解码
        try {
            Class clazz = Class.forName("android.media.MediaCodecList");
            int i = MediaCodecList.getCodecCount();
            if (clazz == null || i <= 0) {
                AppConstants.isSoftDecode = true;
            } else {
                AppConstants.isSoftDecode = false;
            }
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
    }


    private void initDeviceManager() {
        BleConnectionManager.getInstance().init(this);
        startService(new Intent(this, AppProcessMonitorService.class));
    }


    /**
     * Precondition: restoreSession has already set baseHost; before that, null would be passed to
     * initNetwork.
     */
    public void initDefaultNetwork() {
        initNetwork(baseHost);
    }

    /**
     * Points the base URL back at baseHost's host. The headers, SSL factory and interceptors from
     * the last initNetwork stay as they were, while the verifiers now accept only this host.
     */
    public void updateRestHost() {
        host = VersionUtil.getHostFromUrl(baseHost);
        ViseHttp.CONFIG().baseUrl("https://" + host + "/");
        ViseLog.e("restHost:" + host);
    }

    private void initReserved() {
    }

    public String getHost() {
        return host;
    }
}
