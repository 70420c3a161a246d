package com.briririo.smarthome.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.briririo.smarthome.business.login.LoginActivity;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens in the order they were created, so the app can reach the front screen,
 * close them all, or send the user back to login.
 */
public class AppManager {

    private static AppManager instance;

    private final List<Activity> activities = new ArrayList<>();

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The screen created last that is still open, or null when none is. */
    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    /** Closes every screen, which ends the app. */
    public void exitApp() {
        finishAllActivities();
    }

    /** Closes every screen and opens login in a new task. */
    public void goToLogin(Context context) {
        finishAllActivities();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Forgets the signed-in user (token and stored user info), then goes to login. */
    public void logout(Context context) {
        new SpCache(context).put("sp_vlaue_token", "");
        new SpCache(context, "sp_userinfo").clear();
        MemoryCache.getInstance().put("mcache_token", "");
        MemoryCache.getInstance().put("mcache_userinfo", null);
        goToLogin(context);
    }
}
