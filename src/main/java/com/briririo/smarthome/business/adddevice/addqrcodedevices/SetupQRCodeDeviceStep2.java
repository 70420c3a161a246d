/*
 * Step two of the QR-code flow: it shows a QR code whose content is the Gson JSON of a QRCodeData
 * filled from step one's Wi-Fi info, the device model and a country code. setWifiInfo must be
 * called before generateQrCode, which returns without drawing anything while no Wi-Fi info is set.
 * The next button posts a NextStepEvent. The help link opens a web page chosen by app language.
 * Tapping the code asks the hosting SetupQRCodeDeviceActivity to show a larger copy.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.WebViewActivity;
import com.briririo.smarthome.framework.util.QRCodeUtil;
import com.google.gson.Gson;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;

import java.util.Locale;

/**
 * 添加设备-第二步-连接wifi并扫描二维码
 *
 */
public class SetupQRCodeDeviceStep2 extends BaseFragment {

    private ImageView qrCodeImage;
    private Button nextButton;
    private TextView helpText;
    /**
     * Step one's SSID and password, held for building the code; it stays null until setWifiInfo is
     * called.
     */
    private WifiConfigEvent wifiInfo;

    public static SetupQRCodeDeviceStep2 newInstance() {
        return new SetupQRCodeDeviceStep2();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setups1_step2;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        setClickListener(nextButton);
        setClickListener(helpText);

    }

    @Override
    protected void bindViews(View view) {
        qrCodeImage = (ImageView) findView(R.id.iv_qrcode);
        helpText = (TextView) findView(R.id.tv_help);
        // Underlines the help text so it reads as a link.
        helpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nextButton = (Button) findView(R.id.bt_s1_step_next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.bt_s1_step_next://下一步
                BusManager.getBus().post(new NextStepEvent());
                break;
            case R.id.tv_help://帮助
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                String url;
                String language = MyApplication.getLanguage();
                // Only the exact value "zh_CN" selects the Chinese page; any other language, such
                // as "zh_TW", gets the English page.
                if ("zh_CN".equals(language)) {
                    url = "https://help.vendor.example/smart-frontend/help/add_device_help_zh.html";
                } else {
                    url = "https://help.vendor.example/smart-frontend/help/add_device_help_en.html";
                }
                bundle.putString("url", url);
                bundle.putString("title", getContext().getString(R.string.qrcodeScanHelpTips));
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
                break;
        }
    }

    public void setWifiInfo(WifiConfigEvent wifiInfo){
        this.wifiInfo = wifiInfo;
    }

    /**
     * Needs bound views and a host of type SetupQRCodeDeviceActivity, because the method casts
     * getActivity to that class.
     */
    public void generateQrCode(String deviceModel) {
        if (wifiInfo == null) {
            return;
        }
        SpCache spCache = new SpCache(context, "spname_country_info");
        // Uses the saved login country and falls back to the device locale's country when none is
        // stored.
        String country = spCache.get("spvalue_login_country", Locale.getDefault().getCountry());

        // The four setters receive the SSID, the password, the model and the country, in that
        // order.
        final QRCodeData qrCodeData = new QRCodeData();
        qrCodeData.setS(wifiInfo.getSsid());
        qrCodeData.setP(wifiInfo.getPassword());
        qrCodeData.setT(deviceModel);
        qrCodeData.setC(country);
        // 二维码的宽度
        WindowManager wm = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The code is a square three quarters of the screen width; for example, a 1080-pixel-wide
        // screen gives 810 by 810.
        int wh = dm.widthPixels * 3 / 4;
        ((SetupQRCodeDeviceActivity)getActivity()).hideScaleImage();
        final Bitmap qrCodeBitmap = QRCodeUtil.createQRCode(new Gson().toJson(qrCodeData), wh, wh);
        qrCodeImage.setImageBitmap(qrCodeBitmap);
        qrCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap renders a fresh copy from the same captured data at five sixths of the
                // screen width, so 1080 pixels gives 900.
                int wh = dm.widthPixels * 5 / 6;
                Bitmap bitmap = QRCodeUtil.createQRCode(new Gson().toJson(qrCodeData), wh, wh);
                ((SetupQRCodeDeviceActivity)getActivity()).showScaleImage(bitmap);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
