/*
 * Lets the user pick one skill of a single product as a scene condition. The choice is then either
 * handed back over the event bus or stored on the server. The product, family id, skill list and
 * adapter are inherited from SkillListBaseActivity. The scene and the conditions already in it are
 * read from static fields of SceneInfomationActivity. Tapping a skill only marks it after version
 * checks, and the toolbar's right button saves it. With a known scene the save calls
 * addSceneCondition or updSceneCondition; without one a ConditionEvent is posted and the screen
 * closes.
 */
package com.briririo.smarthome.business.skill.condition;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.condition.ConditionEvent;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.skill.base.SkillAdapter;
import com.briririo.smarthome.business.skill.base.SkillListBaseActivity;
import com.briririo.smarthome.business.skill.bean.Condition;
import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.briririo.smarthome.business.skill.bean.SceneDetails;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.business.skill.nonsupport.SkillNonsupportActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.util.ArrayList;
import java.util.List;

public class ConditionsSkillListActivity extends SkillListBaseActivity {

    /**
     * Null when SceneInfomationActivity has no static scene details; saveCondition then takes the
     * event-bus path instead of calling the server.
     */
    private Scene scene;

    /**
     * Taken from the "intent_condition" extra. Non-null means an existing condition is being
     * edited rather than a new one added.
     */
    private ConditionInfo conditionInfo;

