/*
 * Detail screen for a device shared with the current user. It shows who manages the device and
 * when the invitation was made, and its remove button revokes the invitation on the server. The
 * DeviceModel comes from the "device_model" intent extra. After a successful removal, the local
 * connection for that device is closed and dropped, and the live-view list is opened. The activity
 * registers on the event bus for its whole lifetime, so a push message about the same device can
 * show a blocking dialog that leads back to the live-view list.
 */
package com.briririo.smarthome.business.devicesetting.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.push.PushEvent;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InvitationDetailActivity extends BaseActivity {
    private TextView titleView;
    private Toolbar toolbar;
    private CustomListItem managerItem;//管理者
    private CustomListItem dateItem;//邀请日期
    private Button removeButton;
    private DeviceModel device;
    private final String requestTag = "tag_delete_invitation_detail";
    /**
     * English locale keeps month names and the AM/PM marker in English whatever the device
     * language; hh is the 12-hour clock.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy hh:mm:ss aa", Locale.ENGLISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_detail);
        // Paired with unregister in onDestroy; eventResponse receives bus events only between the
        // two.
        BusManager.getBus().register(this);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        managerItem = (CustomListItem) findView(R.id.ci_invitation_detail_manager);
        dateItem = (CustomListItem) findView(R.id.ci_invitation_detail_date);
        removeButton = (Button) findView(R.id.btn_remove);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingShareDeviceDetailTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    @Override
    protected void initViews() {
        registerClick(removeButton);
    }

    /**
     * Sends the invitation id under the parameter name "invationId", cancelling any earlier
     * removal still in flight first.
     */
    public void removeInvitation() {
        ViseHttp.cancelTag(requestTag);
        showLoading2();
        PostRequest postRequest = ViseHttp.POST("/api/userdevice/removeInvitation");
        postRequest.tag(requestTag);
        postRequest.addParam("token", (String) MemoryCache.getInstance().get("mcache_token"));
        postRequest.addParam("invationId", device.getInvitationId());
        postRequest.cacheMode(CacheMode.ONLY_REMOTE);
        postRequest.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult baseResult) {
                hideLoading2();
                // A non-"0" code shows the server message and leaves the screen and local
                // connections untouched.
                if (!"0".equals(baseResult.getCode())) {
                    OkDialog okDialog = new OkDialog(InvitationDetailActivity.this,
                            baseResult.getMsg(),
                            getString(R.string.commonOkBtnLabel));
                    okDialog.show();
                    return;
                }
                // Looks for the live connection whose device id matches, disconnects it and
                // removes it from the shared list. The loop stops at the first match, so at most
                // one connection is dropped per removal.
                for (DeviceConnection conn : DeviceManager.localDevices) {
                    if (device.getDeviceId().equals(conn.getDeviceId())) {
                        conn.disconnect();
                        DeviceManager.localDevices.remove(conn);
                        break;
                    }
                }
                Intent intent = new Intent(InvitationDetailActivity.this, LiveViewListActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                OkDialog okDialog = new OkDialog(InvitationDetailActivity.this,
                        errMsg,
                        getString(R.string.commonOkBtnLabel));
                okDialog.show();
                hideLoading2();
            }
        });
    }


    @Override
    protected void initData() {
        device = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // With no extra, the rows stay blank and no fields are filled.
        if (device != null) {
            String manager = device.getEmail();
            // Email is preferred; a null or empty email falls back to the mobile number as the
            // manager label.
            if((manager == null)||"".equals(manager)){
                manager = device.getMobile();
            }
            managerItem.setRightText(manager);
            dateItem.setRightText(formatInviteDate(device.getInviteDate()));

        }
    }

    @Override
    protected void onViewClick(View v) {
        if (v.getId() == R.id.btn_remove) {
            removeInvitation();
        }
    }

    /**
     * Treats the value as epoch milliseconds in text form. Empty input returns "" directly, and a
     * non-numeric value such as "abc" throws inside the try, so the method also returns "".
     */
    private String formatInviteDate(String inviteDate) {
        if (StringUtil.isEmpty(inviteDate)) {
            return "";
        }
        String result = "";
        try {
            long timestamp = Long.parseLong(inviteDate);
            result = sdf.format(new Date(timestamp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViseHttp.cancelTag(requestTag);
        BusManager.getBus().unregister(this);
    }

    @Subscribe
    public void eventResponse(IEvent event) {
        if (event == null) {
            return;
        }
        if (event instanceof PushEvent) {
            // Only a PushEvent whose device id matches this screen's device raises the dialog;
            // pushes for other devices are only logged.
            AppLogger.log(device.getDeviceId());
            PushEvent push = (PushEvent) event;
            AppLogger.log(push.getDeviceId());
            if (device.getDeviceId().equals(push.getDeviceId())) {
                OkDialog okDialog = new OkDialog(context, push.getMessage(),
                        getString(R.string.commonOkBtnLabel));
                okDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int index) {
                        // FLAG_ACTIVITY_NEW_TASK is set because context here is the base class's
                        // field rather than this listener's activity reference.
                        Intent intent = new Intent(context, LiveViewListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                // Not cancelable, so the user can only leave through the button that opens the
                // live-view list.
                okDialog.setCancelable(false);
                okDialog.show();
            }


        }
    }
}
