/*
 * Step one of adding a device by QR code: it collects the Wi-Fi SSID and password and posts them
 * on the event bus as a WifiConfigEvent when the next button is pressed. The SSID field is filled
 * from the current connection. On API level O and below this happens directly in bindViews. On P
 * and above it happens only after coarse location permission is granted. Tapping the Wi-Fi icon
 * can open the system Wi-Fi settings, and returnFromWifiSettings makes onResume read the SSID
 * again once the user comes back. An SsidEvent on the bus overwrites the SSID field, and the next
 * button stays disabled until both fields hold non-blank text.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.smarthome.base.AppManager;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

/**
 * 二维码添加设备-第一步-配置wifi
 *
 */
public class SetupQRCodeDeviceStep1 extends BaseFragment {

    /**
     * Illustration that bindViews chooses according to deviceModel.
     */
    private ImageView stepImage;
    private CustomEditext ssidEdit;
    private CustomEditext wifiPwdEdit;
    private Button nextButton;

    /**
     * Model code from setDeviceModel. bindViews is its only reader, so the value must be set
     * before the view is bound.
     */
    private String deviceModel;

    private ImageView wifiSelectIcon;

    /**
     * Set just before the system Wi-Fi settings open, and cleared by refreshSsid on the next
     * resume, so the SSID is read again only once for each trip to settings.
     */
    private boolean returnFromWifiSettings;
    /**
     * Marks that a permission request came from tapping the Wi-Fi icon. With it set, a grant opens
     * the settings dialog instead of filling the SSID. It is cleared only after that dialog has
     * been shown.
     */
    private boolean pendingWifiSettings;

    public static SetupQRCodeDeviceStep1 newInstance() {
        return new SetupQRCodeDeviceStep1();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setups1_step1;
    }

