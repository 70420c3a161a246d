/*
 * Holds the app's configuration in static fields filled from a properties stream. load reads every
 * key once through the typed getters, which lowercase the key, can require it to be present, and
 * trim the value. Any failure while loading is logged and rethrown as RuntimeException, and the
 * stream is closed either way. load must run before the fields or getters are used.
 */
package com.briririo.smarthome.framework.network;

import android.text.TextUtils;

import com.vise.log.ViseLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppConfig {
    /**
     * Replaced by every load; until load runs it is null, so any getter call throws
     * NullPointerException.
     */
    public static Properties properties;

    public static int httpTimeout;
    public static String downloadName;
    //是否开启日志
    public static boolean logOutEnabled;
    //是否开启调试
    public static boolean debugEnabled;
    //APP升级接口地址
    public static String appUpdateBaseUrl;
    //办公室地址
    public static String officeUrl;
    //商店地址
    public static String storeUrl;
    //常见问题地址
    public static String faqUrl;
    // 服务器认证
    public static String serverAuthUrl;

    //服务器地址
    public static String serverHost;
    public static String serverPath;

    //默认服务器地址
    public static String defaultServerHost;
    public static String defaultServerPath;
    // 全球服务器地址（国家信息），未配置时为默认服务器地址
    public static String VIEINTSERVER_HOST;


    public static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 加载本地配置文件
     */
    public static void load(InputStream inStream) {
        // A fresh instance, so keys from an earlier load do not carry over.
        properties = new Properties();
        try {
            properties.load(inStream);
            // Each one-argument getter requires its key: a missing key throws
            // IllegalArgumentException, which the catch below wraps in RuntimeException.
            httpTimeout = getInt("http_timeout");
            logOutEnabled = getBoolean("is_log_out");
            debugEnabled = getBoolean("is_debug");
            downloadName = getString("download_name");
            officeUrl = getString("office_url");
            storeUrl = getString("store_url");
            faqUrl = getString("faq_url");
            serverAuthUrl = getString("server_auth_url");
            serverPath = getString("server_path");
            serverHost = getString("server_host");

            appUpdateBaseUrl = getString("app_update_base_url");

            defaultServerHost = getString("default_server_host");
            defaultServerPath = getString("default_server_path");
            // Optional key: when it is absent, this takes the default_server_host value read on
            // the line above, so the two lines must stay in this order.
            VIEINTSERVER_HOST = getString("global_server_host", defaultServerHost, false);
        } catch (IOException e) {
            ViseLog.e("Config", e.toString());
            throw new RuntimeException(e);
        } catch (Exception e) {
            ViseLog.e("Config", e.toString());
            // Also catches runtime failures such as NumberFormatException from getInt and wraps
            // them the same way.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the caller's stream is always closed.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    ViseLog.i(e.toString());
                }
            }
        }
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, true);
    }

    public static boolean getBoolean(String key, boolean throwExceptionIfNotFound) {
        return getBoolean(key, false, throwExceptionIfNotFound);
    }

    public static boolean getBoolean(String key, boolean defaultValue,
                                     boolean throwExceptionIfNotFound) {
        String value = getString(key, throwExceptionIfNotFound);
        // An empty value, or a missing key when not required, gives the default; any other text
        // goes through parseBoolean, so "TRUE" gives true and "yes" gives false.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            return Boolean.parseBoolean(value);
        }
    }

    public static int getInt(String key) {
        return getInt(key, true);
    }

    public static int getInt(String key, boolean throwExceptionIfNotFound) {
        return getInt(key, 0, throwExceptionIfNotFound);
    }

    public static int getInt(String key, int defaultValue,
                             boolean throwExceptionIfNotFound) {
        String value = getString(key, throwExceptionIfNotFound);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            // Non-numeric text such as "10s" throws NumberFormatException; only an empty value
            // falls back to the default of 0.
            return Integer.parseInt(value);
        }
    }

    public static String getString(String key) {
        return getString(key, true);
    }

    public static String getString(String key, boolean throwExceptionIfNotFound) {
        return getString(key, "", throwExceptionIfNotFound);
    }

    public static String getString(String key, String defaultValue,
                                   boolean throwExceptionIfNotFound) {
        // Properties keys are case-sensitive, so keys in the file must be lowercase: looking up
        // "HTTP_TIMEOUT" finds "http_timeout", but not the other way round.
        key = key.toLowerCase(Locale.getDefault());
        checkKey(key, throwExceptionIfNotFound);
        // Values are trimmed, so " 5000 " becomes "5000".
        return properties.getProperty(key, defaultValue).trim();
    }

    public static boolean hasKey(String key) {
        // Checks the key exactly as given, without the lowercasing that getString applies.
        return properties.containsKey(key);
    }

    private static void checkKey(String key, boolean throwException) {
        if (throwException && !hasKey(key)) {
            throw new IllegalArgumentException("请在config.properties配置文件中设置属性：" + key);
        }
    }
}
