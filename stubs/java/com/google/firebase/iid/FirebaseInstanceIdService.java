/*
 * Stand-in for Firebase's FirebaseInstanceIdService, not the library: a Service base whose
 * onTokenRefresh the app overrides. The stand-in token never changes after it is made, so nothing
 * here calls it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
