/*
 * Builds the about list: it shows the app version, opens the website in the in-app web view, and
 * offers a call to the service number. The service number is read from the service row's
 * right-hand text in initData and kept in servicePhone. Both the call dialog and the dial intent
 * use it. Calling needs the CALL_PHONE permission, which is requested before the dialog appears
 * and again when its button is pressed.
 */
package com.briririo.smarthome.business.workbench.about;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.WebViewActivity;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

public class AboutFrag extends BaseFragment {

    public static AboutFrag newInstance(){
        return new AboutFrag();
    }

    private CustomListItem serviceItem;
    private CustomListItem versionItem;
    private CustomListItem websiteItem;
    /**
     * Holds the service row's right-hand text as read in initData; it is unset until then, and its
     * first character is dropped when dialing.
     */
    String servicePhone;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    protected void bindViews(View view) {
        serviceItem = findView(R.id.cli_service);
        versionItem = findView(R.id.cli_version);
        websiteItem = findView(R.id.cli_website);
    }

    @Override
    protected void initViews() {
        setClickListener(websiteItem);
        setClickListener(serviceItem);
    }

    @Override
    protected void initData() {
        // The version text is filled in at runtime, while the service number is taken from
        // whatever the row already shows, so the layout supplies it.
        versionItem.setRightText(VersionUtil.getVersionName(getContext()));
        servicePhone = serviceItem.getRightText();
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.cli_website:
                // The page address and toolbar title travel as the "url" and "title" extras of the
                // bundle.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", AppConfig.officeUrl);
                bundle.putString("title", getString(R.string.aboutWebsiteLabel));
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.cli_service:
                // The call dialog appears only once CALL_PHONE is granted; a refusal, with or
                // without no-ask, leaves the screen unchanged.
                PermissionManager.instance().with(getActivity())
                    .request(new OnPermissionCallback() {
                                @Override
                                public void onRequestAllow(String permissionName) {
                                    showCallDialog();
                                }

                                @Override
                                public void onRequestRefuse(String permissionName) {
                                }

                                @Override
                                public void onRequestNoAsk(String permissionName) {
                                }
                            }, Manifest.permission.CALL_PHONE);
                       break;
            default:
                break;
        }
    }

    private void showCallDialog() {
        final OkDialog dialog = new OkDialog(getContext(), servicePhone,
                context.getString(R.string.aboutCallBtnLabel), R.color.bsm_bg);
        dialog.setListener(new OkDialog.OkDialogListener() {
            // Lint is suppressed because the ACTION_CALL intent below runs only inside the granted
            // branch of a fresh permission check.
            @SuppressLint("MissingPermission")
            @Override
            public void onButtonClick(int btnIndex) {
                // The permission is checked again at tap time, so the call is placed only if it is
                // still granted when the button is pressed.
                PermissionManager.instance().with(getActivity())
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onRequestAllow(String permissionName) {
                                dialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                // The first character of the displayed text is dropped before it
                                // becomes the tel: URI; an empty servicePhone would make
                                // substring(1) throw.
                                Uri data = Uri.parse("tel:" + servicePhone.substring(1));
                                intent.setData(data);
                                getActivity().startActivity(intent);
                            }

                            @Override
                            public void onRequestRefuse(String permissionName) {
                            }

                            @Override
                            public void onRequestNoAsk(String permissionName) {
                            }
                        }, Manifest.permission.CALL_PHONE);
            }
        });
        dialog.show();
    }
}
