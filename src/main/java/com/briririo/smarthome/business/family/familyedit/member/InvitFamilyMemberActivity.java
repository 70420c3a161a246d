/*
 * Screen for inviting someone to a family by email address or phone number. `initData` reads the
 * family id from the launching intent, and `initToolbar` wires the back arrow and the send label.
 * `sendInvitation` classifies the typed contact, posts it with the session token from
 * `MemoryCache`, and reports every outcome in an `OkDialog`. After a successful invitation, the
 * activity returns `RESULT_OK` to its caller only once the user presses the dialog's button. A
 * pending invitation is cancelled when the activity is destroyed.
 */
package com.briririo.smarthome.business.family.familyedit.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

import java.util.Locale;

public class InvitFamilyMemberActivity extends BaseActivity{

    private Toolbar toolbar;
    private TextView titleView, rightActionView;
    private EditText emailInput;

    private final String invitationTag = "req_tag_family_member_invitation";
    /**
     * Callers must put the family id in the intent under this key. If they don't, `familyId` is
     * null and is sent as such.
     */
    public final String familyIdExtraKey = "family_id";
    private String familyId;

    /**
     * Values sent in the "mode" parameter: "0" when the contact is an email address, "1" when it
     * is a phone number.
     */
    private final String modeEmail = "0";
    private final String modePhone = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member_invitation);

    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        rightActionView = (TextView) findView(R.id.tv_toolbar_right_content);
        emailInput = (EditText) findView(R.id.et_email);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.shareFamilyTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        rightActionView.setText(getString(R.string.shareFamilySendLabel));
        rightActionView.setOnClickListener(new ThrottledClickListener(1000L){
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
        familyId = getIntent().getStringExtra(familyIdExtraKey);
    }

    @Override
    protected void onViewClick(View v) {

    }

    private void sendInvitation(){
        String mode;
        // A single field carries either kind of contact. The trimmed text is validated and then
        // sent unchanged as "contact".
        String email = emailInput.getText().toString().trim();
        SpCache spCache = new SpCache(context, "sp_userinfo_account");
        // Phone validation needs a country. The country saved in the "sp_userinfo_account"
        // preferences is used when present; otherwise it falls back to the default locale's
        // country code, e.g. "DE" for a German locale.
        String localCountryId = Locale.getDefault().getCountry();
        String countryid = spCache.get("sp_vlaue_countryid", localCountryId);
        // The email check runs first, so text accepted by both checks is sent with the email mode.
        if(StringUtil.isEmail(email)){
            mode = modeEmail;
        }else if(AccountValidator.isValidPhone(email, countryid)){
            mode = modePhone;
        } else {
            // Text that is neither an email nor a valid phone number for that country only shows
            // the tip dialog. No request is sent and no loading indicator appears.
            new OkDialog(context,
                    getString(R.string.loginEmailInvalidTips),
                    getString(R.string.commonOkBtnLabel)).show();
            return;
        }

        showLoading2();
        // Cancelling by tag leaves at most one invitation in flight when Send is tapped again.
        ViseHttp.cancelTag(invitationTag);
        ViseHttp.POST("/api/family/inviteMember")
                .tag(invitationTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId",familyId)
                .addParam("mode",mode)
                .addParam("contact",email)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult data) {
                        handleInvitationResult(data);
                    }

                    private void handleInvitationResult(BaseResult data){
                        hideLoading2();
                        // A non-"0" code shows the server's message and leaves the screen open, so
                        // the user can edit the contact and retry.
                        if(!"0".equals(data.getCode())){
                            new OkDialog(context, data.getMsg(),
                                    getString(R.string.commonOkBtnLabel)).show();
                            return;
                        }
                        OkDialog okDialog = new OkDialog(context,
                                getString(R.string.deviceSettingShareDeviceAddSuccessTips),
                                getString(R.string.commonOkBtnLabel));
                        // The screen closes only when the dialog button is pressed. An empty
                        // intent with `RESULT_OK` tells the caller that an invitation went out.
                        okDialog.setListener(new OkDialog.OkDialogListener() {
                            @Override
                            public void onButtonClick(int index) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK,intent);
                                finish();
                            }
                        });
                        okDialog.show();

                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Transport failures show the library's error message and keep the screen
                        // open.
                        hideLoading2();
                        new OkDialog(context, errMsg,
                                getString(R.string.commonOkBtnLabel)).show();
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the invitation request if it is still pending.
        ViseHttp.cancelTag(invitationTag);
    }
}
