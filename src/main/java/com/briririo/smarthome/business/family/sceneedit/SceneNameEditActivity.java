/*
 * Lets the user edit a scene's name, pre-filled from the intent and offering one default name to
 * pick from a list. Save rejects a blank name with a dialog and closes without a result when the
 * name is unchanged. Otherwise, with edit type 1001 and a scene id, it posts the name to the
 * server itself, and in every other case it returns the new name to the caller under "scene_name"
 * with RESULT_OK. It reuses the device-name layout and adapter.
 */
package com.briririo.smarthome.business.family.sceneedit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.devname.DevNameListAdapter;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景名称编辑
 */
public class SceneNameEditActivity extends BaseActivity {
    private Toolbar toolbar;
    //标题
    private TextView titleView;
    //自定义编辑框
    private CustomEditext nameInput;
    //名称列表
    private ListView defaultNameList;
    //名称数据源
    private DevNameListAdapter defaultNameAdapter;
    // 保存
    private TextView rightContentView;

    //家庭id
    private String familyId;
    //场景id
    private String sceneId;
    //场景名称
    private String sceneNick;

    /**
     * The same tag string as the presenter's scene update, so cancelling it here also names a
     * presenter request with that tag.
     */
    private final String updateTag = "reqtag_scene_info_update";
    //编辑类型，1001时直接提交服务器修改
    private int editType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_dev_name);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        nameInput = (CustomEditext) findView(R.id.et_devname_input);
        defaultNameList = (ListView) findView(R.id.lv_defaultname_list);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.addSceneNameTitle));
        nameInput.setHint(getString(R.string.addSceneNameTitle));
        //左侧返回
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


        //右侧的保存
        rightContentView = (TextView) findView(R.id.tv_toolbar_right_content);
        rightContentView.setText(getString(R.string.userInfoChangeNicknameSaveLabel));
    }

    @Override
    protected void initViews() {
        defaultNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a default name only fills the input. The user still has to press save.
                String selectedName = defaultNameAdapter.getNameAt(position);
                nameInput.setText(selectedName);
            }
        });
        setOnClickListeners(rightContentView);
    }

    @Override
    protected void initData() {
        familyId = getIntent().getStringExtra("family_id");
        sceneId = getIntent().getStringExtra("scene_id");
        sceneNick = getIntent().getStringExtra("scene_nick");
        // With no "scene_edit_type" extra this stays -1, so saving takes the return-to-caller
        // path.
        editType = getIntent().getIntExtra("scene_edit_type", -1);

        nameInput.setText(sceneNick);
        defaultNameAdapter = new DevNameListAdapter(this);
        List<String> data = new ArrayList<>();
        data.add(getResources().getString(R.string.addSceneDefaultNameLabel1));
        defaultNameAdapter.setItems(data);
        defaultNameList.setAdapter(defaultNameAdapter);
    }

    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_toolbar_right_content) {
            // Trimming first means an input of "   " counts as empty and brings up the dialog.
            String sceneName = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(sceneName)) {
                //名称不能为空
                OkDialog okDialog = new OkDialog(this, getString(R.string.editNickSaveEmptyTips),
                        getString(R.string.commonOkBtnLabel));
                okDialog.show();
                return;
            }

            // No setResult is made, so the caller gets the activity default of RESULT_CANCELED
            // when nothing changed.
            if (sceneName.equals(sceneNick)) {
                finish();
                return;
            }
            saveName(familyId, sceneName);
        }
    }

    private void saveName(String familyId, String sceneName) {
        if (editType == 1001 && !TextUtils.isEmpty(sceneId)){
            // Passes null for the background, which updateScene sends as "" because the name
            // screen has no background to save.
            updateScene(familyId, sceneId, sceneName, null);
        }else {
            Intent intent = new Intent();
            intent.putExtra("scene_name", sceneName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading2();
        ViseHttp.cancelTag("reqtag_scene_nick_update");
    }

    public void updateScene(String familyId, String sceneId, final String sceneName,
                            String sceneBackground) {
        showLoading2();
        ViseHttp.cancelTag(updateTag);
        ViseHttp.POST("/api/family/updScene")
                .tag(updateTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("lang", MyApplication.getLanguage())
                .addParam("familyId", familyId)
                .addParam("sceneId", sceneId)
                .addParam("sceneName", sceneName)
                .addParam("sceneBackground", sceneBackground == null ? "" : sceneBackground)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> result) {
                        hideLoading2();
                        // A non-zero code is only logged, and the screen stays open with the input
                        // kept so the user can press save again.
                        if (!"0".equals(result.getCode())) {
                            AppLogger.error(result.getMsg());
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("scene_name", sceneName);
                        setResult(Activity.RESULT_OK, intent);
                        // The name is handed back only after the server accepted it, matching the
                        // result from the local path.
                        finish();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        AppLogger.error(errMsg);
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen drops a pending save, so the result is never set and the caller gets
        // no new name.
        ViseHttp.cancelTag(updateTag);
        hideLoading2();
    }
}