    /**
     * The last skill that passed onSkillSelected's checks; the save button does nothing while this
     * is null.
     */
    private Skill selectedSkill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skilllist);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void initData() {
        super.initData();
        // The server is asked only when the skill list is still empty after the base setup;
        // otherwise the existing list is shown.
        if (skills.isEmpty()) {
            loadProdSkills(familyId, skillProd);
        }

        Intent intent = getIntent();
        // Read once here; scene stays null if the static details are absent.
        if (SceneInfomationActivity.staticSceneDetails != null) {
            scene = SceneInfomationActivity.staticSceneDetails.getScene();
        }
        conditionInfo = (ConditionInfo) intent.getSerializableExtra("intent_condition");

        // A tap on a skill goes through onSkillSelected, and a tap on its detail does nothing.
        adapter.setListener(new SkillAdapter.SkillAdapterListener() {
            @Override
            public void onSkillChosen(Skill skill) {
                onSkillSelected(skill);
            }

            @Override
            public void onSkillDetail(Skill skill) {

            }
        });

        filterSkills();
    }

    /**
     * Collects the skills that other conditions in the scene already use on this same device and
     * passes them to the adapter as selected. A condition matches when the model codes are equal,
     * the product is a device (type 0) and the device pid equals the condition's association id.
     * The skill being edited is left out by identifier, so it stays choosable. For example, with
     * conditions using A and B on this device and currentSkill A, the list is [B].
     * SceneInfomationActivity.staticConditions must be set, since it is iterated directly.
     */
    private void filterSkills() {
        List<Skill> selectedSkills = new ArrayList<>();
        for (ConditionInfo conditionInfo1 : SceneInfomationActivity.staticConditions) {
            if (skillProd.getModelCode().equals(conditionInfo1.getProduct().getModelCode())
                    && skillProd.getProdType() == 0
                    && skillProd.getDevicePid().equals(conditionInfo1.getCondition().getAssociationId())
                    ) {
                // With no skill under edit, every matching condition's skill is added.
                if (currentSkill == null) {
                    selectedSkills.add(conditionInfo1.getSkill());
                } else {
                    if (!conditionInfo1.getSkill().getIdentifier().equals(currentSkill.getIdentifier())) {
                        selectedSkills.add(conditionInfo1.getSkill());
                    }
                }
            }
        }
        adapter.setSelectedSkills(selectedSkills);
    }

    @Override
    protected void onSkillSelected(Skill skill) {
        //判断Android手机系统版本
        String androidVerLimit = skill.getAndroidVerLimit();
        // A non-empty Android limit that VersionUtil reports as limited opens the nonsupport
        // screen with type 1 and leaves the current selection unchanged.
        if (!TextUtils.isEmpty(androidVerLimit) && VersionUtil.isAndroidVersionLimited(this, androidVerLimit)) {
            Intent intent = new Intent(ConditionsSkillListActivity.this, SkillNonsupportActivity.class);
            intent.putExtra("intent_nonsupport_type", 1);
            startActivity(intent);
            return;
        }
        //判断设备固件版本限制
        String devicePid = skillProd.getDevicePid();
        // The firmware check applies only to products that carry a device pid.
        if (!TextUtils.isEmpty(devicePid)) {
            String firmwareVerLimit = skill.getFirmwareVerLimit();
            String deviceVersion = "";
            // If no connection is found, deviceVersion stays empty and the firmware check below is
            // skipped, so the skill is accepted.
            DeviceConnection deviceConnection = DeviceManager.findDeviceOrGateway(devicePid);
            if (deviceConnection != null) {
                deviceVersion = deviceConnection.getDevice().getDeviceVersion();
            }
            if (!TextUtils.isEmpty(firmwareVerLimit)
                    && !TextUtils.isEmpty(deviceVersion)
                    && VersionUtil.isFirmwareVersionLimited(firmwareVerLimit, deviceVersion)) {
                Intent intent = new Intent(ConditionsSkillListActivity.this, SkillNonsupportActivity.class);
                // deviceConnection is non-null here, because deviceVersion can only be non-empty
                // when a connection was found. Its device is passed along with type 2.
                intent.putExtra("device_model", deviceConnection.getDevice());
                intent.putExtra("intent_nonsupport_type", 2);
                startActivity(intent);
                return;
            }
        }

        // The skill is only marked and highlighted here; storing it waits for the toolbar's right
        // button.
        selectedSkill = skill;
        adapter.setCurrentSkill(selectedSkill);
        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses one of four save paths from whether a scene is known and whether an existing
     * condition is being edited. Without a scene the result goes out as a ConditionEvent; with a
     * scene it goes to the server.
     */
    private void saveCondition(Skill skill) {
        if (null == scene) {
            if (null == conditionInfo) {
                ConditionEvent conditionEvent = new ConditionEvent();
                Condition condition = new Condition();
                // The new device condition gets DEVICE_TYPE and the device pid as its association
                // id but no skill id; the skill and product travel on the ConditionInfo instead.
                condition.setType(Condition.DEVICE_TYPE);
                condition.setAssociationId(skillProd.getDevicePid());
                ConditionInfo selectedCondition = new ConditionInfo();
                selectedCondition.setSkill(skill);
                selectedCondition.setProduct(skillProd);
                selectedCondition.setCondition(condition);
                conditionEvent.setCondition(selectedCondition);
                BusManager.getBus().post(conditionEvent);
                // RESULT_OK lets an opener that finishes on that result, such as
                // SetConditionsActivity, close as well.
                setResult(RESULT_OK);
                finish();
            } else {
                ConditionEvent conditionEvent = new ConditionEvent();
                // The passed ConditionInfo is changed in place by swapping its skill. No result is
                // set, so the opener receives Android's default RESULT_CANCELED.
                conditionInfo.setSkill(skill);
                conditionEvent.setCondition(conditionInfo);
                BusManager.getBus().post(conditionEvent);
                finish();
            }
        } else {
            if (conditionInfo == null) {
                // A new server condition carries the skill id, the product id, the product type as
                // its type and the device pid as its association id.
                Condition condition = new Condition();
                condition.setSkillId(skill.getSkillId());
                condition.setProdId(skillProd.getProdId());
                condition.setType(skillProd.getProdType());
                condition.setAssociationId(skillProd.getDevicePid());
                addCondition(condition);
            } else {
                // The existing Condition object is reused, and only its skill id changes before
                // the update.
                Condition condition = conditionInfo.getCondition();
                condition.setSkillId(skill.getSkillId());
                updateCondition(condition, skill);
            }
            // The result is set before the server answers; the screen finishes only from the
            // request callback on a "0" code.
            setResult(RESULT_OK);
        }
    }

    @Override
    protected void onViewClick(View v) {
        // Only the toolbar's right text reacts, and only once a skill has been marked.
        if (v.getId() == R.id.tv_toolbar_right_content) {
            if (selectedSkill == null) {
                return;
            }
            saveCondition(selectedSkill);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending requests so their callbacks are not delivered after the activity is
        // destroyed.
        ViseHttp.cancelTag("req_condition_update");
        ViseHttp.cancelTag("req_condition_add");
        ViseHttp.cancelTag("req_get_prod_skill_list");
    }

    /**
     * Replaces a stored condition through updSceneCondition, using the scene's family and scene
     * ids. On a "0" code it marks the skill in the adapter and finishes; other codes leave the
     * screen open, and a failed request shows the network-error dialog.
     */
    private void updateCondition(Condition condition, final Skill skill) {
        AppLogger.log(GsonUtil.gson().toJson(condition));
        ViseHttp.cancelTag("req_condition_update");
        ViseHttp.POST("/api/family/updSceneCondition")
                .tag("req_condition_update")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", scene.getFamilyId())
                .addParam("sceneId", scene.getSceneId())
                .addParam("conditionId", condition.getConditionId())
                .addParam("condition", GsonUtil.gson().toJson(condition))
                .request(new ACallback<BaseResult<SceneDetails>>() {
                    @Override
                    public void onSuccess(BaseResult<SceneDetails> data) {
                        handleResult(data);
                    }

                    public void handleResult(BaseResult<SceneDetails> result) {
                        if ("0".equals(result.getCode())) {
                            adapter.setCurrentSkill(skill);
                            finish();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        AppLogger.log(errMsg);
                        showMessageDialog(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * Stores a new condition for the known scene. The loading indicator stays up until either
     * callback runs, and the screen finishes only on a "0" code.
     */
    private void addCondition(Condition condition) {
        AppLogger.log(GsonUtil.gson().toJson(condition));
        showLoading2();
        ViseHttp.cancelTag("req_condition_add");
        ViseHttp.POST("/api/family/addSceneCondition")
                .tag("req_condition_add")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", scene.getFamilyId())
                .addParam("sceneId", scene.getSceneId())
                .addParam("condition", GsonUtil.gson().toJson(condition))
                .addParam("sceneType", Scene.SCENE_TYPE_AUTO.toString())
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> data) {
                        handleResult(data);
                    }

                    public void handleResult(BaseResult<Object> result) {
                        hideLoading2();
                        if ("0".equals(result.getCode())) {
                            finish();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        AppLogger.log(errMsg);
                        showMessageDialog(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * Fetches the condition skills of one product using only the token, the family id and the
     * product id. Any earlier fetch still pending is cancelled first.
     */
    public void loadProdSkills(String familyId, SkillProd skillProd) {
        showLoading2();
        ViseHttp.cancelTag("req_get_prod_skill_list");
        ViseHttp.GET("/api/family/getProdConditionSkillList")
                .tag("req_get_prod_skill_list")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("prodId", skillProd.getProdId())
                .request(new ACallback<BaseResult<List<Skill>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<Skill>> data) {
                        handleResult(data);
                    }

                    public void handleResult(BaseResult<List<Skill>> result) {
                        hideLoading2();
                        if ("0".equals(result.getCode())) {
                            // The server list replaces the adapter's skills; a non-"0" code shows
                            // the server's message in a dialog instead.
                            adapter.setSkills(result.getData());
                        } else {
                            showMessageDialog(result.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        showMessageDialog(context.getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * Shows the message in a dialog whose single OK button cancels it.
     */
    public void showMessageDialog(String message) {
        final OkDialog dialog = new OkDialog(context, message, getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int btnId) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
