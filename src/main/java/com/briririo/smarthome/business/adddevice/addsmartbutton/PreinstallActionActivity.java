/*
 * Shows the two preset scene actions, single press and double press, for a newly bound smart
 * button, and lets the user open either one for editing. initData reads the bound device from the
 * "intent_devicemode" extra and, when it is present, requests the scene list under
 * SMART_BUTTON_TAG. A reply with code "0" fills sceneData and puts each scene's name on the
 * matching row. The rows do nothing until sceneData is set, and both skip paths lead to
 * WorkBenchActivity. The tagged request is cancelled before each new load and again in onDestroy.
 */
package com.briririo.smarthome.business.adddevice.addsmartbutton;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.accessory.smartbutton.SmartButtonSceneData;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.GetRequest;

public class PreinstallActionActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleText;
    private TextView leftTitleText;
    private TextView rightTitleText;
    private Button backButton;

    /**
     * Rows whose right-hand text shows the scene name for each press type once the scene request
     * succeeds.
     */
    private CustomListItem singleClickItem, doubleClickItem;
    private DeviceModel deviceModel;

    /**
     * Null until a reply with code "0" and data arrives; onViewClick ignores taps on the rows
     * while it is null.
     */
    private SmartButtonSceneData sceneData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartbuttonpreinstall);
    }


    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        leftTitleText = (TextView) findView(R.id.tv_toolbar_title_left);
        rightTitleText = (TextView) findView(R.id.tv_toolbar_right_content);
        singleClickItem = (CustomListItem) findView(R.id.ci_single_click);
        doubleClickItem = (CustomListItem) findView(R.id.ci_double_click);
        backButton = (Button) findView(R.id.btn_back);

    }

    @Override
    protected void initViews() {
        setDebounceClick(leftTitleText);
        setDebounceClick(singleClickItem);
        setDebounceClick(doubleClickItem);
    }

    @Override
    protected void initData() {
        titleText.setText(getString(R.string.smartButtonResultTitle));

        leftTitleText.setText(getString(R.string.smartButtonResultSkipLabel));
        // Without this extra no request is sent, so the rows show no scene names and taps on them
        // do nothing.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("intent_devicemode");
        if (deviceModel != null) {
            loadSmartButtonScenes();
        }

        // Skipping opens WorkBenchActivity without finishing this activity. A view holds one click
        // listener, so this replaces any listener set earlier on leftTitleText, such as one from
        // setDebounceClick if that ran first.
        leftTitleText.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(context, WorkBenchActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // The back button takes the same path as the skip label.
        backButton.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(context, WorkBenchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.tv_toolbar_title_left:
                finish();
                break;
            // Each row passes its own scene under "scene_detail" plus a marker string under
            // "intent_smart_button", so the scene screen can tell a single press from a double
            // press.
            case R.id.ci_single_click:
                if (sceneData != null) {
                    Intent intent = new Intent(this, SceneInfomationActivity.class);
                    intent.putExtra("scene_detail", sceneData.getClickScene());
                    intent.putExtra("intent_smart_button", "intent_smart_button_click");
                    startActivity(intent);
                }
                break;
            case R.id.ci_double_click:
                if (sceneData != null) {
                    Intent intent = new Intent(this, SceneInfomationActivity.class);
                    intent.putExtra("scene_detail", sceneData.getDbclickScene());
                    intent.putExtra("intent_smart_button", "intent_smart_button_double_click");
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * 获取智能按钮预装场景属性数据
     */
    private void loadSmartButtonScenes() {
        // Cancelling by tag first leaves only one scene request in flight if this method runs
        // again.
        ViseHttp.cancelTag(SMART_BUTTON_TAG);
        // The token comes from the in-memory cache under "mcache_token", and the device parameter
        // is the bound device's getPid() value.
        GetRequest request = ViseHttp.GET("/api/family/getSmartButtonActionList")
                .tag(SMART_BUTTON_TAG)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("deviceId", deviceModel.getPid());

        request.request(new ACallback<BaseResult<SmartButtonSceneData>>() {
            @Override
            public void onSuccess(BaseResult<SmartButtonSceneData> baseResult) {
                AppLogger.log(baseResult.getData());
                // Only code "0" counts as success; any other code shows the server's message
                // instead and leaves sceneData as it was.
                if ("0".equals(baseResult.getCode())) {
                    sceneData = baseResult.getData();
                    if (sceneData != null) {
                        singleClickItem.setRightText(sceneData.getClickScene().getSceneName());
                        doubleClickItem.setRightText(sceneData.getDbclickScene().getSceneName());
                    }
                } else {
                    showErrorDialog(baseResult.getMsg());
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // Transport failures show a generic network message; the error code and text are
                // not shown.
                showErrorDialog(getString(R.string.commonNetworkErrorTips));
            }
        });
    }

    /**
     * The dialog can't be dismissed with back or by touching outside it; its one button cancels
     * it, and the activity stays open.
     */
    private void showErrorDialog(String msg) {
        OkDialog okDialog = new OkDialog(this, msg, getString(R.string.commonOkBtnLabel));
        okDialog.setCancelable(false);
        okDialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int buttonIndex) {
                okDialog.cancel();
            }
        });
        okDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a late reply from touching the views of a destroyed activity.
        ViseHttp.cancelTag(SMART_BUTTON_TAG);
    }

    /**
     * Tag shared by the request and both cancels; as an instance field initializer it is set at
     * construction, before any method reads it.
     */
    private final String SMART_BUTTON_TAG = "req_smartbutton_scene";
}
