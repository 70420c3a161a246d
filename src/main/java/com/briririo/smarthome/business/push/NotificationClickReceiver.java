/*
 * Handles a tap on a push notification. If no user info is cached in the "sp_userinfo"
 * preferences, the app logs out; otherwise it opens the live view list. FLAG_ACTIVITY_NEW_TASK is
 * needed because a receiver's context is not an activity.
 */
package com.briririo.smarthome.business.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briririo.smarthome.base.AppManager;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.SpCache;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SpCache spCache = new SpCache(context, "sp_userinfo");

        Object userLoginInfoCache = spCache.get("sp_value_userinfo");

        if (userLoginInfoCache == null) {
            ViseLog.e("未登录状态");
            AppManager.getInstance().logout(context);
        } else {
            Intent newIntent = new Intent(context, LiveViewListActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
    }
}
