package com.briririo.smarthome.framework.network;

/**
 * 描述：接口地址常量
 */
public class ApiConstants {

    /** The default base URL of the update (OTA) service, from the app's config file. */
    public static final String HOST_OTA = AppConfig.appUpdateBaseUrl;

}
