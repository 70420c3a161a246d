/*
 * When a logout broadcast arrives, shows a dialog over the current top activity and logs the user
 * out once its single button is pressed. The dialog cannot be cancelled with the back key, so the
 * button is the way to close it, and the logout follows.
 */
package com.briririo.smarthome.business.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briririo.smarthome.base.AppManager;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.olympia.babyruf.R;
import com.vise.utils.handler.HandlerUtil;

public class DownLineReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Activity activity = AppManager.getInstance().getTopActivity();
        // With no activity in front there is nowhere to show the dialog, so the broadcast is
        // dropped and no logout happens.
        if (activity == null) {
            return;
        }
        String logoutMsg = intent.getStringExtra("logout_msg");
        // Dialog creation and display are posted to the UI thread.
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final OkDialog dialog = new OkDialog(activity, logoutMsg,
                        context.getString(R.string.commonOkBtnLabel));
                dialog.setCancelable(false);
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        dialog.cancel();
                        AppManager.getInstance().logout(context);
                    }
                });
                dialog.show();
            }
        });
    }

}
