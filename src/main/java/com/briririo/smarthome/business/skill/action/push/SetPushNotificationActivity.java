/*
 * Edits the title and content of a push notification for one chosen user and saves it as a scene
 * action whose skill field holds PushData JSON. initData prefills the text fields from an existing
 * action passed in the intent, and the toolbar save text triggers saveNotification. That method
 * takes one of four paths. When SceneInfomationActivity.staticSceneDetails is set, it updates or
 * adds the action on the server through updateSceneAction or addSceneAction. Otherwise it posts an
 * ActionEvent on the BusManager bus for a scene still being built. Every path that succeeds ends
 * with RESULT_OK and finish, which ChoosePushUserActivity relays.
 */
package com.briririo.smarthome.business.skill.action.push;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.action.ActionEvent;
import com.briririo.smarthome.business.skill.bean.Action;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

public class SetPushNotificationActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private TextView rightTextView;
    private EditText titleEdit;
    private EditText contentEdit;

    protected String familyId;// 家庭id
    protected SkillProd skillProd;
    protected Skill skill;
    /**
     * Existing action when editing, null when adding; whether it is set decides between the update
     * and add branches in saveNotification.
     */
    private ActionInfo actionInfo;
    /**
     * Recipient user id from intent_uid, written into every PushData built on save.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_push_notification);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        rightTextView = findView(R.id.tv_toolbar_right_content);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.skillExecuteNotificationContentTitle));
        rightTextView.setText("保存");
        setToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 启用返回键
        getSupportActionBar().setHomeButtonEnabled(true);// 使返回键可用
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {

            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        titleEdit = findView(R.id.et_title);
        contentEdit = findView(R.id.et_content);
    }

    @Override
    protected void initViews() {
        // Registers the save text so its clicks reach onViewClick.
        setOnClick(rightTextView);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.tv_toolbar_right_content:
                saveNotification();
                break;
        }
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        familyId = intent.getStringExtra("intent_familyid");
        skillProd = (SkillProd) intent.getSerializableExtra("intent_skill_prod");
        // The title starts as the generic notification title and is replaced by the product name
        // if one is passed.
        if (skillProd != null) {
            titleView.setText(skillProd.getProdName());
        }
        skill = (Skill) intent.getSerializableExtra("intent_skill");

        actionInfo = (ActionInfo) intent.getSerializableExtra("intent_action");
        // An existing action's skill JSON is parsed back into PushData so the user edits its
        // current title and content.
        if (actionInfo != null) {
            String skillJson = actionInfo.getAction().getSkill();
            PushData pushData = GsonUtil.gson().fromJson(skillJson, PushData.class);
            if (pushData != null) {

                titleEdit.setText(pushData.getTitle());
                contentEdit.setText(pushData.getContent());
            }
        }

        uid = intent.getStringExtra("intent_uid");
    }

    public void saveNotification() {

        final String title = titleEdit.getText().toString();
        final String content = contentEdit.getText().toString();
        // Both fields are required; if either is empty a tip dialog is shown and nothing is saved
        // or sent.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            new OkDialog(this, getString(R.string.editSceneNotificationEmptyTips), getString(R.string.commonOkBtnLabel)).show();
            return;
        }

        // A non-null staticSceneDetails means a saved scene is open, so changes go to the server;
        // otherwise the scene exists only in memory and the action is handed over through the
        // event bus.
        if (SceneInfomationActivity.staticSceneDetails != null)//正常流程，编辑场景
        {
            if (actionInfo != null)//修改推送
            {

                // Only the skill JSON of the existing Action object is replaced; its ids and type
                // are kept, and updateSceneAction reads sceneId and actionId from it. The object
                // is changed in place before the request is sent.
                PushData pushData = new PushData();
                pushData.setUid(uid);
                pushData.setTitle(title);
                pushData.setContent(content);
                Action action = actionInfo.getAction();
                action.setSkill(GsonUtil.gson().toJson(pushData));

                updateSceneAction(action);

            } else {
                PushData pushData = new PushData();
                pushData.setUid(uid);
                pushData.setTitle(title);
                pushData.setContent(content);
                // A new server action needs the product and skill ids alongside the JSON, and its
                // type is set to Action.INVENTED_TYPE.
                Action action = new Action();
                action.setType(Action.INVENTED_TYPE);
                action.setSkill(GsonUtil.gson().toJson(pushData));
                action.setProdId(skillProd.getProdId());
                action.setSkillId(skill.getSkillId());
                addSceneAction(action);

            }
        } else//新建手动场景
        {
            if (actionInfo != null) {
                PushData pushData = new PushData();
                pushData.setUid(uid);
                pushData.setTitle(title);
                pushData.setContent(content);

                // The existing ActionInfo is updated in place, its action type set to
                // INVENTED_TYPE, and posted as an ActionEvent. The screen closes at once because
                // no request is made.
                ActionEvent actionEvent = new ActionEvent();
                Action action = actionInfo.getAction();
                action.setType(Action.INVENTED_TYPE);
                action.setSkill(GsonUtil.gson().toJson(pushData));
                actionInfo.setAction(action);
                actionEvent.setAction(actionInfo);
                BusManager.getBus().post(actionEvent);

                setResult(RESULT_OK);
                finish();
            } else {

                PushData pushData = new PushData();
                pushData.setUid(uid);
                pushData.setTitle(title);
                pushData.setContent(content);

                ActionEvent actionEvent = new ActionEvent();
                // A fresh ActionInfo bundles the product, the new action and the skill, so the
                // posted event carries all three together.
                ActionInfo actionInfo = new ActionInfo();
                Action action = new Action();
                action.setType(Action.INVENTED_TYPE);
                action.setSkill(GsonUtil.gson().toJson(pushData));
                actionInfo.setProduct(skillProd);
                actionInfo.setAction(action);
                actionInfo.setSkill(skill);

                actionEvent.setAction(actionInfo);
                BusManager.getBus().post(actionEvent);

                setResult(RESULT_OK);
                finish();
            }

        }


    }

    private void updateSceneAction(Action action) {
        // sceneId and actionId are both read from the same Action object, because the action
        // passed in is the one taken from actionInfo.
        AppLogger.log(GsonUtil.gson().toJson(action));

        showLoading2();
        ViseHttp.POST("/api/family/updSceneAction")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", actionInfo.getAction().getSceneId())
                .addParam("actionId", action.getActionId())
                .addParam("action", GsonUtil.gson().toJson(action))
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> baseResult) {
                        hideLoading2();
                        // Code "0" means success, and the screen closes with RESULT_OK; any other
                        // code shows the server's message and keeps the screen open for another
                        // try.
                        if ("0".equals(baseResult.getCode())) {//成功
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showErrorDialog(baseResult.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        showErrorDialog(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * Shows a dialog whose single button only dismisses it; the button index passed to the
     * listener is not used.
     */
    private void showErrorDialog(String msg) {
        final OkDialog okDialog = new OkDialog(this, msg, getString(R.string.commonOkBtnLabel));
        okDialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int witch) {
                okDialog.cancel();
            }
        });
        okDialog.show();
    }

    /**
     * New actions are attached to the scene held in staticSceneDetails; saveNotification checks
     * that it is not null before calling this.
     */
    private void addSceneAction(Action action) {
        AppLogger.log(GsonUtil.gson().toJson(action));
        showLoading2();
        ViseHttp.POST("/api/family/addSceneAction")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", SceneInfomationActivity.staticSceneDetails.getScene().getSceneId())
                .addParam("action", GsonUtil.gson().toJson(action))
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> baseResult) {
                        hideLoading2();
                        if ("0".equals(baseResult.getCode())) {//成功
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showErrorDialog(baseResult.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        showErrorDialog(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }
}
