/*
 * Shows the products a scene condition can be built on, split into a custom list and a device
 * list, and routes a tapped product to its skills. The activity is the View2 of a
 * ConditionPresenter. initData asks the presenter for the products, each adapter's select callback
 * asks it for that product's skills, and showSkills decides what to open. A single timer or manual
 * skill is handled here, and several skills open ConditionsSkillListActivity. Any child screen
 * returning RESULT_OK closes this screen as well.
 */
package com.briririo.smarthome.business.skill.condition;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.condition.ConditionEvent;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.skill.bean.Condition;
import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.business.skill.condition.adapter.ConditionAdapter;
import com.briririo.smarthome.business.skill.condition.timing.SetTimingConditionsActivity;
import com.briririo.smarthome.business.skill.nonsupport.SkillNonsupportActivity;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.event.BusManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SetConditionsActivity extends BaseActivity implements ConditionContract.View2 {

    private Toolbar toolbar;
    private TextView titleView;

    private TextView customTitleView;
    private ListView customListView;
    private ConditionAdapter customAdapter;

    private ListView deviceListView;
    private ConditionAdapter deviceAdapter;

    private TextView noDeviceView;

    private String familyId;
    /**
     * Read from the "intent_scene" extra. It must be present, since initData and both select
     * callbacks read its sceneFrom directly.
     */
    private Scene scene;

    private ConditionContract.Presenter presenter;

    /**
     * The last tapped product. The skills reply is taken to belong to it, and it is handed to
     * child screens and to new conditions.
     */
    private SkillProd selectedProd;

    /**
     * One code is shared by both child screens; onActivityResult checks only the result code,
     * never this value.
     */
    private final int requestCode = 1000;

    /**
     * Stays -1 unless "intent_exist_type" is supplied, and is handed unchanged to both adapters.
     */
    private int existType = -1;

    /**
     * Callback that each adapter uses to report a tapped product.
     */
    public interface OnProdSelectListener {
        void onProdSelected(SkillProd prod);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_condition);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.skillConditionTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // The back arrow closes the screen through a ThrottledClickListener with an interval of
        // 1000.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        customTitleView = findView(R.id.tv_custom_title);
        customListView = findView(R.id.lv_custom_condition);
        deviceListView = findView(R.id.lv_device_condition);
        noDeviceView = findView(R.id.tv_no_device);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        familyId = getIntent().getStringExtra("intent_family");
        scene = (Scene) getIntent().getSerializableExtra("intent_scene");
        if (getIntent().hasExtra("intent_exist_type")) {
            existType = getIntent().getIntExtra("intent_exist_type", -1);
        }

        // The presenter is bound to this activity as its view from construction, so no separate
        // attachView call is needed.
        presenter = new ConditionPresenter(context, this);
        customAdapter = new ConditionAdapter(context, existType, new ArrayList<SkillProd>());
        deviceAdapter = new ConditionAdapter(context, existType, new ArrayList<SkillProd>());
        customAdapter.setConditionListener(new OnProdSelectListener() {
            @Override
            public void onProdSelected(SkillProd prod) {
                selectedProd = prod;
                // Only a system scene sends SCENE_FORM_SYSTEM; any other sceneFrom value is sent
                // as SCENE_FORM_USER.
                presenter.loadProdSkills(familyId, selectedProd.getProdId(), Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom()) ? Scene.SCENE_FORM_SYSTEM : Scene.SCENE_FORM_USER);
            }
        });
        deviceAdapter.setConditionListener(new OnProdSelectListener() {
            @Override
            public void onProdSelected(SkillProd prod) {
                selectedProd = prod;
                presenter.loadProdSkills(familyId, selectedProd.getProdId(), Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom()) ? Scene.SCENE_FORM_SYSTEM : Scene.SCENE_FORM_USER);
            }
        });
        customListView.setAdapter(customAdapter);
        deviceListView.setAdapter(deviceAdapter);
        // Products are requested only with a non-empty family id; otherwise both lists stay empty.
        if (!TextUtils.isEmpty(familyId)) {
            presenter.loadProds(familyId, Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom()) ? Scene.SCENE_FORM_SYSTEM : Scene.SCENE_FORM_USER);
        }

        // For system scenes the custom section is hidden and the no-device text is cleared.
        if (Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom())) {
            customTitleView.setVisibility(View.GONE);
            customListView.setVisibility(View.GONE);
            noDeviceView.setText(null);
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void showLoading() {
        // Delegates to BaseActivity's showLoading2, which the presenter triggers around its
        // requests.
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }

    @Override
    public void showMessage(String message) {
        // Shows the message in a dialog whose single OK button cancels it.
        final OkDialog dialog = new OkDialog(this, message, getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int btnId) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void showCustomProds(List<SkillProd> prods) {
        // The custom list's items are replaced wholesale with the new list.
        customAdapter.setItems(prods);
    }

    @Override
    public void showDeviceProds(List<SkillProd> prods) {
        // An empty device list swaps the list for noDeviceView; a non-empty one hides the
        // placeholder and shows the list again.
        if (prods.isEmpty()) {
            deviceListView.setVisibility(View.GONE);
            noDeviceView.setVisibility(View.VISIBLE);
        } else {
            noDeviceView.setVisibility(View.GONE);
            deviceAdapter.setItems(prods);
            deviceListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showSkills(List<Skill> skills) {
        // With zero skills nothing happens, one skill is handled directly, and more open the
        // picker. For example, a product whose only skill is "uniTimer" goes straight to the
        // timing screen.
        if (skills == null || skills.size() == 0) {
            return;
        } else if (skills.size() == 1) {
            handleSkill(skills.get(0));
        } else {
            openSkillList(skills);
        }
    }

    /**
     * Acts only on the identifiers "uniTimer" and "uniManual". Each first runs the same
     * Android-version check, which opens the nonsupport screen with type 1 and stops.
     */
    private void handleSkill(Skill skill) {
        if ("uniTimer".equals(skill.getIdentifier())) {
            //判断Android手机系统版本
            String androidVerLimit = skill.getAndroidVerLimit();
            if (!TextUtils.isEmpty(androidVerLimit) && VersionUtil.isAndroidVersionLimited(this, androidVerLimit)) {
                Intent intent = new Intent(SetConditionsActivity.this, SkillNonsupportActivity.class);
                intent.putExtra("intent_nonsupport_type", 1);
                startActivity(intent);
                return;
            }
            // The timing screen gets the product and the skill. If it returns RESULT_OK,
            // onActivityResult finishes this screen too.
            Intent intent = new Intent(this, SetTimingConditionsActivity.class);
            intent.putExtra("intent_skill_prod", selectedProd);
            intent.putExtra("intent_skill", skill);
            startActivityForResult(intent, requestCode);
        } else if ("uniManual".equals(skill.getIdentifier())) {
            //判断Android手机系统版本
            String androidVerLimit = skill.getAndroidVerLimit();
            if (!TextUtils.isEmpty(androidVerLimit) && VersionUtil.isAndroidVersionLimited(this, androidVerLimit)) {
                Intent intent = new Intent(SetConditionsActivity.this, SkillNonsupportActivity.class);
                intent.putExtra("intent_nonsupport_type", 1);
                startActivity(intent);
                return;
            }
            // With static scene details present, the manual condition is stored at once through
            // the presenter, and onSaveSuccess then finishes. Without them, the condition travels
            // back as a ConditionEvent.
            if (SceneInfomationActivity.staticSceneDetails != null) {
                Condition condition = new Condition();
                condition.setProdId(selectedProd.getProdId());
                condition.setSkillId(skill.getSkillId());
                // A stored manual condition carries INVENTED_TYPE, the product id and the skill
                // id.
                condition.setType(Condition.INVENTED_TYPE);
                presenter.addCondition(familyId, SceneInfomationActivity.staticSceneDetails.getScene().getSceneId(), condition);
            } else {
                ConditionEvent conditionEvent = new ConditionEvent();
                ConditionInfo selectedCondition = new ConditionInfo();
                Condition condition = new Condition();
                // On the event path only the type is set on the Condition; the product and skill
                // ride on the ConditionInfo.
                condition.setType(Condition.INVENTED_TYPE);
                selectedCondition.setCondition(condition);
                selectedCondition.setProduct(selectedProd);
                selectedCondition.setSkill(skill);
                conditionEvent.setCondition(selectedCondition);
                BusManager.getBus().post(conditionEvent);
                finish();
            }
        }
    }


    public void openSkillList(List<Skill> skills) {
        Intent intent = new Intent(this, ConditionsSkillListActivity.class);
        intent.putExtra("intent_skill_prod", selectedProd);
        intent.putExtra("intent_familyid", familyId);
        // The cast lets the list be passed through the Serializable putExtra overload, since List
        // itself is not Serializable.
        intent.putExtra("intent_skill_list", (Serializable) skills);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, from either child, closes this screen; other results keep it open so
        // another product can be picked.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onSaveSuccess() {
        // Reached after the presenter has stored a manual condition on the server.
        finish();
    }
}
