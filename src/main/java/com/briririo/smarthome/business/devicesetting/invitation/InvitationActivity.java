/*
 * Screen where the user enters an account to share a device with. The submit action checks that
 * the text is an e-mail address or a phone number valid for the stored country. It then posts the
 * device pid and the account to the invitation endpoint. The DeviceModel arrives as the
 * "device_model" intent extra. On server success, a confirmation dialog sets RESULT_OK and closes
 * the screen, which lets the calling list refresh; errors are shown in dialogs and the screen
 * stays open.
 */
package com.briririo.smarthome.business.devicesetting.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.AccountValidator;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

import java.util.Locale;

public class InvitationActivity extends BaseActivity {
    private EditText emailInput;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView rightView;
    private DeviceModel device;
    /**
     * Tag shared by every invitation request from this screen, used to cancel a pending one before
     * a resend and on destroy.
     */
    private String requestTag = "req_tag_invitation";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar)findView(R.id.tb_common_toolbar);
        titleView = (TextView)findView(R.id.tv_toolbar_title);
        rightView = (TextView)findView(R.id.tv_toolbar_right_content);
        emailInput = (EditText)findView(R.id.et_email);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.shareDeviceAddTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        rightView.setText(getString(R.string.shareDeviceAddSubmitLabel));
        // Submit is wrapped in a ThrottledClickListener with 1000, so rapid repeat taps do not
        // queue several invitations.
        rightView.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                sendInvitation();
            }
        });
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
        device = (DeviceModel) getIntent().getSerializableExtra("device_model");
    }

    @Override
    protected void onViewClick(View v) {

    }

    private void sendInvitation(){
        String account = emailInput.getText().toString().trim();
        // The country id comes from the stored user-account preferences and falls back to the
        // device locale's country when none is saved. Phone validation depends on it.
        SpCache spCache = new SpCache(context, "sp_userinfo_account");
        String countryId = spCache.get("sp_vlaue_countryid",Locale.getDefault().getCountry());
        // the account may be an e-mail address or a phone number of the selected country
        if (!StringUtil.isEmail(account) && !AccountValidator.isPhoneNumber(account, countryId)) {
            // Invalid input shows one message that names e-mail only, even though phone numbers
            // are also accepted, and no request is sent.
            new OkDialog(context, getString(R.string.loginEmailInvalidTips), getString(R.string.commonOkBtnLabel)).show();
            return;
        }
        showLoading2();
        // Cancels any earlier invitation still pending before a new one goes out.
        ViseHttp.cancelTag(requestTag);
        PostRequest postRequest = ViseHttp.POST("/api/userdevice/sendInvitation");
        postRequest.tag(requestTag);
        postRequest.addParam("token",(String)MemoryCache.getInstance().get("mcache_token"));
        postRequest.addParam("devicePid",device.getPid());
        postRequest.addParam("inviteeAccount",account);
        postRequest.cacheMode(CacheMode.ONLY_REMOTE);
        postRequest.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult result) {
                hideLoading2();
                // Only code "0" counts as success; otherwise the server message is shown and the
                // input stays so it can be corrected.
                if(!"0".equals(result.getCode())){//请求失败
                    OkDialog okDialog = new OkDialog(context,result.getMsg(),
                            getString(R.string.commonOkBtnLabel));
                    okDialog.show();
                    return;
                }
                OkDialog okDialog = new OkDialog(context,
                        getString(R.string.deviceSettingShareDeviceAddSuccessTips),
                        getString(R.string.commonOkBtnLabel));
                // The result is set only when the user taps the dialog button; the caller sees
                // RESULT_OK only after the user confirms the dialog.
                okDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int index) {
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        finish();
                    }

                });
                okDialog.show();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading2();
                // Transport failures leave the screen open for another attempt.
                OkDialog okDialog = new OkDialog(context,errMsg,
                        getString(R.string.commonOkBtnLabel));
                okDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending invitation request once the screen is gone.
        ViseHttp.cancelTag(requestTag);

    }


}
