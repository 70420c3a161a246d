/*
 * Holds the server path read from AppConfig.
 */
package com.briririo.smarthome.framework.network;

/**
 * 描述：URL路径常量
 */
public class ServerPathConstants {

    /**
     * Copied at class initialization, so AppConfig.load must run before this class is first
     * touched, or this stays null.
     */
    public static final String SERVER_PATH = AppConfig.serverPath;

}
