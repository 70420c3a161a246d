/*
 * Lets the user rename a family, reusing the device-name layout and list adapter. It reads the
 * family id and current name from the launching Intent, puts the name in the input, and lists
 * three preset names that fill the input when tapped. Saving trims the input, rejects an empty
 * value with an OkDialog, skips an unchanged name, and otherwise posts the new name to
 * /api/family/update. On code "0" it posts a DevNameEvent with the name on the bus and closes.
 */
package com.briririo.smarthome.business.family.familyedit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.devicesetting.devname.DevNameListAdapter;
import com.briririo.smarthome.framework.event.DevNameEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.ArrayList;
import java.util.List;

public class ModifyFamilyNameActivity extends BaseActivity {
    /**
     * One tag for the rename request, so a second save cancels the first and onDestroy can cancel
     * whatever is pending.
     */
    private static final String nicknameUpdateTag = "reqtag_family_nick_update";
    private String familyId;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView saveView;

    /**
     * The name passed in the Intent, used as the baseline for isNicknameChanged.
     */
    private String originalNickname;
    private CustomEditext nameInput;
    private DevNameListAdapter defaultNameAdapter;
    private TextView listTitleView;
    private ListView defaultNameList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_dev_name);
    }

    @Override
    protected void initToolbar() {
        // The input and list views are looked up here, and initData writes to nameInput, so this
        // must run before initData.
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);

        nameInput = (CustomEditext) findView(R.id.et_devname_input);
        listTitleView = (TextView) findView(R.id.tv_list_title);
        defaultNameList = (ListView) findView(R.id.lv_defaultname_list);


        toolbar.setTitle("");
        titleView.setText(getString(R.string.addFamilyNameTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Closes the screen without saving.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        saveView = (TextView) findView(R.id.tv_toolbar_right_content);
        saveView.setText(getString(R.string.userInfoChangeNicknameSaveLabel));
        nameInput.setHint(getString(R.string.addFamilyNameTitle));
        listTitleView.setText(getString(R.string.addFamilyDefaultNameLabel));
    }

    /**
     * Compares the trimmed input with the original exactly as given. So an original of "Home "
     * counts as changed when the input is "Home". The family_nick extra must be present, or equals
     * throws NullPointerException.
     */
    private boolean isNicknameChanged(String newName){
        return !originalNickname.equals(newName);
    }

    @Override
    protected void initViews() {
        defaultNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a preset only fills the input; nothing is saved until the save label is
                // tapped.
                String item = defaultNameAdapter.getNameAt(position);
                nameInput.setText(item);
            }
        });

        // saveView's clicks are handled in onViewClick, which checks for its id
        // tv_toolbar_right_content.
        setDebounceClick(saveView);
    }

    @Override
    protected void initData() {
        //获取Intent中的familyId
        familyId = getIntent().getStringExtra("family_id");
        // The current name fills the input and becomes the baseline for the unchanged check.
        originalNickname = getIntent().getStringExtra("family_nick");
        nameInput.setText(originalNickname);
        defaultNameAdapter = new DevNameListAdapter(this);
        // The three presets come from string resources, in the order they appear in the list.
        List<String> defaultNames = new ArrayList<>();
        defaultNames.add(getResources().getString(R.string.addFamilyDefaultNameLabel1));
        defaultNames.add(getResources().getString(R.string.addFamilyDefaultNameLabel2));
        defaultNames.add(getResources().getString(R.string.addFamilyDefaultNameLabel3));
        defaultNameAdapter.setItems(defaultNames);
        defaultNameList.setAdapter(defaultNameAdapter);
    }

    @Override
    protected void onViewClick(View v) {
        if (v.getId() == R.id.tv_toolbar_right_content) {
            // Because of the trim, input of only spaces counts as empty and gets the tips dialog
            // instead of a request.
            String nickname = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(nickname)) {
                OkDialog tipsDialog = new OkDialog(this,
                        getString(R.string.editNickSaveEmptyTips),
                        getString(R.string.commonOkBtnLabel));

                tipsDialog.show();
                return;
            }
            if (!isNicknameChanged(nickname)) {//没有修改用户昵称，无需发送修改接口
                return;
            }
            updateFamilyName(familyId,nickname);
        }
    }

    /**
     * Posts only the new name for the family. After a non-zero code or a failure, the loading
     * state is hidden and the screen stays open with the typed name.
     */
    private void updateFamilyName(String familyId, String familyName){
        showLoading2();
        ViseHttp.cancelTag(nicknameUpdateTag);
        ViseHttp
                .POST("/api/family/update")
                .tag(nicknameUpdateTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId",familyId)
                .addParam("familyName",familyName)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult DevNickUpdateBaseResult) {
                        hideLoading2();
                        // Only code "0" leads to the event and finish; any other code ends without
                        // a message.
                        if (!"0".equals(DevNickUpdateBaseResult.getCode())) {
                            return;
                        }
                        notifyNameChanged(familyName);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        AppLogger.log(errMsg);
                        hideLoading2();
                    }
                });

    }

    /**
     * 通知用户昵称修改成功，并退出本页面
     *
     * @param nickname 修改成功的昵称
     */
    private void notifyNameChanged(String nickname) {
        // The event carries only the name, not familyId, so a subscriber cannot tell from the
        // event alone which family changed.
        DevNameEvent event = new DevNameEvent();
        event.setNickname(nickname);
        BusManager.getBus().post(event);
        // Runs right after posting, so the screen closes only after a successful save.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Hides any loading state and cancels a pending rename request tied to this screen.
        super.onDestroy();
        hideLoading2();
        ViseHttp.cancelTag(nicknameUpdateTag);
    }
}
