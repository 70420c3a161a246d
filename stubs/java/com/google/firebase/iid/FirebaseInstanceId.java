/*
 * Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId), not the
 * library: no push service is reached. The token is made once on this device and kept in the
 * application's SharedPreferences. Only the members the app calls.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The token of this device, or null while no application is running to keep it. */
    public synchronized String getToken() {
        Application app = currentApplication();
        if (app == null) return null;
        SharedPreferences prefs = app.getSharedPreferences("firebase_instance_id", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    // The application of this process, as the framework records it; the callers pass no context.
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
