/*
 * Reacts to instance-id token events. On create it only logs the current token. On refresh it
 * saves the new token to shared preferences and, on API 23 and later, uploads it with region "fcm"
 * when the app holds the record-audio permission.
 */
package com.briririo.smarthome.business.push;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.SpCache;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onCreate() {
        super.onCreate();
        String t = FirebaseInstanceId.getInstance().getToken();
        ViseLog.e("Create token: " + t);
    }
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ViseLog.e("Refreshed token: " + refreshedToken);
        saveToken(refreshedToken);
    }
    /**
     * The token is saved before any permission check, so it is kept even when no upload happens.
     * Below API 23 this method never uploads it.
     */
    private void saveToken(String token) {
        SpCache spCache = new SpCache(this, "sp_google_token");
        spCache.put("sp_value_str_google_token", token);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = this.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, this.getPackageName());
            // Any status other than PERMISSION_DENIED counts as granted.
            boolean result = permissionCheck == PackageManager.PERMISSION_DENIED ? false : true;
            if (result) {
                DeviceTokenManager.getInstance().uploadDeviceToken("fcm", token);
            }
        }
    }
}
