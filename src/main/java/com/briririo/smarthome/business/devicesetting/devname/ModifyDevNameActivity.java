/*
 * Screen for renaming a device: it shows the current name in an editable field, offers preset
 * names from string resources, and posts the trimmed new name to the server when Save is tapped.
 * The DeviceModel comes in as the "device_model" intent extra, and without it the screen closes at
 * once. A successful rename is broadcast on the event bus as a DevNameEvent before the screen
 * closes; server errors are shown in dialogs. Only one rename request is in flight at a time,
 * because each request shares a tag that is cancelled before sending and again on destroy.
 */
package com.briririo.smarthome.business.devicesetting.devname;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.framework.event.DevNameEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

public class ModifyDevNameActivity extends DevSettingBaseActivity {
    private TextView saveView;
    /**
     * Name loaded from the DeviceModel; Save is skipped while the input still equals it.
     */
    private String originalName;
    private CustomEditext nameInput;//名称输入框
    private ListView defaultNameList;
    private Toolbar toolbar;
    private TextView titleView;
    private DevNameListAdapter adapter;
    private DeviceModel device;
    /**
     * Shared tag used to cancel a previous or pending rename request.
     */
    private final String requestTag = "req_tag_modify_devname";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_dev_name);
    }

    @Override
    protected void initToolbar() {
        // Also binds the input field and preset list, which initData and initViews use, so these
        // lookups must run before those methods.
        toolbar = (Toolbar)findView(R.id.tb_common_toolbar);
        titleView = (TextView)findView(R.id.tv_toolbar_title);
        nameInput = (CustomEditext)findView(R.id.et_devname_input);
        defaultNameList = (ListView)findView(R.id.lv_defaultname_list);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingModifyDeviceNameTitle));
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
        // The toolbar's right-hand text acts as the Save button; onViewClick matches on its id.
        saveView = (TextView)findView(R.id.tv_toolbar_right_content);
        saveView.setText(getString(R.string.userInfoChangeNicknameSaveLabel));
    }


    /**
     * Exact, case-sensitive comparison with the trimmed input: with original "Camera", typing "
     * Camera " trims to "Camera", counts as unchanged, and Save does nothing, while "camera"
     * counts as a change.
     */
    private boolean isNameChanged(String nickName) {
        return !originalName.equals(nickName);
    }

    @Override
    protected void initViews() {
        // Tapping a preset only copies it into the input; the user still has to tap Save.
        defaultNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String s = adapter.getNameAt(position);
                nameInput.setText(s);
            }
        });
        // Routes Save taps to onViewClick through the base class.
        setClickListener(saveView);
    }

    @Override
    protected void initData() {
        device = (DeviceModel)getIntent().getSerializableExtra("device_model");
        if(device == null){
            finish();
            return;
        }
        // originalName is set only after the null check, so isNameChanged always has a value to
        // compare against once the screen stays open.
        originalName = device.getDeviceName();
        nameInput.setText(originalName);
        adapter = new DevNameListAdapter(this);
        // Four localized preset names; their order here is their order in the list and the
        // position passed to getNameAt.
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.deviceSettingNickNameDef1));
        list.add(getResources().getString(R.string.deviceSettingNickNameDef2));
        list.add(getResources().getString(R.string.deviceSettingNickNameDef3));
        list.add(getResources().getString(R.string.deviceSettingNickNameDef4));
        adapter.setItems(list);
        defaultNameList.setAdapter(adapter);

    }

    @Override
    protected void onViewClick(View v) {
        if(v.getId() == R.id.tv_toolbar_right_content){//保存
            String nickname = nameInput.getText().toString().trim();
            if(StringUtil.isEmpty(nickname)){//名称为空
                OkDialog okDialog = new OkDialog(this, getString(R.string.deviceSettingDeviceNameEmptyTips), getString(R.string.commonOkBtnLabel));
                okDialog.show();
                return;
            }
            // An unchanged name sends no request and shows no message.
            if(!isNameChanged(nickname)){//名称没有改变
                return;
            }
            updateDeviceName(nickname,device.getPid());
        }
    }

    private void updateDeviceName(final String nickname,String pid){
        showLoading2();
        // Cancels any earlier rename still pending so that only the latest name can complete.
        ViseHttp.cancelTag(requestTag);
        PostRequest postRequest = ViseHttp.POST("/api/userdevice/updateBase/" + pid);
        postRequest.tag(requestTag);
        // The session token is read from the in-memory cache, and the device pid is part of the
        // request path.
        postRequest.addParam("token",(String)MemoryCache.getInstance().get("mcache_token"));
        postRequest.addParam("deviceName",nickname);
        postRequest.cacheMode(CacheMode.ONLY_REMOTE);
        postRequest.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult result) {
                // Code "0" means success; any other code shows the server's message and keeps the
                // screen open so the user can try again.
                if(!"0".equals(result.getCode())){//请求失败
                    hideLoading2();
                    final OkDialog okDialog = new OkDialog(ModifyDevNameActivity.this,result.getMsg(),getString(R.string.commonOkBtnLabel));
                    okDialog.setListener(new OkDialog.OkDialogListener() {
                        @Override
                        public void onButtonClick(int index) {
                            okDialog.dismiss();
                        }
                    });
                    okDialog.show();
                    return;
                }
                // Other screens learn of the new name through this event, which carries the device
                // id and the new nickname; it is posted before finish so listeners update first.
                DevNameEvent devNameEvent = new DevNameEvent();
                devNameEvent.setDeviceId(device.getDeviceId());
                devNameEvent.setNickname(nickname);
                BusManager.getBus().post(devNameEvent);
                hideLoading2();
                finish();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading2();
                // Unlike a rejected code, a transport failure closes the whole screen once the
                // dialog button is tapped.
                final OkDialog okDialog = new OkDialog(ModifyDevNameActivity.this,errMsg,getString(R.string.commonOkBtnLabel));
                okDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int index) {
                        okDialog.dismiss();
                        finish();
                    }
                });
                okDialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the loading indicator and cancels the tagged request, so a late response does not
        // act on a destroyed screen.
        hideLoading2();
        ViseHttp.cancelTag(requestTag);
    }
}
