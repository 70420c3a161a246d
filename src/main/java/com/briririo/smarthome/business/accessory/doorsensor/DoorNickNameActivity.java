/*
 * Lets the user rename the device passed in the "device_model" extra, by typing or by picking one
 * of four preset names, and saves the name with an HTTP POST. initToolbar binds the views.
 * initData fills the input with the current name and loads the presets. Tapping the save label
 * runs onViewClick, which rejects an empty name before updateDeviceName sends the request. On a
 * success code the new name goes into the matching in-memory device, is posted on the event bus,
 * and the screen closes with RESULT_OK; a rejection shows the server message and keeps the screen
 * open.
 */
package com.briririo.smarthome.business.accessory.doorsensor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.devname.DevNameListAdapter;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.event.DoorNickNameEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.ArrayList;
import java.util.List;

public class DoorNickNameActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleText, saveText;
    private CustomEditext nickNameInput;
    private ListView defaultNameList;

    private DevNameListAdapter nameAdapter;
    private DeviceModel deviceModel;
    /**
     * Every rename request carries this tag, so ViseHttp.cancelTag can drop an earlier save still
     * pending before a new one, and can drop the pending one in onDestroy.
     */
    private final String requestTag = "door_change_nickname";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_nick_name);
    }

    @Override
    protected void initToolbar() {
        // All view fields are bound here, including the input and list that initViews and initData
        // use, so those fields stay null until this runs.
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        saveText = (TextView) findView(R.id.tv_toolbar_right_content);
        nickNameInput = (CustomEditext) findView(R.id.et_nick_input);
        defaultNameList = (ListView) findView(R.id.lv_defaultname_list);

        toolbar.setTitle("");
        titleText.setText(getString(R.string.deviceSettingModifyDeviceNameTitle));
        saveText.setText(getString(R.string.userInfoChangeNicknameSaveLabel));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Leaving through the back arrow sets no result, so the caller sees no RESULT_OK unless a
        // save succeeded.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        // The save label's id, tv_toolbar_right_content, is the case that onViewClick handles.
        setDebounceClick(saveText);

        defaultNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectName = nameAdapter.getNameAt(position);
                nickNameInput.setText(selectName);
                // The cursor goes after the last character so further typing appends to the
                // preset; for example, a 7-character name leaves it at index 7.
                nickNameInput.setSelection(selectName.length());
            }
        });
    }

    @Override
    protected void initData() {
        // The caller must pass a DeviceModel as "device_model", because the next line reads its
        // name straight away.
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        nickNameInput.setText(deviceModel.getDeviceName());
        nameAdapter = new DevNameListAdapter(this);
        List<String> nickNameList = new ArrayList<>();
        nickNameList.add(getResources().getString(R.string.deviceSettingNickNameDef1));
        nickNameList.add(getResources().getString(R.string.deviceSettingNickNameDef2));
        nickNameList.add(getResources().getString(R.string.deviceSettingNickNameDef3));
        nickNameList.add(getResources().getString(R.string.deviceSettingNickNameDef4));
        nameAdapter.setItems(nickNameList);
        defaultNameList.setAdapter(nameAdapter);
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_toolbar_right_content:
                // The input is trimmed so a name of only spaces counts as empty; for example, "
                // Door  " is saved as "Door".
                String nickName = nickNameInput.getText().toString().trim();
                // An empty name never reaches the server, and the input keeps its text behind the
                // dialog.
                if (StringUtil.isEmpty(nickName)) {
                    OkDialog deviceNameEmptyTips = new OkDialog(
                            this,
                            getString(R.string.deviceSettingDeviceNameEmptyTips),
                            getString(R.string.commonOkBtnLabel));
                    deviceNameEmptyTips.show();
                } else {
                    updateDeviceName(nickName);
                }
                break;
        }
    }

    private void updateDeviceName(String nickName) {
        showLoading2();
        // This drops any earlier rename still pending, so only the latest save can update the
        // device and finish the screen.
        ViseHttp.cancelTag(requestTag);
        // The device pid is the last path segment, and the session token from the memory cache
        // goes along with the trimmed name.
        ViseHttp.POST("/api/userdevice/updateBase/" + deviceModel.getPid())
                .tag(requestTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("deviceName", nickName)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult result) {
                        // Only the code "0" counts as success; any other code, null included, goes
                        // to the dialog branch.
                        if ("0".equals(result.getCode())) {
                            // This updates the shared in-memory model whose device id matches, so
                            // screens reading DeviceManager.subDevices show the new name without
                            // reloading. The loop stops at the first match and changes nothing if
                            // no device matches.
                            for (DeviceConnection connection: DeviceManager.subDevices) {
                                DeviceModel model = connection.getDevice();
                                if (model.getDeviceId().equals(deviceModel.getDeviceId())) {
                                    model.setDeviceName(nickName);
                                    break;
                                }
                            }
                            hideLoading2();
                            DoorNickNameEvent event = new DoorNickNameEvent();
                            event.setNickname(nickName);
                            BusManager.getBus().post(event);
                            Intent intent = new Intent();
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            hideLoading2();
                            // A server-side rejection keeps the screen open so the user can edit
                            // the name and save again.
                            OkDialog dialog = new OkDialog(
                                    DoorNickNameActivity.this,
                                    result.getMsg(),
                                    getString(R.string.commonOkBtnLabel));
                            dialog.setListener(new OkDialog.OkDialogListener() {
                                @Override
                                public void onButtonClick(int type) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        // Unlike a rejection, a transport failure closes the screen once the
                        // dialog button is pressed.
                        OkDialog dialog = new OkDialog(
                                DoorNickNameActivity.this,
                                errMsg,
                                getString(R.string.commonOkBtnLabel));
                        dialog.setListener(new OkDialog.OkDialogListener() {
                            @Override
                            public void onButtonClick(int type) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading2();
        // Cancelling the tag keeps a late response from finishing this destroyed activity or
        // opening dialogs on it.
        ViseHttp.cancelTag(requestTag);
    }
}