    @Override
    protected void initData() {
        // On P and above the SSID is filled only from the permission grant callback, not in
        // bindViews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requestLocationPermission();
        }
    }

    @Override
    protected void initViews() {
        // Both views route their clicks to onViewClick.
        setClickListener(wifiSelectIcon);
        setClickListener(nextButton);

        // Every focus change and text change in either field re-checks the next button, so its
        // state follows the trimmed contents as the user types.
        ssidEdit.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View v) {
                updateNextButtonState();
            }

            @Override
            public void onFocusLost(View v) {
                String ssid = ssidEdit.getText().toString().trim();
                updateNextButtonState();
            }
        });
        ssidEdit.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable s, View v) {
                updateNextButtonState();
            }
        });
        wifiPwdEdit.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View v) {
                updateNextButtonState();

            }

            @Override
            public void onFocusLost(View v) {
                updateNextButtonState();
            }
        });
        wifiPwdEdit.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable s, View v) {
                String wifipassword = s.toString().trim();
                updateNextButtonState();

            }
        });

    }

    @Override
    protected void bindViews(View view) {
        stepImage = (ImageView) findView(R.id.iv_add_qrcodedevice_step1);
        ssidEdit = (CustomEditext) findView(R.id.et_wifi);
        TextView tvResetTips = (TextView) findView(R.id.tv_reset_tips);
        wifiSelectIcon = (ImageView) findView(R.id.iv_wifi_select);
        wifiPwdEdit = (CustomEditext) findView(R.id.et_pwd);
        nextButton = (Button) findView(R.id.bt_s1_step_next);
        // Starts disabled; only updateNextButtonState enables it.
        nextButton.setEnabled(false);

        // The SSID is read here with no permission request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            ssidEdit.setText(getCurrentSsid());
        }

        // New params are built on each bind. For a model matching neither branch, no gravity is
        // set and the image keeps its layout default. For example, "010394" takes the second
        // branch and gets left, vertically centred tips with the capsule image.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if ("010330".equals(deviceModel)) {
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            stepImage.setImageResource(R.mipmap.add_s1_1);
        } else if ("010324".equals(deviceModel) || "010394".equals(deviceModel)) {
            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER;
            stepImage.setImageResource(R.mipmap.add_capsule_1);
        }
        tvResetTips.setLayoutParams(layoutParams);

        wifiPwdEdit.setPasswordStyle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so updateSsid receives SsidEvent. onDestroy() unregisters, and the two must stay
        // paired.
        BusManager.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This does nothing unless the user is coming back from the system Wi-Fi settings.
        refreshSsid();
    }

    /**
     * The flag is cleared before the read, so later resumes keep whatever the user has typed
     * since.
     */
    private void refreshSsid() {
        if (returnFromWifiSettings) {
            returnFromWifiSettings = false;
            ssidEdit.setText(getCurrentSsid());
        }
    }

    /**
     * Reads the connected SSID through WifiManager on P and above, and through the Wi-Fi
     * NetworkInfo extra info otherwise. An empty or null result becomes "".
     */
    private String getCurrentSsid() {
        String ssid;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            assert wifiManager != null;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            ssid = networkInfo.getExtraInfo();
        }
        // Every double quote is removed, not only the outer pair; for example, "\"Home\"" becomes
        // Home.
        return !TextUtils.isEmpty(ssid) ? ssid.replace("\"", "") : "";
    }

    /**
     * Fills the SSID only when the view exists and the field is blank, so text the user typed is
     * never overwritten. The call is ignored before the view is created.
     */
    public void fillSsid(String ssid) {
        if (rootView == null) {
            return;
        }
        if (ssidEdit != null) {
            if (TextUtils.isEmpty(ssidEdit.getText().toString().trim())) {
                ssidEdit.setText(ssid);
            }
        }
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            // The untrimmed text is posted, while enabling the button checks the trimmed text. For
            // example, an SSID typed as " Home " enables the button and is posted as " Home ". The
            // fragment does not change steps itself.
            case R.id.bt_s1_step_next://下一步
                String wifi = ssidEdit.getText().toString();
                String password = wifiPwdEdit.getText().toString();
                ViseLog.e(wifi);
                WifiConfigEvent event = new WifiConfigEvent();
                event.setSsid(wifi);
                event.setPassword(password);
                BusManager.getBus().post(event);
                break;
            case R.id.iv_wifi_select://wifi选择按钮
                // Set before the branch; on P and above, the permission grant uses it to decide to
                // show the settings dialog.
                pendingWifiSettings = true;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    showWifiSettingsDialog();
                } else {
                    requestLocationPermission();
                }
                break;
        }
    }

    /**
     * Only the onCancel callback acts: it marks the return and opens the system Wi-Fi settings.
     * onConfirm does nothing.
     */
    public void showWifiSettingsDialog() {
        final OkCancelDialog ocDialog = new OkCancelDialog(getContext(), getString(R.string.arcodeAddDeviceWifiPopTips),
                getString(R.string.arcodeAddDeviceWifiPopCancel),
                getString(R.string.arcodeAddDeviceWifiPopSettings));
        ocDialog.setListener(new OkCancelDialog.OkCancelListener() {
            @Override
            public void onCancel() {
                // Must be set before launching settings, so the refreshSsid call from onResume() re-reads
                // the SSID afterwards.
                returnFromWifiSettings = true;
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);
            }

            @Override
            public void onConfirm() {
            }
        });
        ocDialog.show();
    }

    /**
     * Asks for ACCESS_COARSE_LOCATION. A grant either opens the settings dialog, when the icon was
     * tapped, or fills the SSID. A refusal or a "don't ask again" shows the same non-cancelable
     * dialog, which offers the app settings.
     */
    private void requestLocationPermission() {
        PermissionManager.instance().with(getActivity()).request(new OnPermissionCallback() {

            @Override
            public void onRequestAllow(String permissionName) {
                if (pendingWifiSettings) {
                    showWifiSettingsDialog();
                    // Cleared so that a later grant fills the SSID instead of showing the dialog
                    // again.
                    pendingWifiSettings = false;
                } else {
                    ssidEdit.setText(getCurrentSsid());
                }
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                final OkCancelDialog ocDialog = new OkCancelDialog(getActivity(), getResources().getString(R.string.permissionLocationTips),
                        getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
                // Not cancelable, so the user has to choose one of the two buttons.
                ocDialog.setCancelable(false);
                ocDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onCancel() {
                        openAppSettings(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }

                    @Override
                    public void onConfirm() {

                    }
                });
                ocDialog.show();
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                final OkCancelDialog ocDialog = new OkCancelDialog(getActivity(), getResources().getString(R.string.permissionLocationTips),
                        getResources().getString(R.string.commonCancelBtnLabel), getResources().getString(R.string.permissionSettingLabel));
                ocDialog.setCancelable(false);
                ocDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onCancel() {
                        openAppSettings(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }

                    @Override
                    public void onConfirm() {

                    }
                });
                ocDialog.show();
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Opens this app's details page in system settings, using a package URI built from the
     * activity's package name, and then calls AppManager's finishAllActivities.
     */
    private void openAppSettings(String per) {
        Intent appDetailsIntent = new Intent();
        appDetailsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appDetailsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(appDetailsIntent);
        AppManager.getInstance().finishAllActivities();
    }

    /**
     * Has to be called before bindViews, because that is where the model picks the image and the
     * tips layout. A later call changes nothing on screen.
     */
    public void setDeviceModel(String deviceModel) {
        ViseLog.e(deviceModel);
        this.deviceModel = deviceModel;
    }

    /**
     * Returns early on null and ignores every event type other than SsidEvent. Unlike fillSsid, an
     * SsidEvent replaces the field even when it already holds text.
     */
    @Subscribe
    public void updateSsid(IEvent iEvent) {
        if (iEvent == null) {
            return;
        }
        if (iEvent instanceof SsidEvent) {
            SsidEvent event = (SsidEvent) iEvent;
            String ssid = event.getSsid();
            ssidEdit.setText(ssid);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusManager.getBus().unregister(this);
    }

    /**
     * The button is enabled only when both trimmed fields are non-empty; for example, SSID "Home"
     * with password "   " leaves it disabled.
     */
    private void updateNextButtonState() {
        boolean s1 = !StringUtil.isEmpty(ssidEdit.getText().toString().trim());
        boolean s2 = !StringUtil.isEmpty(wifiPwdEdit.getText().toString().trim());
        boolean canSubmit = s1 && s2;
        if (canSubmit) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }
}
