/*
 * Asks BleSdkService to disconnect by starting it with an Intent whose string extra names the
 * action. Nothing is started when the device lacks BLE support or runs below API level 18, so
 * callers need no check of their own.
 */
package com.briririo.smarthome.framework.ble;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.briririo.smarthome.framework.ble.service.BleSdkService;

public class BleServiceLauncher {


    public static void sendDisconnect(Context mContext) {
        Intent intent = createIntent(mContext);
        if (intent == null) {
            return;
        }
        intent.putExtra("com.huali.action.servivce", "com.huali.action.diconnect");
        mContext.startService(intent);
    }

    /**
     * Returns null rather than an Intent when isBleSupported is false, and sendDisconnect then
     * returns without starting anything.
     */
    private static Intent createIntent(Context mContext) {
        return isBleSupported(mContext) ? new Intent(mContext, BleSdkService.class) : null;
    }

    /**
     * True when the LE feature is reported and the API level is 18 or higher.
     */
    private static boolean isBleSupported(Context mContext) {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
